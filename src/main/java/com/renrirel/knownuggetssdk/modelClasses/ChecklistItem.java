package com.renrirel.knownuggetssdk.modelClasses;

/**
 * One entry of a checklist (written from its caller, ChecklistItemAdapter): its name and whether
 * the user ticked it.
 */
public class ChecklistItem {
    private String name;
    private boolean checked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

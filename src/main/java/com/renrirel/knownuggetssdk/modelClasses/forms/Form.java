/*
 * A bean built through the no-arg constructor and filled by a mapper or by setters; key and name
 * start null.
 */
package com.renrirel.knownuggetssdk.modelClasses.forms;

/**
 * A form nugget as stored under forms/nuggets/<key> (read by FormViewHelper.getForm and
 * LeaveRequestDetailDBHelper.getForm). The key is the snapshot key, set after reading. A form
 * without an "editable" flag counts as editable; only an explicit false closes it.
 */
public class Form {

    private String key;
    private String name;
    /**
     * The initializer runs before any mapping, so the value stays true unless a stored value or
     * setEditable(false) replaces it.
     */
    private boolean editable = true;

    public Form() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}

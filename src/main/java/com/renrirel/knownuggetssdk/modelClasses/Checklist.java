/*
 * Mutable holder with getters and setters only; type and checklistItems start non-null, so a fresh
 * instance needs no null check, though the setters accept null.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;
import java.util.List;

/**
 * A checklist of the organization (written from its callers, ChecklistsView, ChecklistView and
 * ChecklistAdapter): its name, its type ("" when it has none) and its items.
 */
public class Checklist {
    private String name;
    private String type = "";
    /**
     * Returned by reference, so callers that add to it change this checklist's items.
     */
    private List<ChecklistItem> checklistItems = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ChecklistItem> getChecklistItems() {
        return checklistItems;
    }

    public void setChecklistItems(List<ChecklistItem> checklistItems) {
        this.checklistItems = checklistItems;
    }
}

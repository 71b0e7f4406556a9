/*
 * A single-field bean; status stays null for an entry without one, and no check here limits it to
 * the listed values.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * One entry of a task's progress (taskProgress/.../index or sharedTaskProgress/.../index/user):
 * its status, as markTaskAs* write it ("Seen", "In Progress", "Started", "Paused", "Done").
 */
public class TaskStatus {

    private String status;

    public TaskStatus() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

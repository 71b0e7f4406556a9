/*
 * Holds the number of hours of warning buffer for a task deadline.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class TaskDeadline {
    int deadlineWarningBufferHours;

    public TaskDeadline() {
        // Without this assignment the int field would stay 0; the no-argument constructor sets a
        // buffer of 6 hours instead.
        deadlineWarningBufferHours = 6;
    }

    public TaskDeadline(int deadlineWarningBufferHours) {
        this.deadlineWarningBufferHours = deadlineWarningBufferHours;
    }

    public int getDeadlineWarningBufferHours() {
        return deadlineWarningBufferHours;
    }

    public void setDeadlineWarningBufferHours(int deadlineWarningBufferHours) {
        this.deadlineWarningBufferHours = deadlineWarningBufferHours;
    }
}

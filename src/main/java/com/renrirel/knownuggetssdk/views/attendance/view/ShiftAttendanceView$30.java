/*
 * Bolts continuation that runs when a project-loading task ends. It cancels pending timeout
 * callbacks and closes the progress dialog. A successful task is then handed, with the captured
 * flag and completion source, to onProjectsLoadedFor.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

class ShiftAttendanceView$30 implements Continuation {
    final ShiftAttendanceView this$0;
    final boolean val$checkFlag;
    final TaskCompletionSource val$request;

    ShiftAttendanceView$30(ShiftAttendanceView view, boolean checkFlag, TaskCompletionSource request) {
        this.this$0 = view;
        this.val$checkFlag = checkFlag;
        this.val$request = request;
    }

    @Override
    public Object then(Task task2) {
        // Passing null removes every queued callback and message on the timeout handler, so the
        // timeout cannot fire after the task has finished.
        ShiftAttendanceView.getTimeOutHandler(this.this$0).removeCallbacksAndMessages((Object)null);
        ShiftAttendanceView.dismissProgressDialogFor(this.this$0);
        // Cancelled or faulted tasks only tidy the UI, and val$request is not touched here.
        if (!task2.isCancelled() && !task2.isFaulted()) {
            ShiftAttendanceView.onProjectsLoadedFor(this.this$0, task2, this.val$checkFlag, this.val$request);
        }

        return null;
    }
}

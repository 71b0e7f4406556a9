/*
 * Runs after a remark write succeeds and decides how the caller's task source ends. It is
 * cancelled if the token asks for it. Otherwise it finishes with the remark reference, and a
 * positive progress value first triggers a shared progress update. Every value it needs is held in
 * final fields set at construction.
 */
package app.task;

import bolts.CancellationToken;
import bolts.TaskCompletionSource;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;

class RemarkSuccessListener implements OnSuccessListener<Void> {
    final TaskFbHelper taskFbHelper;
    final CancellationToken cancelCheck;
    final TaskCompletionSource source;
    final String progress;
    final Context context;
    final Nugget nugget;
    final int taskIndex;
    final DatabaseReference remarkRef;

    RemarkSuccessListener(TaskFbHelper taskFbHelper, CancellationToken cancelCheck, TaskCompletionSource source, String progress, Context context, Nugget nugget, int taskIndex, DatabaseReference remarkRef) {
        this.taskFbHelper = taskFbHelper;
        this.cancelCheck = cancelCheck;
        this.source = source;
        this.progress = progress;
        this.context = context;
        this.nugget = nugget;
        this.taskIndex = taskIndex;
        this.remarkRef = remarkRef;
    }

    @Override
    public void onSuccess(Void v) {
        // Cancellation is checked first, so a cancelled request never gets a result even though
        // the write itself succeeded.
        if (this.cancelCheck != null && this.cancelCheck.isCancellationRequested()) {
            this.source.setCancelled();
        } else if (this.progress != null) {
            // for a positive progress, the result is only set once the shared progress has been updated
            if (Integer.valueOf(this.progress).intValue() > 0)
                Helper.updateSharedTaskProgress(this.context, this.nugget, this.taskIndex, this.progress).continueWith(new ProgressUpdateContinuation(this));
            else
                this.source.setResult(remarkRef);
        } else {
            // With no progress value there is nothing to propagate, so the remark reference is
            // returned at once.
            this.source.setResult(remarkRef);
        }
    }
}

/*
 * Completes the listener's pending task with its remark reference once the shared progress update
 * ends, whatever that update's outcome.
 */
package app.task;

import bolts.Continuation;
import bolts.Task;

class ProgressUpdateContinuation implements Continuation {
    final RemarkSuccessListener remarkSuccessListener;

    ProgressUpdateContinuation(RemarkSuccessListener remarkSuccessListener) {
        this.remarkSuccessListener = remarkSuccessListener;
    }

    @Override
    public Object then(Task task) {
        this.remarkSuccessListener.source.setResult(this.remarkSuccessListener.remarkRef);
        return null;
    }
}

package app.task;

import async.Continuation2;
import async.Task2;

/**
 * Completes the remark task with the remark reference once the shared progress update finishes,
 * whether it succeeded or not.
 */
class ProgressUpdateContinuation implements Continuation2 {
    final RemarkSuccessListener remarkSuccessListener;

    ProgressUpdateContinuation(RemarkSuccessListener remarkSuccessListener) {
        this.remarkSuccessListener = remarkSuccessListener;
    }

    @Override
    public Object then(Task2 task) {
        this.remarkSuccessListener.source.setResult(this.remarkSuccessListener.remarkRef);
        return null;
    }
}

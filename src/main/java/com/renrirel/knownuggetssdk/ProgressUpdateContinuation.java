/*
 * A continuation attached to the shared-progress update. It ignores the task and returns null, and
 * keeps its listener only as a field.
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

class ProgressUpdateContinuation implements Continuation {
    private final ProgressSuccessListener progressSuccessListener;

    ProgressUpdateContinuation(ProgressSuccessListener listener) {
        progressSuccessListener = listener;
    }

    @Override
    public Object then(Task task) {
        return null;
    }
}

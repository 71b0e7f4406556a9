package com.renrirel.knownuggetssdk;

class ProgressUpdateContinuation implements bolts.Continuation {
    private final ProgressSuccessListener progressSuccessListener;

    ProgressUpdateContinuation(ProgressSuccessListener l1) {
        progressSuccessListener = l1;
    }

    /**
     * The result of the shared-progress update is ignored, so this continuation always returns
     * null.
     */
    @Override
    public Object then(bolts.Task task) {
        return null;
    }
}

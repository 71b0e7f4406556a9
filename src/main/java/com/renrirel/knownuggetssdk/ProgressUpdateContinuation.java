package com.renrirel.knownuggetssdk;

class ProgressUpdateContinuation implements B5.e_2 {
    private final ProgressSuccessListener progressSuccessListener;

    ProgressUpdateContinuation(ProgressSuccessListener l1) {
        progressSuccessListener = l1;
    }

    /**
     * The result of the shared-progress update is ignored, so this continuation always returns
     * null.
     */
    @Override
    public Object then(B5.f_2 task) {
        return null;
    }
}

/*
 * Stand-in (stubs/) for com.google.firebase.storage.OnPausedListener of firebase-storage (not served).
 */
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}

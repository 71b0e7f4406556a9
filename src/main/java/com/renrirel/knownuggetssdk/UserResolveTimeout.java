/*
 * Runs when the user record read has not answered within 10 seconds. It detaches the
 * UserResolveListener from its database reference so a late answer is ignored, clears the resolve
 * handler, and reports failure 563 to the auth callbacks if they are set. It does not log.
 */
package com.renrirel.knownuggetssdk;

import com.google.firebase.database.ValueEventListener;

import android.os.Handler;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.modelClasses.KNError;

class UserResolveTimeout implements Runnable {
    final SignInCompleteListener signInListener;
    final DatabaseReference reference;
    final ValueEventListener listener;
    final Handler handler;

    UserResolveTimeout(SignInCompleteListener signInCompleteListener, DatabaseReference databaseReference, ValueEventListener valueListener, Handler handler) {
        this.signInListener = signInCompleteListener;
        this.reference = databaseReference;
        this.listener = valueListener;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Detaching before reporting keeps a late record from also reporting success or another
        // failure after 563.
        reference.removeEventListener(listener);
        handler.removeCallbacksAndMessages(null);
        KnowNuggetsSDK.SdkAuthCallBacks callBacks = signInListener.tokenListener.callbacks;
        if (callBacks != null) {
            callBacks.onSdkAuthFailure(new KNError(563, "User resolve timeout."));
        }
    }
}

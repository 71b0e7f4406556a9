/*
 * Runs when Firebase sign-in has not finished within the delay posted by TokenListener. It clears
 * the sign-in handler and reports failure 564 to the auth callbacks if they are set. Unlike the
 * other failures, this one is not logged.
 */
package com.renrirel.knownuggetssdk;

import android.os.Handler;

import com.renrirel.knownuggetssdk.modelClasses.KNError;

class SignInTimeout implements Runnable {
    final TokenListener tokenListener;
    final Handler handler;

    SignInTimeout(TokenListener tokenListener, Handler handler) {
        this.tokenListener = tokenListener;
        this.handler = handler;
    }

    public void run() {
        // Clearing the handler also drops any other messages posted on it.
        this.handler.removeCallbacksAndMessages(null);
        KnowNuggetsSDK.SdkAuthCallBacks callBacks = this.tokenListener.callbacks;
        if (callBacks != null) {
            callBacks.onSdkAuthFailure(new KNError(564, "Timed out. Couldn't reach server."));
        }
    }
}

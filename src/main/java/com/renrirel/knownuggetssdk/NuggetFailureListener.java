/*
 * Turns a failed nugget fetch into a KNError for the FeedListener's result and logs an E-prefixed
 * code. A KNSDKException keeps its own code; for example, code 560 gives KNError 560 and log E560.
 * Any other exception becomes 562 with its message.
 */
package com.renrirel.knownuggetssdk;

import com.google.android.gms.tasks.OnFailureListener;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.KNSDKException;

class NuggetFailureListener implements OnFailureListener {
    final FeedListener feedListener;

    NuggetFailureListener(FeedListener feedListener) {
        this.feedListener = feedListener;
    }

    public void onFailure(Exception exception) {
        if (exception instanceof KNSDKException) {
            KNSDKException sdkException = (KNSDKException) exception;
            // The result is called without a null check; FeedListener only starts a fetch when its
            // result is non-null.
            this.feedListener.result.onFailure(new KNError(sdkException.getErrorCode(), exception.getMessage()));
            KnowNuggetsSDK.logMessageFor(this.feedListener.sdk, this.feedListener.context, "E" + sdkException.getErrorCode());
            return;
        }
        this.feedListener.result.onFailure(new KNError(562, exception.getMessage()));
        KnowNuggetsSDK.logMessageFor(this.feedListener.sdk, this.feedListener.context, "E562");
    }
}

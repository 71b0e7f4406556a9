/*
 * Second step of SDK sign-in, run when Firebase custom-token sign-in finishes. It cancels the
 * sign-in timeout and reports 550 on failure, or 551 when the user id is empty. Otherwise it reads
 * the user's record under the organization named in the token response. That read goes to
 * UserResolveListener and races a UserResolveTimeout on a fresh Handler; whichever runs first
 * clears that handler or detaches the listener, cutting the other short.
 */
package com.renrirel.knownuggetssdk;

import android.os.Handler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.modelClasses.CustomTokenResponse;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

class SignInCompleteListener implements OnCompleteListener {
    final TokenListener tokenListener;
    final Handler handler;
    final CustomTokenResponse response;

    SignInCompleteListener(TokenListener tokenListener, Handler handler, CustomTokenResponse response) {
        this.tokenListener = tokenListener;
        this.handler = handler;
        this.response = response;
    }

    @Override
    public void onComplete(Task task) {
        // Clearing every pending message on this handler removes the pending SignInTimeout, so no
        // 564 failure follows this completion.
        this.handler.removeCallbacksAndMessages(null);
        if (!task.isSuccessful()) {
            // Failures reach the callbacks only when they are set, but are logged either way, with
            // the code as E-prefixed text.
            KnowNuggetsSDK.SdkAuthCallBacks callBacks = this.tokenListener.callbacks;
            if (callBacks != null) {
                callBacks.onSdkAuthFailure(new KNError(550, "Couldn't Sign in."));
            }
            TokenListener tokenListener = this.tokenListener;
            KnowNuggetsSDK.logMessageFor(tokenListener.sdk, tokenListener.activity, "E550");
            return;
        }
        FirebaseUser user = ((AuthResult) task.getResult()).getUser();
        LogInstrumentation.d("AuthExperiment", "Sign in completed");
        if (user.getUid().isEmpty()) {
            KnowNuggetsSDK.SdkAuthCallBacks callBacks2 = this.tokenListener.callbacks;
            if (callBacks2 != null) {
                callBacks2.onSdkAuthFailure(new KNError(551, "Couldn't fetch user id."));
            }
            TokenListener tokenListener = this.tokenListener;
            KnowNuggetsSDK.logMessageFor(tokenListener.sdk, tokenListener.activity, "E551");
            return;
        }
        // A separate Handler holds only the user-resolve timeout, so UserResolveListener and
        // UserResolveTimeout can clear it without touching the sign-in handler.
        Handler resolveHandler = new Handler();
        // The path is clientOrganizations, then the organization from the token response, then
        // users, then the uid, in the database of the SDK's own Firebase app.
        DatabaseReference reference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this.tokenListener.activity.getApplicationContext())).getReference().child("clientOrganizations").child(this.response.getOrganization()).child("users").child(user.getUid());
        UserResolveListener userResolveTimeout = new UserResolveListener(this, resolveHandler, user);
        // A single-value listener fires at most once, and the timeout below detaches it if it has
        // not fired.
        reference.addListenerForSingleValueEvent(userResolveTimeout);
        // Give up on resolving the user if the database does not answer within 10 seconds
        UserResolveTimeout timeoutHandler = new UserResolveTimeout(this, reference, userResolveTimeout, resolveHandler);
        resolveHandler.postDelayed(timeoutHandler, 10000);
    }
}

/*
 * First step of SDK sign-in. It listens at a database location for a custom token response. Once
 * one with a non-empty token arrives, it stops listening, saves the primary organization and signs
 * in to the SDK's Firebase app with that token. SignInCompleteListener then continues the flow,
 * and SignInTimeout reports 564 if sign-in takes longer than 10 seconds; both read this listener's
 * sdk, activity and callbacks. The handler passed in is cleared once a token arrives or the read
 * is cancelled.
 */
package com.renrirel.knownuggetssdk;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import android.app.Activity;
import android.os.Handler;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.modelClasses.CustomTokenResponse;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

class TokenListener implements ValueEventListener {
    final KnowNuggetsSDK sdk;
    final Handler handler;
    final DatabaseReference reference;
    final Activity activity;
    final KnowNuggetsSDK.SdkAuthCallBacks callbacks;

    TokenListener(KnowNuggetsSDK sdk, Handler handler, DatabaseReference reference, Activity activity, KnowNuggetsSDK.SdkAuthCallBacks callbacks) {
        this.sdk = sdk;
        this.handler = handler;
        this.reference = reference;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {

        CustomTokenResponse response = snapshot.getValue(CustomTokenResponse.class);
        // Responses with an empty token are ignored and the listener stays attached, so it waits
        // for a later change; matches("") is true only for the empty string.
        if (response != null && !response.getToken().matches("")) {
            handler.removeCallbacksAndMessages(null);
            // Removing the listener first keeps later changes at this location from starting a
            // second sign-in.
            reference.removeEventListener(this);
            LogInstrumentation.d("KnowNuggetsSDK", "Auth token received");
            LogInstrumentation.d("KnowNuggetsSDK", "CustomTokenResponse received");
            LogInstrumentation.d("KnowNuggetsSDK", "Sign in started");
            // The sign-in timeout uses a new Handler, separate from the one just cleared.
            Handler signInHandler = new Handler();
            DataUtils.savePrimaryOrganization(this.activity.getApplicationContext(), response.getOrganization());
            // The completion listener is bound to the activity, so it is dropped if the activity
            // stops before sign-in finishes.
            FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(this.activity)).signInWithCustomToken(response.getToken()).addOnCompleteListener(this.activity, new SignInCompleteListener(this, signInHandler, response));
            signInHandler.postDelayed(new SignInTimeout(this, signInHandler), 10000);
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
        KnowNuggetsSDK.SdkAuthCallBacks callBacks = this.callbacks;
        if (callBacks != null) {
            callBacks.onSdkAuthFailure(new KNError(553, "Failed to Auth."));
        }
        KnowNuggetsSDK.logMessageFor(this.sdk, this.activity, "E553");
        // On cancel the handler is cleared after reporting, just as it is cleared on success.
        this.handler.removeCallbacksAndMessages(null);
    }
}

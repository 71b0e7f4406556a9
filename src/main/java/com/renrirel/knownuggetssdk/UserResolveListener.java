/*
 * Final step of SDK sign-in: reads the signed-in user's record from the organization's users path,
 * builds a User from it and completes sign-in. On success it makes the user current, persists and
 * resolves it, sets up Fresco and language settings once per sdk, reports success, loads config
 * and saves the content language. It then logs the uid and the time between the auth request and
 * the record's arrival. A missing record gives 554, and an unmappable record or a cancelled read
 * gives 552. Each path clears the handler holding UserResolveTimeout.
 */
package com.renrirel.knownuggetssdk;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import android.app.Activity;
import android.os.Handler;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseException;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import app.config2.PreferenceApplier;
import java.util.HashMap;

class UserResolveListener implements ValueEventListener {
    final SignInCompleteListener signInListener;
    final Handler handler;
    final FirebaseUser firebaseUser;

    UserResolveListener(SignInCompleteListener signInCompleteListener, Handler handler, FirebaseUser firebaseUser) {
        this.signInListener = signInCompleteListener;
        this.handler = handler;
        this.firebaseUser = firebaseUser;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // Clearing first cancels the pending UserResolveTimeout, so no 563 failure follows once
        // data arrives.
        handler.removeCallbacksAndMessages(null);
        // An empty or missing record is reported as a 554 failure, since the timeout is already
        // cleared.
        if (snapshot != null && snapshot.getValue() != null) {
            try {
                TokenListener tokenListener = signInListener.tokenListener;
                KnowNuggetsSDK knowNuggetsSDKInstance = tokenListener.sdk;
                Activity activity = tokenListener.activity;
                User user = snapshot.getValue(User.class);
                // The snapshot key is the Firebase uid, since the read path ends in the uid.
                user.setKey(snapshot.getKey());
                // Helper.resolve keeps this user as it is, so the raw record is attached here as it does.
                user.setUserMap((HashMap<String, Object>) snapshot.getValue());
                // The current time is stored as the last feed time, and DecreasingTimeDifference
                // reads it back as the moment the user was resolved.
                KnowNuggetsSDK.setLastFeedTime(knowNuggetsSDKInstance, System.currentTimeMillis());
                DecreasingTimeDifference(knowNuggetsSDKInstance, user, activity, firebaseUser);
            } catch (DatabaseException databaseException) {
                KnowNuggetsSDK.SdkAuthCallBacks callBacks = signInListener.tokenListener.callbacks;
                if (callBacks != null) {
                    callBacks.onSdkAuthFailure(new KNError(552, "Couldn't resolve user."));
                }
                TokenListener tokenListener = signInListener.tokenListener;
                KnowNuggetsSDK.logMessageFor(tokenListener.sdk, tokenListener.activity, "E552");
            }
        } else {
            KnowNuggetsSDK.SdkAuthCallBacks callBacks = signInListener.tokenListener.callbacks;
            if (callBacks != null) {
                callBacks.onSdkAuthFailure(new KNError(554, "User null."));
            }
            TokenListener tokenListener = signInListener.tokenListener;
            KnowNuggetsSDK.logMessageFor(tokenListener.sdk, tokenListener.activity, "E554");
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
        KnowNuggetsSDK.SdkAuthCallBacks callBacks = signInListener.tokenListener.callbacks;
        if (callBacks != null) {
            callBacks.onSdkAuthFailure(new KNError(552, "Couldn't resolve user."));
        }
        TokenListener tokenListener = signInListener.tokenListener;
        KnowNuggetsSDK.logMessageFor(tokenListener.sdk, tokenListener.activity, "E552");
        // Here the handler is cleared after reporting, which still removes the pending timeout.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Completes sign-in for the resolved user. It returns with no callback when the auth request
     * time is zero, or when that time is later than the resolve time. The gap is logged in
     * milliseconds; for example, a request at 1,000,000 and a resolve at 1,000,450 logs Auth_Diff
     * 450.
     */
    private void DecreasingTimeDifference(KnowNuggetsSDK knowNuggetsSDKInstance, User user, Activity activity, FirebaseUser firebaseUser) {
        long authResponseTime = KnowNuggetsSDK.getAuthRequestTime(knowNuggetsSDKInstance);
        if (authResponseTime == 0) return;
        long userResolveTime = KnowNuggetsSDK.getLastFeedTime(knowNuggetsSDKInstance);
        if (userResolveTime < authResponseTime) return;
        long time_difference = userResolveTime - authResponseTime;

        if (user.getKey() != null) {
            Helper.currentUser = user;
            KnowNuggetsSDK.persistUser(knowNuggetsSDKInstance, activity, user);
            Helper.resolve(activity, user.getKey());
            // The flag makes Fresco set-up happen once per sdk instance across repeated sign-ins.
            if (!KnowNuggetsSDK.isFrescoInitialised(knowNuggetsSDKInstance)) {
                ImageLoaderUtils.initFresco(activity);
                KnowNuggetsSDK.setFrescoInitialised(knowNuggetsSDKInstance, true);
            }

            // Success is reported before the config load and language steps below, so callers are
            // notified before those run.
            KnowNuggetsSDK.SdkAuthCallBacks callBacks = signInListener.tokenListener.callbacks;
            if (callBacks != null) {
                callBacks.onSdkAuthSuccess();
            }
            KnowNuggetsSDK.loadScoobyConfigFor(knowNuggetsSDKInstance, activity.getApplicationContext());
            // Preferences are reset and reapplied only on the first sign-in for this sdk; later
            // sign-ins keep the settings already applied.
            if (!KnowNuggetsSDK.isLanguageInitialised(knowNuggetsSDKInstance)) {
                PreferenceApplier.Companion.resetSettings(activity.getApplicationContext());
                PreferenceApplier.Companion.loadAndApplyPreferences(activity.getApplicationContext());
                KnowNuggetsSDK.setLanguageInitialised(knowNuggetsSDKInstance, true);
            }
            // Only a lang map with a content entry changes the saved language, and its value is
            // stored as text through toString.
            if (user.getLang() != null && user.getLang().containsKey("content"))
                KnowNuggetsSDK.saveUserLanguageFor(knowNuggetsSDKInstance, activity.getApplicationContext(), user.getLang().get("content").toString());

            KnowNuggetsSDK.logMessageFor(knowNuggetsSDKInstance, activity.getApplicationContext(), "SIGN IN SUCCESS USERID: " + firebaseUser.getUid() + " Auth_Diff in ms " + time_difference);
        } else {
            // A user with no key is reported as 554, just like a missing record.
            KnowNuggetsSDK.SdkAuthCallBacks callBacks = signInListener.tokenListener.callbacks;
            if (callBacks != null) {
                callBacks.onSdkAuthFailure(new KNError(554, "User null."));
            }
            KnowNuggetsSDK.logMessageFor(knowNuggetsSDKInstance, activity, "E554");
        }
    }
}

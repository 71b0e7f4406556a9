/*
 * Sends usage events to Firebase Analytics (nugget opens tagged with the signed-in user's id,
 * content selections, screen views and the current screen) and builds random lowercase strings.
 */
package com.renrirel.knownuggetssdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class AnalyticsHelper {

    /**
     * Obtained once in the constructor and used by the instance methods; the static methods fetch
     * their own instance from the Context they receive.
     */
    private FirebaseAnalytics analytics;
    private Context context;

    public AnalyticsHelper(Context context){
        analytics = FirebaseAnalytics.getInstance(context);
        this.context = context;
    }

    /**
     * Picks each character uniformly from the 26 lowercase letters, so length 3 might give "qxa";
     * a length of 0 or less skips the loop and returns "".
     */
    public static String generateRandomString(int length) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();

        char[] alphabet = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        int alphabetlength = alphabet.length;

        for (int i=0; i < length; i++) {
            builder.append(alphabet[random.nextInt(alphabetlength)]);
        }

        String randomString = builder.toString();

        LogHelper.logDebug("random", "Random name : "+randomString);

        return randomString;
    }

    /**
     * Always returns a fresh UUID, but logs the event only when Helper reports both a user and a
     * user id for this context.
     */
    public String logNuggetOpened(String nuggetId, String source){
        Date date = new Date();
        String uuid = UUID.randomUUID().toString();

        Bundle bundle = new Bundle();
        if(Helper.getUser(context) != null && Helper.getUserUid(context) != null){
            bundle.putString("userId", Helper.getUserUid(context));
            bundle.putString("nuggetId", nuggetId);
            bundle.putString("source", source);
            bundle.putString("uuid", uuid);
            // The epoch milliseconds are stored as a double; current values are below 2^53, so
            // they convert exactly.
            bundle.putDouble("timestamp", date.getTime());

            analytics.logEvent("nugget_opened",  bundle);

            return uuid;
        }

        return uuid;
    }

    public static void logSelectContent(Context context, Bundle bundle){
        // Either argument being null makes the call a silent no-op.
        if (context == null || bundle == null) return;

        LogInstrumentation.d("analyticsBuncle",""+bundle.toString());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logScreenView(Context context, String name) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }

    /**
     * Any exception from setCurrentScreen is caught and printed, so the caller never sees the
     * failure.
     */
    public void logScreen(String screenName, Activity activity){
        try{
            LogInstrumentation.d("Analytics","Logging screen name: "+screenName);

            analytics.setCurrentScreen(activity, screenName, null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

/*
 * Checks that host-supplied KNInstanceCredentials create a named FirebaseApp, which the SDK saves
 * to preferences and rebuilds after clearAppInstance. Also checks that the auth listener and the
 * auth checks follow the signed-in Firebase user. The app name comes from the current_db_key
 * preference, so the first test sets that preference before initializing. After every test, the
 * preference is emptied and the cached app is cleared, so later tests start from the default app
 * again.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.KNInstanceCredentials;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The SDK's Firebase instance from the host's credentials, and its auth state. */
@RunWith(RobolectricTestRunner.class)
public class KnowNuggetsSDKSetupTest {

    private final KnowNuggetsSDK sdk = KnowNuggetsSDK.getInstance();
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void backToTheDefaultApp() {
        // An empty current_db_key stops later tests from rebuilding the storeDb app from leftover
        // preferences.
        PrefsStore.putStringPref(activity, "KN_SDK_PREFS", "current_db_key", "");
        sdk.clearAppInstance();
    }

    /**
     * Only the api key varies between calls, so a saved copy can be matched to the call that saved
     * it.
     */
    private static KNInstanceCredentials credentials(String apiKey) {
        KNInstanceCredentials credentials = new KNInstanceCredentials();
        credentials.setApiKey(apiKey);
        credentials.setAppId("1:42:android:b1");
        credentials.setDatabaseUrl("https://store-db.example.test");
        credentials.setStorageBucket("store-db.appspot.com");
        credentials.setSenderId("42");
        return credentials;
    }

    /** The credentials make a named FirebaseApp, are saved, and the app is rebuilt from them. */
    @Test
    public void credentialsSetUpANamedAppThatIsRebuiltFromThePreferences() {
        // storeDb becomes both the FirebaseApp name and the key the credentials are saved under.
        PrefsStore.putStringPref(activity, "KN_SDK_PREFS", "current_db_key", "storeDb");
        sdk.initializeFirebaseWithCredentials(activity, credentials("api-b1"));

        assertTrue(KnowNuggetsSDK.isFirebasePresent(activity, "storeDb"));
        assertEquals("store-db", FirebaseApp.getInstance("storeDb").getOptions().getProjectId());
        KNInstanceCredentials saved = sdk.getCredentials(activity, "storeDb");
        assertEquals("api-b1", saved.getApiKey());
        assertEquals("https://store-db.example.test", saved.getDatabaseUrl());
        assertEquals("storeDb", saved.getFirebaseName());
        // Without a name, getCredentials reads the credentials of the current key, so it returns
        // the same api key.
        assertEquals("api-b1", sdk.getCredentials(activity).getApiKey());

        // Clearing the cached instance forces getAppInstance to rebuild the app from the saved
        // preferences, which still name storeDb.
        sdk.clearAppInstance();
        assertEquals("storeDb", sdk.getAppInstance(activity).getName());

        // initKNApp must clear this stale value, so its absence afterwards shows the start-up
        // round ran against storeDb.
        SignedIn.root(activity).child("coldStart/response").setValue("stale");
        sdk.initKNApp(new KnowNuggetsSDK.KNAppInit() {
            @Override
            public void onSuccess() {
                events.add("ready");
            }

            @Override
            public void onFailure(KNError error) {
                events.add("failure " + error.getErrorCode());
            }
        }, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ready]", events.toString());
        assertNull(SignedIn.read(activity, "coldStart/response"));
    }

    /** The auth listener hears the sign-in once; the auth checks follow the signed-in user. */
    @Test
    public void theAuthListenerHearsTheSignIn() {
        // Signing out first means the later sign-in is a change the listener reports.
        FirebaseAuth.getInstance(sdk.getAppInstance(activity)).signOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sdk.isAuthenticated(activity));

        sdk.setAuthListener(new KnowNuggetsSDK.AuthListener() {
            @Override
            public void onSignedIn(FirebaseUser user) {
                events.add("signed in " + user.getUid());
            }

            @Override
            public void onSignedOut() {
                events.add("signed out");
            }
        });
        // The order matters: the listener is set, then attached, then the user signs in, so
        // exactly one signed-in event is expected.
        sdk.createAuthListenerCallback(activity);
        shadowOf(Looper.getMainLooper()).idle();
        String uid = SignedIn.user(activity, "orgB3", "emp-b3");

        assertEquals("[signed in " + uid + "]", events.toString());
        assertTrue(sdk.isAuthenticated(activity));
        assertTrue(sdk.isUserAuthenticated(activity, credentials("api-b3")));
        // isUserAuthenticated with credentials also leaves their api key where
        // DataUtils.getGoogleApiKey reads it.
        assertEquals("api-b3", DataUtils.getGoogleApiKey(activity));
    }
}

/*
 * Runs SetupUser and then Logout on SessionModule against Robolectric's application. After
 * SetupUser, the package-named SharedPreferences must hold a user_details JSON with the checked
 * keys. A Firebase Auth custom-token sign-in on the SDK's app instance is then completed by idling
 * the main looper. Logout must remove both the preference and the signed-in user.
 */
package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.telvenor.rn_modules.SessionModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JavaScript saves the user as JSON under user_details (mobile as phone); Logout clears it and signs the SDK out. */
@RunWith(RobolectricTestRunner.class)
public class SessionModuleTest {

    @Test
    public void setupUserSavesTheSessionAndLogoutClearsItAndSignsTheSdkOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SessionModule module = new SessionModule(new BridgeReactContext(app));

        module.SetupUser("u1", "Asha", "98450", "picker", "s9", "Pune", "t1", "d1", "1.2");

        // The preference file is named after the package. A missing key returns null, which the
        // last assertions rely on.
        String saved = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("user_details", null);
        JSONObject user = new JSONObject(saved);
        assertEquals("98450", user.getString("phone"));
        // The mobile argument must appear only under the phone key.
        assertFalse(user.has("mobile"));
        assertEquals("s9", user.getString("storeId"));

        FirebaseAuth auth = FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(app));
        auth.signInWithCustomToken(CustomTokens.mint("uid-1"));
        // Idling the main looper lets the queued sign-in work run before getCurrentUser is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(auth.getCurrentUser());

        module.Logout();

        assertNull(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("user_details", null));
        assertNull(auth.getCurrentUser());
    }
}

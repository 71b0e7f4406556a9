/*
 * Checks PrefsStore's encrypted string prefs by reading the raw SharedPreferences file next to it.
 * Values are stored under a Base64 form of the key, not the plain key, in a form that differs from
 * the value, yet PrefsStore reads them back intact. The file also checks a key written in plain
 * form, the AesCrypto round trip and its empty result for bad input, and boolean prefs with their
 * default.
 */
package com.renrirel.knownuggetssdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class PrefsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stringsAreStoredEncryptedUnderEncodedKeysAndReadBack() {
        PrefsStore.putStringPref(context, "Knownuggets", "current_db_key", "db-one");

        SharedPreferences raw = context.getSharedPreferences("Knownuggets", Context.MODE_PRIVATE);
        // The plain key is absent because the value went under the Base64 encoding of the key's
        // bytes, the name looked up on the next line.
        assertFalse(raw.contains("current_db_key"));
        String stored = raw.getString(AesCrypto.encodeBase64("current_db_key".getBytes()), null);
        assertNotEquals("db-one", stored);
        assertEquals("db-one", PrefsStore.getStringPref(context, "Knownuggets", "current_db_key", ""));
    }

    @Test
    public void aPlainKeyIsReadAsStoredWhenNoEncodedOneExists() {
        // commit() writes at once, so the read that follows sees the value; it sits under the
        // plain key, and getStringPref is expected to fall back to that key when no encoded one
        // exists.
        context.getSharedPreferences("Legacy", Context.MODE_PRIVATE).edit().putString("kn_base_url", "http://10.0.2.2").commit();
        assertEquals("http://10.0.2.2", PrefsStore.getStringPref(context, "Legacy", "kn_base_url", ""));
    }

    @Test
    public void cipherTextRoundTripsAndGarbageDecryptsToEmpty() {
        String sealed = AesCrypto.encrypt(context, "secret value");
        assertEquals("secret value", AesCrypto.decrypt(context, sealed));
        // Input that is not cipher text yields an empty string, not an exception or null.
        assertEquals("", AesCrypto.decrypt(context, "not]cipher"));
    }

    @Test
    public void booleansKeepTheirValueAndDefault() {
        // This check runs before the put, so it shows the default when nothing has been stored
        // yet.
        assertFalse(PrefsStore.getBooleanPref(context, "Knownuggets", "kn_prevent_screen_shot", false));
        PrefsStore.putBooleanPref(context, "Knownuggets", "kn_prevent_screen_shot", true);
        assertTrue(PrefsStore.getBooleanPref(context, "Knownuggets", "kn_prevent_screen_shot", false));
    }
}

/*
 * Test helper for a signed-in SDK user and the SDK's database. user writes an api key under the
 * organization, calls authenticateUser with that same key, runs pending main-looper work so the
 * callback fires, and insists on exactly one success before returning the uid. root, read and
 * listedNugget all go through the database of the SDK's own FirebaseApp, so seeded data is what
 * the screens under test read.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.modelClasses.KNError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helper: a user of an organization signed in through the SDK's own custom-token sign-in. */
public final class SignedIn {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SignedIn() {
    }

    /** Gives the organization an api key, signs "identifier" in with it and returns the user's uid. */
    public static String user(Activity activity, String org, String identifier) {
        KnowNuggetsSDK sdk = KnowNuggetsSDK.getInstance();
        root(activity).child("clientOrganizations").child(org).child("apiKey").setValue("key-" + org);
        // Records each callback outcome; comparing the whole list with "[success]" fails on a
        // failure, on no callback and on a second callback, and a failure shows its error code.
        List<String> auth = new ArrayList<>();
        sdk.authenticateUser(activity, "key-" + org, identifier, new KnowNuggetsSDK.SdkAuthCallBacks() {
            @Override
            public void onSdkAuthSuccess() {
                auth.add("success");
            }

            @Override
            public void onSdkAuthFailure(KNError error) {
                auth.add("failure " + error.getErrorCode());
            }
        });
        // Runs the main-looper work queued so far, which is where the callback is expected to land
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[success]", auth.toString());
        return Helper.getUserUid(activity);
    }

    public static DatabaseReference root(Context context) {
        return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
    }

    /** The value at a path of the SDK's database, as the database stand-in holds it now. */
    public static Object read(Context context, String path) {
        // get().getResult() is read right away, so this relies on the result being ready; a path
        // with nothing stored gives null.
        return root(context).child(path).get().getResult().getValue();
    }

    /**
     * Seeds a general text-only nugget of the organization by authorUid (created at 1700000000000) and its
     * entry (classification, author, createdAt) under list, e.g. userFeed/<uid>/general or blockingFeed/<uid>.
     */
    public static void listedNugget(DatabaseReference org, String orgKey, DatabaseReference list, String key, String name, String authorUid) {
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("name", name);
        nugget.put("type", "text-only");
        nugget.put("classificationType", "general");
        nugget.put("author", authorUid);
        nugget.put("organization", orgKey);
        nugget.put("createdAt", 1700000000000L);
        // Always stored under nuggets/general, matching its classificationType.
        org.child("nuggets").child("general").child(key).setValue(nugget);
        Map<String, Object> entry = new HashMap<>();
        entry.put("classificationType", "general");
        entry.put("author", authorUid);
        entry.put("createdAt", 1700000000000L);
        list.child(key).setValue(entry);
    }
}

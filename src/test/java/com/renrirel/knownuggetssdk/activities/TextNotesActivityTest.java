/*
 * Each test seeds the signed-in user's hotword value in Firebase Realtime Database and passes a
 * Nugget in the launch intent. It then reads the title and notes TextViews once the main looper
 * has drained. showNotes keeps a fixed order: the organization is saved, the user signs in and the
 * hotword is written, all before the activity is built. This puts the data in place before the
 * screen starts. The two tests differ only in the notes text and what is expected back.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The notes screen shows a nugget's notes with its {hotword} placeholders filled for the user. */
@RunWith(RobolectricTestRunner.class)
public class TextNotesActivityTest {

    @Test
    public void fillsHotwordsInTheNotes() {
        TextNotesActivity activity = showNotes("n1", "Open {store} at 8");

        assertEquals("Opening checklist", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // The nugget's name becomes the title, and "{store}" is replaced with the database value
        // "Store 12", giving "Open Store 12 at 8".
        assertEquals("Open Store 12 at 8", ((TextView) activity.findViewById(R.id.notes_text)).getText().toString());
    }

    /** A braced word that is not one of the nugget's hotwords stays as written; the others are filled. */
    @Test
    public void leavesAPlaceholderThatIsNoHotword() {
        // Only "store" is in the nugget's hotword list and has a value under the user, so "{time}"
        // has nothing to be filled from.
        TextNotesActivity activity = showNotes("n2", "Open {store} at {time}");

        assertEquals("Open Store 12 at {time}", ((TextView) activity.findViewById(R.id.notes_text)).getText().toString());
    }

    /** Opens the notes of nugget {@code key}, whose hotword "store" is "Store 12" for the signed-in user. */
    private static TextNotesActivity showNotes(String key, String notes) {
        Context context = RuntimeEnvironment.getApplication();
        // The saved organization "org1" matches the clientOrganizations/org1 node that the hotword
        // is written under below.
        DataUtils.savePrimaryOrganization(context, "org1");
        // Auth and database are taken from the SDK's own FirebaseApp, so the test signs in and
        // writes on the same app instance the SDK hands out.
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        // The minted token's uid "u1" is the same id used as a child in the hotword path below.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        DatabaseReference org = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1");
        Map<String, Object> hotword = new HashMap<>();
        hotword.put("key", "store");
        hotword.put("value", "Store 12");
        // The path is hotwords/<nugget key>/u1/h1, so each nugget key gets its own entry; h1 is
        // only the child's key, and the map holds one key/value pair.
        org.child("hotwords").child(key).child("u1").child("h1").setValue(hotword);

        Nugget nugget = new Nugget();
        nugget.setKey(key);
        nugget.setName("Opening checklist");
        nugget.setNotes(notes);
        nugget.setHotwords(Collections.singletonList("store"));
        Intent intent = new Intent(context, TextNotesActivity.class).putExtra("nugget", nugget);
        TextNotesActivity activity = Robolectric.buildActivity(TextNotesActivity.class, intent).setup().get();
        // Idling the main looper lets the database callbacks and posted UI updates run before the
        // caller reads the text views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}

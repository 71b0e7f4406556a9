/*
 * Signs in as u1 on the SDK's own Firebase app, then adds, checks and removes one bookmark. The
 * stored node is read directly after each step.
 */
package bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** A bookmark is stored under the user's bookmarks, reported as bookmarked, and removed again. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    @Test
    public void addThenRemoveBookmark() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        // The custom token's uid, u1, is the user part of the bookmark path built below.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        Nugget nugget = new Nugget();
        nugget.setKey("n1");
        nugget.setClassificationType("general");
        // Uses the database of the SDK's app instance, the one the manager writes to.
        DatabaseReference ref = FirebaseDatabase.getInstance(app).getReference()
                .child("clientOrganizations").child("org1").child("bookmarks").child("u1").child("n1");

        // 1700000000000 is the time passed in, and it comes back as agreedAt.
        BookmarkManager.addBookmark(ctx, nugget, 1700000000000L, false);
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> stored = (Map<?, ?>) read(ref);
        assertEquals("general", stored.get("classificationType"));
        assertEquals(1700000000000L, ((Number) stored.get("agreedAt")).longValue());
        bolts.Task<?> check = BookmarkManager.isBookmarked(ctx, nugget);
        shadowOf(Looper.getMainLooper()).idle();
        // isBookmarked resolves to Boolean.TRUE while the stored node exists.
        assertEquals(Boolean.TRUE, check.getResult());

        BookmarkManager.removeBookmark(ctx, nugget);
        shadowOf(Looper.getMainLooper()).idle();
        // After removal the node reads as null.
        assertNull(read(ref));
    }

    /**
     * Reads a node once. The one-element array lets the listener hand back the value, and idling
     * the main looper runs the callback before the method returns. A missing node or a cancelled
     * read gives null.
     */
    private static Object read(DatabaseReference ref) {
        Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }
}

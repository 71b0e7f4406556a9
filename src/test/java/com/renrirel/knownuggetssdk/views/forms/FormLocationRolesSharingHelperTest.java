/*
 * A Robolectric test of handleLockProperties on a shared form response, whose lockProperties
 * record holds the holder's id, name and start time st. First it writes a lock held by another
 * user that started 5 minutes before now. It expects an error naming the holder, with exitScreen
 * true, and an unchanged lock. Then it moves st back to 20 minutes and expects the signed-in user
 * to take the lock over, with st set to now and reported through
 * onLockPropertiesTransactionCompleted.
 */
package com.renrirel.knownuggetssdk.views.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A shared response is locked by whoever works on it; another user's lock younger than 15 minutes blocks, an older one is taken over. */
@RunWith(RobolectricTestRunner.class)
public class FormLocationRolesSharingHelperTest {

    @Test
    public void anotherUsersFreshLockBlocksAndAStaleOneIsTakenOver() {
        Context context = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(context, "orgFormLock");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        // lk2 is the signed-in user. The lock belongs to lk1, who also owns the response path.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("lk2"));
        DatabaseReference lock = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("orgFormLock")
                .child("forms").child("UserResponses").child("lk1").child("f1").child("r1").child("lockProperties");
        // Passed to the helper as the current time, so the lock ages are exact: 5 minutes is under
        // the 15-minute limit and 20 minutes is over it.
        long now = 1700000000000L;
        Map<String, Object> held = new HashMap<>();
        held.put("userId", "lk1");
        held.put("userName", "Ann Lee");
        held.put("st", now - 5 * 60 * 1000L);
        lock.setValue(held);

        // Records callbacks in order: the message and then exitScreen for an error, or st for a
        // completed takeover.
        final List<Object> seen = new ArrayList<>();
        FormLocationRolesSharingHelper.LockPropertiesListener listener = new FormLocationRolesSharingHelper.LockPropertiesListener() {
            @Override public void showErrorDialog(String message, boolean exitScreen) { seen.add(message); seen.add(exitScreen); }
            @Override public void onLockPropertiesTransactionCompleted(Long st) { seen.add(st); }
        };

        FormLocationRolesSharingHelper.INSTANCE.handleLockProperties(context, now, "lk1", "f1", "r1", false, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((String) seen.get(0), ((String) seen.get(0)).contains("Ann Lee"));
        assertEquals(true, seen.get(1));
        // The blocked attempt leaves the lock with its holder.
        assertEquals("lk1", lock.child("userId").get().getResult().getValue());

        held.put("st", now - 20 * 60 * 1000L);
        lock.setValue(held);
        seen.clear();
        FormLocationRolesSharingHelper.INSTANCE.handleLockProperties(context, now, "lk1", "f1", "r1", false, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The takeover reports the new start time, which equals the now passed in.
        assertEquals(now, seen.get(0));
        assertEquals("lk2", lock.child("userId").get().getResult().getValue());
        assertEquals(now, lock.child("st").get().getResult().getValue());
    }
}

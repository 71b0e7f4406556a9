/*
 * Writes a user node into the Realtime Database under clientOrganizations/org1/users/u1 and reads
 * it back with a single-value listener. It checks that snapshot.getValue(User.class) maps the
 * fields, including the boolean properties whose names start with is or has, the nested appAcl
 * object and the lang map. The listener only fires once the main looper is idled, so the read
 * happens between the write and the assertions.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class UserTest {

    @Test
    public void theUserNodeMapsOntoTheModelWithItsIsFlags() {
        Map<String, Object> node = new HashMap<>();
        node.put("firstName", "asha");
        node.put("lastName", "rao");
        node.put("organization", "org1");
        // The node keys keep their is and has prefixes, and the assertions expect them back
        // through isIsKiosk, isHasPhone and isIsActive.
        node.put("isKiosk", true);
        node.put("hasPhone", true);
        node.put("isActive", false);
        Map<String, Object> acl = new HashMap<>();
        acl.put("allowMultiCheckin", true);
        node.put("appAcl", acl);
        Map<String, Object> lang = new HashMap<>();
        lang.put("content", "hi");
        node.put("lang", lang);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child("clientOrganizations").child("org1").child("users").child("u1");
        ref.setValue(node);

        AtomicReference<User> read = new AtomicReference<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                // The key u1 is the node's name, not a field inside the node, so it is set from
                // the snapshot by hand.
                user.setKey(snapshot.getKey());
                read.set(user);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Delivers the queued write and the single-value callback; without it read stays null and
        // user.getKey() would throw.
        shadowOf(Looper.getMainLooper()).idle();

        User user = read.get();
        assertEquals("u1", user.getKey());
        assertEquals("org1", user.getOrganization());
        assertTrue(user.isIsKiosk());
        assertTrue(user.isHasPhone());
        assertFalse(user.isIsActive());
        assertTrue(user.getAppAcl().isAllowMultiCheckin());
        assertEquals("hi", user.getLang().get("content"));
        // getFirstName(false) is expected to return the name as stored in lower case, while true
        // capitalises it; that is why the joined first and last names come back capitalised.
        assertEquals("asha", user.getFirstName(false));
        assertEquals("Asha Rao", user.getFirstName(true) + " " + user.getLastName(true));
    }
}

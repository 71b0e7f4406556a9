/*
 * Checks rules the SDK enforces: the sign-in failure code for an empty identifier, sign-in
 * timeouts, how setTags turns a map into requests under userTagRequest/request, reading tags,
 * kiosk sign-out, and the new-content listener. Each test that needs a user signs one in under its
 * own organization name, so data a test writes is not read as another test's. Tag requests are
 * found by scanning every request and keeping only those whose userId is the test's user. All
 * asynchronous database and SDK work is drained with idle or idleFor before anything is asserted.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.newcontent.KnNewContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules: sign-in codes and timeouts, tag requests, kiosk sign-out, new content. */
@RunWith(RobolectricTestRunner.class)
public class KnowNuggetsSDKRulesTest {

    private final KnowNuggetsSDK sdk = KnowNuggetsSDK.getInstance();
    /**
     * Receives one string per auth callback, in order, so its toString shows both how many
     * outcomes there were and what kind.
     */
    private final List<String> auth = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Records "success" or "failure <code>"; a single "[success]" therefore also proves that no
     * late failure followed.
     */
    private final KnowNuggetsSDK.SdkAuthCallBacks callbacks = new KnowNuggetsSDK.SdkAuthCallBacks() {
        @Override
        public void onSdkAuthSuccess() {
            auth.add("success");
        }

        @Override
        public void onSdkAuthFailure(KNError error) {
            auth.add("failure " + error.getErrorCode());
        }
    };

    /** Collects the successes of a new-content listener (its 555s for empty nodes are left out). */
    private static KnowNuggetsSDK.KNResult<KnNewContent> into(List<KnNewContent> received) {
        return new KnowNuggetsSDK.KNResult<KnNewContent>() {
            @Override
            public void onSuccess(KnNewContent data) {
                received.add(data);
            }

            @Override
            public void onFailure(KNError error) {
            }
        };
    }

    /** The user's requests under userTagRequest/request. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> tagRequestsOf(String uid) {
        // When the node does not exist the read gives null and an empty list comes back, so an
        // assertion that nothing was written holds even if no request was ever written.
        List<Map<String, Object>> found = new ArrayList<>();
        Object all = SignedIn.read(activity, "userTagRequest/request");
        if (all == null) return found;
        // Every child of the node is cast to a Map, so a child that is not a map would throw
        // ClassCastException here.
        for (Object request : ((Map<String, Object>) all).values()) {
            if (uid.equals(((Map<String, Object>) request).get("userId"))) found.add((Map<String, Object>) request);
        }
        return found;
    }

    /**
     * idle runs only tasks that are due now; tests that need delayed tasks to run call idleFor
     * instead.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An empty identifier fails at once with 566 and asks the server for no token. */
    @Test
    public void anEmptyIdentifierFailsWith566WithoutATokenRequest() {
        // The node is read before the call; an equal value afterwards shows the call wrote no
        // token request there.
        Object before = SignedIn.read(activity, "customToken/request");
        sdk.authenticateUser(activity, "key-any", "", callbacks);
        idle();
        assertEquals("[failure 566]", auth.toString());
        assertEquals(before, SignedIn.read(activity, "customToken/request"));
    }

    /** Once the token and the user record arrive, the 15 s and 10 s timeouts are cancelled. */
    @Test
    public void aCompletedSignInReportsNoLateTimeout() {
        // Storing the organization's apiKey as "key-r1" lets the key passed below match, so
        // sign-in can complete with a success.
        SignedIn.root(activity).child("clientOrganizations/orgR1/apiKey").setValue("key-r1");
        sdk.authenticateUser(activity, "key-r1", "emp-r1", callbacks);
        // Idling 30 seconds runs past both the 15 s and the 10 s timeouts; a timeout that was
        // still armed would add a failure after the success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("[success]", auth.toString());
    }

    /** The map setTags needs an action, and takes empty tags only for "removeAll". */
    @Test
    public void mapTagsNeedAnActionAndEmptyTagsOnlyRemoveAll() {
        String uid = SignedIn.user(activity, "orgR2", "emp-r2");
        HashMap<String, ArrayList<String>> none = new HashMap<>();
        // "add" with an empty map must not write any request for this user.
        sdk.setTags(activity, none, "add");
        idle();
        assertTrue(tagRequestsOf(uid).isEmpty());

        // The same empty map with "removeAll" writes one request that carries the action and no
        // "tags" key.
        sdk.setTags(activity, none, "removeAll");
        idle();
        List<Map<String, Object>> requests = tagRequestsOf(uid);
        assertEquals(1, requests.size());
        assertEquals("removeAll", requests.get(0).get("action"));
        assertFalse(requests.get(0).containsKey("tags"));
    }

    /** The map setTags without an action sends the tags as a "setKey" request. */
    @Test
    public void mapTagsWithoutAnActionSendASetKeyRequest() {
        String uid = SignedIn.user(activity, "orgR8", "emp-r8");
        HashMap<String, ArrayList<String>> shift = new HashMap<>();
        // The map's value type is ArrayList, so the immutable List.of result is copied into one.
        shift.put("shift", new ArrayList<>(List.of("night")));
        // The two-argument overload passes no action; the request written for it carries "setKey".
        sdk.setTags(activity, shift);
        idle();
        assertEquals("setKey", tagRequestsOf(uid).get(0).get("action"));
    }

    /** "removeKey" sends only the names of the tags to remove. */
    @Test
    public void removeKeySendsOnlyTheTagNames() {
        String uid = SignedIn.user(activity, "orgR3", "emp-r3");
        HashMap<String, ArrayList<String>> tags = new HashMap<>();
        tags.put("shift", new ArrayList<>(List.of("night")));
        sdk.setTags(activity, tags, "removeKey");
        idle();
        // The request's tags list holds only the key "shift"; the value "night" is not sent.
        assertEquals(List.of("shift"), tagRequestsOf(uid).get(0).get("tags"));
    }

    /** getTags answers with the userTags of the signed-in user's record. */
    @Test
    public void getTagsGivesTheUsersTags() {
        String uid = SignedIn.user(activity, "orgR4", "emp-r4");
        // The tag is written into the user's record at users/<uid>/userTags, which is where
        // getTags reads from.
        SignedIn.root(activity).child("clientOrganizations/orgR4/users").child(uid).child("userTags").child("role").setValue("chef");
        List<Object> got = new ArrayList<>();
        sdk.getTags(activity, new KnowNuggetsSDK.TagsCallback() {
            @Override
            public void onTagsSuccess(HashMap<String, Object> tags) {
                got.add(tags);
            }

            @Override
            public void onTagsFailed() {
                got.add("failed");
            }
        });
        idle();
        // The callback gets the stored userTags map, shown through HashMap's toString.
        assertEquals("[{role=chef}]", got.toString());
    }

    /** signOut with an identifier signs a kiosk user out of Firebase. */
    @Test
    public void signOutSignsAKioskUserOut() {
        Map<String, Object> kiosk = new HashMap<>();
        kiosk.put("key", "u-kiosk");
        kiosk.put("identifier", "kiosk-1");
        kiosk.put("organization", "orgR5");
        kiosk.put("isKiosk", true);
        // The kiosk record is written with key "u-kiosk" and isKiosk true before sign-in, so
        // SignedIn.user resolves identifier "kiosk-1" to that key, as the next assertion checks.
        SignedIn.root(activity).child("clientOrganizations/orgR5/users/u-kiosk").setValue(kiosk);
        assertEquals("u-kiosk", SignedIn.user(activity, "orgR5", "kiosk-1"));
        sdk.signOut(activity, "kiosk-1");
        idle();
        // isAuthenticated returning false shows the Firebase session ended after signOut.
        assertFalse(sdk.isAuthenticated(activity));
    }

    /** An unread leave_update is reported once as a leave response and marked read. */
    @Test
    public void aLeaveUpdateIsReportedOnceAndMarkedRead() {
        String uid = SignedIn.user(activity, "orgR6", "emp-r6");
        List<KnNewContent> received = new ArrayList<>();
        // The listener is attached and the looper drained before the notification exists, so the
        // notification reaches it as a change.
        sdk.setListenerForNewContent(activity, into(received), false);
        idle();
        Map<String, Object> notification = new HashMap<>();
        notification.put("type", "leave_update");
        notification.put("status", "approved");
        notification.put("message", "Leave approved");
        notification.put("createdAt", System.currentTimeMillis());
        // The notification starts unread; the last assertion reads the same node's read flag back
        // as true.
        notification.put("read", false);
        SignedIn.root(activity).child("clientOrganizations/orgR6/notifications").child(uid).child("l1").setValue(notification);
        idle();
        // Removed before asserting, so the listener does not stay attached after the test.
        sdk.removeListenerForNewContent();
        assertEquals(1, received.size());
        assertEquals(KnowNuggetsSDK.KnContentType.KN_LEAVE_APPLICATION_RESPONSE, received.get(0).getType());
        assertEquals("Leave approved", received.get(0).getTitle());
        assertEquals(true, SignedIn.read(activity, "clientOrganizations/orgR6/notifications/" + uid + "/l1/read"));
    }

    /** A second setListenerForNewContent replaces the first listener of each feed type. */
    @Test
    public void aNewContentListenerReplacesTheOlderOne() {
        String uid = SignedIn.user(activity, "orgR7", "emp-r7");
        Map<String, Object> nugget = new HashMap<>();
        nugget.put("author", "lead-1");
        nugget.put("createdAt", System.currentTimeMillis());
        nugget.put("name", "Cold room");
        nugget.put("organization", "orgR7");
        nugget.put("type", "text");
        SignedIn.root(activity).child("clientOrganizations/orgR7/nuggets/general/n7").setValue(nugget);
        List<KnNewContent> older = new ArrayList<>();
        List<KnNewContent> newer = new ArrayList<>();
        // Both listeners are attached before the looper runs; only the second, newer one may
        // receive the feed entry.
        sdk.setListenerForNewContent(activity, into(older));
        sdk.setListenerForNewContent(activity, into(newer));
        idle();
        Map<String, Object> entry = new HashMap<>();
        entry.put("author", "lead-1");
        entry.put("classificationType", "general");
        entry.put("createdAt", nugget.get("createdAt"));
        // The feed entry is written after both listeners are in place and uses the nugget's
        // createdAt, so it arrives as new content for nugget n7.
        SignedIn.root(activity).child("clientOrganizations/orgR7/userFeed").child(uid).child("general").child("n7").setValue(entry);
        idle();
        sdk.removeListenerForNewContent();
        assertTrue(older.isEmpty());
        assertEquals(1, newer.size());
        assertEquals("n7", newer.get(0).getNuggetId());
    }
}

/*
 * Tests that build a BadgesView in a host activity and then answer the request the view wrote
 * under badgeRequest/request by writing a response under badgeRequest/response with the same key.
 * The checks look at the grid and at the host's listener callbacks. answer has to run after the
 * view's request has been written and the looper idled.
 */
package com.renrirel.knownuggetssdk.views.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.Badge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/** The badge grid asks for the user's badges, fills with the answer, and hands a tapped badge to its host. */
@RunWith(RobolectricTestRunner.class)
public class BadgesViewJobTest {

    /**
     * Records the callbacks: emptyLoaded is set by OnBadgesLoaded and selected by OnBadgeSelected,
     * so the tests can check which one fired.
     */
    public static class Host extends Activity implements BadgesView.OnBadgeViewInteractionListener {
        boolean emptyLoaded;
        Badge selected;
        @Override public void OnBadgesLoaded() { emptyLoaded = true; }
        @Override public void OnBadgeSelected(Badge badge) { selected = badge; }
    }

    private static HashMap<String, Object> badge(String name) {
        HashMap<String, Object> b = new HashMap<>();
        b.put("name", name);
        b.put("maxScore", 10);
        b.put("myScore", 4);
        return b;
    }

    private static DatabaseReference badgeRequests(Activity activity) {
        // Reads through the SDK's app instance for this activity, so it uses the same database the
        // view writes to.
        return FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity)).getReference().child("badgeRequest");
    }

    private static void answer(Activity activity, Object results) {
        DataSnapshot requests = badgeRequests(activity).child("request").get().getResult();
        String key = null;
        // At least one request has to exist; otherwise key stays null and the response path cannot
        // be built.
        for (DataSnapshot request : requests.getChildren()) key = request.getKey(); // the newest request

        HashMap<String, Object> response = new HashMap<>();
        // The response carries createdAt and the results list; idling then delivers it to the
        // view's listener.
        response.put("createdAt", 1L);
        response.put("results", results);
        badgeRequests(activity).child("response").child(key).setValue(response);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answeredBadgesFillTheGridAndATapReachesTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BadgesView view = new BadgesView(host, null);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        answer(host, Arrays.asList(badge("Star"), badge("Helper")));
        GridView grid = view.findViewById(R.id.badges_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second badge, "Helper"; no row view is passed, and the id is 1.
        grid.performItemClick(null, 1, 1);
        assertEquals("Helper", host.selected.getName());
    }

    @Test
    public void anEmptyAnswerTellsTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        new BadgesView(host, null);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty results list reaches the host through OnBadgesLoaded; this view is never
        // attached to the content.
        answer(host, Arrays.asList());
        assertTrue(host.emptyLoaded);
    }
}

/*
 * Robolectric tests of ComplimentListView against compliments stored under the signed-in user's
 * path in the organization. Each test seeds a sent or received compliment and builds the view. The
 * isReceived attribute switches the view to the received list. The main looper is then advanced 20
 * ms. The tests check the rows' texts and order, the receivedAt and consumedAt marks the view
 * writes back, the notification dialog opened by a tap, and that a second page load does not list
 * the same compliment twice.
 */
package com.renrirel.knownuggetssdk.views.compliments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.macroNotification.MacroNotificationDialog;
import com.renrirel.knownuggetssdk.modelClasses.gamification.MacroNotificationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;

/** The compliment list shows the user's compliments from the database, newest first. */
@RunWith(RobolectricTestRunner.class)
public class ComplimentListJobTest {

    /**
     * The peer map is stored under the field named by peerKey. Sent compliments use "complimentTo"
     * and received ones use "from", so one helper builds both kinds.
     */
    private static HashMap<String, Object> compliment(String body, long sentAt, String peerKey, String name) {
        HashMap<String, Object> peer = new HashMap<>();
        peer.put("name", name);
        HashMap<String, Object> c = new HashMap<>();
        c.put("body", body);
        c.put("sentAt", sentAt);
        c.put(peerKey, peer);
        return c;
    }

    /**
     * Creates and binds a fresh holder for any position, so rows can be read whether or not the
     * RecyclerView has laid them out.
     */
    private static String rowText(RecyclerView list, int pos, int id) {
        ComplimentAdapter adapter = (ComplimentAdapter) list.getAdapter();
        ComplimentVH holder = adapter.onCreateViewHolder(new FrameLayout(list.getContext()), 0);
        adapter.onBindViewHolder(holder, pos);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void sentComplimentsAreListedNewestFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(activity, "complOrg", "ann");
        DatabaseReference sent = SignedIn.root(activity).child("clientOrganizations/complOrg/compliments")
                .child(uid).child("sent");
        sent.child("c1").setValue(compliment("Great shift", 1_700_000_000_000L, "complimentTo", "Bo"));
        // Example: c2 was sent 500,000 ms after c1, so newest-first puts "Thanks for the help" at
        // position 0 and c1 at position 1.
        sent.child("c2").setValue(compliment("Thanks for the help", 1_700_000_500_000L, "complimentTo", "Cy"));

        ComplimentListView view = new ComplimentListView(activity);
        activity.setContentView(view);
        // idleFor advances the looper clock by 20 ms. Tasks posted with a short delay therefore
        // run too, which a plain idle() would leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        RecyclerView list = view.findViewById(R.id.complimentsRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Thanks for the help", rowText(list, 0, R.id.tvNotes));
        assertEquals("Cy", rowText(list, 0, R.id.tvFrom));
        // Sent rows are labelled "To:", and tvFrom shows the recipient's name.
        assertEquals("To:", rowText(list, 1, R.id.tvFromToTitle));
        // The empty-state text stays hidden as long as at least one compliment is listed.
        assertEquals(android.view.View.GONE, view.findViewById(R.id.complimentsEmptyText).getVisibility());
    }

    @Test
    public void aNewReceivedComplimentIsRecordedAsReceived() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(activity, "complOrg2", "bo");
        String path = "clientOrganizations/complOrg2/compliments/" + uid + "/received/r1";
        SignedIn.root(activity).child(path).setValue(compliment("Well done", 1_700_000_000_000L, "from", "Ann"));

        ComplimentListView view = new ComplimentListView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.isReceived, "true").build());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // Loading a received compliment writes a receivedAt field onto that compliment's own
        // record.
        assertNotNull(SignedIn.read(activity, path + "/receivedAt"));
    }

    /** Tapping a received compliment opens its notification dialog and records it as consumed. */
    @Test
    public void tappingAReceivedComplimentOpensItsNotification() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(activity, "complOrg3", "cy");
        String path = "clientOrganizations/complOrg3/compliments/" + uid + "/received/r3";
        HashMap<String, Object> c = compliment("Spotless counter", 1_700_000_000_000L, "from", "Dev");
        // A title is added so the assertion can find it in the dialog's MacroNotificationData.
        c.put("title", "Nice work");
        SignedIn.root(activity).child(path).setValue(c);

        ComplimentListView view = new ComplimentListView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.isReceived, "true").build());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = view.findViewById(R.id.complimentsRecyclerView);
        // measure(0, 0) is an unspecified measure, and the layout that follows creates the holder
        // that findViewHolderForAdapterPosition(0) returns.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llCompliment).performClick();
        // Idling again runs the work the click posted before the started activity and the
        // consumedAt write are checked.
        shadowOf(Looper.getMainLooper()).idle();

        android.content.Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MacroNotificationDialog.class.getName(), shown.getComponent().getClassName());
        assertEquals("Nice work", ((MacroNotificationData) shown.getSerializableExtra("macro_notification_data")).getTitle());
        assertNotNull(SignedIn.read(activity, path + "/consumedAt"));
    }

    /** A received compliment, now recorded as received, is listed once when the next page loads. */
    @Test
    public void aRecordedComplimentIsListedOnceAfterTheNextPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(activity, "complOrg4", "dee");
        SignedIn.root(activity).child("clientOrganizations/complOrg4/compliments/" + uid + "/received/r4")
                .setValue(compliment("Kind words", 1_700_000_000_000L, "from", "Eve"));
        ComplimentListView view = new ComplimentListView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.isReceived, "true").build());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // Triggers another load of received compliments, with the view as receiver. By then r4
        // already carries the receivedAt write, and the count staying at 1 shows the changed
        // record is not added a second time.
        ComplimentsDbHelper.Companion.setListenerForCompliments(activity, true, 20, view);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(R.id.complimentsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}

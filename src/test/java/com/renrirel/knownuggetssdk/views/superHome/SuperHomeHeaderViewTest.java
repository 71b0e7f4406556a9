/*
 * Robolectric tests of the super-home header's count cards. A bottom-tab preference decides which
 * cards appear. Tasks and list entries are written under the user's feed, the header is built in a
 * host activity, and idling the looper delivers the counts into each card's statusCount text. The
 * second test writes after the header is on screen, so the count is seen to follow live changes.
 */
package com.renrirel.knownuggetssdk.views.superHome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The super-home header shows a count card per tab: tasks due by today and the user's issues. */
@RunWith(RobolectricTestRunner.class)
public class SuperHomeHeaderViewTest {

    @Test
    public void countsTasksAndIssues() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD2", "emp-d2");
        // Three tab strings give two cards, so not every tab gets a card. Card 0 counts tasks and
        // card 1 counts the entries under tasklist.
        PrefsStore.putStringPref(host, "Knownuggets", "bottom_tab_strings", "feed,tasklist,issuelist");
        long now = System.currentTimeMillis();
        DatabaseReference feed = SignedIn.root(host).child("clientOrganizations/orgD2/userFeed").child(uid);
        // t1's deadline was an hour ago and t2's is now, so both count. t3 is 259,200,000 ms (3
        // days) ahead, so it does not, and the expected count is 2.
        feed.child("tasks/t1").setValue(Collections.singletonMap("deadline", now - 3_600_000L));
        feed.child("tasks/t2").setValue(Collections.singletonMap("deadline", now));
        feed.child("tasks/t3").setValue(Collections.singletonMap("deadline", now + 3L * 86_400_000L)); // not due yet
        // One entry under tasklist gives the second card its "1".
        feed.child("tasklist/i1").setValue(Collections.singletonMap("createdAt", now));

        SuperHomeHeaderView header = new SuperHomeHeaderView(host);
        host.setContentView(header);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup cards = header.findViewById(R.id.cardsContainer);
        assertEquals(2, cards.getChildCount());
        assertEquals("2", ((TextView) cards.getChildAt(0).findViewById(R.id.statusCount)).getText().toString());
        assertEquals("1", ((TextView) cards.getChildAt(1).findViewById(R.id.statusCount)).getText().toString());
    }

    @Test
    public void aNewTaskRaisesTheCountByOne() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD2b", "emp-d2b");
        // With only these two tabs, card 0 is the tasks card.
        PrefsStore.putStringPref(host, "Knownuggets", "bottom_tab_strings", "feed,tasklist");
        long now = System.currentTimeMillis();
        DatabaseReference tasks = SignedIn.root(host).child("clientOrganizations/orgD2b/userFeed").child(uid).child("tasks");
        tasks.child("t1").setValue(Collections.singletonMap("deadline", now));

        SuperHomeHeaderView header = new SuperHomeHeaderView(host);
        host.setContentView(header);
        shadowOf(Looper.getMainLooper()).idle();
        // The second task is written after the first idle, and the second idle delivers it. The
        // count going from 1 to 2 shows the header listens for changes instead of reading once.
        tasks.child("t2").setValue(Collections.singletonMap("deadline", now));
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup cards = header.findViewById(R.id.cardsContainer);
        assertEquals("2", ((TextView) cards.getChildAt(0).findViewById(R.id.statusCount)).getText().toString());
    }
}

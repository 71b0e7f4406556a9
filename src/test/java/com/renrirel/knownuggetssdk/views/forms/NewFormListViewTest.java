/*
 * Checks that NewFormListView follows the signed-in user's shared forms only while it is attached
 * to a window. The test seeds one form under the user's user_forms node, attaches the view and
 * reads the child count of group 2. It then detaches the view by swapping the content view, writes
 * a second form, and checks that the count holds until the view is attached again.
 */
package com.renrirel.knownuggetssdk.views.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewFormListViewTest {

    /** Detached, the list stops following the user's shared forms; attached again, it follows them again. */
    @Test
    public void followsSharedFormsWhileAttached() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgNfl", "emp-nfl");
        DatabaseReference forms = SignedIn.root(host).child("clientOrganizations/orgNfl/forms/user_forms").child(uid);
        forms.child("f1").setValue(form("One"));

        NewFormListView view = new NewFormListView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = view.findViewById(R.id.expandable_list);
        // Group index 2 is where the assertions look for the seeded forms, so one seeded form
        // gives a count of 1.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(2));

        // Replacing the content view detaches the list, so the write of f2 below must not reach
        // the adapter while the list is off-window.
        host.setContentView(new android.view.View(host));
        forms.child("f2").setValue(form("Two"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(2));

        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(2));
    }

    /**
     * Every form built here is marked isShared and has the same createdAt, so the two seeded forms
     * differ only by key and name.
     */
    private static Map<String, Object> form(String name) {
        Map<String, Object> form = new HashMap<>();
        form.put("name", name);
        form.put("isShared", true);
        form.put("createdAt", 1700000000000L);
        return form;
    }
}

/*
 * Tests ChecklistsView on a Host activity that implements the view's selection listener and keeps
 * the names it is given. Each test signs in to its own organization and writes two checklists
 * under that organization's checklists node. It then builds the view with no attributes and idles
 * the main looper so the stored checklists load into the ListView. One test clicks a row and reads
 * what the host recorded; the other types into the search field and waits for the filtered list.
 */
package com.renrirel.knownuggetssdk.views.checklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Checklist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The organization's checklists are listed by type and name, and the picked one reaches the host. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistsViewTest {

    public static class Host extends AppCompatActivity implements ChecklistsView.OnChecklistsInteractionListener {
        /**
         * Names of the reported checklists, in the order they were reported.
         */
        final List<String> picked = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme is set before super.onCreate so the view's AppCompat widgets can
            // inflate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void checklistSelected(Checklist checklist) {
            picked.add(checklist.getName());
        }
    }

    @Test
    public void listsTheChecklistsAndReportsThePickedOne() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SignedIn.user(host, "orgG8", "emp-g8");
        DatabaseReference checklists = SignedIn.root(host).child("clientOrganizations/orgG8/checklists");
        checklists.child("k1").setValue(checklist("Closing", "safety"));
        checklists.child("k2").setValue(checklist("Opening", "audit"));

        ChecklistsView view = new ChecklistsView(host, null);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = view.findViewById(R.id.checklists_list);
        assertEquals(2, list.getAdapter().getCount());
        // The "audit" checklist comes first although it was written second, because type sorts
        // before name: "audit" precedes "safety".
        assertEquals("Opening", ((Checklist) list.getItemAtPosition(0)).getName());
        // Clicks position 1, the "Closing" row, without passing a row view.
        list.performItemClick(null, 1, 1);
        assertEquals("[Closing]", host.picked.toString());
    }

    @Test
    public void searchListsTheChecklistsMatchingTheTypedText() throws InterruptedException {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // A different organization from the first test keeps the two tests' checklists apart.
        SignedIn.user(host, "orgG9", "emp-g9");
        DatabaseReference checklists = SignedIn.root(host).child("clientOrganizations/orgG9/checklists");
        checklists.child("k1").setValue(checklist("Closing", "safety"));
        checklists.child("k2").setValue(checklist("Opening", "audit"));
        ChecklistsView view = new ChecklistsView(host, null);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = view.findViewById(R.id.checklists_list);
        ((EditText) view.findViewById(R.id.checklists_search)).setText("clos");
        // The filter runs on its own thread and publishes on the main looper.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The wait above allows 200 rounds of 10 ms, about 2 seconds, before this check fails.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Closing", ((Checklist) list.getItemAtPosition(0)).getName());
    }

    /**
     * Builds a checklist node with only a name and a type, the two fields the list sorts by.
     */
    private static Map<String, Object> checklist(String name, String type) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("type", type);
        return map;
    }
}

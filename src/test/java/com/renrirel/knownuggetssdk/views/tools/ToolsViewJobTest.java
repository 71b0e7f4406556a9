/*
 * Robolectric tests for ToolsView. A plain Host records each tool callback as a short tag, in the
 * order the callbacks fire. SignedIn.user signs a user in under an organization and returns the
 * uid, and the supervisor test then sets the isSupervisor and isBeaconDemo flags on that user.
 * menu builds the view and drains the looper before the list is read. items turns the adapter's
 * items into one comparable string.
 */
package com.renrirel.knownuggetssdk.views.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Tools menu: ToolsView lists the tools for the signed-in user (a supervisor with the beacon demo
 * gets "Attendance report" and "Nearby" on top) and a tap hands the picked tool to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsViewJobTest {

    /**
     * Holds the picked tools in click order, so one comparison checks both which callback each row
     * fires and the order of the rows.
     */
    public static class Host extends Activity implements ToolsView.OnToolSelectedListener {
        final List<String> picked = new ArrayList<>();
        @Override public void chatSelected() { picked.add("chat"); }
        @Override public void attendanceSelected() { picked.add("attendance"); }
        @Override public void checklistsSelected() { picked.add("checklists"); }
        @Override public void attendanceReportSelected() { picked.add("report"); }
        @Override public void nearBySelected() { picked.add("nearby"); }
        @Override public void creditSelected() { picked.add("credit"); }
    }

    @Test
    public void supervisorSeesTheExtraToolsAndPicksThem() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String uid = SignedIn.user(host, "orgTools", "boss@orgTools");
        SignedIn.root(host).child("clientOrganizations/orgTools/users").child(uid).child("isSupervisor").setValue(true);
        // Both flags are set before menu(host) creates the view.
        SignedIn.root(host).child("clientOrganizations/orgTools/users").child(uid).child("isBeaconDemo").setValue(true);

        ListView list = menu(host);
        assertEquals("[Attendance report, Nearby, Chat, Attendance, Credit]", items(list));
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row in turn with a null view, passing the position as both position and
            // id.
            list.performItemClick(null, i, i);
        }
        assertEquals("[report, nearby, chat, attendance, credit]", host.picked.toString());
    }

    /** Not a supervisor, no beacon demo: only the fixed tools. */
    @Test
    public void plainUserSeesTheFixedTools() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // A separate organization with no flags written gives the plain-user case.
        SignedIn.user(host, "orgTools2", "staff@orgTools2");

        assertEquals("[Chat, Attendance, Credit]", items(menu(host)));
    }

    private static ListView menu(Host host) {
        ToolsView view = new ToolsView(host, null);
        shadowOf(Looper.getMainLooper()).idle();
        return view.findViewById(R.id.tools_list);
    }

    private static String items(ListView list) {
        List<Object> shown = new ArrayList<>();
        // Reads items from the adapter rather than from child views, so no measure or layout is
        // needed; List.toString joins them as "[A, B]".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i));
        }
        return shown.toString();
    }
}

/*
 * Shows a list of tool labels to an authenticated user and forwards a tap on a row to the hosting
 * Context, which must implement OnToolSelectedListener. The constructor chains two asynchronous
 * checks: the admin check, then the beacon-demo flag from ToolsViewFbHelper. Each check may add a
 * label before populateTools appends the fixed labels and binds the list. The tools list is shared
 * state: its order sets the row positions, and toolSelected maps a tapped position back to a
 * callback by comparing that label's text.
 */
package com.renrirel.knownuggetssdk.views.tools;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.StringIds;

import java.util.ArrayList;

public class ToolsView extends LinearLayout {

    /**
     * Raw list of label strings. A label's index is its row position in the ListView, so anything
     * added here appears in the list and is resolved by its text in toolSelected.
     */
    private ArrayList tools = new ArrayList();
    private OnToolSelectedListener listener;

    public ToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof OnToolSelectedListener) {
            listener = (OnToolSelectedListener) context;
        } else {
            // The host Context is the only receiver of callbacks, so construction stops here
            // instead of leaving listener null.
            throw new RuntimeException(context.toString() + " must implement OnToolSelectionListener");
        }
        // When the user is not authenticated, nothing is inflated or populated and the view stays
        // empty.
        if (Helper.isAuthenticated(getContext())) {
            Helper.isAdmin(getContext()).continueWithTask(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.isFaulted()) {
                        // The admin check failed: show the list without the extra tools
                        populateTools();
                        return null;
                    } else if ((Boolean) task.getResult()) {
                        // This label goes in before the fixed labels, so for an admin it is the
                        // first row.
                        tools.add("Attendance report");
                    }
                    // Returning the beacon Task makes the next continuation receive that Task's
                    // Boolean result.
                    return ToolsViewFbHelper.isBeaconDemoEnabled(context);
                }
            }).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if ((Boolean) task.getResult()) {
                        tools.add("Nearby");
                    }
                    // The fixed labels follow the conditional ones. For an admin with the beacon
                    // flag set, the order is Attendance report, Nearby, primary, optional log,
                    // secondary, Credit.
                    populateTools();
                    return null;
                }
            });
            LayoutInflater.from(getContext()).inflate(LayoutIds.tools_view, this, true);
        }
    }

    private void addLogToolIfRequired() {
        // Uses the in-memory user first and falls back to the one stored in shared preferences; if
        // neither exists, no log label is added.
        User user = Helper.currentUser != null ? Helper.currentUser : Helper.getUserFromSharedPrefs(getContext());
        if (user != null && user.isIsLogRequired()) {
            tools.add(getContext().getString(StringIds.log_tool));
        }
    }

    private void populateTools() {
        tools.add(getContext().getString(StringIds.primary_tool));
        addLogToolIfRequired();
        tools.add(getContext().getString(StringIds.secondary_tool));
        tools.add("Credit");

        // Looks up the list inside the inflated tools_view layout; each row shows its label in the
        // tool_name text view.
        ListView listview = findViewById(ResourceIds.tools_list);
        ArrayAdapter adapter = new ArrayAdapter<>(getContext(), LayoutIds.tools_list_item, ResourceIds.tool_name, tools);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toolSelected(position);
            }
        });
    }

    public interface OnToolSelectedListener {
        void chatSelected();
        void attendanceSelected();
        void checklistsSelected();
        void attendanceReportSelected();
        void nearBySelected();
        void creditSelected();
    }

    public void toolSelected(int position) {
        // The position must be within the tools list. Labels are matched by text, so a label that
        // matches none of these branches triggers no callback.
        if (tools.get(position).equals(getContext().getString(StringIds.attendance_tool))) {
            listener.attendanceSelected();
        } else if (tools.get(position).equals(getContext().getString(StringIds.chat_tool))) {
            listener.chatSelected();
        } else if (tools.get(position).equals(getContext().getString(StringIds.checklists_tool))) {
            listener.checklistsSelected();
        }else if (tools.get(position).equals("Attendance report")) {
            listener.attendanceReportSelected();
        }else if (tools.get(position).equals("Nearby")) {
            listener.nearBySelected();
        }else if (((String) tools.get(position)).equalsIgnoreCase(getContext().getString(StringIds.credit_tool))){
            listener.creditSelected();
        }
    }
}

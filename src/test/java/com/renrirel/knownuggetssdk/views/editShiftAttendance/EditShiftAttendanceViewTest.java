package com.renrirel.knownuggetssdk.views.editShiftAttendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** I4: the shift's attendance is loaded, a corrected check-in/out entry added and the edit sent for the shift. */
@RunWith(RobolectricTestRunner.class)
public class EditShiftAttendanceViewTest {

    private static final long DAY = 1700000000000L;
    private static final long HOUR = 3600000L;

    private static RecyclerViewFeedTest.Host host;

    @Test
    public void addedEntryIsSentAsTheShiftsCorrectedTimes() {
        EditShiftAttendanceView view = open("shift-i4", entry("ci-1", DAY, DAY + 3 * HOUR));
        view.findViewById(R.id.edit_att_add_entry).performClick();
        view.findViewById(R.id.edit_att_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot edit = request("RPC/editAttendance/request", "shiftId", "shift-i4");
        assertEquals("worker-i4", edit.child("shiftUserId").getValue());
        assertEquals(1L, edit.child("originalData").getChildrenCount());
        assertEquals(2L, edit.child("editedData").getChildrenCount());
        DataSnapshot added = edit.child("editedData/1");
        assertEquals(DAY + 4 * HOUR, added.child("ci/createdAt").getValue());
        assertEquals(DAY + 8 * HOUR, added.child("co/createdAt").getValue());
        assertEquals("shift-i4", added.child("co/shiftId").getValue());
        assertEquals("Mira null", added.child("ci/editedByUsername").getValue());
        assertEquals(added.child("ci/eventId").getValue(), added.child("co/clockInReferenceKey").getValue());
    }

    @Test
    public void entryWithCheckOutBeforeCheckInBlocksTheSave() {
        EditShiftAttendanceView view = open("shift-i4-inverted", entry("ci-1", DAY + 3 * HOUR, DAY));
        view.findViewById(R.id.edit_att_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, request("RPC/editAttendance/request", "shiftId", "shift-i4-inverted"));
    }

    /** Opens the screen for the shift and answers its time-events request with the given entries. */
    @SafeVarargs
    private static EditShiftAttendanceView open(String shiftId, Map<String, Object>... entries) {
        Intent intent = new Intent()
                .putExtra("shiftId", shiftId).putExtra("shiftDay", "2023-11-14")
                .putExtra("startTime", DAY + 4 * HOUR).putExtra("endTime", DAY + 8 * HOUR)
                .putExtra("userId", "worker-i4").putExtra("userName", "Asha");
        host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class, intent).setup().get();
        SignedIn.user(host, "orgI4", "emp-i4");
        User editor = new User(); // the signed-in editor, as the app keeps it in its prefs
        editor.setFirstName("Mira");
        String prefs = PrefsStore.getStringPref(host, "Knownuggets", "current_db_key", "") + "KN_PREFS";
        PrefsStore.putStringPref(host, prefs, "USER", new Gson().toJson(editor));
        EditShiftAttendanceView view = new EditShiftAttendanceView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot timeRequest = request("RPC/timeEvents/request", "shiftIds", "[" + shiftId + "]");
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            results.add(entry);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        answer.put("results", results);
        SignedIn.root(host).child("RPC/timeEvents/response").child(timeRequest.getKey()).setValue(answer);
        shadowOf(Looper.getMainLooper()).idle();

        return view;
    }

    /** The request at path whose field reads value (other tests' requests stay in the database stand-in), or null. */
    private static DataSnapshot request(String path, String field, String value) {
        for (DataSnapshot request : SignedIn.root(host).child(path).get().getResult().getChildren()) {
            if (value.equals(String.valueOf(request.child(field).getValue()))) {
                return request;
            }
        }
        return null;
    }

    private static Map<String, Object> entry(String eventId, long in, long out) {
        Map<String, Object> ci = new HashMap<>();
        ci.put("createdAt", in);
        ci.put("eventId", eventId);
        Map<String, Object> co = new HashMap<>();
        co.put("createdAt", out);
        Map<String, Object> entry = new HashMap<>();
        entry.put("ci", ci);
        entry.put("co", co);
        return entry;
    }
}

/*
 * Stand-in (stubs/) for the server's shift edit and delete RPCs. RPC/editShift moves a stored shift
 * (clientOrganizations/<org>/shifts/days/<shiftDay>/<shiftId>) to new start and end times, and the
 * entries of the day's shifts/daily-user-updates that carry the same shiftId with it; RPC/deleteShift
 * removes the shift and those entries, unless its user has already clocked in on it. A clock-in/out
 * the app writes on a shift is kept in those entries too (follow).
 */
package backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Shifts {

    private Shifts() {
    }

    /**
     * {organization, shiftDay, shiftId, startTime, endTime (ms), leave? {leaveType, halfDayLeaveType}}
     * -> {success: true}, or {success: false, result: {errors: [{message}]}} when the shift is not stored,
     * the end is not after the start, or the user has already clocked in (attInRefKey) on it.
     */
    static Object edit(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object day = request.get("shiftDay");
        Object shiftId = request.get("shiftId");
        if (!(org instanceof String) || !(day instanceof String) || !(shiftId instanceof String)) {
            return failure("organization, shiftDay and shiftId are required");
        }
        DatabaseReference shifts = root.child("clientOrganizations").child((String) org).child("shifts");
        DatabaseReference shiftRef = shifts.child("days").child((String) day).child((String) shiftId);
        Map<String, Object> shift = Backend.map(Backend.read(shiftRef, ""));
        if (shift.isEmpty()) return failure("Shift not found");
        if (!(request.get("startTime") instanceof Number) || !(request.get("endTime") instanceof Number)) {
            return failure("startTime and endTime are required");
        }
        long start = ((Number) request.get("startTime")).longValue();
        long end = ((Number) request.get("endTime")).longValue();
        if (end <= start) return failure("endTime must be after startTime");
        if (shift.get("attInRefKey") instanceof String && !((String) shift.get("attInRefKey")).isEmpty()) {
            return failure("The user has already clocked in on this shift");
        }

        Map<String, Object> times = new HashMap<>();
        times.put("startTime", start);
        times.put("endTime", end);
        Map<String, Object> shiftUpdate = new HashMap<>(times);
        if (request.get("leave") instanceof Map) shiftUpdate.putAll(Backend.map(request.get("leave")));
        shiftRef.updateChildren(shiftUpdate);

        for (DatabaseReference entry : dailyEntries(shifts, (String) day, shiftId)) entry.updateChildren(times);
        return Backend.success();
    }

    /**
     * {organization, shiftDay, shiftId} -> {success: true} after removing the shift and the day's
     * daily-user-updates entries with its shiftId, or {success: false, result: {errors: [{message}]}}
     * when the shift is not stored or its user has already clocked in (isCheckedIn or attInRefKey).
     */
    static Object delete(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object day = request.get("shiftDay");
        Object shiftId = request.get("shiftId");
        if (!(org instanceof String) || !(day instanceof String) || !(shiftId instanceof String)) {
            return failure("organization, shiftDay and shiftId are required");
        }
        DatabaseReference shifts = root.child("clientOrganizations").child((String) org).child("shifts");
        DatabaseReference shiftRef = shifts.child("days").child((String) day).child((String) shiftId);
        Map<String, Object> shift = Backend.map(Backend.read(shiftRef, ""));
        if (shift.isEmpty()) return failure("Shift not found");
        if (Boolean.TRUE.equals(shift.get("isCheckedIn"))
                || shift.get("attInRefKey") instanceof String && !((String) shift.get("attInRefKey")).isEmpty()) {
            return failure("The user has already clocked in on this shift");
        }
        shiftRef.removeValue();

        for (DatabaseReference entry : dailyEntries(shifts, (String) day, shiftId)) entry.removeValue();
        return Backend.success();
    }

    /**
     * As the server keeps the all-shifts rows: a shift's clock-in/out that the app writes to
     * shifts/days/<day>/<shiftId> (clockin, clockout) goes to that day's daily-user-updates entries
     * carrying the shiftId (clockIn, clockOut).
     */
    static void follow(DatabaseReference root) {
        root.child("clientOrganizations").addChildEventListener(new Backend.AddedOrChanged() {
            @Override
            public void onChildAdded(DataSnapshot org, String previousChildName) {
                DatabaseReference shifts = org.getRef().child("shifts");
                for (Map.Entry<String, Object> day : Backend.map(Backend.map(Backend.map(org.getValue()).get("shifts")).get("days")).entrySet()) {
                    for (Map.Entry<String, Object> shift : Backend.map(day.getValue()).entrySet()) {
                        Map<String, Object> stored = Backend.map(shift.getValue());
                        for (DatabaseReference entry : dailyEntries(shifts, day.getKey(), shift.getKey())) {
                            Map<String, Object> row = Backend.map(entry.get().getResult().getValue());
                            if (stored.get("clockin") instanceof Long && !stored.get("clockin").equals(row.get("clockIn"))) entry.child("clockIn").setValue(stored.get("clockin"));
                            if (stored.get("clockout") instanceof Long && !stored.get("clockout").equals(row.get("clockOut"))) entry.child("clockOut").setValue(stored.get("clockout"));
                        }
                    }
                }
            }
        });
    }

    /** The day's shifts/daily-user-updates entries (location / slot / user) that carry shiftId. */
    private static List<DatabaseReference> dailyEntries(DatabaseReference shifts, String day, Object shiftId) {
        DatabaseReference daily = shifts.child("daily-user-updates").child(day);
        List<DatabaseReference> entries = new ArrayList<>();
        for (Map.Entry<String, Object> location : Backend.map(Backend.read(daily, "")).entrySet()) {
            for (Map.Entry<String, Object> slot : Backend.map(location.getValue()).entrySet()) {
                for (Map.Entry<String, Object> user : Backend.map(slot.getValue()).entrySet()) {
                    if (shiftId.equals(Backend.map(user.getValue()).get("shiftId"))) {
                        entries.add(daily.child(location.getKey()).child(slot.getKey()).child(user.getKey()));
                    }
                }
            }
        }
        return entries;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("message", message);
        ArrayList<Object> errors = new ArrayList<>();
        errors.add(error);
        Map<String, Object> result = new HashMap<>();
        result.put("errors", errors);
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", false);
        answer.put("result", result);
        return answer;
    }
}

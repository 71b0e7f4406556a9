/*
 * Stand-in (stubs/) for the server's attendance RPCs. RPC/GetAdminAttendanceRequest answers the
 * attendance report with the events the organization's users recorded in the asked range, as they
 * are stored under clientOrganizations/<org>/attendanceEvents/<uid>/<eventId>, each with its user's
 * name from clientOrganizations/<org>/users/<uid>. RPC/timeEvents pairs a shift's stored check-in and
 * check-out events (the check-out names its check-in by clockInReferenceKey), and RPC/editAttendance
 * stores the corrected pairs of the edit-attendance screen as the shift user's events.
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Attendance {

    private Attendance() {
    }

    /**
     * {organization, startDate, endDate (ms), userId} -> {status: "success", data: [{event, name, time,
     * lat, long, inAccurate}]}, every user's events with createdAt in startDate..endDate, oldest first;
     * {status: "error", error} when organization or a bound is missing.
     */
    static Object adminReport(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object start = request.get("startDate");
        Object end = request.get("endDate");
        if (!(org instanceof String) || !(start instanceof Number) || !(end instanceof Number)) {
            Map<String, Object> error = Backend.error("organization, startDate and endDate are required");
            error.put("status", "error");
            return error;
        }
        DatabaseReference orgRef = root.child("clientOrganizations").child((String) org);
        Map<String, Object> users = Backend.map(Backend.read(orgRef, "users"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map.Entry<String, Object> byUser : Backend.map(Backend.read(orgRef, "attendanceEvents")).entrySet()) {
            String name = name(Backend.map(users.get(byUser.getKey())));
            for (Object value : Backend.map(byUser.getValue()).values()) {
                Map<String, Object> event = Backend.map(value);
                if (!(event.get("createdAt") instanceof Number)) continue;
                long time = ((Number) event.get("createdAt")).longValue();
                if (time < ((Number) start).longValue() || time > ((Number) end).longValue()) continue;
                Map<String, Object> location = Backend.map(event.get("location"));
                Map<String, Object> row = new HashMap<>();
                row.put("event", event.get("event"));
                row.put("name", name);
                row.put("time", time);
                if (location.get("latitude") instanceof Number) row.put("lat", ((Number) location.get("latitude")).doubleValue());
                if (location.get("longitude") instanceof Number) row.put("long", ((Number) location.get("longitude")).doubleValue());
                row.put("inAccurate", Boolean.TRUE.equals(location.get("inaccurate")));
                data.add(row);
            }
        }
        data.sort((a, b) -> Long.compare((Long) a.get("time"), (Long) b.get("time")));
        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("data", data);
        return response;
    }

    /**
     * {organization, shiftIds: [..]} -> {success: true, count, results: [{ci, co?}]}: each stored check-in
     * event of those shifts (with its eventId) and the check-out that refers to it, oldest first.
     */
    static Object timeEvents(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object shiftIds = request.get("shiftIds");
        if (!(org instanceof String) || !(shiftIds instanceof List)) return Backend.failure("organization and shiftIds are required");
        Map<String, Map<String, Object>> checkIns = new HashMap<>();
        Map<String, Map<String, Object>> checkOuts = new HashMap<>();
        Map<String, Object> byUser = Backend.map(Backend.read(root, "clientOrganizations/" + org + "/attendanceEvents"));
        for (Object events : byUser.values()) {
            for (Map.Entry<String, Object> e : Backend.map(events).entrySet()) {
                Map<String, Object> event = new HashMap<>(Backend.map(e.getValue()));
                if (!((List<?>) shiftIds).contains(event.get("shiftId"))) continue;
                event.put("eventId", e.getKey());
                if ("checkIn".equals(event.get("event"))) checkIns.put(e.getKey(), event);
                else if ("checkOut".equals(event.get("event")) && event.get("clockInReferenceKey") instanceof String) {
                    checkOuts.put((String) event.get("clockInReferenceKey"), event);
                }
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> ci : checkIns.entrySet()) {
            Map<String, Object> pair = new HashMap<>();
            pair.put("ci", ci.getValue());
            if (checkOuts.containsKey(ci.getKey())) pair.put("co", checkOuts.get(ci.getKey()));
            results.add(pair);
        }
        results.sort((a, b) -> Long.compare(time(a.get("ci")), time(b.get("ci"))));
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("count", (long) results.size());
        response.put("results", results);
        return response;
    }

    /**
     * {organization, shiftUserId, shiftId, editedData: [{ci, co}]} -> {success: true} after storing every
     * pair's check-in and check-out under attendanceEvents/<shiftUserId>/<eventId>; {success: false,
     * results: [{startTime, endTime}]} naming the first pair whose check-out is not after its check-in or
     * that overlaps another pair, and nothing is stored then.
     */
    static Object editAttendance(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object user = request.get("shiftUserId");
        Object edited = request.get("editedData");
        if (!(org instanceof String) || !(user instanceof String) || !(edited instanceof List)) {
            return Backend.failure("organization, shiftUserId and editedData are required");
        }
        List<Map<String, Object>> pairs = new ArrayList<>();
        for (Object pair : (List<?>) edited) pairs.add(Backend.map(pair));
        for (Map<String, Object> pair : pairs) {
            long in = time(pair.get("ci"));
            long out = time(pair.get("co"));
            boolean clash = out <= in;
            for (Map<String, Object> other : pairs) {
                if (other != pair && in < time(other.get("co")) && time(other.get("ci")) < out) clash = true;
            }
            if (clash) {
                Map<String, Object> range = new HashMap<>();
                range.put("startTime", in);
                range.put("endTime", out);
                List<Object> results = new ArrayList<>();
                results.add(range);
                Map<String, Object> response = Backend.failure("Entries overlap or end before they start");
                response.put("results", results);
                return response;
            }
        }
        DatabaseReference events = root.child("clientOrganizations").child((String) org).child("attendanceEvents").child((String) user);
        for (Map<String, Object> pair : pairs) {
            for (String side : new String[]{"ci", "co"}) {
                Map<String, Object> event = Backend.map(pair.get(side));
                if (event.get("eventId") instanceof String) events.child((String) event.get("eventId")).setValue(event);
            }
        }
        return Backend.success();
    }

    private static long time(Object event) {
        Object t = Backend.map(event).get("createdAt");
        return t instanceof Number ? ((Number) t).longValue() : -1;
    }

    /** "first last" of the user record, else its identifier, else "". */
    static String name(Map<String, Object> user) {
        String first = user.get("firstName") instanceof String ? (String) user.get("firstName") : "";
        String last = user.get("lastName") instanceof String ? (String) user.get("lastName") : "";
        String name = (first + " " + last).trim();
        if (name.isEmpty() && user.get("identifier") instanceof String) name = (String) user.get("identifier");
        return name;
    }
}

/*
 * Stand-in (stubs/) for the server's availability RPCs. RPC/addUserAvailability creates an entry (or,
 * with isDeleting, removes one) under clientOrganizations/<org>/shifts/Availability/<user>/<date>/<eventId>,
 * the node the app's availability list listens to; RPC/userAvailability answers the entries of a range.
 * Dates are yyyy-MM-dd in the user's zone (the request's tzOffset, in seconds).
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Availability {

    private static final long DAY = 86400000L;

    private Availability() {
    }

    /**
     * {organization, userId, startTime, endTime ("yyyy-MM-dd HH:mm", local), tzOffset, isAvailable, notes?,
     * repeatType? (daily|weekly|biweekly), repeatEnd?} -> {success, eventId}: one entry on the start's
     * date, and one on each repeat up to repeatEnd. An end not after the start is refused.
     * {isDeleting, eventId, deleteDate?} removes the event on deleteDate's date, or everywhere without it.
     */
    static Object add(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object user = request.get("userId");
        if (!(org instanceof String) || !(user instanceof String)) return Backend.error("organization and userId are required");
        DatabaseReference userRef = root.child("clientOrganizations").child((String) org).child("shifts")
                .child("Availability").child((String) user);
        long offset = request.get("tzOffset") instanceof Number ? ((Number) request.get("tzOffset")).longValue() * 1000 : 0;
        if (Boolean.TRUE.equals(request.get("isDeleting"))) return delete(userRef, request, offset);

        long start;
        long end;
        try {
            start = parse(request.get("startTime"), offset);
            end = parse(request.get("endTime"), offset);
        } catch (ParseException | ClassCastException | NullPointerException e) {
            return Backend.error("startTime and endTime must be yyyy-MM-dd HH:mm");
        }
        if (end <= start) return Backend.error("endTime must be after startTime");

        long step = 0;
        Object repeatType = request.get("repeatType");
        if ("daily".equals(repeatType)) step = DAY;
        else if ("weekly".equals(repeatType)) step = 7 * DAY;
        else if ("biweekly".equals(repeatType)) step = 14 * DAY;
        long repeatEnd = step > 0 && request.get("repeatEnd") instanceof Number ? ((Number) request.get("repeatEnd")).longValue() : start;

        for (long s = start; s <= Math.max(start, repeatEnd); s += step) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("eventId", requestId);
            entry.put("startTime", s);
            entry.put("endTime", s + (end - start));
            entry.put("isAvailable", !Boolean.FALSE.equals(request.get("isAvailable")));
            entry.put("notes", request.get("notes"));
            if (step > 0) {
                entry.put("repeatType", repeatType);
                entry.put("repeatStart", start);
                entry.put("repeatEnd", repeatEnd);
            }
            userRef.child(dateKey(s, offset)).child(requestId).setValue(entry);
            if (step == 0) break;
        }
        Map<String, Object> ok = Backend.success();
        ok.put("eventId", requestId);
        return ok;
    }

    private static Object delete(DatabaseReference userRef, Map<String, Object> request, long offset) {
        Object eventId = request.get("eventId");
        if (!(eventId instanceof String) || ((String) eventId).isEmpty()) return Backend.error("eventId is required");
        Object deleteDate = request.get("deleteDate");
        String only = deleteDate instanceof Number ? dateKey(((Number) deleteDate).longValue(), offset) : null;
        boolean found = false;
        for (Map.Entry<String, Object> date : Backend.map(Backend.read(userRef, "")).entrySet()) {
            if ((only == null || only.equals(date.getKey())) && Backend.map(date.getValue()).containsKey(eventId)) {
                userRef.child(date.getKey()).child((String) eventId).removeValue();
                found = true;
            }
        }
        if (!found) return Backend.error("Availability not found");
        return Backend.success();
    }

    /** {organization, userId, startDate, endDate (ms)} -> {success, availability: {date: {eventId: entry}}} */
    static Object list(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object user = request.get("userId");
        if (!(org instanceof String) || !(user instanceof String)) return Backend.error("organization and userId are required");
        long from = request.get("startDate") instanceof Number ? ((Number) request.get("startDate")).longValue() : Long.MIN_VALUE;
        long to = request.get("endDate") instanceof Number ? ((Number) request.get("endDate")).longValue() : Long.MAX_VALUE;
        Map<String, Object> availability = new HashMap<>();
        Object dates = Backend.read(root, "clientOrganizations/" + org + "/shifts/Availability/" + user);
        for (Map.Entry<String, Object> date : Backend.map(dates).entrySet()) {
            Map<String, Object> inRange = new HashMap<>();
            for (Map.Entry<String, Object> e : Backend.map(date.getValue()).entrySet()) {
                Object start = Backend.map(e.getValue()).get("startTime");
                if (start instanceof Number && ((Number) start).longValue() >= from && ((Number) start).longValue() <= to) {
                    inRange.put(e.getKey(), e.getValue());
                }
            }
            if (!inRange.isEmpty()) availability.put(date.getKey(), inRange);
        }
        Map<String, Object> ok = Backend.success();
        ok.put("availability", availability);
        return ok;
    }

    /** Local "yyyy-MM-dd HH:mm" at the given zone offset (ms) -> epoch ms. */
    private static long parse(Object local, long offset) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f.parse((String) local).getTime() - offset;
    }

    private static String dateKey(long time, long offset) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(time + offset);
    }
}

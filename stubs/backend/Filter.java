/*
 * Stand-in (stubs/) for the server's list filter RPC (RPC/filter), which FilterManager asks for the
 * filter sheet (FilterView) of the feed and the task lists. The server does not return the list in
 * its response: it answers {success: true} and writes the matching nuggets to
 * clientOrganizations/<org>/userFilters/<uid>, the node FilterManager then watches.
 * Rule: of the nuggets in the requester's feed of the classification
 * (userFeed/<uid>/<classificationType>, nuggets/<classificationType>/<id>), it keeps those created
 * within startDate..endDate (when both are set) whose text fields hold every word of the query
 * (when set), newest first, at most limit of them. The offset is not a skip count (every caller
 * sends limit 10 with offset 10 for its first and only page), so it is not applied. Requests for
 * one form's responses (nuggetId) get no answer here.
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Filter {

    private Filter() {
    }

    /**
     * {organization, userId, classificationType, startDate, endDate, query, limit} ->
     * {success: true}, with [nugget + nuggetId] written to userFilters/<uid>; {success: false, error}
     * when organization, user or classification is missing.
     */
    static Object filter(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object user = request.get("userId");
        Object ct = request.get("classificationType");
        if (request.get("nuggetId") != null) return null;
        if (!(org instanceof String) || !(user instanceof String) || !(ct instanceof String)) {
            Map<String, Object> m = Backend.error("organization, userId and classificationType are required");
            m.put("success", false);
            return m;
        }
        DatabaseReference orgRef = root.child("clientOrganizations").child((String) org);
        long start = Backend.number(request.get("startDate"));
        long end = Backend.number(request.get("endDate"));
        String query = request.get("query") instanceof String ? ((String) request.get("query")).toLowerCase(Locale.ROOT).trim() : "";
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : Backend.map(Backend.read(orgRef, "userFeed/" + user + "/" + ct)).keySet()) {
            Map<String, Object> nugget = Backend.map(Backend.read(orgRef, "nuggets/" + ct + "/" + id));
            if (nugget.isEmpty()) continue;
            long createdAt = Backend.number(nugget.get("createdAt"));
            if (start > 0 && end > 0 && (createdAt < start || createdAt > end)) continue;
            if (!query.isEmpty() && !holdsWords(nugget, query)) continue;
            Map<String, Object> row = new HashMap<>(nugget);
            row.put("nuggetId", id);
            rows.add(row);
        }
        rows.sort((a, b) -> Long.compare(Backend.number(b.get("createdAt")), Backend.number(a.get("createdAt"))));
        int limit = request.get("limit") instanceof Number ? (int) Backend.number(request.get("limit")) : rows.size();
        orgRef.child("userFilters").child((String) user).setValue(new ArrayList<>(rows.subList(0, Math.min(rows.size(), limit))));
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        return response;
    }

    private static boolean holdsWords(Map<String, Object> nugget, String query) {
        StringBuilder text = new StringBuilder();
        for (Object v : nugget.values()) {
            if (v instanceof String) text.append(' ').append(((String) v).toLowerCase(Locale.ROOT));
        }
        for (String word : query.split("\\s+")) {
            if (text.indexOf(word) < 0) return false;
        }
        return true;
    }
}

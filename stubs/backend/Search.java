/*
 * Stand-in (stubs/) for the server's search RPC (RPC/search): finds the nuggets or users of the
 * requester's organization whose text fields hold every word of the query.
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Search {

    private static final int MAX_RESULTS = 50;

    private Search() {
    }

    /**
     * {type: "nuggets", query, organization, classificationType: [..]} -> {success, results: [nugget + id]}
     * (a course with its details' fields in place of "details");
     * {type: "users", query, organization} -> {success, results: [user + key]}.
     */
    static Object search(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object query = request.get("query");
        if (!(org instanceof String) || !(query instanceof String)) return Backend.error("organization and query are required");
        DatabaseReference orgRef = root.child("clientOrganizations").child((String) org);
        List<Object> results = new ArrayList<>();
        Object type = request.get("type");
        if ("nuggets".equals(type)) {
            Map<String, Object> byType = Backend.map(Backend.read(orgRef, "nuggets"));
            Object wanted = request.get("classificationType");
            for (Map.Entry<String, Object> t : byType.entrySet()) {
                if (wanted instanceof List && !((List<?>) wanted).isEmpty() && !((List<?>) wanted).contains(t.getKey())) continue;
                for (Map.Entry<String, Object> n : Backend.map(t.getValue()).entrySet()) {
                    Map<String, Object> hit = new HashMap<>(Backend.map(n.getValue()));
                    hit.putAll(Backend.map(hit.remove("details"))); // a course: its details at the top, as the course list reads it
                    if (results.size() < MAX_RESULTS && matches(hit, (String) query)) {
                        hit.put("id", n.getKey());
                        results.add(hit);
                    }
                }
            }
        } else if ("users".equals(type)) {
            for (Map.Entry<String, Object> u : Backend.map(Backend.read(orgRef, "users")).entrySet()) {
                if (results.size() < MAX_RESULTS && matches(u.getValue(), (String) query)) {
                    Map<String, Object> hit = new HashMap<>(Backend.map(u.getValue()));
                    hit.put("key", u.getKey());
                    results.add(hit);
                }
            }
        } else {
            return Backend.error("Unsupported search type: " + type);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("results", results);
        return response;
    }

    /** Every word of the query is in one of the record's string fields, or a course title (case ignored). */
    private static boolean matches(Object record, String query) {
        StringBuilder text = new StringBuilder();
        for (Object v : Backend.map(record).values()) {
            if (v instanceof String) text.append(' ').append(((String) v).toLowerCase(Locale.ROOT));
        }
        for (Object language : Backend.map(Backend.map(record).get("languages")).values()) {
            Object title = Backend.map(language).get("title");
            if (title instanceof String) text.append(' ').append(((String) title).toLowerCase(Locale.ROOT));
        }
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.isEmpty() && text.indexOf(word) < 0) return false;
        }
        return true;
    }
}

/*
 * Stand-in (stubs/) for the server's feed category RPC (RPC/filterCategories), which the feed
 * (RecyclerViewFeed) and the pinned list (PinnedNuggetsView) ask when a category other than "All"
 * is picked. Rule: from the requester's feed entries of the classification
 * (clientOrganizations/<org>/userFeed/<uid>/<classificationType>), or from the user's pins
 * (pinnedNuggets/<uid>) when isPinned, it keeps the entries whose nugget
 * (nuggets/<classificationType>/<id>) carries the category in its `tags` (the category's id or its
 * name under categories/<catId>), newest first, from offset up to limit. A category with no such
 * nugget answers success false, the one answer the callers turn into their empty row.
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FilterCategories {

    private FilterCategories() {
    }

    /**
     * {userId, organization, classificationType, catId, isPinned, offset, limit} ->
     * {success: true, results: [{id, userId, ct, createdAt, refreshedAt, agreedAt, isConsumed, payload}]}
     * (the fields KNCategoriesRPCHelper.mapToFeedItemModel reads), or {success: false, error}.
     */
    static Object filter(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object user = request.get("userId");
        Object ct = request.get("classificationType");
        Object catId = request.get("catId");
        if (!(org instanceof String) || !(user instanceof String) || !(ct instanceof String) || !(catId instanceof String)) {
            return Backend.failure("organization, userId, classificationType and catId are required");
        }
        DatabaseReference orgRef = root.child("clientOrganizations").child((String) org);
        Object catName = Backend.map(Backend.read(orgRef, "categories/" + catId)).get("name");
        Map<String, Object> entries = Backend.map(Backend.read(orgRef, Boolean.TRUE.equals(request.get("isPinned"))
                ? "pinnedNuggets/" + user : "userFeed/" + user + "/" + ct));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Map<String, Object> nugget = Backend.map(Backend.read(orgRef, "nuggets/" + ct + "/" + e.getKey()));
            Object tags = nugget.get("tags");
            if (!(tags instanceof List) || !(((List<?>) tags).contains(catId) || ((List<?>) tags).contains(catName))) continue;
            Map<String, Object> entry = Backend.map(e.getValue());
            Map<String, Object> row = new HashMap<>();
            row.put("id", e.getKey());
            row.put("userId", nugget.get("author"));
            row.put("ct", ct);
            row.put("createdAt", Backend.number(entry.get("createdAt")));
            row.put("refreshedAt", Backend.number(entry.get("refreshedAt")));
            row.put("agreedAt", Backend.number(entry.get("agreedAt")));
            row.put("isConsumed", Backend.number(entry.get("consumedAt")) > 0);
            if (nugget.get("payload") != null) row.put("payload", nugget.get("payload"));
            rows.add(row);
        }
        if (rows.isEmpty()) return Backend.failure("No nuggets in this category");
        rows.sort((a, b) -> Long.compare((Long) b.get("createdAt"), (Long) a.get("createdAt")));
        int offset = Math.min(rows.size(), Math.max(0, (int) Backend.number(request.get("offset"))));
        int limit = request.get("limit") instanceof Number ? (int) Backend.number(request.get("limit")) : rows.size();
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("results", new ArrayList<>(rows.subList(offset, Math.min(rows.size(), offset + limit))));
        return response;
    }

}

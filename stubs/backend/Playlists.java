/*
 * Stand-in (stubs/) for the server's playlist RPC, which Helper.getPlaylist asks when PlaylistActivity
 * opens a playlist nugget: getPlaylist/request/<id> {playlistId, organization} is answered under
 * getPlaylist/response/<id> with the playlist's items, the nuggets that its payload.nuggetIds name
 * ([{nuggetId}], in that order, each found under any classification of clientOrganizations/<org>/nuggets),
 * and the items' authors (users/<author>), in the shape of PlaylistResponse.
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Playlists {

    private Playlists() {
    }

    /**
     * {playlistId, organization} -> {status: 200, count, nuggets: [nugget with key], authors: [user with key]},
     * or {error} when the playlist is not stored or the request lacks its id or organization.
     */
    static Object playlist(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object id = request.get("playlistId");
        if (!(org instanceof String) || !(id instanceof String)) {
            return Backend.error("organization and playlistId are required");
        }
        Map<String, Object> byClassification = Backend.map(Backend.read(root, "clientOrganizations/" + org + "/nuggets"));
        Map<String, Object> playlist = find(byClassification, (String) id);
        if (playlist.isEmpty()) return Backend.error("No such playlist");
        List<Object> nuggets = new ArrayList<>();
        List<Object> authors = new ArrayList<>();
        List<Object> authorKeys = new ArrayList<>();
        Object items = Backend.map(playlist.get("payload")).get("nuggetIds");
        for (Object item : items instanceof List ? (List<?>) items : new ArrayList<>()) {
            Object key = Backend.map(item).get("nuggetId");
            Map<String, Object> nugget = key instanceof String ? find(byClassification, (String) key) : new HashMap<>();
            if (nugget.isEmpty()) continue;
            nugget.put("key", key);
            nuggets.add(nugget);
            Object author = nugget.get("author");
            if (!(author instanceof String) || authorKeys.contains(author)) continue;
            authorKeys.add(author);
            Map<String, Object> user = Backend.map(Backend.read(root, "clientOrganizations/" + org + "/users/" + author));
            if (user.isEmpty()) continue;
            user.put("key", author);
            authors.add(user);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("status", 200);
        response.put("count", nuggets.size());
        response.put("nuggets", nuggets);
        response.put("authors", authors);
        return response;
    }

    /** The nugget stored under key in any classification, or an empty map. */
    private static Map<String, Object> find(Map<String, Object> byClassification, String key) {
        for (Object nuggets : byClassification.values()) {
            Map<String, Object> nugget = Backend.map(Backend.map(nuggets).get(key));
            if (!nugget.isEmpty()) return nugget;
        }
        return new HashMap<>();
    }
}

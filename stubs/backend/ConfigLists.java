/*
 * Stand-in (stubs/) for the server's config lists RPC. A franchisee organization's users
 * (isFranchisee in the organization's config) ask RPC/configLists/request/<uid> for the location,
 * division and sub-division lists instead of reading them; the stand-in answers with the lists stored
 * under clientOrganizations/<org>/config, the ones other users read directly.
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

final class ConfigLists {

    private static final String[] TYPES = {"locations", "divisions", "subDivisions"};

    private ConfigLists() {
    }

    /** {organization, userId} -> {results: {locations: {id: name}, divisions: {..}, subDivisions: {..}}}; {error} without an organization. */
    static Object lists(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        if (!(org instanceof String)) return Backend.error("organization is required");
        Map<String, Object> results = new HashMap<>();
        for (String type : TYPES) {
            Object list = Backend.read(root, "clientOrganizations/" + org + "/config/" + type);
            results.put(type, list instanceof Map ? list : new HashMap<>());
        }
        Map<String, Object> response = new HashMap<>();
        response.put("results", results);
        return response;
    }
}

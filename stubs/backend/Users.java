/*
 * Stand-in (stubs/) for the server's user RPCs: customToken (sign-in of an integration user by API
 * key and user identifier) and updateUserDetails. Organizations are clientOrganizations/<org>, with
 * their API key at clientOrganizations/<org>/apiKey and users at clientOrganizations/<org>/users/<uid>.
 */
package backend;

import com.google.firebase.auth.CustomTokens;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

final class Users {

    private Users() {
    }

    /**
     * {apiKey, userIdentifier} -> {token, organization}: the organization whose apiKey matches, and
     * a token naming the user of that organization with that identifier (added on first sign-in).
     * An unknown key gets an empty token and an error.
     */
    static Object customToken(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object apiKey = request.get("apiKey");
        Object identifier = request.get("userIdentifier");
        String org = null;
        for (Map.Entry<String, Object> e : Backend.map(Backend.read(root, "clientOrganizations")).entrySet()) {
            if (apiKey != null && apiKey.equals(Backend.map(e.getValue()).get("apiKey"))) {
                org = e.getKey();
                break;
            }
        }
        Map<String, Object> response = new HashMap<>();
        if (org == null || identifier == null) {
            response.put("token", "");
            response.put("error", "Invalid key or identifier.");
            return response;
        }
        DatabaseReference users = root.child("clientOrganizations").child(org).child("users");
        String uid = null;
        for (Map.Entry<String, Object> e : Backend.map(Backend.read(users, "")).entrySet()) {
            if (identifier.equals(Backend.map(e.getValue()).get("identifier"))) {
                uid = e.getKey();
                break;
            }
        }
        if (uid == null) {
            DatabaseReference user = users.push();
            uid = user.getKey();
            Map<String, Object> record = new HashMap<>();
            record.put("key", uid);
            record.put("identifier", identifier);
            record.put("organization", org);
            user.setValue(record);
        }
        response.put("token", CustomTokens.mint(uid));
        response.put("organization", org);
        return response;
    }

    /** {userId, userDetails, organization?} -> {success: true} after merging the details into the user. */
    static Object updateUserDetails(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object userId = request.get("userId");
        Object details = request.get("userDetails");
        if (!(userId instanceof String) || !(details instanceof Map)) return Backend.error("userId and userDetails are required");
        Object org = request.get("organization");
        if (!(org instanceof String)) {
            for (Map.Entry<String, Object> e : Backend.map(Backend.read(root, "clientOrganizations")).entrySet()) {
                if (Backend.map(Backend.map(e.getValue()).get("users")).containsKey(userId)) org = e.getKey();
            }
        }
        if (!(org instanceof String)) return Backend.error("User not found");
        DatabaseReference user = root.child("clientOrganizations").child((String) org).child("users").child((String) userId);
        if (!user.get().getResult().exists()) return Backend.error("User not found");
        user.updateChildren(Backend.map(details));
        Map<String, Object> ok = new HashMap<>();
        ok.put("success", true);
        return ok;
    }
}

/*
 * Stand-in (stubs/) for the server's forms RPC. RPC/forms with type "return" sends a received form
 * response back to its submitter: the submitter's clientOrganizations/<org>/forms/UserResponses/
 * <userId>/<formId>/<responseId> becomes "returned" and no longer submitted, as FormView's own
 * return (FormViewHelper.markReturned) leaves it.
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

final class Forms {

    private Forms() {
    }

    /**
     * {type: "return", organization, userId (the submitter), formId, responseId, returnMessage, senderId}
     * -> {success: true} after marking the stored response returned, or {error} when it is not stored
     * or another type is asked.
     */
    static Object forms(DatabaseReference root, String requestId, Map<String, Object> request) {
        if (!"return".equals(request.get("type"))) return Backend.error("Unsupported forms request: " + request.get("type"));
        Object org = request.get("organization");
        Object user = request.get("userId");
        Object form = request.get("formId");
        Object response = request.get("responseId");
        if (!(org instanceof String) || !(user instanceof String) || !(form instanceof String) || !(response instanceof String)) {
            return Backend.error("organization, userId, formId and responseId are required");
        }
        DatabaseReference stored = root.child("clientOrganizations").child((String) org).child("forms")
                .child("UserResponses").child((String) user).child((String) form).child((String) response);
        if (!stored.get().getResult().exists()) return Backend.error("Response not found");
        Map<String, Object> state = new HashMap<>();
        state.put("status", "returned");
        state.put("isSubmitted", false);
        stored.updateChildren(state);
        return Backend.success();
    }
}

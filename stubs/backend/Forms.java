/*
 * Stand-in (stubs/) for the server's forms RPC. RPC/forms with type "return" sends a received form
 * response back to its submitter: the submitter's clientOrganizations/<org>/forms/UserResponses/
 * <userId>/<formId>/<responseId> becomes "returned" and no longer submitted, as FormView's own
 * return (FormViewHelper.markReturned) leaves it. And what the server derives from a response that the
 * app marks submitted (clientOrganizations/<org>/forms/UserResponses/<uid>/<formId>/<responseId>
 * with isSubmitted): the submitter's sent-list entry (forms/Lookups/<uid>/submittedResponses) and,
 * for the form's author (forms/nuggets/<formId>/author), the received-list entries
 * (forms/Lookups/<author>/receivedForms and receivedResponses).
 */
package backend;

import com.google.firebase.database.DataSnapshot;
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

    /** Follows every organization's data and lists each newly submitted response (see the top). */
    static void follow(DatabaseReference root) {
        root.child("clientOrganizations").addChildEventListener(new Backend.AddedOrChanged() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                listSubmitted(snapshot.getRef().child("forms"), Backend.map(Backend.map(snapshot.getValue()).get("forms")));
            }
        });
    }

    private static void listSubmitted(DatabaseReference formsRef, Map<String, Object> forms) {
        Map<String, Object> lookups = Backend.map(forms.get("Lookups"));
        Map<String, Object> writes = new HashMap<>();
        for (Map.Entry<String, Object> user : Backend.map(forms.get("UserResponses")).entrySet()) {
            String uid = user.getKey();
            for (Map.Entry<String, Object> form : Backend.map(user.getValue()).entrySet()) {
                String formId = form.getKey();
                Map<String, Object> sent = Backend.map(Backend.map(Backend.map(lookups.get(uid)).get("submittedResponses")).get(formId));
                for (Map.Entry<String, Object> response : Backend.map(form.getValue()).entrySet()) {
                    Map<String, Object> stored = Backend.map(response.getValue());
                    if (!Boolean.TRUE.equals(stored.get("isSubmitted")) || sent.containsKey(response.getKey())) continue;
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("createdAt", Backend.number(stored.get("submittedAt")));
                    entry.put("userId", uid);
                    entry.put("senderId", uid);
                    entry.put("userName", Attendance.name(Backend.map(Backend.read(formsRef.getParent(), "users/" + uid))));
                    entry.put("status", "pending");
                    writes.put(uid + "/submittedResponses/" + formId + "/" + response.getKey(), entry);
                    Map<String, Object> nugget = Backend.map(Backend.map(forms.get("nuggets")).get(formId));
                    Object author = nugget.get("author");
                    if (!(author instanceof String) || ((String) author).isEmpty() || author.equals(uid)) continue;
                    writes.put(author + "/receivedResponses/" + formId + "/" + response.getKey(), entry);
                    writes.put(author + "/receivedForms/" + formId + "/name", nugget.get("name"));
                    writes.put(author + "/receivedForms/" + formId + "/receivedAt", entry.get("createdAt"));
                    writes.put(author + "/receivedForms/" + formId + "/status/" + response.getKey(), true);
                }
            }
        }
        if (!writes.isEmpty()) formsRef.child("Lookups").updateChildren(writes);
    }
}

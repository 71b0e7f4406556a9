/*
 * Stand-in (stubs/) for the server's course progress RPC (RPC/courseProgressLMS): records the progress
 * a SCORM course or card reports under clientOrganizations/<org>/progressLMS/<user>/<course>/..., the
 * node the app reads course progress from.
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

final class Lms {

    private Lms() {
    }

    /**
     * {organization, userId, courseId|parentId, moduleId?, cardId|nuggetId, progress, event?} -> {success}:
     * the progress goes to .../<course>/<module>/cardProgress/<card>, or .../<course>/<nugget> without a module.
     */
    static Object courseProgress(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object user = request.get("userId");
        Object course = request.get("courseId") != null ? request.get("courseId") : request.get("parentId");
        Object item = request.get("cardId") != null ? request.get("cardId") : request.get("nuggetId");
        if (!(org instanceof String) || !(user instanceof String) || !(course instanceof String) || !(item instanceof String)
                || ((String) item).isEmpty()) {
            return Backend.error("organization, userId, course and card are required");
        }
        DatabaseReference ref = root.child("clientOrganizations").child((String) org).child("progressLMS")
                .child((String) user).child((String) course);
        Object module = request.get("moduleId");
        ref = module instanceof String && !((String) module).isEmpty()
                ? ref.child((String) module).child("cardProgress").child((String) item) : ref.child((String) item);
        Map<String, Object> update = new HashMap<>();
        update.put("progress", request.get("progress"));
        update.put("updatedAt", request.get("timeStamp") != null ? request.get("timeStamp") : System.currentTimeMillis());
        if (request.get("event") != null) update.put("event", request.get("event"));
        ref.updateChildren(update);
        return Backend.success();
    }
}

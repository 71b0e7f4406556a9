/*
 * Stand-in (stubs/) for the app's server, which answers requests written to the Firebase Realtime
 * Database (RPC/<name>/request/<id>, customToken/request/<id> and getPlaylist/request/<id>) by writing
 * .../<name>/response/<id>. Each RPC has a handler here that computes its answer from the request
 * and the data in the database stand-in, and writes what the server derives from written data (Forms.follow:
 * the sent and received lists of submitted form responses). The database stand-in attaches the backend to each tree.
 */
package backend;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

public final class Backend {

    /** Computes the response to one request; null writes no response. */
    public interface Handler {
        Object answer(DatabaseReference root, String requestId, Map<String, Object> request);
    }

    /** RPC name -> handler; the path of its request/response nodes, relative to the root. */
    private static final Map<String, Handler> HANDLERS = new HashMap<>();
    private static final Map<String, String> PATHS = new HashMap<>();

    static {
        register("customToken", "customToken", Users::customToken);
        register("updateUserDetails", "RPC/updateUserDetails", Users::updateUserDetails);
        register("search", "RPC/search", Search::search);
        register("facialRecognition", "RPC/facialRecognition", FaceRecognition::recognize);
        register("courseProgressLMS", "RPC/courseProgressLMS", Lms::courseProgress);
        register("addUserAvailability", "RPC/addUserAvailability", Availability::add);
        register("userAvailability", "RPC/userAvailability", Availability::list);
        register("editShift", "RPC/editShift", Shifts::edit);
        register("leaveBalance", "RPC/leaveBalance", LeaveBalance::balance);
        register("filterCategories", "RPC/filterCategories", FilterCategories::filter);
        register("filter", "RPC/filter", Filter::filter);
        register("GetAdminAttendanceRequest", "RPC/GetAdminAttendanceRequest", Attendance::adminReport);
        register("deleteShift", "RPC/deleteShift", Shifts::delete);
        register("timeEvents", "RPC/timeEvents", Attendance::timeEvents);
        register("editAttendance", "RPC/editAttendance", Attendance::editAttendance);
        register("forms", "RPC/forms", Forms::forms);
        register("configLists", "RPC/configLists", ConfigLists::lists);
        register("getPlaylist", "getPlaylist", Playlists::playlist);
    }

    private Backend() {
    }

    public static void register(String name, String path, Handler handler) {
        HANDLERS.put(name, handler);
        PATHS.put(name, path);
    }

    /** Starts answering the requests written under root (called once per database tree). */
    public static void attach(DatabaseReference root) {
        for (Map.Entry<String, Handler> e : HANDLERS.entrySet()) {
            DatabaseReference base = root.child(PATHS.get(e.getKey()));
            base.child("request").addChildEventListener(new RequestListener(root, base, e.getValue()));
        }
        Forms.follow(root);
        Shifts.follow(root);
    }

    /** Answers each request; one written again under the same key (configLists asks under the user's uid) is answered again. */
    private static final class RequestListener extends AddedOrChanged {
        final DatabaseReference root;
        final DatabaseReference base;
        final Handler handler;

        RequestListener(DatabaseReference root, DatabaseReference base, Handler handler) {
            this.root = root;
            this.base = base;
            this.handler = handler;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            DatabaseReference response = base.child("response").child(snapshot.getKey());
            if (response.get().getResult().exists()) return;
            Object request = snapshot.getValue();
            Object answer = handler.answer(root, snapshot.getKey(), request instanceof Map ? (Map<String, Object>) request : new HashMap<>());
            if (answer != null) response.setValue(answer);
        }
    }

    /** A child listener that does for a changed child what it does for an added one, and nothing else. */
    abstract static class AddedOrChanged implements ChildEventListener {
        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            onChildAdded(snapshot, previousChildName);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    }

    // ---------------------------------------------------------------- helpers for handlers

    /** The value at path under root, read now (the database stand-in answers at once). */
    static Object read(DatabaseReference root, String path) {
        return root.child(path).get().getResult().getValue();
    }

    static Map<String, Object> map(Object v) {
        //noinspection unchecked
        return v instanceof Map ? (Map<String, Object>) v : new HashMap<>();
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> m = new HashMap<>();
        m.put("error", message);
        return m;
    }

    /** {success: true}: the request was carried out (a handler may add to it). */
    static Map<String, Object> success() {
        Map<String, Object> m = new HashMap<>();
        m.put("success", true);
        return m;
    }

    /** {error: message, success: false}. */
    static Map<String, Object> failure(String message) {
        Map<String, Object> m = error(message);
        m.put("success", false);
        return m;
    }

    /** A number field as a long, 0 when absent. */
    static long number(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}

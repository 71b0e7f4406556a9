/*
 * Stand-in (stubs/) for the server's face recognition RPC (RPC/facialRecognition). No served package
 * can recognise faces: this plain stand-in answers from what the request carries. The photo must be
 * one that was uploaded (its download URL names a stored file); the person is taken to be the user
 * the request names (userId, or else the requester).
 */
package backend;

import android.net.Uri;

import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class FaceRecognition {

    private FaceRecognition() {
    }

    /** {imgURL, requesterId, userId?, organization} -> {success, status, userId}. */
    static Object recognize(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object url = request.get("imgURL");
        Object user = request.get("userId") != null ? request.get("userId") : request.get("requesterId");
        boolean stored = url instanceof String && "file".equals(Uri.parse((String) url).getScheme())
                && new File(Uri.parse((String) url).getPath()).isFile();
        if (!stored || !(user instanceof String)) return Backend.error("No uploaded photo or user to check");
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("status", true);
        response.put("userId", user);
        return response;
    }
}

/*
 * Builds a map of fields for a sharing event and pushes it as a new auto-keyed child of
 * "newShareRequests" in the Firebase Realtime Database tied to the KnowNuggetsSDK app instance.
 * Each public method reads the current user through DataUtils.getUser and the sender id through
 * Helper.getUserUid. It fills in nuggetId, senderId, users, groups, organization and createdAt,
 * then adds its own type and classificationType. For an open shift, sendShift hands off to
 * openShift, which writes the shift data under the organization's shifts/days/<shiftDay> node and
 * sends no share request. The Task returned by setValue is not observed, so callers learn nothing
 * of success or failure.
 */
package app.sharing;

import com.google.firebase.database.ServerValue;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class ShareRequests {

    /**
     * Queues a form response. Its createdAt is ServerValue.TIMESTAMP, which the database replaces
     * with its own clock in milliseconds at write time, unlike the device clock the other methods
     * use. If DataUtils.getUser returns null, the getOrganization call throws NullPointerException
     * before anything is sent.
     */
    public static void sendResponse(Context context, String authorId, String nuggetKey, long submittedAt, List users,
            List groups, List roles, String responseId, String initiatorId) {
        HashMap<String, Object> map = new HashMap<>();

        User currentUser = DataUtils.getUser(context);
        Date date = new Date();

        map.put("nuggetId", nuggetKey);
        map.put("senderId", com.renrirel.knownuggetssdk.Helper.getUserUid(context));
        map.put("users", users);
        map.put("groups", groups);
        map.put("roles", roles);
        map.put("createdAt", ServerValue.TIMESTAMP);
        map.put("organization", currentUser.getOrganization());
        map.put("type", "response");
        map.put("classificationType", "form");

        map.put("submittedAt", submittedAt);
        // initiatorId is added only when it is non-null and non-empty, so for null or "" the key
        // is left out of the payload entirely.
        if (initiatorId != null && !initiatorId.isEmpty()) {
            map.put("initiatorId", initiatorId);
        }
        // A submittedAt of 0 means not supplied and is replaced by the device time in
        // milliseconds. Any other value, such as 5 or a negative number, is stored as given.
        if (submittedAt == 0) {
            map.put("submittedAt", date.getTime());
        } else {
            map.put("submittedAt", submittedAt);
        }
        map.put("responseId", responseId);

        // push() generates a new unique key under newShareRequests on the client, so each call
        // adds a separate record rather than replacing an earlier one.
        FirebaseDatabase
                .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference()
                .child("newShareRequests")
                .push()
                .setValue(map);
    }

    /**
     * Queues an issue with type "issue" and classificationType "tasklist". Its createdAt comes
     * from the device clock, so it can differ from server time.
     */
    public static void sendIssue(final Context context, final String authorId, final String nuggetKey, final List users,
            final List groups) {
        HashMap<String, Object> map = new HashMap<>();
        Date date = new Date();
        User currentUser = DataUtils.getUser(context);
        map.put("authorId", authorId);
        map.put("nuggetId", nuggetKey);
        map.put("senderId", com.renrirel.knownuggetssdk.Helper.getUserUid(context));
        map.put("users", users);
        map.put("groups", groups);
        map.put("createdAt", date.getTime());
        map.put("organization", currentUser.getOrganization());
        // senderName joins the two name parts with one space, so first name A and last name B give
        // "A B". A null part shows as "null" through string concatenation.
        map.put("senderName",
                currentUser.getFirstName(false) + " " + currentUser.getLastName(false));
        map.put("type", "issue");
        map.put("classificationType", "tasklist");

        FirebaseDatabase
                .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference()
                .child("newShareRequests")
                .push()
                .setValue(map);
    }

    /**
     * Queues a task list whose classificationType is supplied by the caller and stored unchanged.
     */
    public static void sendTaskList(final Context context, final String authorId, final String nuggetKey,
            final List users, final List groups, final String classiciationType) {
        HashMap<String, Object> map = new HashMap<>();
        Date date = new Date();
        User currentUser = DataUtils.getUser(context);
        map.put("authorId", authorId);
        map.put("nuggetId", nuggetKey);
        map.put("senderId", com.renrirel.knownuggetssdk.Helper.getUserUid(context));
        map.put("users", users);
        map.put("groups", groups);
        map.put("organization", currentUser.getOrganization());
        map.put("createdAt", date.getTime());
        map.put("senderName",
                currentUser.getFirstName(false) + " " + currentUser.getLastName(false));
        map.put("classificationType", classiciationType);
        // Only a classificationType equal to "tasks" ignoring case, such as "Tasks" or "TASKS",
        // gets type "shared_task"; any other value leaves the type key absent. A null
        // classificationType throws NullPointerException here, before the push, so nothing is
        // written.
        if (classiciationType.equalsIgnoreCase("tasks")) {
            map.put("type", "shared_task");
        }

        FirebaseDatabase
                .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference()
                .child("newShareRequests")
                .push()
                .setValue(map);
    }

    /**
     * shiftData must contain a "shiftDay" entry, because its toString() names the day node; a
     * missing entry throws NullPointerException in either branch.
     */
    public static void sendShift(final Context c,
            final String authorId,
            final List users,
            final List groups,
            final HashMap shiftData,
            final boolean isOpen) {

        // An open shift returns here, so the rest of the method runs only when isOpen is false.
        if (isOpen) {
            openShift(c, shiftData);
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        Date date = new Date();
        User currentUser = DataUtils.getUser(c);
        String currentOrg = DataUtils.getOrganization(c);
        // push() on the day node only generates a fresh key locally, and nothing is written at
        // that location in this path; the key serves as the nuggetId of the request. The path uses
        // DataUtils.getOrganization, while the payload's organization comes from the user object.
        DatabaseReference ref = Helper.clientOrgRef(c)
                .child(currentOrg)
                .child("shifts")
                .child("days")
                .child(shiftData.get("shiftDay").toString())
                .push();
        String nuggetKey = ref.getKey();
        map.put("authorId", authorId);
        map.put("nuggetId", nuggetKey);
        map.put("senderId", com.renrirel.knownuggetssdk.Helper.getUserUid(c));
        if (!isOpen) {
            map.put("users", users);
            map.put("groups", groups);
        }
        map.put("createdAt", date.getTime());
        map.put("organization", currentUser.getOrganization());
        map.put("senderName",
                currentUser.getFirstName(false) + " " + currentUser.getLastName(false));
        map.put("type", "shift");
        map.put("classificationType", "shift");
        // The caller's map goes under shiftObject and is written as a nested object inside the
        // request.
        map.put("shiftObject", shiftData);
        map.put("isOpen", isOpen ? true : null);

        FirebaseDatabase
                .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(c))
                .getReference()
                .child("newShareRequests")
                .push()
                .setValue(map);
    }

    /**
     * Writes the shift directly to a new child of the day node instead of sending a share request.
     * It adds raiseNotification=true and userId="open-shift" to the caller's own map, so the
     * caller sees those entries afterwards and any existing userId is replaced.
     */
    private static void openShift(final Context context, final HashMap shiftData) {
        String currentOrg = DataUtils.getOrganization(context);
        DatabaseReference ref = Helper.clientOrgRef(context)
                .child(currentOrg)
                .child("shifts")
                .child("days")
                .child(shiftData.get("shiftDay").toString());
        shiftData.put("raiseNotification", true);
        shiftData.put("userId", "open-shift");
        ref.push().setValue(shiftData);
    }

}

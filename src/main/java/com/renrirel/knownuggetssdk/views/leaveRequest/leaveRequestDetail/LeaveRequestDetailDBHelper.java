/*
 * Reads and writes leave-request data in a Firebase Realtime Database tree under the signed-in
 * user's organization node, and hands asynchronous reads back as Bolts Tasks that database
 * listeners complete. Each submitted form lives at leaveRequests/responses/<submitter>/<key>, and
 * leaveRequests/lookups/<assignee>/<submitter>/requests/<key> mirrors its dates and status for the
 * person it was sent to. Approve, reject and cancel each run a transaction on the response node
 * first and update the matching lookup entry only after that transaction commits. The static
 * responseRef caches one pushed key, so getSubmitResponseKey keeps returning it until
 * clearLeaveRequestRef resets it. Many methods check the organization first and then fail the task
 * or log when it is empty.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.leaveRequestDetail;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;


import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.MapValueHelper;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.Form;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@Instrumented
public class LeaveRequestDetailDBHelper extends MapValueHelper {
    /**
     * Shared by every caller in the process: it stays null until getSubmitResponseKey pushes a
     * child, and it keeps the organization and user path from that first call.
     */
    private static DatabaseReference responseRef;

    /**
     * Returns null both when decoding yields no bitmap and when decoding or encoding throws, so
     * callers cannot tell the two cases apart.
     */
    public static String getBase64FromImageUri(Context context, Uri imageUri) {

        try {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(context, imageUri);
            if (bitmap != null) {
                return BitmapUtils.bitmapToBase64Default(bitmap);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * All-or-nothing: every URI must decode, or the whole call returns null instead of a partial
     * list. An empty input list gives an empty list.
     */
    public static ArrayList<String> getBase64FromImageUri(Context context, ArrayList<Uri> imageUris) {

        ArrayList<String> base64String = new ArrayList<>();

        for (Uri uri : imageUris) {

            try {
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(context, uri);
                if (bitmap != null) {
                    base64String.add(BitmapUtils.bitmapToBase64Default(bitmap));
                    // Skips the failing return below, so only a URI that decoded to a bitmap moves
                    // on to the next one.
                    continue;
                }
            } catch (Exception e) {
                return null;
            }
            // an image that could not be decoded fails the whole list
            return null;
        }
        return base64String;
    }

    /**
     * After this, the next getSubmitResponseKey call pushes a fresh key instead of reusing the old
     * one.
     */
    public static void clearLeaveRequestRef() {
        if (responseRef != null) {
            responseRef = null;
        }
    }

    /**
     * we'll use this method to fetch the submitted responses of a form
     * according to the form response key
     */
    public static Task<String> getFormResponse(
            Context context,
            String formResponseKey,
            String formKey) {

        // A Bolts completion source can be completed only once; setting a second result or error
        // throws, which is why the callbacks below check isCompleted first.
        final TaskCompletionSource<String> single = new TaskCompletionSource<>();
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            final DatabaseReference ref = Helper.clientOrgRef(context)
                    .child(org)
                    .child("leaveRequests")
                    .child("responses")
                    .child(Helper.getUserUid(context))
                    .child(formResponseKey);

            LogInstrumentation.d("leavehelper","ref:::: " + ref.toString());
            // Keeps this node mirrored in the local cache, so later reads can be answered offline.
            ref.keepSynced(true);

            // A persistent listener is used but removed in its first callback, so it acts as a
            // one-shot read that may be served from the synced local cache.
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    ref.removeEventListener(this);
                    if (!single.getTask().isCompleted()) {
                        single.setError((error.toException()));
                    }
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    LogInstrumentation.d("leavehelper","val:::: "+snapshot.getValue());
                    ref.removeEventListener(this);
                    if (snapshot.getValue() != null) {
                        // The task resolves to the nested "responses" child as JSON. It resolves
                        // to an empty string when the node is missing, has no "responses" child,
                        // or that child is an empty map.
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) snapshot.getValue();
                        if (hashMap != null && hashMap.containsKey("responses")) {

                            HashMap<String, Object> responsehashMap = (HashMap<String, Object>) hashMap.get("responses");
                            if (responsehashMap != null && !responsehashMap.isEmpty()) {
                                if (!single.getTask().isCompleted()) {
                                    Gson gson = GsonWrapper.createGson();
                                    // Serializes only the nested answers through the
                                    // instrumentation wrapper around Gson; for example, responses
                                    // {q1:"yes"} becomes the string {"q1":"yes"}.
                                    String json = gson == null ? gson.toJson(responsehashMap) : GsonInstrumentation.toJson(gson, responsehashMap);
                                    single.setResult(json);
                                }
                            } else {
                                if (!single.getTask().isCompleted()) {
                                    single.setResult("");
                                }
                            }
                        } else {
                            if (!single.getTask().isCompleted()) {
                                single.setResult("");
                            }
                        }

                    } else {
                        if (!single.getTask().isCompleted()) {
                            single.setResult("");
                        }
                    }
                }
            });
        } else {
            // Fails the task right away, so callers get an already-faulted task and no listener is
            // attached.
            single.setError((new Exception("organization is empty")));
        }
        return single.getTask();
    }

    /**
     * Reads the status the assignee sees at
     * lookups/<submittedToUserUid>/<userUid>/requests/<requestId>/status. It gives an empty string
     * when the value is missing.
     */
    public static Task<String> getStatusFromLookUps(
            Context context,
            String requestId,
            String userUid,
            String submittedToUserUid) {

        final TaskCompletionSource<String> single = new TaskCompletionSource<>();
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            final DatabaseReference ref = Helper.clientOrgRef(context)
                    .child(org)
                    .child("leaveRequests")
                    .child("lookups")
                    .child(submittedToUserUid)
                    .child(userUid)
                    .child("requests")
                    .child(requestId)
                    .child("status");
            ref.keepSynced(true);

            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    ref.removeEventListener(this);
                    single.setError((error.toException()));
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    ref.removeEventListener(this);
                    if (snapshot.getValue() != null) {
                        // Only a string status is passed through; a number or map stored there
                        // gives an empty string.
                        if (snapshot.getValue() instanceof String) {
                            single.setResult((String) snapshot.getValue());
                        } else {
                            single.setResult("");
                        }

                    } else {
                        single.setResult("");
                    }
                }
            });
        } else {
            single.setError((new Exception("organization is empty")));
        }
        return single.getTask();
    }

    /**
     * Reads the same status from the submitter's own copy at
     * responses/<userUid>/<requestId>/status, with the same empty-string fallback as
     * getStatusFromLookUps.
     */
    public static Task<String> getStatusFromResponse(
            Context context,
            String requestId,
            String userUid) {

        final TaskCompletionSource<String> single = new TaskCompletionSource<>();
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            final DatabaseReference ref = Helper.clientOrgRef(context)
                    .child(org)
                    .child("leaveRequests")
                    .child("responses")
                    .child(userUid)
                    .child(requestId)
                    .child("status");
            ref.keepSynced(true);

            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    ref.removeEventListener(this);
                    single.setError((error.toException()));
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    ref.removeEventListener(this);
                    if (snapshot.getValue() != null) {
                        if (snapshot.getValue() instanceof String) {
                            single.setResult((String) snapshot.getValue());
                        } else {
                            single.setResult("");
                        }

                    } else {
                        single.setResult("");
                    }
                }
            });
        } else {
            single.setError((new Exception("organization is empty")));
        }
        return single.getTask();
    }

    /**
     * push() makes a unique key on the client without writing anything. Because it is cached, a
     * first call that creates key K returns K again on later calls until clearLeaveRequestRef
     * runs. The organization is not checked here.
     */
    public static String getSubmitResponseKey(Context context) {

        String organization = DataUtils.getOrganization(context);
        if (responseRef == null) {
            responseRef = Helper.clientOrgRef(context)
                    .child(organization)
                    .child("leaveRequests")
                    .child("responses")
                    .child(Helper.getUserUid(context))
                    .push();
        }
        return responseRef.getKey();
    }

    public static void syncLeaveResponses(Context context, String formResponseKey) {
        final String org = DataUtils.getOrganization(context);
        if (org != null && !org.isEmpty()) {
            // Fire-and-forget: the returned task is ignored, and the background work only marks
            // the node to be kept synced without attaching a listener.
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    Helper.clientOrgRef(context).child(org).child("leaveRequests").child("responses")
                            .child(Helper.getUserUid(context)).child(formResponseKey).keepSynced(true);
                    LogInstrumentation.d("leavehelper", "leaveSYNCED" + formResponseKey);
                    return null;
                }
            });
        }
    }

    /**
     * Runs a transaction on responses/<responseKey>/<requestUid>. That matches the
     * responses/<submitter>/<request> layout submitForm writes, so responseKey fills the submitter
     * slot here.
     */
    public void approveLeaveRequest(Context context, String responseKey, String requestUid, String comment) {
        String org = DataUtils.getOrganization(context);
        User userModal = DataUtils.getUser(context);
        Helper.clientOrgRef(context)
                .child(org)
                .child("leaveRequests")
                .child("responses")
                .child(responseKey)
                .child(requestUid)
                .runTransaction(new Transaction.Handler() {
                    // Whether the latest run of doTransaction approved the request.
                    boolean approved;

                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // Firebase may run doTransaction several times, again with fresh server
                        // data after a conflict, so the flag is reset and reflects only the last
                        // run.
                        approved = false;
                        // On the first local run the value can be null if nothing is cached.
                        // Committing it unchanged lets the server reply with its real value and
                        // rerun the handler with it.
                        if (mutableData.getValue() instanceof HashMap) {
                            HashMap<String, Object> responseMap = (HashMap<String, Object>) mutableData.getValue();
                            // Only a pending request can be approved; any other status leaves the
                            // node as it is.
                            if (MapValueHelper.getStringFromMap(responseMap,"status").equalsIgnoreCase("pending")) {

                                HashMap<String, Object> handleMap = new HashMap<>();
                                String fullName = userModal.getFirstName(false) + " " + userModal.getLastName(false);
                                handleMap.put("name",fullName );
                                handleMap.put("uid", Helper.getUserUid(context));
                                // ServerValue.TIMESTAMP is a placeholder that the server replaces
                                // with its own clock time when it writes.
                                handleMap.put("createdAt", ServerValue.TIMESTAMP);
                                responseMap.put("status", "approved");
                                responseMap.put("updatedAt", ServerValue.TIMESTAMP);
                                responseMap.put("comment", comment);
                                responseMap.put("respondedBy", handleMap);
                                mutableData.setValue(responseMap);
                                approved = true;
                            } else {
                                // Because doTransaction can run more than once, this toast can
                                // show once per run.
                                showToast(context, "Error occurred");
                            }
                        }
                        // Success is returned even when nothing changed, which commits the
                        // unchanged value; with approved still false, onComplete skips the lookup
                        // update.
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        // The lookup follows the response only once the run that approved it has committed.
                        if (databaseError == null && b && approved) {
                            //update lookup
                            DatabaseReference lookUpReference = Helper.clientOrgRef(context)
                                    .child(org)
                                    .child("leaveRequests")
                                    .child("lookups")
                                    .child(userModal.getKey())
                                    .child(responseKey)
                                    .child("requests")
                                    .child(requestUid);
                            // updateChildren merges only these three fields into the assignee's
                            // lookup entry at lookups/<own
                            // key>/<responseKey>/requests/<requestUid>, so dates and other fields
                            // stay in place.
                            HashMap<String, Object> updateLookUpMap = new HashMap<>();
                            updateLookUpMap.put("status", "approved");
                            updateLookUpMap.put("updatedAt", ServerValue.TIMESTAMP);
                            updateLookUpMap.put("comment", comment);
                            lookUpReference.updateChildren(updateLookUpMap);
                        }
                    }
                });

    }

    /**
     * Cancels the signed-in user's own request at responses/<own key>/<responseKey>, so
     * responseKey is the request key here. The matching lookup lives at lookups/<requestUid>/<own
     * key>/requests/<responseKey>, so requestUid stands in the assignee slot.
     */
    public void cancelLeaveRequest(Context context, String responseKey, String requestUid) {
        String org = DataUtils.getOrganization(context);
        User userModal = DataUtils.getUser(context);
        Helper.clientOrgRef(context)
                .child(org)
                .child("leaveRequests")
                .child("responses")
                .child(userModal.getKey())
                .child(responseKey)
                .runTransaction(new Transaction.Handler() {
                    // Whether the latest run of doTransaction cancelled the request.
                    boolean cancelled;

                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        cancelled = false;
                        // As in approve, a non-map value (null on the first local run) is
                        // committed unchanged, so the server value comes back for a rerun.
                        if (!(mutableData.getValue() instanceof HashMap)) return Transaction.success(mutableData);
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) mutableData.getValue();
                        String status = MapValueHelper.getStringFromMap(responseMap, "status");
                        // Pending and approved requests can be cancelled. Rejected or
                        // already-cancelled ones keep their status and only trigger the toast.
                        if (status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("approved")) {
                            responseMap.put("status", "cancelled");
                            responseMap.put("cancelledAt",ServerValue.TIMESTAMP);
                            mutableData.setValue(responseMap);
                            cancelled = true;
                        } else {
                            showToast(context, "Error occurred");
                        }
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        // The lookup follows the response only once the run that cancelled it has committed.
                        if (databaseError == null && b && cancelled) {
                            //upadting lookup
                            DatabaseReference lookUpReference = Helper.clientOrgRef(context)
                                    .child(org)
                                    .child("leaveRequests")
                                    .child("lookups")
                                    .child(requestUid)
                                    .child(userModal.getKey())
                                    .child("requests")
                                    .child(responseKey);

                            // Unlike approve and reject, the cancel lookup update sets only status
                            // and updatedAt and leaves any comment untouched.
                            HashMap<String, Object> updateLookUpMap = new HashMap<>();
                            updateLookUpMap.put("updatedAt", ServerValue.TIMESTAMP);
                            updateLookUpMap.put("status", "cancelled");
                            lookUpReference.updateChildren(updateLookUpMap);
                        }
                    }
                });

    }

    /**
     * One-shot read of forms/nuggets/<formKey>, mapped onto Form by the database's bean mapping.
     * It resolves to null when the node is absent.
     */
    public Task<Form> getForm(Context context, String formKey) {

        final TaskCompletionSource<Form> single = new TaskCompletionSource<>();
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            Helper.clientOrgRef(context).child(org)
                    .child("forms")
                    .child("nuggets")
                    .child(formKey)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {
                            single.setError((error.toException()));
                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.getValue() != null) {
                                Form form = snapshot.getValue(Form.class);
                                if (form != null) {
                                    // The database key is not part of the stored value, so it is
                                    // copied onto the form from the snapshot.
                                    form.setKey(snapshot.getKey());
                                }
                                single.setResult(form);
                            } else {
                                single.setResult(null);
                            }
                        }
                    });
        } else {
            single.setError((new Exception("organization is empty")));
        }
        return single.getTask();
    }

    /**
     * Resolves to the raw config/leaveRequestForm map of the organization, or null when it is
     * absent. The cast assumes the node holds a map.
     */
    public Task<HashMap<String, Object>> getFormHashMap(Context context) {

        final TaskCompletionSource<HashMap<String, Object>> single = new TaskCompletionSource<>();
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            final DatabaseReference ref = Helper.clientOrgRef(context).child(org)
                    .child("config")
                    .child("leaveRequestForm");
            ref.keepSynced(true);
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    ref.removeEventListener(this);
                    if (snapshot.getValue() != null) {
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) snapshot.getValue();
                        if (!single.getTask().isCompleted()) {
                            single.setResult(hashMap);
                        }
                    } else {
                        if (!single.getTask().isCompleted()) {
                            single.setResult(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    if (!single.getTask().isCompleted()) {
                        single.setError((error.toException()));
                    }
                }
            });
        } else {
            single.setError((new Exception("organization is empty")));
        }
        return single.getTask();
    }

    /**
     * Reads config/webview_form_url_v2 from the root of the SDK's own app database, not under the
     * organization, so it has no organization check. It resolves to the string or null.
     */
    public Task<String> getFormHtmlTemplate(Context context) {

        final TaskCompletionSource<String> single = new TaskCompletionSource<>();
        final Query ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("config")
                .child("webview_form_url_v2");

        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                single.setError(error.toException());
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    String htmlTemplate = snapshot.getValue(String.class);
                    single.setResult(htmlTemplate);
                } else {
                    single.setResult(null);
                }
            }
        });
        return single.getTask();
    }

    /**
     * Resolves to the whole response map at responses/<userId>/<responseKey>, or null when the
     * node is absent.
     */
    public Task<HashMap<String, Object>> getLeaveResponse(Context context, String responseKey, String userId) {

        final TaskCompletionSource<HashMap<String, Object>> single = new TaskCompletionSource<>();
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            final DatabaseReference ref = Helper.clientOrgRef(context).child(org)
                    .child("leaveRequests")
                    .child("responses")
                    .child(userId)
                    .child(responseKey);
            ref.keepSynced(true);

            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    ref.removeEventListener(this);
                    single.setError((error.toException()));
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    ref.removeEventListener(this);
                    if (snapshot.getValue() != null) {
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) snapshot.getValue();
                        single.setResult(responseMap);
                    } else {
                        single.setResult(null);
                    }
                }
            });
        } else {
            single.setError((new Exception("organization is empty")));
        }
        return single.getTask();
    }

    /**
     * Same flow as approveLeaveRequest, with the same path layout and flag handling, but it sets
     * status to rejected.
     */
    public void rejectLeaveRequest(Context context, String responseKey, String requestUid, String comment) {
        String org = DataUtils.getOrganization(context);
        User userModal = DataUtils.getUser(context);
        Helper.clientOrgRef(context)
                .child(org)
                .child("leaveRequests")
                .child("responses")
                .child(responseKey)
                .child(requestUid)
                .runTransaction(new Transaction.Handler() {
                    // Whether the latest run of doTransaction rejected the request.
                    boolean rejected;

                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        rejected = false;
                        if (mutableData.getValue() instanceof HashMap) {
                            HashMap<String, Object> responseMap = (HashMap<String, Object>) mutableData.getValue();
                            String status = MapValueHelper.getStringFromMap(responseMap, "status");
                            // Unlike approve, a request that was already approved can still be
                            // rejected.
                            if (status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("approved")) {
                                HashMap<String, Object> handleMap = new HashMap<>();
                                String fullName = userModal.getFirstName(false) + " " + userModal.getLastName(false);
                                handleMap.put("name",fullName );
                                handleMap.put("uid", Helper.getUserUid(context));
                                handleMap.put("createdAt", ServerValue.TIMESTAMP);
                                responseMap.put("status", "rejected");
                                responseMap.put("updatedAt", ServerValue.TIMESTAMP);
                                responseMap.put("comment", comment);
                                responseMap.put("respondedBy", handleMap);
                                mutableData.setValue(responseMap);
                                rejected = true;
                            } else {
                                showToast(context, "Error occurred");
                            }
                        }
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        // The lookup follows the response only once the run that rejected it has committed.
                        if (databaseError == null && b && rejected) {
                            //update lookup
                            DatabaseReference lookUpReference = Helper.clientOrgRef(context)
                                    .child(org)
                                    .child("leaveRequests")
                                    .child("lookups")
                                    .child(userModal.getKey())
                                    .child(responseKey)
                                    .child("requests")
                                    .child(requestUid);

                            HashMap<String, Object> updateLookUpMap = new HashMap<>();
                            updateLookUpMap.put("status", "rejected");
                            updateLookUpMap.put("updatedAt", ServerValue.TIMESTAMP);
                            updateLookUpMap.put("comment", comment);
                            lookUpReference.updateChildren(updateLookUpMap);
                        }
                    }
                });

    }

    /**
     * Deletes the whole response node of the current user, answers and status included, without
     * waiting for the result.
     */
    public void removeFormResponses(Context context, String formResponseKey) {
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            Helper.clientOrgRef(context)
                    .child(org)
                    .child("leaveRequests")
                    .child("responses")
                    .child(Helper.getUserUid(context))
                    .child(formResponseKey)
                    .removeValue();
        } else {
            LogHelper.log("LeaveRequestDetailDbHelper", "organization is empty");
        }
    }

    /**
     * Stores the signature string as the signatureData answer under the response's nested
     * "responses" map, beside the other form answers.
     */
    public void saveSignature(Context context, String responseId, long timeStamp, String signatureBase64, String formResponseKey) {
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            Helper.clientOrgRef(context)
                    .child(org)
                    .child("leaveRequests")
                    .child("responses")
                    .child(Helper.getUserUid(context))
                    .child(formResponseKey)
                    .child("responses")
                    .child("signatureData")
                    .setValue(signatureBase64);

        } else {
            LogHelper.log("LeaveRequestDetailDbHelper", "organization is empty");
        }
    }

    /**
     * Sends a request to the user in modal. It writes the lookup entry and submitter name under
     * that user, then merges the submission fields into the signed-in user's response node.
     * Nothing is written when modal or uid is null.
     */
    public void submitForm(Context context, User modal, long start, long end, String uid, String halfDayLeaveType) {
        if (modal != null && uid != null) {
            String org = DataUtils.getOrganization(context);
            User myModal = DataUtils.getUser(context);
            if (!org.isEmpty()) {
                //leaveRequests/lookups/<assignerId>/<submitterId>/requests/<uid>

                DatabaseReference lookUpReference = Helper.clientOrgRef(context).child(org)
                        .child("leaveRequests")
                        .child("lookups")
                        .child(modal.getKey())
                        .child(myModal.getKey())
                        .child("requests")
                        .child(uid);
                HashMap<String, Object> objectMap = new HashMap<>();
                objectMap.put("startDate", start);
                objectMap.put("endDate", end);
                objectMap.put("status", "pending");
                objectMap.put("halfDayLeaveType", halfDayLeaveType);
                objectMap.put("updatedAt", ServerValue.TIMESTAMP);

                // setValue replaces the whole lookup request node, which drops any earlier comment
                // or status.
                lookUpReference.setValue(objectMap);

                //leaveRequests/lookups/<assignerId>/<submitterId>/name
                Helper.clientOrgRef(context).child(org)
                        .child("leaveRequests")
                        .child("lookups")
                        .child(modal.getKey())
                        .child(myModal.getKey())
                        .child("name")
                        .setValue(myModal.getFirstName(false) + " " + myModal.getLastName(false));

                //leaveRequests/responses/<submitterId>/<uid>
                DatabaseReference ref = Helper.clientOrgRef(context).child(org)
                        .child("leaveRequests")
                        .child("responses")
                        .child(myModal.getKey())
                        .child(uid);

                TimeZone tz = TimeZone.getDefault();
                // The offset is in seconds at the current instant, with daylight saving included;
                // for example, UTC+5:30 gives 19800000 ms / 1000 = 19800.
                int tzOffset = tz.getOffset(new Date().getTime()) / 1000;
                HashMap<String, Object> submittedToMap = new HashMap<>();
                submittedToMap.put("uid", modal.getKey());
                submittedToMap.put("name", modal.getFirstName(false) + " " + modal.getLastName(false));

                HashMap<String, Object> responseHashMap = new HashMap<>();
                responseHashMap.put("isSubmitted", true);
                responseHashMap.put("tzOffset", tzOffset);
                responseHashMap.put("tz", tz.getID());
                responseHashMap.put("submittedAt", ServerValue.TIMESTAMP);
                responseHashMap.put("updatedAt", ServerValue.TIMESTAMP);
                responseHashMap.put("startDate", start);
                responseHashMap.put("endDate", end);
                responseHashMap.put("status", "pending");
                responseHashMap.put("halfDayLeaveType", halfDayLeaveType);
                responseHashMap.put("submittedTo", submittedToMap);
                // updateChildren merges, so form answers already stored under the nested
                // "responses" child by updateFormResponse and saveSignature stay in place.
                ref.updateChildren(responseHashMap);
            } else {
                LogHelper.log("LeaveRequestDetailDbHelper", "organization is empty");
            }
        }
    }

    public String updateFormResponse(Context context, String responsesJsonString, String formResponseKey) {
        String org = DataUtils.getOrganization(context);
        if (!org.isEmpty()) {
            DatabaseReference ref = Helper.clientOrgRef(context).child(org)
                    .child("leaveRequests")
                    .child("responses")
                    .child(Helper.getUserUid(context))
                    .child(formResponseKey);
            ref.keepSynced(true);
            // Also marks the same node for syncing on a background thread, in addition to the
            // keepSynced call just above.
            syncLeaveResponses(context, formResponseKey);

            Gson gson = GsonWrapper.createGson();
            // The JSON is parsed into one question id and its response. For example, an id of q1
            // writes that response to <formResponseKey>/responses/q1.
            FormUserResponse formUserResponse = gson == null ? gson.fromJson(responsesJsonString, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, responsesJsonString, FormUserResponse.class);
            if (formUserResponse != null) {
                // A missing or empty id skips the write, but the key is still returned as if it
                // had been saved.
                if (formUserResponse.getId() != null && !formUserResponse.getId().isEmpty()) {
                    ref.child("responses")
                            .child(formUserResponse.getId())
                            .setValue(formUserResponse.getResponse());
                }
            }
            return formResponseKey;
        } else {
            LogHelper.log("LeaveRequestDetailDbHelper", "organization is empty");
            // The empty string tells the caller the organization was missing and nothing was
            // written.
            return "";
        }
    }


}

/*
 * Keeps a live summary of a user's or a location's recent form responses from the Firebase
 * Realtime Database and passes it to a callback. setResponseListener and
 * setResponseListenerForLocations build a query on a lookup path that returns the four newest
 * responses by createdAt. Each detaches the listener stored earlier for that path in the shared
 * static map, then attaches a new one whose callbacks keep a per-call list of ResponsesForm
 * objects up to date. After each event that list goes to onResponseReceived, which turns every
 * entry into a DraftForm with resolved location and role names, sorts them, keeps at most three
 * plus a viewAll marker and calls the SentReceivedResponseListener. Received lists are ordered by
 * status through sortReceivedForm, and sent lists newest first.
 */
package com.renrirel.knownuggetssdk.views.forms;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.config.OrgConfigCache;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.ResponsesForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SentReceivedFormResponseHelper {

    /**
     * The listener last attached on each lookup path. A new call for the same path removes it
     * first, so showing a screen again does not add one more listener.
     */
    private static final HashMap<String, Object> responseListeners = new HashMap<>();

    /**
     * Detaches whatever listener was stored for the query's path and drops it from the map. If
     * nothing was stored, neither instanceof test matches and nothing happens. Callers must run
     * this before storing the new listener, since it removes the map entry for that same key.
     */
    private static void removePreviousListener(Query query) {
        Object previous = responseListeners.remove(query.getRef().toString());
        if (previous instanceof ChildEventListener)
            query.removeEventListener((ChildEventListener) previous);
        else if (previous instanceof ValueEventListener)
            query.removeEventListener((ValueEventListener) previous);
    }


    /**
     * Rebuilds the summary shown to the caller from the whole current list on every event, rather
     * than applying the single change. The flags and responsesForm are passed through untouched to
     * the six-argument callback and are not used here. A null list produces no callback at all.
     */
    public static void onResponseReceived(ArrayList<ResponsesForm> list,
                                          ResponsesForm responsesForm,
                                          String formName,
                                          boolean isReceived,
                                          boolean reportAdded,
                                          boolean reportUpdated,
                                          boolean reportRemoved,
                                          SentReceivedResponseListener listener) {
        if (list != null) {

            ArrayList<DraftForm> draftForms=new ArrayList<>();


            // Every ResponsesForm becomes a DraftForm stamped with the form id passed in, so all
            // entries in one summary share the same formId.
            for (ResponsesForm responsesForm1 : list) {
                DraftForm draftForm = new DraftForm();
                draftForm.setFormId(formName);
                // The creation time is stored as a decimal string. Both comparators parse it back
                // with Long.parseLong to order the entries.
                draftForm.setTimeStamp(Long.toString(responsesForm1.getCreatedAt()));
                draftForm.setName(responsesForm1.getName());
                draftForm.setUserId(responsesForm1.getUserId());
                draftForm.setSenderId(responsesForm1.getSenderId());
                draftForm.setEditStatus(responsesForm1.getEditStatus());
                draftForm.setIsEdited(responsesForm1.isIsEdited());
                draftForm.setResponseKey(responsesForm1.getResponseId());
                draftForm.setSno(responsesForm1.getSno());
                draftForm.setSenderName(responsesForm1.getSenderName());
                draftForm.setStatus(responsesForm1.getStatus());
                draftForm.setReceiverName(responsesForm1.getReceiverName());
                // Location ids become display names through FormView.locationsMap. An unknown or
                // empty id gives an empty name.
                draftForm.setLocName(resolveLocationName(responsesForm1.getLocationId()));
                // Role maps become a sorted list of display names.
                draftForm.setReceiverRoles(resolveRolesName(responsesForm1.getReceiverRoles()));
                draftForms.add(draftForm);

            }


            // This result list stays empty when there is nothing to show; the removal branch below
            // still hands it on in that case.
            ArrayList<DraftForm> draftForms1 = new ArrayList<>();

            if (!draftForms.isEmpty()) {

                // Received entries are grouped by status. Sent entries are ordered purely by time.
                if (isReceived) {
                    sortReceivedForm(draftForms);
                } else {
                    // Sorts newest first. For example, timestamps 100, 300 and 200 come out as
                    // 300, 200, 100.
                    Collections.sort(draftForms, new Comparator<DraftForm>() {
                        @Override
                        public int compare(DraftForm o1, DraftForm o2) {
                            if (Long.parseLong(o1.getTimeStamp()) < Long.parseLong(o2.getTimeStamp())) {
                                return 1;
                            } else if (Long.parseLong(o1.getTimeStamp()) > Long.parseLong(o2.getTimeStamp())) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }

                // Keep the first three entries and append a "viewAll" marker when more exist
                int i = 0;
                // Here i counts the entries copied so far, and the loop stops once the third is
                // copied. Five sorted entries give three entries plus the marker, four items in
                // all. Exactly three give those three with no marker. Two entries end the loop
                // naturally with two.
                for (DraftForm draftForm2 : draftForms) {
                    draftForms1.add(draftForm2);
                    i++;
                    if (i > 2) {
                        // The queries fetch at most four responses, so a fourth entry is what
                        // signals that more than three exist.
                        if (draftForms.size() > 3) {
                            DraftForm draftForm3 = new DraftForm();
                            // The marker carries only this formId; every other field keeps the
                            // DraftForm defaults.
                            draftForm3.setFormId("viewAll");
                            draftForms1.add(draftForm3);
                        }
                        break;
                    }
                }

                // Received summaries use the six-argument callback so the caller learns which kind
                // of change occurred. Sent summaries use the one-argument form.
                if (listener != null) {
                    if (isReceived)
                        listener.onResponseReceived(draftForms1, formName, responsesForm, reportAdded, reportUpdated, reportRemoved);
                    else
                        listener.onResponseReceived(draftForms1);
                }

            } else {
                // An empty list is reported only when it results from a removal, so the caller can
                // clear its last entry. An empty list from any other event produces no callback.
                if (listener != null)
                    if (reportRemoved) {
                        listener.onResponseReceived(draftForms1, formName, responsesForm, reportAdded, reportUpdated, reportRemoved);
                    }
            }
        }
    }

    /**
     * Looks the id up in FormView.locationsMap, whose values are expected to be maps holding a
     * "name" entry. The result is "" for a null, empty or unknown id. It is null when the entry
     * has no "name" key.
     */
    public static String resolveLocationName(String locationId) {

        try {
            String name = "";
            if (locationId != null && !locationId.isEmpty()) {
                if (FormView.locationsMap.containsKey(locationId)) {
                    HashMap hashMap = (HashMap) (FormView.locationsMap.get(locationId));
                    name = (String) hashMap.get("name");
                }

            }
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each value of receiverRoles is expected to be a map with "roleId" and "roleName". A null or
     * empty map gives an empty list.
     */
    public static ArrayList<String> resolveRolesName(HashMap receiverRoles) {


        ArrayList<String> roles = new ArrayList<>();
        try {
            if (receiverRoles != null && !receiverRoles.isEmpty()) {
                for (Object key : receiverRoles.keySet()) {
                    HashMap receiverRole = (HashMap) receiverRoles.get(key);
                    // The name from OrgConfigCache.thumbnailMap for that roleId is preferred. The
                    // roleName stored on the response is used only when the id is not found there.
                    if (OrgConfigCache.thumbnailMap.containsKey(receiverRole.get("roleId"))) {
                        HashMap roleThumbnail = (HashMap) OrgConfigCache.thumbnailMap.get(receiverRole.get("roleId"));
                        String name = (String) roleThumbnail.get("name");
                        roles.add(name);
                    } else
                        roles.add((String) receiverRole.get("roleName"));
                }
            }
            // Names are ordered ignoring case. For example, "editor", "Admin" and "viewer" come
            // out as "Admin", "editor", "viewer".
            Collections.sort(roles, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        return roles;

    }


    /**
     * Attaches a live listener for one form's responses sent or received by the signed-in user.
     * The same list object is reused by every later event of that listener.
     */
    public static void setResponseListener(Context context, String formId, boolean isReceived, SentReceivedResponseListener listener) {
        String organization = DataUtils.getOrganization(context);
        String userId = Helper.getUserUid(context);
        // Created once per call and captured by the callbacks below, so it holds the listener's
        // running view of the query window between events.
        ArrayList<ResponsesForm> responses = new ArrayList<>();

        // Without an organization, a signed-in user id and a form id, no query is built and the
        // listener is never called.
        if (organization != null && !organization.isEmpty() && userId != null && !userId.isEmpty() && formId != null && !formId.isEmpty()) {
            Query query;

            if (!isReceived) {
                // The two branches differ only in the final collection name. In both,
                // limitToLast(4) keeps the four newest responses by createdAt, one more than the
                // three shown.
                query = Helper.clientOrgRef(context).child(organization).child("forms").child("Lookups").child(userId).child("submittedResponses").child(formId).orderByChild("createdAt").limitToLast(4);
            } else {
                query = Helper.clientOrgRef(context).child(organization).child("forms").child("Lookups").child(userId).child("receivedResponses").child(formId).orderByChild("createdAt").limitToLast(4);
            }
            // Keeps this path cached on the device and kept current.
            query.keepSynced(true);
            // Runs before the put below, because it removes the entry stored under the same path
            // key.
            removePreviousListener(query);
            if (isReceived) {
                // Received responses use a child listener so each callback can report whether an
                // entry was added, changed or removed.
                responseListeners.put(query.getRef().toString(), query.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                        ResponsesForm responsesForm = new ResponsesForm();
                        responsesForm.setKey(snapshot.getKey());
                        // The database key is used as the response id, which the change and
                        // removal handlers match on.
                        responsesForm.setResponseId(snapshot.getKey());

                        // If the value is not a map or a field has an unexpected type, the
                        // exception is printed. Fields set before the failure are kept, and later
                        // ones keep their defaults.
                        try {

                            HashMap<String, Object> response = (HashMap<String, Object>) snapshot.getValue();
                            responsesForm.setCreatedAt((Long) response.get("createdAt"));
                            responsesForm.setName((String) response.get("userName"));
                            responsesForm.setUserId((String) response.get("userId"));
                            responsesForm.setSenderId((String) response.get("senderId"));


                            // These two fields are copied only when they hold the expected type,
                            // so a value of another type is skipped instead of aborting the
                            // remaining fields.
                            if (response.containsKey("editStatus") && response.get("editStatus") instanceof String)
                                responsesForm.setEditStatus((String) response.get("editStatus"));

                            if (response.containsKey("isEdited") && response.get("isEdited") instanceof Boolean)
                                responsesForm.setIsEdited((Boolean) response.get("isEdited"));

                            if (response.containsKey("sno"))
                                responsesForm.setSno((String) response.get("sno"));

                            if (response.containsKey("locationId"))
                                responsesForm.setLocationId((String) response.get("locationId"));

                            if (response.containsKey("senderName"))
                                responsesForm.setSenderName((String) response.get("senderName"));
                            if (response.containsKey("status"))
                                responsesForm.setStatus((String) response.get("status"));

                            if (response.containsKey("receiverName"))
                                responsesForm.setReceiverName((String) response.get("receiverName"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The entry is added even if reading its fields failed partway.
                        responses.add(responsesForm);
                        // Only the added flag is set. No single response is passed, because the
                        // full list already includes it.
                        onResponseReceived(responses, null, formId, isReceived, true, false, false, listener);
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                        // Rebuilds the changed response from scratch and replaces the earlier copy
                        // that has the same id.
                        ResponsesForm responsesForm = new ResponsesForm();
                        responsesForm.setKey(snapshot.getKey());
                        responsesForm.setResponseId(snapshot.getKey());
                        try {

                            HashMap<String, Object> response = (HashMap<String, Object>) snapshot.getValue();
                            responsesForm.setCreatedAt((Long) response.get("createdAt"));
                            responsesForm.setName((String) response.get("userName"));
                            responsesForm.setUserId((String) response.get("userId"));
                            responsesForm.setSenderId((String) response.get("senderId"));

                            if (response.containsKey("editStatus") && response.get("editStatus") instanceof String)
                                responsesForm.setEditStatus((String) response.get("editStatus"));

                            if (response.containsKey("isEdited") && response.get("isEdited") instanceof Boolean)
                                responsesForm.setIsEdited((Boolean) response.get("isEdited"));

                            if (response.containsKey("sno"))
                                responsesForm.setSno((String) response.get("sno"));

                            if (response.containsKey("locationId"))
                                responsesForm.setLocationId((String) response.get("locationId"));


                            if (response.containsKey("senderName"))
                                responsesForm.setSenderName((String) response.get("senderName"));
                            if (response.containsKey("status"))
                                responsesForm.setStatus((String) response.get("status"));

                            if (response.containsKey("receiverName"))
                                responsesForm.setReceiverName((String) response.get("receiverName"));


                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Ids are compared ignoring case. The break right after the remove is
                        // needed because continuing a for-each loop over a list just modified
                        // would throw ConcurrentModificationException.
                        for (ResponsesForm responsesForm1 : responses) {
                            if (responsesForm1.getResponseId().equalsIgnoreCase(responsesForm.getResponseId())) {
                                responses.remove(responsesForm1);
                                break;
                            }
                        }
                        // The replacement goes to the end of the list; its place is fixed later by
                        // the sort in onResponseReceived.
                        responses.add(responsesForm);
                        onResponseReceived(responses, null, formId, isReceived, false, true, false, listener);
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {
                        // Builds the removed response from the snapshot so it can be handed to the
                        // callback after it leaves the list.
                        ResponsesForm responsesForm = new ResponsesForm();
                        responsesForm.setKey(snapshot.getKey());
                        responsesForm.setResponseId(snapshot.getKey());
                        try {

                            HashMap<String, Object> response = (HashMap<String, Object>) snapshot.getValue();
                            responsesForm.setCreatedAt((Long) response.get("createdAt"));
                            responsesForm.setName((String) response.get("userName"));
                            responsesForm.setUserId((String) response.get("userId"));
                            responsesForm.setSenderId((String) response.get("senderId"));

                            if (response.containsKey("editStatus") && response.get("editStatus") instanceof String)
                                responsesForm.setEditStatus((String) response.get("editStatus"));

                            if (response.containsKey("isEdited") && response.get("isEdited") instanceof Boolean)
                                responsesForm.setIsEdited((Boolean) response.get("isEdited"));

                            if (response.containsKey("locationId"))
                                responsesForm.setLocationId((String) response.get("locationId"));


                            if (response.containsKey("sno"))
                                responsesForm.setSno((String) response.get("sno"));

                            if (response.containsKey("senderName"))
                                responsesForm.setSenderName((String) response.get("senderName"));
                            if (response.containsKey("status"))
                                responsesForm.setStatus((String) response.get("status"));

                            if (response.containsKey("receiverName"))
                                responsesForm.setReceiverName((String) response.get("receiverName"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        for (ResponsesForm responsesForm1 : responses) {
                            if (responsesForm1.getResponseId().equalsIgnoreCase(responsesForm.getResponseId())) {
                                responses.remove(responsesForm1);
                                break;
                            }
                        }
                        // This is the only call that passes a response object: the removed one,
                        // with only the removed flag set.
                        onResponseReceived(responses, responsesForm, formId, isReceived, false, false, true, listener);
                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }));
            } else {
                // Sent responses use a value listener, which delivers the whole window on every
                // change.
                responseListeners.put(query.getRef().toString(), query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The list is emptied and rebuilt from the full snapshot each time, so
                        // entries no longer in the window disappear.
                        if (responses != null)
                            responses.clear();
                        // The value is null when the path has no children. The list then stays
                        // empty, and onResponseReceived makes no callback in that case.
                        if(dataSnapshot.getValue()!=null) {
                            HashMap<String, Object> formResponse = (HashMap<String, Object>) dataSnapshot.getValue();
                            // HashMap key order is arbitrary; onResponseReceived sorts the entries
                            // afterwards.
                            for (String responseKey : formResponse.keySet()) {
                                ResponsesForm responsesForm = new ResponsesForm();
                                responsesForm.setKey(responseKey);
                                responsesForm.setResponseId(responseKey);
                                try {
                                    HashMap<String, Object> response = (HashMap<String, Object>) formResponse.get(responseKey);
                                    responsesForm.setCreatedAt((Long) (response.get("createdAt")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    HashMap<String, Object> response = (HashMap<String, Object>) formResponse.get(responseKey);
                                    responsesForm.setCreatedAt((Long) response.get("createdAt"));
                                    responsesForm.setName((String) response.get("userName"));
                                    responsesForm.setUserId((String) response.get("userId"));
                                    responsesForm.setSenderId((String) response.get("senderId"));

                                    if (response.containsKey("locationId"))
                                        responsesForm.setLocationId((String) response.get("locationId"));

                                    // This branch also copies receiverRoles, which the callback
                                    // turns into role names.
                                    if (response.containsKey("receiverRoles"))
                                        responsesForm.setReceiverRoles((HashMap) response.get("receiverRoles"));

                                    if (response.containsKey("editStatus") && response.get("editStatus") instanceof String)
                                        responsesForm.setEditStatus((String) response.get("editStatus"));

                                    if (response.containsKey("isEdited") && response.get("isEdited") instanceof Boolean)
                                        responsesForm.setIsEdited((Boolean) response.get("isEdited"));

                                    if (response.containsKey("sno"))
                                        responsesForm.setSno((String) response.get("sno"));

                                    if (response.containsKey("senderName"))
                                        responsesForm.setSenderName((String) response.get("senderName"));
                                    if (response.containsKey("status"))
                                        responsesForm.setStatus((String) response.get("status"));

                                    if (response.containsKey("receiverName"))
                                        responsesForm.setReceiverName((String) response.get("receiverName"));


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                responses.add(responsesForm);
                            }
                        }
                        if (isReceived)
                            LogInstrumentation.d("receivedFormSize", responses.size() + "");
                        // All three flags are false here. The sent branch uses the one-argument
                        // callback, so they are not read.
                        onResponseReceived(responses, null, formId, isReceived, false, false, false, listener);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }));
            }
        }
    }

    /**
     * Attaches a live child listener for one form's responses received by a location. It does not
     * depend on the signed-in user.
     */
    public static void setResponseListenerForLocations
            (Context context, String locationId, String formId, boolean isReceived, SentReceivedResponseListener listener) {

        String organization = DataUtils.getOrganization(context);
        ArrayList<ResponsesForm> responses = new ArrayList<>();

        // Needs an organization, a location id and a form id; otherwise nothing is attached.
        if (organization != null && !organization.isEmpty() && locationId != null
                && !locationId.isEmpty() && formId != null && !formId.isEmpty()) {
            Query query;

            // The path always points at receivedResponses, whatever isReceived holds. The flag
            // only picks the sort and the callback form in onResponseReceived.
            query = Helper.clientOrgRef(context).child(organization).child("forms").child("locationForms").child("Lookups").child(locationId).child("receivedResponses").child(formId).orderByChild("createdAt").limitToLast(4);

            query.keepSynced(true);
            removePreviousListener(query);

            // Shares the static map with setResponseListener. Its path is distinct, so it never
            // detaches a user listener.
            responseListeners.put(query.getRef().toString(), query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    ResponsesForm responsesForm = new ResponsesForm();
                    responsesForm.setKey(snapshot.getKey());
                    responsesForm.setResponseId(snapshot.getKey());

                    try {

                        HashMap<String, Object> response = (HashMap<String, Object>) snapshot.getValue();
                        responsesForm.setCreatedAt((Long) response.get("createdAt"));
                        responsesForm.setName((String) response.get("userName"));
                        responsesForm.setUserId((String) response.get("userId"));
                        responsesForm.setSenderId((String) response.get("senderId"));


                        if (response.containsKey("editStatus") && response.get("editStatus") instanceof String)
                            responsesForm.setEditStatus((String) response.get("editStatus"));

                        if (response.containsKey("isEdited") && response.get("isEdited") instanceof Boolean)
                            responsesForm.setIsEdited((Boolean) response.get("isEdited"));

                        if (response.containsKey("sno"))
                            responsesForm.setSno((String) response.get("sno"));

                        if (response.containsKey("locationId"))
                            responsesForm.setLocationId((String) response.get("locationId"));

                        if (response.containsKey("senderName"))
                            responsesForm.setSenderName((String) response.get("senderName"));
                        if (response.containsKey("status"))
                            responsesForm.setStatus((String) response.get("status"));

                        if (response.containsKey("receiverName"))
                            responsesForm.setReceiverName((String) response.get("receiverName"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    responses.add(responsesForm);
                    // Same flags as the user child listener: added only, with no single response
                    // passed.
                    onResponseReceived(responses, null, formId, isReceived, true, false, false, listener);
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    ResponsesForm responsesForm = new ResponsesForm();
                    responsesForm.setKey(snapshot.getKey());
                    responsesForm.setResponseId(snapshot.getKey());
                    // Defaults the location to the one being watched. A locationId stored in the
                    // response overwrites it below.
                    responsesForm.setLocationId(locationId);
                    try {

                        HashMap<String, Object> response = (HashMap<String, Object>) snapshot.getValue();
                        responsesForm.setCreatedAt((Long) response.get("createdAt"));
                        responsesForm.setName((String) response.get("userName"));
                        responsesForm.setUserId((String) response.get("userId"));
                        responsesForm.setSenderId((String) response.get("senderId"));

                        if (response.containsKey("editStatus") && response.get("editStatus") instanceof String)
                            responsesForm.setEditStatus((String) response.get("editStatus"));

                        if (response.containsKey("isEdited") && response.get("isEdited") instanceof Boolean)
                            responsesForm.setIsEdited((Boolean) response.get("isEdited"));

                        if (response.containsKey("sno"))
                            responsesForm.setSno((String) response.get("sno"));

                        if (response.containsKey("senderName"))
                            responsesForm.setSenderName((String) response.get("senderName"));

                        if (response.containsKey("locationId"))
                            responsesForm.setLocationId((String) response.get("locationId"));

                        if (response.containsKey("status"))
                            responsesForm.setStatus((String) response.get("status"));

                        if (response.containsKey("receiverName"))
                            responsesForm.setReceiverName((String) response.get("receiverName"));


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    for (ResponsesForm responsesForm1 : responses) {
                        if (responsesForm1.getResponseId().equalsIgnoreCase(responsesForm.getResponseId())) {
                            responses.remove(responsesForm1);
                            break;
                        }
                    }
                    responses.add(responsesForm);
                    onResponseReceived(responses, null, formId, isReceived, false, true, false, listener);
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    ResponsesForm responsesForm = new ResponsesForm();
                    responsesForm.setKey(snapshot.getKey());
                    responsesForm.setResponseId(snapshot.getKey());
                    // Same default location as in the change handler, so the removed response
                    // carries a location id even when its data has none.
                    responsesForm.setLocationId(locationId);
                    try {

                        HashMap<String, Object> response = (HashMap<String, Object>) snapshot.getValue();
                        responsesForm.setCreatedAt((Long) response.get("createdAt"));
                        responsesForm.setName((String) response.get("userName"));
                        responsesForm.setUserId((String) response.get("userId"));
                        responsesForm.setSenderId((String) response.get("senderId"));

                        if (response.containsKey("editStatus") && response.get("editStatus") instanceof String)
                            responsesForm.setEditStatus((String) response.get("editStatus"));

                        if (response.containsKey("isEdited") && response.get("isEdited") instanceof Boolean)
                            responsesForm.setIsEdited((Boolean) response.get("isEdited"));

                        if (response.containsKey("sno"))
                            responsesForm.setSno((String) response.get("sno"));

                        if (response.containsKey("locationId"))
                            responsesForm.setLocationId((String) response.get("locationId"));
                        if (response.containsKey("senderName"))
                            responsesForm.setSenderName((String) response.get("senderName"));
                        if (response.containsKey("status"))
                            responsesForm.setStatus((String) response.get("status"));

                        if (response.containsKey("receiverName"))
                            responsesForm.setReceiverName((String) response.get("receiverName"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (ResponsesForm responsesForm1 : responses) {
                        if (responsesForm1.getResponseId().equalsIgnoreCase(responsesForm.getResponseId())) {
                            responses.remove(responsesForm1);
                            break;
                        }
                    }
                    // Passes the removed response along with only the removed flag set.
                    onResponseReceived(responses, responsesForm, formId, isReceived, false, false, true, listener);
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            }));
        }
    }


    /**
     * Sorts in place in three groups: "pending" first, then "returned", then every other status.
     * Each group is newest first, and statuses are compared ignoring case. For example, done@5,
     * pending@1, returned@9 and pending@3 become pending@3, pending@1, returned@9, done@5. Every
     * entry needs a non-null status and a numeric timestamp for the comparator to run.
     */
    public static void sortReceivedForm(ArrayList<DraftForm> draftForms) {
        Collections.sort(draftForms, new Comparator<DraftForm>() {
            @Override
            public int compare(DraftForm o1, DraftForm o2) {
                // When both entries are pending, the newer one comes first.
                if (o1.getStatus().equalsIgnoreCase("pending") && o2.getStatus().equalsIgnoreCase("pending")) {
                    if (Long.parseLong(o1.getTimeStamp()) < Long.parseLong(o2.getTimeStamp())) {
                        return 1;
                    } else if (Long.parseLong(o1.getTimeStamp()) > Long.parseLong(o2.getTimeStamp())) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else if (o1.getStatus().equalsIgnoreCase("pending")) {
                    // A pending entry comes before any entry that is not pending.
                    return -1;
                } else if (o2.getStatus().equalsIgnoreCase("pending")) {
                    return 1;
                } else if (o1.getStatus().equalsIgnoreCase("returned") && o2.getStatus().equalsIgnoreCase("returned")) {
                    if (Long.parseLong(o1.getTimeStamp()) < Long.parseLong(o2.getTimeStamp())) {
                        return 1;
                    } else if (Long.parseLong(o1.getTimeStamp()) > Long.parseLong(o2.getTimeStamp())) {
                        return -1;
                    } else
                        return 0;
                } else if (o1.getStatus().equalsIgnoreCase("returned")) {
                    // A returned entry comes ahead of every remaining status.
                    return -1;
                } else if (o2.getStatus().equalsIgnoreCase("returned")) {
                    return 1;
                } else {
                    // The remaining statuses form one group ordered by time alone, so "done" and
                    // any other status interleave by timestamp.
                    if (Long.parseLong(o1.getTimeStamp()) < Long.parseLong(o2.getTimeStamp())) {
                        return 1;
                    } else if (Long.parseLong(o1.getTimeStamp()) > Long.parseLong(o2.getTimeStamp())) {
                        return -1;
                    } else
                        return 0;
                }
            }
        });
    }


    /**
     * Receives the trimmed summary of at most three DraftForm entries plus an optional viewAll
     * marker.
     */
    public interface SentReceivedResponseListener {

        /**
         * Used for sent summaries, and for any call made with isReceived false.
         */
        void onResponseReceived(ArrayList<DraftForm> list);

        /**
         * Used for received summaries. responsesForm is non-null only on removal. Each child event
         * sets exactly one of the three flags.
         */
        void onResponseReceived(ArrayList<DraftForm> responses,
                                String formName,
                                ResponsesForm responsesForm,
                                boolean reportAdded,
                                boolean reportChanged,
                                boolean reportRemoved);
    }
}

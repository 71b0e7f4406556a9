/*
 * Keeps the signed-in user's form drafts in a Firebase Realtime Database tree at
 * orgId/forms/UserDrafts/uid, and reads draft lists stored as JSON in preferences. Saving writes a
 * draft's timestamp under its response key and can post a form-draft update to a task or issue
 * channel. Deleting clears a draft node, removes the matching update and can flag the parent task
 * or issue as submitted. getDrafts reads one form's drafts a single time and completes its Task on
 * every path, with an empty list when ids are missing, no data exists or the read is cancelled.
 */
package forms;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.IssueFbHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.tasknew.TaskFBHelper;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public abstract class FormDraftStore {
    /**
     * Reads a string preference, passing "" as the default to the store.
     */
    public static String getPref(
            Context context,
            String name,
            String key
    ) {
        return getPrefString(context, name, key, "");
    }

    /**
     * Parses the JSON stored under key pref in the "form_prefs" preferences as a DraftForm list.
     * An empty stored string returns a new empty list without parsing.
     */
    public static ArrayList getDraftForms(
            Context context,
            String pref
    ) {
        ArrayList draftResponseList = new ArrayList();
        String data = getPref(context, "form_prefs", pref);
        if (!data.isEmpty()) {
            // The anonymous TypeToken subclass captures the generic type ArrayList<DraftForm>,
            // which Gson needs in order to build DraftForm elements instead of untyped maps.
            Type listType = new TypeToken<ArrayList<DraftForm>>() {

            }.getType();
            Gson gson = GsonWrapper.createGson();
            ArrayList res = (ArrayList) (gson == null ? gson.fromJson(data, listType) : GsonInstrumentation.fromJson(gson, data, listType));
            return res;
        }
        return draftResponseList;
    }

    /**
     * Logs the call at error level under the "FormsUtils" tag, then saves through saveDraft with
     * the same arguments.
     */
    public static void saveFormEdit(
            Context context,
            String formId,
            long timeStamp,
            String responseKey,
            String channel,
            String notifyKey,
            String type,
            String formName
    ) {
        LogInstrumentation.e("FormsUtils", "addEditedForms() called");
        saveDraft(context, formId, timeStamp, responseKey, channel, notifyKey, type, formName);
    }

    /**
     * Deletes the single draft node orgId/forms/UserDrafts/uid/formId/responseKey. It does nothing
     * unless context and all three ids are non-null and non-empty; issueId is only checked and is
     * not part of the path.
     */
    public static void removeDraftResponse(
            Context context,
            String formId,
            String issueId,
            String responseKey
    ) {
        String orgId = DataUtils.getOrganization(context);
        String uid = Helper.getUserUid(context);

        if (context != null && formId != null && responseKey != null && issueId != null && !issueId.isEmpty() && !formId.isEmpty() && !responseKey.isEmpty()) {
            Helper.clientOrgRef(context)
                    .child(orgId)
                    .child("forms")
                    .child("UserDrafts")
                    .child(uid)
                    .child(formId)
                    .child(responseKey)
                    .removeValue();
        }
    }

    /**
     * Clears the draft at orgId/forms/UserDrafts/uid/firebasePath/formId, then removes the form
     * update from either the task or the issue.
     */
    public static void deleteDraftAndUpdate(
            Context context,
            String firebasePath,
            String formId,
            String issueId,
            String type
    ) {
        String nodeName = "forms";
        String draftsNodeName = "UserDrafts";
        String orgId = DataUtils.getOrganization(context);
        String uid = Helper.getUserUid(context);

        // Requires non-empty orgId, uid, firebasePath and formId; here firebasePath sits between
        // uid and formId in the chain.
        if (orgId != null && !orgId.isEmpty() && uid != null && !uid.isEmpty() && firebasePath != null && !firebasePath.isEmpty() && formId != null && !formId.isEmpty()) {

            DatabaseReference databaseReference = Helper.clientOrgRef(context)
                    .child(orgId)
                    .child(nodeName)
                    .child(draftsNodeName)
                    .child(uid)
                    .child(firebasePath)
                    .child(formId);

            // Writing null to a Firebase reference deletes that node together with its children.
            databaseReference.setValue(null);

            if (formId != null && !formId.isEmpty()) {
                // The match ignores case, so "Tasks" also takes the task route, while a null type
                // goes to the issue helper.
                if (type != null && type.equalsIgnoreCase("tasks")) {
                    TaskFBHelper.Companion.removeFormUpdate(
                            context,
                            issueId,
                            formId
                    );
                } else {
                    IssueFbHelper.removeFormUpdate(context, issueId, formId);
                }
            }
        }
    }

    /**
     * Public entry point that forwards every argument unchanged to deleteDraftForm.
     */
    public static void deleteDraft(
            Context context,
            String firebasePath,
            String formId,
            String issueId,
            String type,
            boolean isSubmit
    ) {
        deleteDraftForm(context, firebasePath, formId, issueId, type, isSubmit);
    }

    /**
     * Does the same draft deletion and update removal as deleteDraftAndUpdate. When isSubmit is
     * true, it also sets isFormSubmitted to true on the parent item under orgId/nuggets.
     */
    private static void deleteDraftForm(
            Context context,
            String firebasePath,
            String formId,
            String issueId,
            String type,
            boolean isSubmit
    ) {
        String nodeName = "forms";
        String nuggetsNodeName = "nuggets";
        String draftsNodeName = "UserDrafts";
        String orgId = DataUtils.getOrganization(context);
        String uid = Helper.getUserUid(context);

        // If orgId, uid, firebasePath or formId is null or empty, nothing is touched: no draft, no
        // update and no submitted flag.
        if (orgId != null && !orgId.isEmpty() && uid != null && !uid.isEmpty() && firebasePath != null && !firebasePath.isEmpty() && formId != null && !formId.isEmpty()) {

            DatabaseReference databaseReference = Helper.clientOrgRef(context)
                    .child(orgId)
                    .child(nodeName)
                    .child(draftsNodeName)
                    .child(uid)
                    .child(firebasePath)
                    .child(formId);

            databaseReference.setValue(null);

            if (formId != null && !formId.isEmpty()) {
                if (type != null && type.equalsIgnoreCase("tasks")) {
                    TaskFBHelper.Companion.removeFormUpdate(
                            context,
                            issueId,
                            formId
                    );
                    // On a task submit the flag is written at
                    // orgId/nuggets/tasks/issueId/isFormSubmitted; for example, issueId "t1" gives
                    // nuggets/tasks/t1/isFormSubmitted = true.
                    if (isSubmit) {
                        Helper.clientOrgRef(context).child(orgId).child(nuggetsNodeName).child("tasks").child(issueId).child("isFormSubmitted").setValue(true);
                    }
                } else {
                    IssueFbHelper.removeFormUpdate(context, issueId, formId);
                    if (isSubmit && type != null) {
                        // The raw type string, with its case unchanged, takes the place that the
                        // task branch fills with "tasks"; a null type has no place, so no flag.
                        Helper.clientOrgRef(context).child(orgId).child(nuggetsNodeName).child(type).child(issueId).child("isFormSubmitted").setValue(true);
                    }
                }
            }
        }
    }

    /**
     * Returns a Task that completes with DraftForm objects for one form. Each object is built from
     * one child of orgId/forms/UserDrafts/uid/formId, where the child key is the response key and
     * the child value is the timestamp.
     */
    public static Task getDrafts(
            Context context,
            String formId
    ) {

        TaskCompletionSource completionSource = new TaskCompletionSource();

        String orgId = DataUtils.getOrganization(context);
        String uid = Helper.getUserUid(context);
        ArrayList drafts = new ArrayList();

        // A missing orgId or uid completes the task at once with the empty list, and the database
        // is never read.
        if (orgId != null && !orgId.isEmpty() && uid != null && !uid.isEmpty()) {
        } else {
            completionSource.setResult(drafts);
            return completionSource.getTask();
        }

        // A null or empty formId also returns an already completed task holding the empty list.
        if (formId != null && !formId.isEmpty()) {

        } else {
            completionSource.setResult(drafts);
            return completionSource.getTask();
        }

        String nodeName = "forms";
        String draftsNodeName = "UserDrafts";
        DatabaseReference databaseReference = Helper.clientOrgRef(context)
                .child(orgId)
                .child(nodeName)
                .child(draftsNodeName)
                .child(uid)
                .child(formId);

        // Asks the Firebase client to keep this path cached locally and in sync, so later reads
        // can be answered from the local copy.
        databaseReference.keepSynced(true);

        // Each callback path calls setResult once, so the Task never stays pending; a failed read
        // returns the same empty list as no drafts.
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.getValue() != null) {
                    // A node with children arrives as a map from child key to value. For example,
                    // {"r1": 123} yields one draft with response key "r1" and timestamp "123",
                    // because the value is stored through toString.
                    HashMap map = (HashMap) snapshot.getValue();

                    for (Object key : (Set<String>) map.keySet()) {
                        DraftForm draft = new DraftForm();
                        draft.setTimeStamp(
                                map.get(key).toString()
                        );
                        draft.setResponseKey((String) key);
                        drafts.add(draft);
                    }

                    completionSource.setResult(drafts);
                } else {
                    completionSource.setResult(drafts);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                completionSource.setResult(drafts);
            }
        };

        // A single-value listener fires once and then detaches itself, so nothing has to remove it
        // later.
        databaseReference.addListenerForSingleValueEvent(valueEventListener);
        return completionSource.getTask();
    }

    /**
     * Reads a string preference through PrefsStore, passing the caller's def as the default.
     */
    public static String getPrefString(
            Context context,
            String name,
            String key,
            String def
    ) {
        return PrefsStore.getStringPref(context, name, key, def);
    }

    /**
     * Records a draft by writing its timestamp to orgId/forms/UserDrafts/uid/formId/responseKey,
     * which replaces any earlier timestamp for that response key.
     */
    public static void saveDraft(
            Context context,
            String formId,
            long timeStamp,
            String responseKey,
            String channel,
            String notifyKey,
            String type,
            String formName
    ) {
        String nodeName = "forms";
        String draftsNodeName = "UserDrafts";
        String orgId = DataUtils.getOrganization(context);
        String uid = Helper.getUserUid(context);

        // The whole save is skipped when orgId, uid or formId is null or empty, or when timeStamp
        // is 0.
        if (orgId != null && !orgId.isEmpty() && uid != null && !uid.isEmpty() && formId != null && !formId.isEmpty() && 0L != timeStamp) {
            Long.toString(timeStamp);

            DatabaseReference databaseReference = Helper.clientOrgRef(context)
                    .child(orgId)
                    .child(nodeName)
                    .child(draftsNodeName)
                    .child(uid)
                    .child(formId)
                    .child(responseKey);

            databaseReference.setValue(timeStamp);

            // An update is posted only when both channel and notifyKey are non-empty; notifyKey
            // decides whether to post but is not sent.
            if (channel != null && !channel.isEmpty() && notifyKey != null && !notifyKey.isEmpty()) {
                // Payload shape is {type: "form_draft", value: {draftId, formId, name}}, posted
                // with responseKey and "form_link" as the last two arguments.
                HashMap<String, Object> formMap = new HashMap<>();
                HashMap<String, Object> formValue = new HashMap<>();

                formValue.put("draftId", responseKey);
                formValue.put("formId", formId);
                formValue.put("name", formName);

                formMap.put("type", "form_draft");
                formMap.put("value", formValue);

                // The same case-insensitive "tasks" test used by the delete paths picks the task
                // helper or the issue helper.
                if (type != null && type.equalsIgnoreCase("tasks")) {
                    TaskFBHelper.Companion.setFormUpdate(
                            context,
                            channel,
                            formMap,
                            responseKey,
                            "form_link"
                    );
                } else {
                    IssueFbHelper.setFormUpdate(
                            context,
                            channel,
                            formMap,
                            responseKey,
                            "form_link"
                    );
                }
            }
        }
    }
}

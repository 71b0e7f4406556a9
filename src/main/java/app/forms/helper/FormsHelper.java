/*
 * Reads form data from the Firebase database and pushes form analytics events. loadUserForms
 * queries the current user's shared forms, sets each form's key from its child key, and runs the
 * onFormLoaded hook and logFormReceived for each form before completing with the list.
 * markFormAsRead, logFormReceived and the static logNuggetSent each push one map under
 * analyticsRequest in the SDK app instance's database. That map holds createdAt, event, nuggetId,
 * nuggetType "form", organization and userId, and nothing is pushed when there is no app instance.
 * The two category loaders complete with null instead of an error on an empty organization,
 * missing or non-map data, or cancellation.
 */
package app.forms.helper;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormsHelper {

    /**
     * Logs a "sent" event using formID as given; unlike the loaders, an empty organization is not
     * rejected and is written as is.
     */
    public static void logNuggetSent(Context context, String formID) {
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            final String orgID = DataUtils.getOrganization(context);
            DatabaseReference requestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference();
            Date now = new Date();
            Map<String, Object> requestValue = new HashMap<>();
            requestValue.put("createdAt", now.getTime());
            requestValue.put("event", "sent");
            requestValue.put("nuggetId", formID);
            requestValue.put("nuggetType", "form");
            requestValue.put("organization", orgID);
            requestValue.put("userId", Helper.getUserUid(context));
            DatabaseReference analyticsDBRef = requestRef.child("analyticsRequest");
            // push() creates a new unique child, so each event adds a record instead of
            // overwriting an earlier one.
            DatabaseReference pushRef = analyticsDBRef.push();
            pushRef.setValue(requestValue);
        }

    }


    public Task<ArrayList<UserForm>> loadUserForms(Context context) {
        TaskCompletionSource tcs = new TaskCompletionSource<ArrayList<UserForm>>();
        String orgID = DataUtils.getOrganization(context);
        if (!orgID.isEmpty()) {
            DatabaseReference ref = Helper.clientOrgRef(context).child(orgID).child("forms").child("user_forms")
                    .child(Helper.getUserUid(context));

            LogHelper.logError("FormListHelper", "DBRef - getUserFormList() : "
                    + ref.toString());
            // The server filters on isShared == true, so only shared forms come back, matching the
            // single-form check in FormLoader.
            Query query = ref.orderByChild("isShared").equalTo(true);

            query.keepSynced(true);
            query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Removed on the first snapshot so the task is completed exactly once.
                    query.removeEventListener(this);

                    final ArrayList<UserForm> formList = new ArrayList<>();

                    if (dataSnapshot.getValue() != null) {

                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            UserForm userForm = ds.getValue(UserForm.class);
                            if (userForm != null) {
                                // The key is copied from the child key so later calls such as
                                // logFormReceived and markFormAsRead can send it as nuggetId.
                                userForm.setKey(ds.getKey());
                                formList.add(userForm);
                                // Runs once per parsed form, before that form's received event and
                                // before the task completes.
                                onFormLoaded(context, userForm);
                                // Sends an event only when the loaded form's isReceived is false.
                                logFormReceived(context, userForm);

                            }
                        }

                        // Both branches complete with a list, so callers get an empty list rather
                        // than null when nothing is shared; children that fail to parse are
                        // skipped.
                        tcs.setResult(formList);

                    } else {
                        tcs.setResult(formList);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    query.removeEventListener(this);
                    tcs.setError(databaseError.toException());
                }
            });
        } else {
            tcs.setError(new Exception("organization is empty"));
        }


        return tcs.getTask();
    }


    /**
     * Empty hook; a subclass can override it to act on each form as loadUserForms parses it.
     */
    public void onFormLoaded(Context context, UserForm form) {

    }

    /**
     * A form opened from its notification is marked read: a "read" event for it under
     * analyticsRequest, once (a form already read sends none).
     */
    public void markFormAsRead(Context context, UserForm form) {
        // Returns without any write when form is null, the form is already marked read, or the SDK
        // has no app instance.
        if (form == null || form.isIsRead() || KnowNuggetsSDK.getInstance().getAppInstance(context) == null) {
            return;
        }
        // The flag is set before the push, so a repeated call on the same object stops at the
        // first check.
        form.setIsRead(true);
        Map<String, Object> requestValue = new HashMap<>();
        requestValue.put("createdAt", new Date().getTime());
        requestValue.put("event", "read");
        requestValue.put("nuggetId", form.getKey());
        requestValue.put("nuggetType", "form");
        requestValue.put("organization", DataUtils.getOrganization(context));
        requestValue.put("userId", Helper.getUserUid(context));
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference().child("analyticsRequest").push().setValue(requestValue);
    }

    public void logFormReceived(Context context, UserForm item) {
        // item must be non-null because it is dereferenced before any other check.
        if (!item.isIsReceived() && KnowNuggetsSDK.getInstance().getAppInstance(context) != null) {
            final String orgID = DataUtils.getOrganization(context);
            DatabaseReference requestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference();
            Date now = new Date();
            Map<String, Object> requestValue = new HashMap<>();
            requestValue.put("createdAt", now.getTime());
            requestValue.put("event", "received");
            requestValue.put("nuggetId", item.getKey());
            requestValue.put("nuggetType", "form");
            requestValue.put("organization", orgID);
            requestValue.put("userId", Helper.getUserUid(context));
            DatabaseReference analyticsDBRef = requestRef.child("analyticsRequest");
            DatabaseReference pushRef = analyticsDBRef.push();
            pushRef.setValue(requestValue);
        }

    }


    /**
     * Completes with the raw map stored under config/formCategories, or null.
     */
    public Task<HashMap<String, Boolean>> loadFormCategories(Context context) {
        TaskCompletionSource<HashMap<String, Boolean>> tcs = new TaskCompletionSource<>();
        String orgID = DataUtils.getOrganization(context);
        if (!orgID.isEmpty()) {
            DatabaseReference ref = Helper.clientOrgRef(context).child(orgID).child("config")
                    .child("formCategories");

            ref.keepSynced(true);

            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ref.removeEventListener(this);
                    // Only an object node, which the database returns as a HashMap, is accepted; a
                    // list or scalar gives null. The cast does not check that the values are
                    // Booleans.
                    if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {
                        HashMap<String, Boolean> categories = (HashMap<String, Boolean>) dataSnapshot.getValue();
                        // The isCompleted guard prevents a second completion, which matters here
                        // because onCancelled leaves the listener attached.
                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(categories);
                        }

                    } else {
                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Cancellation gives null, not an error, so callers cannot tell a failure from
                    // missing data.
                    if (!tcs.getTask().isCompleted()) {
                        tcs.setResult(null);
                    }
                }
            });


        } else {
            // An empty organization also gives null, without any read.
            tcs.setResult(null);
        }


        return tcs.getTask();
    }

    /**
     * Completes with the category names stored under forms/nuggetCategories for the form's key.
     * Only map keys are used, so {"safety": true, "hr": false} gives ["safety", "hr"] in the map's
     * iteration order, including entries set to false.
     */
    public Task<List<String>> loadNuggetCategories(Context context, UserForm form) {
        TaskCompletionSource<List<String>> tcs = new TaskCompletionSource<>();
        // Created outside the listener and filled once; the listener is removed on its first
        // callback.
        List<String> tags = new ArrayList<>();
        String orgID = DataUtils.getOrganization(context);
        if (!orgID.isEmpty()) {
            // A form without a non-empty key, for example one not loaded through loadUserForms,
            // gives null without a read.
            if (form != null && form.getKey() != null && !form.getKey().isEmpty()) {
                DatabaseReference ref = Helper.clientOrgRef(context).child(orgID).child("forms")
                        .child("nuggetCategories").child(form.getKey());

                ref.keepSynced(true);

                ref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ref.removeEventListener(this);
                        if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {
                            HashMap<String, Boolean> categories = (HashMap<String, Boolean>) dataSnapshot.getValue();
                            if (categories != null) {
                                // An empty map gives null rather than an empty list.
                                if (categories.size() > 0) {
                                    for (String s : categories.keySet()) {
                                        tags.add(s);
                                    }

                                    if (!tcs.getTask().isCompleted()) {
                                        tcs.setResult(tags);
                                    }

                                } else {
                                    if (!tcs.getTask().isCompleted()) {
                                        tcs.setResult(null);
                                    }
                                }
                            } else {
                                if (!tcs.getTask().isCompleted()) {
                                    tcs.setResult(null);
                                }
                            }

                        } else {
                            if (!tcs.getTask().isCompleted()) {
                                tcs.setResult(null);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Removed here as well, unlike in loadFormCategories.
                        ref.removeEventListener(this);
                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(null);
                        }

                    }
                });
            } else {
                tcs.setResult(null);
            }
        } else {
            tcs.setResult(null);
        }


        return tcs.getTask();
    }


}

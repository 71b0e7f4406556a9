/*
 * Reads and writes form data in the Firebase Realtime Database under each organization's forms
 * node: definitions, user responses, edit sessions, lookups and drafts. It also pushes records to
 * top-level queues for analytics, shares, RPC and status changes. Most methods resolve the
 * organization first and skip, return an empty string or fail their task when it is empty.
 * One-shot reads complete a bolts TaskCompletionSource from a listener, most of them guarded by
 * isCompleted so only the first outcome counts. The static listener, responseRef and listenerTimer
 * fields are shared with ResponseListener and DeliverRunnable for the debounced live response
 * feed.
 */
package app.forms.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.Form;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormSection;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.PreferencesMirror;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.renrirel.knownuggetssdk.views.dayview.DayViewHelper;
import com.renrirel.knownuggetssdk.views.forms.FormView;
import com.renrirel.knownuggetssdk.views.forms.NewFormListView;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import app.config.OrgConfigCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state is static, so there is one live response feed and one latest edit-debounce timer per
 * process. The instance methods keep no fields of their own, so any instance behaves the same.
 */
public class FormViewHelper {
    /**
     * The listener currently attached by listenFormResponses. It is set together with responseRef
     * and cleared together with it by clearListener.
     */
    private static ValueEventListener listener;
    /**
     * The node that the live listener is attached to. DeliverRunnable and ResponseListener read it
     * through getResponseRef to detach that listener.
     */
    private static DatabaseReference responseRef;

    /**
     * Debounce timer of the live response feed. ResponseListener replaces it on each change, and
     * DeliverRunnable cancels it and sets it to null after delivery.
     */
    private static Timer listenerTimer;
    /**
     * Timer of the most recent getFormResponseMap debounce. A call clears it only while it still
     * points to that call's own timer.
     */
    private static Timer editTimer;


    /**
     * Returns true only for a non-null map whose responses entry is present and non-null and that
     * is not flagged as deleted. For example, {responses:{q1:"yes"}} gives true, the same map with
     * isDeleted:true gives false, and {isDeleted:false} gives false because responses is missing.
     */
    public static boolean hasActiveResponses(HashMap resp) {
        if (resp == null) {
            return false;
        }
        if (!resp.containsKey("responses") || resp.get("responses") == null) {
            return false;
        } else if (resp.containsKey("isDeleted") && (boolean) resp.get("isDeleted") == true) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Starts a live, debounced feed of one response. It replaces any earlier feed and attaches a
     * ResponseListener to UserResponses/<userId>/<formId>/<responseKey>. DebounceTask and
     * DeliverRunnable then deliver the settled value to the callback, after which the listener
     * detaches itself.
     */
    public static void listenFormResponses(Context context, String formId, String userId, String responseKey,
                                           FormView.FormResponseListener listener) {

        FileLogger.log(context, "getFormResponses called", "FormViewHelper.txt");

        String organization = DataUtils.getOrganization(context);

        // A missing id reports (null, null) at once. This differs from the (null, "") sent later
        // when the node exists but holds no value.
        if (userId == null || userId.isEmpty() ||
                formId == null || formId.isEmpty() ||
                responseKey == null || responseKey.isEmpty()) {
            if (listener != null) {
                listener.onFormResponse(null, null);
            }

            LogInstrumentation.d("FormViewHelper.txt", "formRespRef: return failed userId" + userId + " fId" + formId + " responseKey" + responseKey);
            FileLogger.log(context, "formRespRef: return failed", "FormViewHelper.txt");
            return;
        }

        //Clear any listener that is already attached.
        clearListener(context);

        // The old feed is cleared before the organization check. With an empty organization the
        // earlier listener is therefore gone, nothing new is attached, and the callback is never
        // called.
        if (!organization.isEmpty()) {
            //sync and listen to user response.
            FileLogger.log(context, "setting listerer", "FormViewHelper.txt");
            //Initialise Response ref;
            responseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference()
                    .child("clientOrganizations").child(organization).child("forms").child("UserResponses")
                    .child(userId).child(formId).child(responseKey);

            LogInstrumentation.d("FormViewHelper.txt", "formRespRef: " + responseRef.toString());

            FileLogger.log(context, "formRespRef: " + responseRef.toString(), "FormViewHelper.txt");

            // keepSynced keeps a local copy of this node up to date, so later reads of it can be
            // served from the cache.
            responseRef.keepSynced(true);


            // The field is set before the listener is attached, so DeliverRunnable can find it
            // through getListener when it detaches the listener after the first settled value.
            FormViewHelper.listener = new ResponseListener(context, listener);


            responseRef.addValueEventListener(FormViewHelper.listener);
        }
    }

    /**
     * Detaches the live feed and forgets both fields, but only when both are set. listenerTimer is
     * not touched here, so a DebounceTask that is already scheduled still delivers its snapshot.
     */
    public static void clearListener(Context context) {
        if (responseRef != null && listener != null) {
            FileLogger.log(context, "listener removed", "FormViewHelper.txt");
            responseRef.removeEventListener(listener);
            responseRef = null;
            listener = null;
        }
    }


    /**
     * Function to configure webview for forms
     */
    public static void configureWebView(WebView webView, Context context) {
        // A null webView or context leaves the settings as they are.
        if (webView != null && context != null) {
            WebSettings settings = webView.getSettings();

            // DOM storage lets the form page use localStorage and sessionStorage inside the
            // WebView.
            settings.setDomStorageEnabled(true);

            // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and goes to the
            // network only when nothing is cached.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            return;
        }
    }


    /**
     * Resolves to the form page URL stored at config/<key>, or to null when that node is empty.
     * The key is the one held in preferences when it is non-empty, and the default key otherwise.
     */
    public static Task getFormWebviewUrl(final Context context) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        PreferencesMirror.getPreferences(context).continueWith(new Continuation() {
            @Override
            public Object then(@NonNull Task task) {

                String webviewKey = "";

                // Example: a stored key "abc" reads config/abc, while an empty key or a missing
                // preferences result reads config/webview_form_url_v5.
                if (task.getResult() != null && !task.isCancelled() && !task.isFaulted() && !((Preferences) task.getResult()).getFormWebviewKey().isEmpty()) {
                    webviewKey = ((Preferences) task.getResult()).getFormWebviewKey();
                } else {
                    webviewKey = "webview_form_url_v5";
                }

                LogInstrumentation.d("webviewKey", "" + webviewKey);

                // This config node sits at the database root and not under the organization, so
                // every organization shares it.
                final Query configRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                        .getReference()
                        .child("config").child(webviewKey);

                configRef.keepSynced(true);

                // A single-value read. The returned task is completed from this callback, not by
                // the continuation, which returns at once.
                configRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (!taskCompletionSource.getTask().isCompleted()) {
                            taskCompletionSource.setError(databaseError.toException());
                        }
                    }

                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String webviewUrl = null;
                        // Both branches resolve the task: with the stored URL string, or with null
                        // when the node is missing.
                        if (dataSnapshot.getValue() != null) {
                            webviewUrl = dataSnapshot.getValue(String.class);

                            if (!taskCompletionSource.getTask().isCompleted()) {
                                taskCompletionSource.setResult(webviewUrl);
                            }
                        } else {
                            if (!taskCompletionSource.getTask().isCompleted()) {
                                taskCompletionSource.setResult(webviewUrl);
                            }
                        }
                    }
                });
                // This null only completes the continuation's own task, which nothing here keeps.
                // Callers wait on taskCompletionSource instead.
                return null;
            }
        });

        return taskCompletionSource.getTask();
    }


    /**
     * Reads forms/nuggets/<formKey> of the organization once and resolves with the Form built from
     * it. setKey adds the node's key to the Form. The task resolves null when the node is empty
     * and fails when the organization is empty.
     */
    public static Task getForm(final Context context, final String formKey) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        if (!organization.isEmpty()) {
            DatabaseReference formRef = Helper.clientOrgRef(context).child(organization).child("forms").child("nuggets").child(formKey);


            formRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    if (!taskCompletionSource.getTask().isCompleted()) {
                        taskCompletionSource.setError(databaseError.toException());
                    }
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Form form = null;
                    if (dataSnapshot.getValue() != null) {
                        form = dataSnapshot.getValue(Form.class);
                        if (form != null) {
                            form.setKey(dataSnapshot.getKey());
                        }

                        if (!taskCompletionSource.getTask().isCompleted()) {
                            taskCompletionSource.setResult(form);
                        }
                    } else {
                        if (!taskCompletionSource.getTask().isCompleted()) {
                            taskCompletionSource.setResult(form);
                        }
                    }
                }
            });
        } else {
            // Failing here completes the task before any database access, so continuations run
            // straight away.
            taskCompletionSource.setError(new Exception("organization is empty"));
        }
        return taskCompletionSource.getTask();
    }


    /**
     * Resolves with the response as JSON text when hasActiveResponses accepts it, and with an
     * empty string otherwise. Missing ids resolve null. The read starts only after a dummy write
     * succeeds, and the listener stays attached afterwards, so later changes reach onDataChange
     * but are ignored once the task is complete.
     */
    public static Task getFormResponse(final Context context, final String formKey, String userId, final String responseKey) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);


        //Return if ids are empty.
        if (userId == null || userId.isEmpty() ||
                formKey == null || formKey.isEmpty() ||
                responseKey == null || responseKey.isEmpty()) {
            // Missing ids give null here, unlike the empty string used for an empty or inactive
            // response.
            taskCompletionSource.setResult(null);

            LogInstrumentation.d("FormViewHelper.txt", "formRespRef: return failed");
            return taskCompletionSource.getTask();
        }
        if (!organization.isEmpty()) {
            // The path is UserResponses/<userId>/<formKey>/<responseKey>, the same node that
            // listenFormResponses watches.
            final DatabaseReference formRespRef = Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(userId).child(formKey).child(responseKey);

            LogInstrumentation.d("FormViewHelper.txt", "formRespRef: " + formRespRef.toString());


            formRespRef.keepSynced(true);

            // dmyObj points at a child named dummy inside the same response node. Writing null
            // there removes that child if it exists, and only the success callback of that write
            // starts the read.
            final DatabaseReference dmyObj = Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(userId).child(formKey).child(responseKey).child("dummy");

            dmyObj.setValue(null)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            // This second removal is not awaited. The listener below is added
                            // straight after it is issued.
                            dmyObj.removeValue();

                            //The listener is added only after the dummy write has completed.
                            final ValueEventListener formRespListener = new ValueEventListener() {
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    formRespRef.removeEventListener(this);
                                    if (!taskCompletionSource.getTask().isCompleted()) {
                                        taskCompletionSource.setError(databaseError.toException());
                                    }
                                }

                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    LogInstrumentation.d("FormViewHelper.txt", "formRespValue: " + dataSnapshot.getValue());

                                    if (dataSnapshot.getValue() != null) {
                                        HashMap respMap = (HashMap) dataSnapshot.getValue();
                                        LogInstrumentation.d("FormViewHelper.txt", "formRespValueMap: " + respMap.size());

                                        // Example: {responses:{q1:"yes"}} resolves to its JSON
                                        // text. A map with isDeleted:true, or one with no
                                        // responses entry, resolves to "".
                                        if (hasActiveResponses(respMap)) {
                                            if (!taskCompletionSource.getTask().isCompleted()) {
                                                Gson gson = GsonWrapper.createGson();
                                                taskCompletionSource.setResult(gson == null ? gson.toJson(respMap) : GsonInstrumentation.toJson(gson, respMap));
                                            }
                                        } else {
                                            if (!taskCompletionSource.getTask().isCompleted()) {
                                                taskCompletionSource.setResult("");
                                            }

                                        }
                                    } else {
                                        if (!taskCompletionSource.getTask().isCompleted()) {
                                            taskCompletionSource.setResult("");
                                        }
                                    }
                                }
                            };


                            // Because this is a value listener that is not removed on data, every
                            // later change of the node calls onDataChange again. The isCompleted
                            // guards then drop it.
                            formRespRef.addValueEventListener(formRespListener);
                        }
                    });

        }


        return taskCompletionSource.getTask();
    }


    /**
     * Instance method that resolves with the raw response map instead of JSON. It gives the map
     * when the node holds a non-empty object, and null when ids are missing or the value is null
     * or empty. It fails when the organization is empty or the read is cancelled.
     */
    public Task getFormResponseHashmap(final Context context, final String formKey, final String responseKey, final String userId) {

        LogInstrumentation.e("responseJson", "getFormResponseMap " + formKey);

        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        // Missing ids resolve null before any database reference is built.
        if (userId == null || userId.isEmpty() ||
                formKey == null || formKey.isEmpty() ||
                responseKey == null || responseKey.isEmpty()) {
            taskCompletionSource.setResult(null);
            LogInstrumentation.e("responseJson", "null response " + formKey);
            return taskCompletionSource.getTask();
        }
        if (!organization.isEmpty()) {
            final DatabaseReference ref = Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(userId).child(formKey).child(responseKey);
            ref.keepSynced(true);

            LogInstrumentation.e("responseJson", "ref  " + ref);

            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    LogInstrumentation.e("responseJson", "response called " + formKey);

                    // The listener detaches only once a value exists. While the node is empty it
                    // stays attached, and a later value removes it without changing the null
                    // result already set.
                    if (dataSnapshot.getValue() != null) {
                        ref.removeEventListener(this);

                        LogInstrumentation.e("responseJson", " " + dataSnapshot.getValue());

                        // The value is cast to HashMap, so a leaf value stored at this node would
                        // throw.
                        HashMap valueMap = (HashMap) dataSnapshot.getValue();
                        if (valueMap != null && !valueMap.isEmpty()) {
                            if (!taskCompletionSource.getTask().isCompleted()) {
                                taskCompletionSource.setResult(valueMap);
                            }
                        } else {
                            if (!taskCompletionSource.getTask().isCompleted()) {
                                taskCompletionSource.setResult(null);
                            }
                        }
                    } else {
                        LogInstrumentation.e("responseJson", "null data " + formKey);
                        if (!taskCompletionSource.getTask().isCompleted()) {
                            taskCompletionSource.setResult(null);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    ref.removeEventListener(this);
                    if (!taskCompletionSource.getTask().isCompleted()) {
                        taskCompletionSource.setError(databaseError.toException());
                    }
                }
            });
        } else {
            taskCompletionSource.setError(new Exception("organization is empty"));
        }


        return taskCompletionSource.getTask();
    }

    /**
     * Reads the signed-in user's edit session at
     * EditResponses/<uid>/<formKey>/<responseKey>/<editResponseKey>. It resolves with its map, or
     * null, once the value has stayed unchanged for 700 ms. The path uses Helper.getUserUid, so
     * userId only takes part in the empty-id check.
     */
    public static Task getFormResponseMap(final Context context, final String formKey, final String userId, final String responseKey, final String editResponseKey) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);


        //Return if ids are empty.
        if (userId == null || userId.isEmpty() ||
                formKey == null || formKey.isEmpty() ||
                responseKey == null || responseKey.isEmpty()) {
            taskCompletionSource.setResult(null);

            LogInstrumentation.d("FormViewHelper.txt", "formRespRef: return failed");
            return taskCompletionSource.getTask();
        }
        if (!organization.isEmpty()) {
            // The edit path is keyed by the current user's uid, matching startEditResponse and
            // saveEditedResponse, which write sessions under the same uid.
            final DatabaseReference formRespRef = Helper.clientOrgRef(context).child(organization).child("forms").child("EditResponses").child(Helper.getUserUid(context)).child(formKey).child(responseKey).child(editResponseKey);

            LogInstrumentation.d("FormViewHelper.txt", "formRespRef: " + formRespRef.toString());


            formRespRef.keepSynced(true);

            // A one-element array gives the anonymous listener a mutable slot for this call's own
            // timer, kept apart from other calls. editTimer mirrors the newest such timer.
            final Timer[] callTimer = new Timer[1];

            formRespRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    formRespRef.removeEventListener(this);
                    if (!taskCompletionSource.getTask().isCompleted()) {
                        taskCompletionSource.setError(databaseError.toException());
                    }
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    {
                        //Debounce Edit Form response
                        if (callTimer[0] != null) {
                            // Each change cancels the timer before it. Changes at 0 and 400 ms
                            // produce one delivery at 1100 ms, carrying the second snapshot.
                            callTimer[0].cancel();
                        }

                        callTimer[0] = new Timer();
                        editTimer = callTimer[0];
                        // self captures the listener so the runnable on the UI thread can detach
                        // it after delivering.
                        final ValueEventListener self = this;

                        // The timer thread hands work to the UI thread, which needs context to be
                        // an Activity. The cast throws for any other kind of Context.
                        callTimer[0].schedule(new TimerTask() {
                            @Override
                            public void run() {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogInstrumentation.d("FormViewHelper.txt", "formRespValue: " + dataSnapshot.getValue());

                                        // The delivered snapshot is the one captured when this
                                        // timer was scheduled, which is the last change seen
                                        // before the quiet period.
                                        if (dataSnapshot.getValue() != null) {
                                            HashMap respMap = (HashMap) dataSnapshot.getValue();
                                            LogInstrumentation.d("FormViewHelper.txt", "formRespValueMap: " + respMap.size());
                                            if (!taskCompletionSource.getTask().isCompleted()) {
                                                taskCompletionSource.setResult(respMap);
                                            }

                                        } else {
                                            if (!taskCompletionSource.getTask().isCompleted()) {
                                                taskCompletionSource.setResult(null);
                                            }

                                        }

                                        // Detaching after the first delivery makes the read
                                        // one-shot. The task is already complete, so later changes
                                        // would only be dropped by the guards.
                                        formRespRef.removeEventListener(self);
                                        if (callTimer[0] != null) {
                                            FileLogger.log(context, "debounce Cancel", "FormViewHelper.txt");
                                            callTimer[0].cancel();
                                            // editTimer is cleared only if no newer call has
                                            // replaced it with its own timer.
                                            if (editTimer == callTimer[0]) {
                                                editTimer = null;
                                            }
                                            callTimer[0] = null;
                                        }
                                    }
                                });
                            }
                        }, 700L);
                    }


                }
            });
        }


        return taskCompletionSource.getTask();
    }

    /**
     * Resolves with the organization's config/companyInfo map. It resolves null when the node is
     * missing or holds something other than a map.
     */
    public Task fetchCompanyInfo(final Context context) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        if (!organization.isEmpty()) {
            final DatabaseReference configRef = Helper.clientOrgRef(context).child(organization).child("config").child("companyInfo");

            configRef.keepSynced(true);
            // keepSynced above lets this single read be answered from the locally synced copy once
            // the node has been fetched before.
            configRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    configRef.removeEventListener(this);
                    if (dataSnapshot.getValue() != null) {
                        // A node holding a single value rather than an object resolves null
                        // instead of being cast.
                        if (dataSnapshot.getValue() instanceof HashMap) {

                            if (!taskCompletionSource.getTask().isCompleted()) {
                                taskCompletionSource.setResult((HashMap) dataSnapshot.getValue());
                            }
                        } else {
                            if (!taskCompletionSource.getTask().isCompleted()) {
                                taskCompletionSource.setResult(null);
                            }
                        }
                    } else {
                        if (!taskCompletionSource.getTask().isCompleted()) {
                            taskCompletionSource.setResult(null);
                        }
                    }
                }
            });
        } else {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Resolves with the raw map of the form nugget. The task is cancelled when the nugget is
     * missing, and when it is non-editable or archived unless ignoreChecks is true. It fails when
     * the organization or nuggetId is empty.
     */
    public static Task fetchNuggetObject(final Context context, final String nuggetId, final boolean ignoreChecks) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        // An empty or null nuggetId fails the task with the same error as an empty organization.
        if (!organization.isEmpty() && nuggetId != null && !nuggetId.isEmpty()) {
            final DatabaseReference nuggetRef = Helper.clientOrgRef(context).child(organization).child("forms").child("nuggets").child(nuggetId);

            LogInstrumentation.d("FormViewHelper.txt", "nuggetobjREF: " + nuggetRef.toString());


            nuggetRef.keepSynced(true);
            nuggetRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    if (!taskCompletionSource.getTask().isCompleted()) {
                        taskCompletionSource.setError(databaseError.toException());
                    }

                }

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    LogInstrumentation.d("FormViewHelper.txt", "nugget obj: " + dataSnapshot.getValue());

                    // Detaching first turns the value listener into a one-shot read of the first
                    // snapshot delivered.
                    nuggetRef.removeEventListener(this);

                    if (dataSnapshot.getValue() != null) {

                        HashMap nuggetObj = (HashMap) dataSnapshot.getValue();

                        // These checks only decide the outcome, and the final setResult is skipped
                        // by its isCompleted guard. For example, {editable:false} cancels, but
                        // with ignoreChecks true the same map becomes the result. A missing or
                        // non-Boolean editable value never cancels.
                        if (nuggetObj.get("editable") != null &&
                                nuggetObj.get("editable") instanceof Boolean &&
                                !(boolean) nuggetObj.get("editable") && !ignoreChecks) {
                            if (!taskCompletionSource.getTask().isCompleted()) {
                                taskCompletionSource.setCancelled();
                            }

                        }

                        // archived cancels only when it holds Boolean true. A task already
                        // cancelled by the editable check is left as it is.
                        if (nuggetObj.get("archived") != null &&
                                nuggetObj.get("archived") instanceof Boolean &&
                                (boolean) nuggetObj.get("archived") && !ignoreChecks) {
                            if (!taskCompletionSource.getTask().isCompleted()) {
                                taskCompletionSource.setCancelled();
                            }
                        }

                        // The result is set only when neither check has completed the task. A
                        // nugget that is both editable and not archived resolves with its map.
                        if (!taskCompletionSource.getTask().isCompleted()) {
                            taskCompletionSource.setResult(nuggetObj);
                        }


                    } else {
                        if (!taskCompletionSource.getTask().isCompleted()) {
                            taskCompletionSource.setCancelled();
                        }

                    }

                }
            });
        } else {
            taskCompletionSource.setError(new Exception("organization is empty"));
        }
        return taskCompletionSource.getTask();
    }


    /**
     * Writes the whole form map as the response at UserResponses/<accountId>/<resourceUrl>/<key>
     * and returns the key. It returns an empty string when the organization is empty.
     */
    public String saveUserResponse(Context context, String resourceUrl, String responseKey, HashMap form,
                                   String accountId) {
        String organization = DataUtils.getOrganization(context);
        if (accountId != null && !accountId.isEmpty()) {

        } else {
            // A null or empty accountId falls back to the signed-in user's uid, so by default the
            // response is the user's own.
            accountId = Helper.getUserUid(context);
        }
        if (organization.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return "";
        }


        // The node is built before the key so that push() can make a key under it. push().getKey()
        // creates the key locally and writes nothing by itself.
        DatabaseReference userResponseRef = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("UserResponses").child(accountId).child(resourceUrl);

        //Create Form Key if it is a new Form
        responseKey = responseKey == null ? userResponseRef.push().getKey() : responseKey;


        // A null form writes nothing, yet the key, new or given, is still returned, so a generated
        // key may name a node that does not exist.
        if (form != null) {
            // setValue replaces the whole response node, dropping any fields that are not in the
            // map.
            userResponseRef.child(responseKey).setValue(form);
        }

        return responseKey;

    }


    /**
     * Stores one answer. It parses the JSON into a FormUserResponse and writes its response value
     * to responses/<id> of the response node. It returns the response key, new or given, or an
     * empty string when the organization is empty.
     */
    public String updateUserResponse(Context context, String resourceUrl, String responseKey,
                                     String userResponseJson, String accountId) {

        LogHelper.logDebug("FormViewHelper.txt", "form response updated");

        String organization = DataUtils.getOrganization(context);

        if (accountId != null && !accountId.isEmpty() && !accountId.isEmpty()) {

        } else {
            // An empty or null accountId means the signed-in user's own response.
            accountId = Helper.getUserUid(context);
        }
        if (organization.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return "";
        }

        DatabaseReference userResponseRef = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("UserResponses").child(accountId).child(resourceUrl);

        //Create Form Key if it is a new Form
        responseKey = responseKey == null ? userResponseRef.push().getKey() : responseKey;

        Gson gson = GsonWrapper.createGson();
        FormUserResponse response = gson == null ? gson.fromJson(userResponseJson, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, userResponseJson, FormUserResponse.class);


        // An answer without an id is not written, but the key is still returned.
        if (response != null && response.getId() != null && !response.getId().isEmpty() && responseKey != null) {
            // Only this answer's child is replaced. Other answers under responses stay as they
            // are.
            DatabaseReference ref = userResponseRef.child(responseKey).child("responses").child(response.getId());
            ref.setValue(response.getResponse());

            ref.keepSynced(true);
        }

        return responseKey;

    }


    /**
     * Merges the whole parsed JSON object into responses of UserResponses/<userId>/<formKey>/<key>
     * with updateChildren and returns the key. For example, {"q2":"no"} replaces only responses/q2
     * and leaves q1 alone. It returns an empty string without an organization.
     */
    public String saveUserResponseMap(Context context, String formKey, String responseKey,
                                      String userResponseJson, String userId) {

        String organization = DataUtils.getOrganization(context);

        if (userId != null && !userId.isEmpty() && !userId.isEmpty()) {

        } else {
            // A missing userId falls back to the signed-in user, as in the other save methods.
            userId = Helper.getUserUid(context);
        }
        if (organization.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return "";
        }

        DatabaseReference userResponseRef = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("UserResponses").child(userId).child(formKey);

        //Create Form Key if it is a new Form
        responseKey = responseKey == null ? userResponseRef.push().getKey() : responseKey;

        Gson gson = GsonWrapper.createGson();
        FormUserResponse response = gson == null ? gson.fromJson(userResponseJson, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, userResponseJson, FormUserResponse.class);

        Gson gsonHash = GsonWrapper.createGson();
        // The same JSON is parsed twice: once as a typed response, which decides whether anything
        // is written, and once as a plain map, which holds the data that is written.
        HashMap<String, Object> hashResponse = gsonHash == null ? gsonHash.fromJson(userResponseJson, HashMap.class) : GsonInstrumentation.fromJson(gsonHash, userResponseJson, HashMap.class);

        if (response != null) {
            DatabaseReference ref = userResponseRef.child(responseKey).child("responses");

            // updateChildren treats each top-level key as a child path, so a JSON key holding null
            // deletes that answer.
            ref.updateChildren(hashResponse);
        }

        return responseKey;

    }


    /**
     * Records the parent (id, name and type) of a response by merging three fields into the
     * response node. It skips the write when the form or response key is missing or the
     * organization is empty.
     */
    public static void saveFormParent(Context context, String resourceUrl,
                                      String responseKey, String userId,
                                      String parentNuggetId, String parentType, String parentName, boolean ignored) {
        String organization = DataUtils.getOrganization(context);
        if (userId != null && !userId.isEmpty()) {

        } else {
            userId = Helper.getUserUid(context);
        }

        if (resourceUrl == null || resourceUrl.isEmpty() ||
                responseKey == null || responseKey.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return;
        } else {
            //Return if organization is empty.
            if (organization.isEmpty()) {
                return;
            }


            DatabaseReference ref = Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(userId).child(resourceUrl).child(responseKey);
            HashMap tempMap = new HashMap();
            tempMap.put("parentId", parentNuggetId);
            tempMap.put("parentName", parentName);
            tempMap.put("parentType", parentType);
            // A null parent value in the map deletes that field, because updateChildren removes
            // children set to null.
            ref.updateChildren(tempMap);
            LogInstrumentation.d("formStartedAt", "" + ref.toString());
        }
    }

    /**
     * Stores the signature string as signatureData on the response node, replacing any earlier
     * one. The user id falls back to the signed-in uid.
     */
    public void saveSignature(Context context, String resourceUrl,
                              String signature, String responseKey, String userId) {
        String organization = DataUtils.getOrganization(context);
        if (userId != null && !userId.isEmpty()) {

        } else {
            userId = Helper.getUserUid(context);
        }

        //Return if organization is empty.
        if (organization.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return;
        }


        DatabaseReference signatureRef = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("UserResponses").child(userId).child(resourceUrl).child(responseKey).child("signatureData");


        // A null signature deletes signatureData, because setValue(null) removes the node.
        signatureRef.setValue(signature);
    }

    /**
     * Replaces the response's single location with a {lat, lng} map, for example {lat: 51.5, lng:
     * -0.12}.
     */
    public void saveLocation(Context context, String resourceUrl,
                             double lat, double lng, String responseKey, String userId) {
        String organization = DataUtils.getOrganization(context);
        if (userId != null && !userId.isEmpty()) {

        } else {
            userId = Helper.getUserUid(context);
        }

        //Return if organization is empty.
        if (organization.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return;
        }


        DatabaseReference locationRef = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("UserResponses").child(userId).child(resourceUrl).child(responseKey).child("location");

        HashMap<String, Double> location = new HashMap();

        location.put("lat", lat);
        location.put("lng", lng);

        locationRef.setValue(location);
    }

    /**
     * Like saveLocation, but it keeps one location per section under locations/<sectionKey>, so a
     * capture in one section leaves the others untouched.
     */
    public void saveLocations(Context context, String resourceUrl, double lat, double lng, String responseKey, String sectionKey, String userId) {
        String organization = DataUtils.getOrganization(context);
        if (userId != null && !userId.isEmpty()) {

        } else {
            userId = Helper.getUserUid(context);
        }
        //Return if organization is empty.
        if (organization.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return;
        }


        DatabaseReference locationRef = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("UserResponses").child(userId).child(resourceUrl).child(responseKey).child("locations").child(sectionKey);

        HashMap<String, Double> location = new HashMap();

        location.put("lat", lat);
        location.put("lng", lng);

        locationRef.setValue(location);
    }

    /**
     * Opens or refreshes an edit session at EditResponses/<uid>/<formId>/<responseKey>/<editKey>,
     * keyed by the signed-in uid. It stores when the session started and, as responseUserID, the
     * owner of the response being edited.
     */
    public void startEditResponse(Context context, String accountId,
                                  String resourceUrl, String responseKey, String editKey) {
        String organization = DataUtils.getOrganization(context);


        DatabaseReference ref = Helper.clientOrgRef(context).child(organization).child("forms").child("EditResponses").child(Helper.getUserUid(context)).child(resourceUrl).child(responseKey).child(editKey);

        HashMap tempMap = new HashMap();
        tempMap.put("formId", resourceUrl);
        tempMap.put("responseId", responseKey);
        tempMap.put("startedAt", new Date().getTime());
        // ServerValue.TIMESTAMP is replaced by the server's clock on write. It sits beside
        // startedAt, which comes from the device clock in milliseconds.
        tempMap.put("startedSt", ServerValue.TIMESTAMP);
        tempMap.put("responseUserID", accountId);


        // updateChildren merges, so a later call on the same edit key only refreshes these fields
        // and leaves saved responses in place.
        ref.updateChildren(tempMap);
    }

    /**
     * Queues a return request by pushing a record under RPC/forms/request. The record holds the
     * form, response, message text, creator (as userId) and sender (the signed-in uid). Nothing
     * here waits for or reads a reply.
     */
    public static void sendReturnMessage(Context context, String formId, String responseId, String callbackData, String creatorId, FormSection section) {
        String organization = DataUtils.getOrganization(context);

        HashMap returnMap = new HashMap();
        returnMap.put("createdAt", ServerValue.TIMESTAMP);
        returnMap.put("userId", creatorId);
        returnMap.put("formId", formId);
        returnMap.put("organization", organization);
        returnMap.put("type", "return");
        returnMap.put("responseId", responseId);
        returnMap.put("returnMessage", callbackData);
        returnMap.put("deviceTime", new Date().getTime());
        returnMap.put("senderId", Helper.getUserUid(context));

        // With a section, the record also names that section and the user it belongs to.
        if (section != null) {
            returnMap.put("sectionId", section.getSectionId());
            returnMap.put("sectionSenderId", section.getUserId());
        }
        LogInstrumentation.d("rpcFormSenderId", creatorId);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference()
                .child("RPC").child("forms").child("request").push().setValue(returnMap);

    }

    /**
     * Stamps the response with its last submission time, section, timezone and server time, then
     * sends a share request that carries shareKeys. It writes nothing and sends nothing when the
     * organization is empty.
     */
    public void markSubmitted(Context context, String resourceUrl,
                              long submittedAt, String responseKey, String sectionKey, String userId, HashMap shareKeys) {
        String organization = DataUtils.getOrganization(context);
        if (userId == null || userId.isEmpty()) {
            userId = Helper.getUserUid(context);
        }
        //Return if organization is empty.
        if (organization.isEmpty()) {

            LogHelper.logError("FormViewHelper.txt", "organization is empty");


            return;
        }
        DatabaseReference ref = Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(userId).child(resourceUrl).child(responseKey);

        TimeZone tz = TimeZone.getDefault();
        // getOffset gives the zone's offset in milliseconds at the current moment, daylight saving
        // included. UTC+05:30 gives 19800000 ms, stored as 19800 seconds.
        int tzSeconds = tz.getOffset(new Date().getTime()) / 1000;

        HashMap tempMap = new HashMap();
        tempMap.put("tzOffset", tzSeconds);
        tempMap.put("tz", tz.getID());
        tempMap.put("lastSubmittedAt", submittedAt);
        tempMap.put("sectionId", sectionKey);
        tempMap.put("st", ServerValue.TIMESTAMP);
        // userId in the stamp is always the signed-in user, even when the response belongs to
        // another userId.
        tempMap.put("userId", Helper.getUserUid(context));

        ref.updateChildren(tempMap);


        // The five-argument overload is used here: responseKey comes third and userId goes last as
        // the creator.
        sendShareRequest(context, resourceUrl, responseKey, shareKeys, userId);

    }

    /**
     * Clears both location-form lookup entries for this response and device type:
     * receivedResponses/<responseId>/<devType> and receivedForms/<responseId>/status/<devType>. An
     * empty argument or organization skips both removals.
     */
    public static void markResponseReceived(Context context, String resourceUrl,
                                            String responseId, String receiverId, String devType) {
        String organization = DataUtils.getOrganization(context);

        //Return if fields are empty.
        if (organization.isEmpty() ||
                receiverId == null || receiverId.isEmpty() ||
                responseId == null || responseId.isEmpty() ||
                devType == null || devType.isEmpty() ||
                resourceUrl == null || resourceUrl.isEmpty()) {
            return;
        }


        DatabaseReference ref = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("locationForms").child("Lookups").child(resourceUrl).child("receivedResponses")
                .child(responseId).child(devType);


        // Both removals are issued without waiting, so neither depends on the other succeeding.
        ref.removeValue();

        DatabaseReference staticFormRef = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("locationForms").child("Lookups").child(resourceUrl).child("receivedForms")
                .child(responseId).child("status").child(devType);

        staticFormRef.removeValue();

    }

    /**
     * Clears the signed-in user's receivedResponses and receivedForms status entries for the
     * response. userId only has to be non-empty, because both paths use Helper.getUserUid.
     */
    public static void markUserResponseReceived(Context context, String resourceUrl,
                                                String userId, String responseId) {
        String organization = DataUtils.getOrganization(context);


        //Return if fields are empty.
        if (organization.isEmpty() ||
                userId == null || userId.isEmpty() ||
                resourceUrl == null || resourceUrl.isEmpty() ||
                responseId == null || responseId.isEmpty()) {
            return;
        }


        Helper.clientOrgRef(context).child(organization).child("forms")
                .child("Lookups").child(Helper.getUserUid(context)).child("receivedResponses")
                .child(resourceUrl).child(responseId).removeValue();

        Helper.clientOrgRef(context).child(organization).child("forms")
                .child("Lookups").child(Helper.getUserUid(context)).child("receivedForms")
                .child(resourceUrl).child("status").child(responseId).removeValue();
    }

    /**
     * Pushes a notifyLeaders status-change request for the response, built from the cached user's
     * key, full name and organization. Missing ids skip it, and the completion listener only logs.
     */
    public static void raiseLeaderNotification(Context context, String resourceUrl,
                                               String responseId) {

        // getUser must return a user, since its fields are read below without a null check.
        User user = DataUtils.getUser(context);


        //Return if fields are empty.

        if (resourceUrl == null || resourceUrl.isEmpty() ||
                responseId == null || responseId.isEmpty()) {
            return;
        }


        HashMap payload = new HashMap();
        payload.put("type", "form");
        payload.put("status", "notifyLeaders");
        payload.put("userId", user.getKey());
        payload.put("nuggetId", resourceUrl);
        payload.put("responseId", responseId);
        payload.put("createdAt", new Date().getTime());
        // The name is the first and last name joined by a single space.
        payload.put("userName", user.getFirstName(false) + " " + user.getLastName(false));
        payload.put("organization", user.getOrganization());


        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference().child("statusChangeRequests").push().setValue(payload).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull com.google.android.gms.tasks.Task task) {
                LogInstrumentation.d("Notification request", "raised request");
            }
        });


    }

    /**
     * Stamps a response with its start time, once from the device clock and once from the server,
     * merged so other fields stay. A missing form or response key, or an empty organization,
     * writes nothing.
     */
    public static void setFormStartedAt(Context context, String resourceUrl,
                                        String responseKey, String userId) {
        String organization = DataUtils.getOrganization(context);

        if (userId != null && !userId.isEmpty()) {

        } else {
            userId = Helper.getUserUid(context);
        }

        if (resourceUrl == null || resourceUrl.isEmpty() ||
                responseKey == null || responseKey.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return;
        } else {
            //Return if organization is empty.
            if (organization.isEmpty()) {
                return;
            }


            DatabaseReference ref = Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(userId).child(resourceUrl).child(responseKey);


            HashMap tempMap = new HashMap();
            tempMap.put("startedSt", ServerValue.TIMESTAMP);
            tempMap.put("startedAt", new Date().getTime());


            ref.updateChildren(tempMap);

            LogInstrumentation.d("formStartedAt", "" + ref.toString());
        }
    }

    /**
     * Spreads an edit status over three places. The signed-in user's submittedResponses lookup
     * gets editStatus. The response under responseUserId gets editId and isEditing. A null status
     * removes the edit session under EditResponses.
     */
    public void updateEditStatus(Context context, String formId, String responseUserId, String responseId, String editResponseKey, String editStatus) {

        String organization = DataUtils.getOrganization(context);

        //Return if organization is empty.
        if (organization.isEmpty()) {
            return;
        } else {
            DatabaseReference submittedRespRef = Helper.clientOrgRef(context).child(organization).child("forms").child("Lookups").child(Helper.getUserUid(context)).child("submittedResponses").child(formId).child(responseId);
            HashMap tempMap = new HashMap<>();
            tempMap.put("editStatus", editStatus);
            // Only "edited", in any letter case, also sets isEdited. Other statuses leave isEdited
            // as it was.
            if (editStatus != null && editStatus.equalsIgnoreCase("edited")) {
                tempMap.put("isEdited", true);
            }
            // A null editStatus in the map deletes the editStatus field of the lookup.
            submittedRespRef.updateChildren(tempMap);

            if (!formId.isEmpty() && !responseId.isEmpty()) {
                DatabaseReference ref = Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(responseUserId).child(formId).child(responseId);

                HashMap editMap = new HashMap<>();
                editMap.put("editId", editResponseKey);
                // The status maps to isEditing as follows: "editing" gives true plus editingBy,
                // "edited" gives false, and anything else, null included, gives null, which
                // updateChildren turns into deleting isEditing.
                if (editStatus != null && editStatus.equalsIgnoreCase("editing")) {

                    editMap.put("isEditing", true);
                    // editingBy is written only when a user object is cached, though its value
                    // comes from getUserUid.
                    if (Helper.getUser(context) != null) {
                        editMap.put("editingBy", Helper.getUserUid(context));
                    }

                } else if (editStatus != null && editStatus.equalsIgnoreCase("edited")) {
                    editMap.put("isEditing", false);
                } else {
                    editMap.put("isEditing", null);
                }

                ref.updateChildren(editMap);
                LogInstrumentation.d("formStartedAt", "" + ref.toString());

            } else {
                LogHelper.logError("FormViewHelper.txt", "organization is empty");
            }
            // With a null status, the node
            // EditResponses/<uid>/<formId>/<responseId>/<editResponseKey> of the signed-in user is
            // removed with everything in it.
            if (editStatus == null) {
                Helper.clientOrgRef(context).child(organization).child("forms").child("EditResponses").child(Helper.getUserUid(context)).child(formId).child(responseId).child(editResponseKey).removeValue();
            }
        }
    }

    /**
     * Edit counterpart of updateUserResponse. It writes one answer into responses of an edit
     * session under EditResponses/<uid>/<resourceUrl>/<responseKey> and creates an edit key when
     * none is given. It returns that key, or an empty string when the organization is empty.
     * accountId is defaulted, but the path does not use it.
     */
    public String saveEditedResponse(Context context, String resourceUrl, String responseKey,
                                     String editKeyResponseJson, String accountId, String editResponseKey) {

        LogHelper.logDebug("FormViewHelper.txt", "form response updated");

        String organization = DataUtils.getOrganization(context);

        if (accountId != null && !accountId.isEmpty()) {

        } else {
            accountId = Helper.getUserUid(context);
        }
        if (organization.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
            return "";
        }

        DatabaseReference editResponseRef = Helper.clientOrgRef(context).child(organization).child("forms")
                .child("EditResponses").child(Helper.getUserUid(context)).child(resourceUrl).child(responseKey);

        //Create an edit key if this is a new edit
        editResponseKey = editResponseKey == null || editResponseKey.isEmpty() ? editResponseRef.push().getKey() : editResponseKey;

        // Unlike the response keys elsewhere, an empty edit key also counts as new here, so ""
        // gets a pushed key too.
        Gson gson = GsonWrapper.createGson();
        FormUserResponse response = gson == null ? gson.fromJson(editKeyResponseJson, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, editKeyResponseJson, FormUserResponse.class);

        if (response != null && response.getId() != null && !response.getId().isEmpty() && editResponseKey != null) {
            DatabaseReference ref = editResponseRef.child(editResponseKey).child("responses").child(response.getId());
            ref.setValue(response.getResponse());
            ref.keepSynced(true);
        }

        return editResponseKey;

    }

    /**
     * Merges a parsed response JSON into an edit session's responses and returns the edit key, or
     * an empty string without an organization. A new session takes only the JSON's responses
     * object, while an existing one merges the whole parsed object.
     */
    public String saveEditResponseMap(Context context, String formId, String responseId,
                                      String editKeyResponseJson, String responseJson, String editResponseKey) {
        String organization = DataUtils.getOrganization(context);


        LinkedTreeMap<String, Object> responseObj = new LinkedTreeMap<>();
        Gson gson = GsonWrapper.createGson();
        FormUserResponse response = gson == null ? gson.fromJson(editKeyResponseJson, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, editKeyResponseJson, FormUserResponse.class);

        Gson hashGson = GsonWrapper.createGson();
        HashMap formHasMap = hashGson == null ? hashGson.fromJson(editKeyResponseJson, HashMap.class) : GsonInstrumentation.fromJson(hashGson, editKeyResponseJson, HashMap.class);

        if (!organization.isEmpty()) {
            DatabaseReference dbRef = Helper.clientOrgRef(context).child(organization).child("forms")
                    .child("EditResponses").child(Helper.getUserUid(context)).child(formId).child(responseId);

            if (editResponseKey == null || editResponseKey.isEmpty()) {
                editResponseKey = dbRef.push().getKey();

                // When Gson parses into a plain HashMap, nested JSON objects become LinkedTreeMap,
                // hence this cast. For example, {"id":"q1","responses":{"q1":"yes"}} writes only
                // q1 under the new key.
                LinkedTreeMap tempTreeMap = (LinkedTreeMap) formHasMap.get("responses");

                if (response != null && tempTreeMap != null) {
                    dbRef.child(editResponseKey).child("responses").updateChildren(tempTreeMap);
                }
            } else {
                if (response != null) {
                    // With an existing key, every top-level field of the JSON, not only responses,
                    // becomes a child of responses.
                    dbRef.child(editResponseKey).child("responses").updateChildren(formHasMap);
                }
            }

            return editResponseKey;

        } else {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");
        }

        return "";
    }

    /**
     * Marks a response as submitted with submission, timezone and server times, the submitter, and
     * an optional parent, rejection, and task or issue link. It writes to the edit session when
     * isEdit is set and to the response itself otherwise. Only a non-edit submission also pushes a
     * consumed analytics event.
     */
    public void submitForm(Context context, String resourceUrl,
                           String taskOrIssueId, boolean isTask, long submittedAt, String responseKey, boolean isRejected, String receiverId, String editResponseKey, boolean isEdit, String parentNuggetId, String parentType, String parentName) {

        String organization = DataUtils.getOrganization(context);
        if (receiverId != null && !receiverId.isEmpty()) {

        } else {
            // receiverId defaults to the signed-in user. It picks the owner of the response and,
            // on rejection, is stored as rejectedBy.
            receiverId = Helper.getUserUid(context);
        }
        //Return if organization is empty.
        if (organization.isEmpty()) {
            LogHelper.logError("FormViewHelper.txt", "organization is empty");


            return;
        }
        DatabaseReference ref;

        if (isEdit) {
            // The edit path needs a non-null editResponseKey, and receiverId plays no part in it.
            ref = Helper.clientOrgRef(context).child(organization).child("forms").child("EditResponses").child(Helper.getUserUid(context)).child(resourceUrl).child(responseKey).child(editResponseKey);
        } else {
            ref = Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(receiverId).child(resourceUrl).child(responseKey);
        }

        TimeZone tz = TimeZone.getDefault();
        int tzSeconds = tz.getOffset(new Date().getTime()) / 1000;

        HashMap tempMap = new HashMap();
        tempMap.put("isSubmitted", true);
        tempMap.put("tzOffset", tzSeconds);
        tempMap.put("tz", tz.getID());
        tempMap.put("submittedAt", submittedAt);
        tempMap.put("st", ServerValue.TIMESTAMP);
        {
            // Parent fields are added only when a parent id exists. Because updateChildren merges,
            // a submission without a parent keeps any parent already stored.
            if (parentNuggetId != null && !parentNuggetId.isEmpty()) {
                tempMap.put("parentId", parentNuggetId);
                tempMap.put("parentName", parentName);
                tempMap.put("parentType", parentType);
            }
        }
        tempMap.put("lastSubmitterId", Helper.getUserUid(context));
        if (isRejected) {
            tempMap.put("rejectedBy", receiverId);
        }
        // A non-empty id goes to taskId when isTask is true and to issueId otherwise, so this call
        // never writes both.
        if (taskOrIssueId != null && !taskOrIssueId.isEmpty()) {
            if (isTask) {
                tempMap.put("taskId", taskOrIssueId);
            } else {
                tempMap.put("issueId", taskOrIssueId);
            }
        }

        ref.updateChildren(tempMap);


        // analytics
        DatabaseReference analticsRequestsRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference()
                .child("analyticsRequest");
        // Edit submissions push no consumed event. The failure and success listeners below only
        // log the outcome.
        if (!isEdit) {
            HashMap analyticsRequest = new HashMap();


            Date date = new Date();

            analyticsRequest.put("createdAt", date.getTime());
            analyticsRequest.put("event", "consumed");
            analyticsRequest.put("nuggetId", resourceUrl);
            analyticsRequest.put("nuggetType", "form");
            analyticsRequest.put("organization", organization);
            analyticsRequest.put("userId", Helper.getUserUid(context));

            analticsRequestsRef.push().setValue(analyticsRequest).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    LogInstrumentation.d("consumeAnalytics", "FAIL " + e.getMessage());
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    LogInstrumentation.d("consumeAnalytics", "SUCCESS");
                }
            });
        }
    }

    /**
     * Records the response id and time on the day-view feed item, then saves the item under
     * formReminders for the feed's current day. A null feed does nothing.
     */
    private static void updateDayView(long submittedAt, String responseId, DayViewFeed feed, Context context) {

        //Update Day view feed.
        if (feed != null) {
            DayViewHelper dayViewHelper = new DayViewHelper();


            String currDate = DateTimeUtils.formatCompactDate(feed.getCurrentDay());

            feed.setRespAt(submittedAt);
            feed.setRespId(responseId);

            dayViewHelper.updateDayViewItem(context, currDate, "formReminders", feed);
        }

    }

    /** The share request of a response that carries no share keys of its own (the form screen's). */
    public void sendShareRequest(Context context, String resourceUrl, String creatorId, String responseKey) {
        // The argument order differs from the five-argument overload: this one takes creatorId
        // before responseKey and swaps them back when delegating.
        sendShareRequest(context, resourceUrl, responseKey, null, creatorId);
    }

    /**
     * Pushes a share request under newShareRequests. With shareKeys, the payload fields are copied
     * into that map, overwriting keys of the same name, and the caller's map itself is written, so
     * the caller sees it changed.
     */
    public void sendShareRequest(Context context, String resourceUrl, String responseKey, HashMap shareKeys, String creatorId) {
        HashMap payload = new HashMap();

        // The organization here comes from the cached user, and getUser must not return null,
        // since its fields are read directly.
        User user = DataUtils.getUser(context);

        payload.put("nuggetId", resourceUrl);
        payload.put("senderId", Helper.getUserUid(context));
        payload.put("organization", user.getOrganization());
        payload.put("createdAt", ServerValue.TIMESTAMP);
        payload.put("classificationType", "form");
        payload.put("responseId", responseKey);
        payload.put("initiatorId", creatorId);

        if (shareKeys != null) {
            shareKeys.putAll(payload);
        }

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference()
                .child("newShareRequests").push().setValue((shareKeys == null) ? payload : shareKeys);
        LogInstrumentation.d("shareRequestttt", "407 " + payload.toString());

    }

    /**
     * Reads the form's paper trail once and passes it to the listener as JSON.
     */
    public static void fetchPaperTrail(final Context context, String formId, String responseId, FormView.FormPaperTrailListener listener) {

        // Each guard returns without a callback. The listener hears back only when the paper trail
        // node holds a value, and a missing node or a cancelled read produces nothing.
        if (context == null) return;

        if (formId == null || formId.isEmpty() ||
                responseId == null || responseId.isEmpty()) {
            return;
        }


        if (listener == null) return;

        String organization = DataUtils.getOrganization(context);

        if (organization == null || organization.isEmpty()) {
            return;
        }


        final Query paperTrailRef = Helper.clientOrgRef(context).child(organization).child("forms").child("FormPaperTrail").child(formId).child(responseId);

        paperTrailRef.keepSynced(true);

        paperTrailRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null) {
                    // The node is cast to HashMap, so it must hold an object. Its size is only
                    // logged.
                    HashMap paperTrailResponse = (HashMap) dataSnapshot.getValue();


                    LogInstrumentation.d("FormViewHelper.txt", "paperTrailrespnse: " + paperTrailResponse.size());

                    if (listener != null) {
                        Gson gson = GsonWrapper.createGson();

                        listener.onPaperTrailResponse(gson == null ? gson.toJson(paperTrailResponse) : GsonInstrumentation.toJson(gson, paperTrailResponse));
                    }
                }
            }
        });

    }

    /** A submitted response is no longer the user's to act on (the form screen's call: no location roles). */
    public void completeSubmission(Context context, String formId, String responseId, boolean isLocationForm,
                                   boolean isFormStatic, String locationRoleId, DayViewFeed dayViewFeed) {
        // The null role list skips the per-role actionOn removal, leaving only the user's own
        // entry and the day view to update.
        updateActionOnLocation(context, formId, responseId, isLocationForm, isFormStatic, locationRoleId, dayViewFeed, null);
    }

    /**
     * Removes actionOn lookups for a handled response and may stamp the day-view feed. The key is
     * locationId alone for a static form and "<locationId>-<responseId>" otherwise; for example,
     * "L1" and "R9" give "L1-R9".
     */
    public static void updateActionOnLocation(Context context, String locationId, String responseId, boolean isLocationForm,
                                              boolean isFormStatic, String locationRoleId, DayViewFeed dayViewFeed, ArrayList roleList) {
        String organization = DataUtils.getOrganization(context);


        // When responseId is empty, the key stays the bare locationId even for a non-static form.
        // A null or empty locationId becomes "" and skips every removal.
        if (locationId != null && !locationId.isEmpty() && responseId != null && !responseId.isEmpty()) {
            if (!isFormStatic) {
                locationId = locationId + "-" + responseId;
            }
        } else if (locationId == null || locationId.isEmpty()) {
            locationId = "";
        }


        if (organization != null && !organization.isEmpty() && !locationId.isEmpty()) {
            if (isLocationForm && locationRoleId != null && !locationRoleId.isEmpty() && roleList != null && !roleList.isEmpty()) {
                // A role key matches when the part before its first "-~-" equals locationRoleId.
                // With locationRoleId "R1", "R1-~-x" matches, but "R10-~-x" and "R1" do not.
                for (String roleId : (ArrayList<String>) roleList) {
                    if (roleId.toString().contains("-~-") &&
                            roleId.toString().split("-~-")[0].equals(locationRoleId) &&
                            roleId.contains(locationRoleId)) {

                        Helper.clientOrgRef(context).child(organization).child("forms")
                                .child("locationForms").child("Lookups").child(roleId).child("actionOn")
                                .child(locationId).removeValue();

                        LogInstrumentation.d("ActionOnLRRe", "locationRoleId: " + roleId);
                    }
                }
            }

            // The signed-in user's own actionOn entry is removed whether or not any role matched.
            Helper.clientOrgRef(context).child(organization).child("forms")
                    .child("Lookups").child(Helper.getUserUid(context)).child("actionOn")
                    .child(locationId).removeValue();
        }

        // The day view is updated when there is no locationRoleId, or when the feed's location id
        // equals it. With no locationRoleId and a null feed, updateDayView does nothing.
        if (locationRoleId != null && (dayViewFeed == null || !dayViewFeed.getLocId().equals(locationRoleId))) {
            return;
        } else {
            updateDayView(System.currentTimeMillis(), responseId, dayViewFeed, context);
        }
    }


    /**
     * Resolves with the form id that an alias maps to, or an empty string when the alias node is
     * missing or is not a string. It fails when the organization is empty or the read is
     * cancelled.
     */
    public Task fetchAliasFormId(Context context, String aliasId) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        String organization = DataUtils.getOrganization(context);
        if (organization.isEmpty()) {
            taskCompletionSource.setError(new Exception("organization is empty"));
        } else {
            final DatabaseReference aliasRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference()
                    .child("clientOrganizations").child(organization).child("forms").child("aliasFormId").child(aliasId);

            aliasRef.keepSynced(true);

            // Both callbacks detach before completing, so only the first snapshot counts and the
            // task is set only once without isCompleted guards.
            aliasRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    aliasRef.removeEventListener(this);
                    taskCompletionSource.setError(databaseError.toException());
                }

                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    aliasRef.removeEventListener(this);
                    if (dataSnapshot.getValue() != null && (dataSnapshot.getValue() instanceof String)) {
                        String aliasFormId = (String) dataSnapshot.getValue();
                        taskCompletionSource.setResult(aliasFormId);
                    } else {
                        taskCompletionSource.setResult("");
                    }

                }
            });
        }

        return taskCompletionSource.getTask();

    }

    /**
     * Fills FormView's static locationConfig, divisions and subDivisions caches from
     * OrgConfigCache as each task completes. A null result resets that cache to null. The three
     * continuations run independently, so callers cannot rely on them finishing together or in a
     * set order.
     */
    public static void loadFormViewCaches(Context context) {
        if (OrgConfigCache.getConfigLocations(context) != null) {
            OrgConfigCache.getConfigLocations(context).continueWith(new Continuation() {
                @Override
                public Object then(@NonNull Task task) {
                    if (task.getResult() != null) {
                        FormView.locationConfig = (HashMap) task.getResult();
                    } else {
                        FormView.locationConfig = null;
                    }
                    return null;
                }
            });
        }


        if (OrgConfigCache.getConfigDivisions(context) != null) {
            OrgConfigCache.getConfigDivisions(context).continueWith(new Continuation() {
                @Override
                public Object then(@NonNull Task task) {
                    if (task.getResult() != null) {
                        FormView.divisions = (HashMap) task.getResult();
                    } else {
                        FormView.divisions = null;
                    }
                    return null;
                }
            });
        }

        if (OrgConfigCache.getConfigSubDivisions(context) != null) {
            OrgConfigCache.getConfigSubDivisions(context).continueWith(new Continuation() {
                @Override
                public Object then(@NonNull Task task) {
                    if (task.getResult() != null) {
                        FormView.subDivisions = (HashMap) task.getResult();
                    } else {
                        FormView.subDivisions = null;
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Returns a task that completes with null once updateLocationRole has scanned the locations
     * config.
     */
    public static Task loadUserLocationRole(Context context) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        if (OrgConfigCache.getConfigLocations(context) == null) {
            return taskCompletionSource.getTask();
        }
        OrgConfigCache.getConfigLocations(context).continueWith(task -> updateLocationRole(taskCompletionSource, task));
        return taskCompletionSource.getTask();
    }

    /**
     * Scans every location with a non-empty name. When an active one has the same name as the
     * current user's location, it sets NewFormListView.activeLocationFilter to
     * "<locationId>-<allFilterSuffix>". With several matches, the last one visited in the map's
     * iteration order wins.
     */
    private static Object updateLocationRole(TaskCompletionSource taskCompletionSource, Task task) {
        if (task.getResult() != null) {
            HashMap locations = (HashMap) task.getResult();
            for (String locationId : (Set<String>) locations.keySet()) {
                // Entries that are not maps, or whose name is missing, not a string or empty, are
                // skipped without error.
                if (locations.containsKey(locationId) && locations.get(locationId) instanceof HashMap) {
                    HashMap locationMap = (HashMap) locations.get(locationId);
                    if (locationMap.containsKey("name") && locationMap.get("name") instanceof String
                            && !((String) locationMap.get("name")).isEmpty()) {
                        ConfigLocation location = new ConfigLocation();
                        location.setName((String) locationMap.get("name"));
                        location.setId(locationId);
                        // A missing or non-Boolean isActive leaves the location out of the match.
                        if (locationMap.containsKey("isActive") && locationMap.get("isActive") instanceof Boolean) {
                            boolean isActive = (Boolean) locationMap.get("isActive");
                            //Remember the role key of the user's own active location.
                            if (Helper.currentUser.getLocation().equals(location.getName()) && isActive) {
                                NewFormListView.activeLocationFilter = locationId + "-" + NewFormListView.allFilterSuffix;
                            }
                        }
                    }
                }
            }
        }
        // The task completes with null after the scan, and also when the config result is null.
        taskCompletionSource.setResult(null);
        return null;
    }

    /**
     * These package-private accessors let ResponseListener and DeliverRunnable share the live-feed
     * state without making it public.
     */
    static Timer getListenerTimer() {
        return listenerTimer;
    }

    static Timer getEditTimer() {
        return editTimer;
    }

    static ValueEventListener getListener() {
        return listener;
    }

    static DatabaseReference getResponseRef() {
        return responseRef;
    }


    /**
     * ResponseListener installs a new timer here on each change, and DeliverRunnable passes null
     * after delivery.
     */
    static void setListenerTimer(Timer listenerTimer) {
        FormViewHelper.listenerTimer = listenerTimer;
    }

    static void setEditTimer(Timer editTimer) {
        FormViewHelper.editTimer = editTimer;
    }


    /**
     * Same as fetchNuggetObject with the editable and archived checks on, so such nuggets give a
     * cancelled task.
     */
    public static Task getNugget(Context context, final String nuggetId) {
        return fetchNuggetObject(context, nuggetId, false);
    }

    /**
     * True only when isDeleted holds Boolean true. A string "true" or a missing key gives false.
     */
    public static boolean isDeleted(HashMap nuggetObj) {
        return nuggetObj != null &&
                nuggetObj.get("isDeleted") != null &&
                nuggetObj.get("isDeleted") instanceof Boolean &&
                (boolean) nuggetObj.get("isDeleted");
    }

    /** Keeps the open response as the user's draft of the form: forms/UserDrafts/<uid>/<formId>/<responseId>. */
    public static void saveFormDraft(Context context, String formId, long savedAt, String responseId, String formName) {
        String organization = DataUtils.getOrganization(context);
        // A draft needs the organization, form id and response id, and any missing one skips the
        // write.
        if (organization.isEmpty() || formId == null || formId.isEmpty() || responseId == null || responseId.isEmpty()) {
            return;
        }
        HashMap draft = new HashMap<>();
        draft.put("formId", formId);
        draft.put("formName", formName);
        draft.put("responseKey", responseId);
        // Each save overwrites createdAt with the caller's savedAt, while updateChildren keeps any
        // other fields of the draft.
        draft.put("createdAt", savedAt);
        draft.put("status", "draft");
        Helper.clientOrgRef(context).child(organization).child("forms").child("UserDrafts").child(Helper.getUserUid(context))
                .child(formId).child(responseId).updateChildren(draft);
    }

    /** The response goes back to its submitter: status "returned", no longer submitted. */
    public static void markReturned(Context context, String formId, String userId, String responseId) {
        // No closing time is passed, so closedAt keeps whatever value it had.
        setResponseState(context, formId, userId, responseId, "returned", null);
    }

    /** A response closed before it was submitted stays open (isSubmitted false) with the time it was left. */
    public void markNotSubmitted(Context context, String formId, long closedAt, String responseId, String userId) {
        // closedAt is boxed to a Long, which setResponseState stores alongside status "pending".
        setResponseState(context, formId, userId, responseId, "pending", closedAt);
    }

    /**
     * Merges status, isSubmitted false, and closedAt when given into
     * UserResponses/<userId>/<formId>/<responseId>. Any empty id or organization skips the write.
     */
    private static void setResponseState(Context context, String formId, String userId, String responseId, String status, Long closedAt) {
        String organization = DataUtils.getOrganization(context);
        if (organization.isEmpty() || formId == null || formId.isEmpty() || userId == null || userId.isEmpty()
                || responseId == null || responseId.isEmpty()) {
            return;
        }
        HashMap state = new HashMap<>();
        state.put("status", status);
        state.put("isSubmitted", false);
        if (closedAt != null) {
            state.put("closedAt", closedAt);
        }
        Helper.clientOrgRef(context).child(organization).child("forms").child("UserResponses").child(userId)
                .child(formId).child(responseId).updateChildren(state);
    }

    /**
     * Pushes a "started" analytics event under analyticsRequest, stamped with both device time and
     * server time.
     */
    public static void logFormStarted(Context context, String formId, String responseId) {
        String organization = DataUtils.getOrganization(context);

        HashMap dataMap = new HashMap();
        dataMap.put("nuggetId", formId);
        dataMap.put("userId", Helper.getUserUid(context));
        dataMap.put("event", "started");
        dataMap.put("responseId", responseId);
        dataMap.put("st", ServerValue.TIMESTAMP);
        dataMap.put("createdAt", new Date().getTime());
        dataMap.put("nuggetType", "form");
        dataMap.put("organization", organization);

        DatabaseReference dbRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference()
                .child("analyticsRequest");

        dbRef.push().setValue(dataMap);

        LogInstrumentation.d("formAnalytics", "" + dataMap);
    }


    /**
     * Scales, encodes and recycles the given bitmaps; returns null if any of them fails.
     */
    public static ArrayList compressAndRecycleBitmaps(Context context, ArrayList bitmapList) {
        // Encodes in list order and stops at the first bitmap that fails to scale or throws. With
        // three bitmaps and the second failing, null is returned, the first is already recycled
        // and the third is untouched. An empty list returns an empty list.
        ArrayList encodedList = new ArrayList<>();
        for (Bitmap bitmap : (ArrayList<Bitmap>) bitmapList) {
            try {
                Bitmap scaledBitmap = BitmapUtils.scaleBitmapDown(bitmap);
                if (scaledBitmap != null) {
                    encodedList.add(BitmapUtils.bitmapToBase64Default(scaledBitmap));
                    if (!scaledBitmap.isRecycled()) {
                        scaledBitmap.recycle();
                    }
                    // The original is recycled only after its encoding is stored, so callers must
                    // not reuse any bitmap this method has processed.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    continue;
                }
            } catch (Exception e) {
                // handled below: any failure aborts encoding
            }
            // Reached only when scaling returned null or a step threw. On success, the continue
            // above skips it.
            return null;
        }
        return encodedList;
    }

    /**
     * Decodes, scales and encodes the images behind the given uris; returns null if any of them fails.
     */
    public static ArrayList encodeUriImages(Context context, ArrayList uriList) {
        // Unlike the bitmap variant, nothing is recycled here. The order of the results matches
        // the uri list, and an empty list returns an empty list.
        ArrayList encodedList = new ArrayList<>();
        for (Uri uri : (ArrayList<Uri>) uriList) {
            try {
                Bitmap scaledBitmap = BitmapUtils.scaleBitmapDown(BitmapUtils.decodeSampledBitmap(context, uri));
                if (scaledBitmap != null) {
                    encodedList.add(BitmapUtils.bitmapToBase64Default(scaledBitmap));
                    continue;
                }
            } catch (Exception e) {
                // handled below: any failure aborts encoding
            }
            return null;
        }
        return encodedList;
    }

    /** A shared response is no longer the sharer's to act on (the form screen's share after a location capture). */
    public static void shareForm(Context context, String formId, String responseId, boolean isLocationForm,
                                 boolean isFormStatic, String locationRoleId, DayViewFeed dayViewFeed) {
        // Clears the same actionOn entries as completeSubmission. No share request is sent from
        // here.
        updateActionOnLocation(context, formId, responseId, isLocationForm, isFormStatic, locationRoleId, dayViewFeed, null);
    }

    /** The share request of a workflow response, sent on from the form screen. */
    public static void updateWorkflowShare(Context context, String formId, String responseKey, String creatorId) {
        // A new instance is enough because the helper keeps no instance state. The four-argument
        // overload takes creatorId before responseKey.
        new FormViewHelper().sendShareRequest(context, formId, creatorId, responseKey);
    }

    /** A returned response is no longer the returner's to act on. */
    public void updateReturnStatus(Context context, String formId, String responseId, boolean isLocationForm,
                                   boolean isFormStatic, String locationRoleId, DayViewFeed dayViewFeed) {
        // Delegates to completeSubmission, so a return clears the same actionOn entries as a
        // submission.
        completeSubmission(context, formId, responseId, isLocationForm, isFormStatic, locationRoleId, dayViewFeed);
    }

    /** Records that a response of the form was opened, with the edit session and the alias it came through. */
    public void recordFormEvent(Context context, String formId, String responseId, String editResponseId, String aliasId) {
        String organization = DataUtils.getOrganization(context);
        // Only the organization and form id are required. responseId may be null, and empty edit
        // or alias ids are left out of the event.
        if (organization.isEmpty() || formId == null || formId.isEmpty()) {
            return;
        }
        HashMap dataMap = new HashMap();
        dataMap.put("nuggetId", formId);
        dataMap.put("userId", Helper.getUserUid(context));
        dataMap.put("event", "opened");
        dataMap.put("responseId", responseId);
        if (editResponseId != null && !editResponseId.isEmpty()) {
            dataMap.put("editResponseId", editResponseId);
        }
        if (aliasId != null && !aliasId.isEmpty()) {
            dataMap.put("aliasId", aliasId);
        }
        dataMap.put("st", ServerValue.TIMESTAMP);
        dataMap.put("createdAt", new Date().getTime());
        dataMap.put("nuggetType", "form");
        dataMap.put("organization", organization);
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference().child("analyticsRequest").push().setValue(dataMap);
    }

    /**
     * Receives the link string once the RPC answer holds one.
     */
    public interface ResponseLinkListener {
        void onResponseLink(String link);
    }

    /**
     * Requests a shareable link for a response over RPC (RPC/formResponseLink/request/<uid>) and
     * hands the answer's "link" to the listener once it arrives. Nothing is reported without one.
     */
    public void getResponseLink(Context context, String formId, String responseId, ResponseLinkListener listener) {
        String organization = DataUtils.getOrganization(context);
        if (organization.isEmpty() || listener == null) {
            return;
        }
        DatabaseReference rpcRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReference().child("RPC").child("formResponseLink");
        final DatabaseReference responseRef = rpcRef.child("response").child(Helper.getUserUid(context));
        // Clearing the old answer first stops a link left from an earlier request from being
        // delivered for this one, because the removal is applied locally before the listener is
        // added.
        responseRef.removeValue();
        HashMap request = new HashMap();
        request.put("organization", organization);
        request.put("userId", Helper.getUserUid(context));
        request.put("formId", formId);
        request.put("responseId", responseId);
        request.put("createdAt", ServerValue.TIMESTAMP);
        // The request slot is keyed by uid, so a newer request from the same user replaces this
        // one.
        rpcRef.child("request").child(Helper.getUserUid(context)).setValue(request);
        responseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Snapshots without a string link, such as the initial null, are ignored and the
                // listener stays attached.
                if (dataSnapshot.getValue() instanceof HashMap && ((HashMap) dataSnapshot.getValue()).get("link") instanceof String) {
                    responseRef.removeEventListener(this);
                    listener.onResponseLink((String) ((HashMap) dataSnapshot.getValue()).get("link"));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read detaches without calling the listener, so no link is ever
                // reported for that request.
                responseRef.removeEventListener(this);
            }
        });
    }

}

/*
 * Shows the forms the user has received as expandable groups of submitted responses, merged from
 * the user's own lookup and from each location role id that LocationRolesRepository returns.
 * Firebase child events feed addReceivedForm, updateReceivedForm and removeResponseForm, which
 * keep three shared lists in step: responsesList of per-form status records, formList of UserForm
 * rows, and formResponseList of groups handed to FormsExpandableAdapter. refreshFormList rebuilds
 * the groups from formList and sorts them newest first; after a debounce it fetches draft
 * responses for the first four groups, and other groups load when expanded. Response callbacks
 * land in applyResponseUpdate, which merges drafts into a group and adds a view-all row, while
 * pending status counts decide the BubbleEvent posted on EventBus.
 */
package com.renrirel.knownuggetssdk.views.forms.received;

import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;


import app.config.OrgConfigCache;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.activities.form.ResponsesFormsListActivity;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.ResponsesForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormResponseData;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.forms.SentReceivedFormResponseHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;


import roles.LocationRolesRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import forms.adapters.EditedFormsAdapter;
import forms.adapters.FormsAdapter;
import wg.FormsExpandableAdapter;

/**
 * Implements both adapter listener interfaces so taps on form rows and draft rows come back to
 * this view. Every constructor runs init, so creating the view can attach database listeners
 * straight away.
 */
@Instrumented()
public class ReceivedFormView extends LinearLayout implements FormsAdapter.UserFormListener, EditedFormsAdapter.DraftFormListener {


    /**
     * Bound in bindViews from the inflated layout; every method that touches these views expects
     * init to have run first.
     */
    private ExpandableListView formsListView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private CardView formsCard;
    private SwipeRefreshLayout swipeRefresh;

    private FormsAdapter formsAdapter;
    /**
     * Delay in milliseconds before refreshFormList fetches responses. It starts at 6000, and a
     * swipe refresh sets it to 1000, where it stays for the rest of this view's life.
     */
    private long debounceDelay = 6000;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the view;
     * clearCallbacks empties its queue.
     */
    private Handler handler = new Handler();
    private EditText searchEdit;
    /**
     * Created in setupAdapter and fed formResponseList through setData on every refresh.
     */
    private FormsExpandableAdapter expandableAdapter;

    /**
     * Raw list of UserForm rows, one per received form key; contains, indexOf and set rely on
     * UserForm.equals.
     */
    private ArrayList formList = new ArrayList();
    /**
     * Raw list of ResponsesForm status records; resolveResponsesForm finds entries here by exact
     * key and setResponseInUserFormObj attaches them to rows.
     */
    private ArrayList responsesList = new ArrayList();
    private int page = 1;
    /**
     * Elapsed-realtime stamp of the last accepted form click, used by onFormClicked to ignore taps
     * that come within one second.
     */
    private long lastClickTime = 0L;
    /**
     * Replaced rather than reused on each debounce, because a java.util.Timer that has been
     * cancelled throws IllegalStateException if asked to schedule again.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Location role ids collected in onLocationsLoaded; loadReceivedForms reads its size to choose
     * between one-shot reads and live listeners.
     */
    public ArrayList lookupList = new ArrayList();
    /**
     * Child listener currently attached for each role lookup path, keyed by role id, so a reload
     * can detach the old one before attaching a new one.
     */
    private final Map<String, ChildEventListener> roleListeners = new HashMap<>();

    public ReceivedFormView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Hides the card and the list and shows the given text in the empty view; the overload below
     * takes a string resource id instead.
     */
    private void setNoForms(String text) {
        formsCard.setVisibility(View.GONE);
        formsListView.setVisibility(View.GONE);
        emptyView.setText(text);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void setNoForms(int StringId) {
        formsCard.setVisibility(View.GONE);
        formsListView.setVisibility(View.GONE);
        emptyView.setText(StringId);
        emptyView.setVisibility(View.VISIBLE);
    }
    public ReceivedFormView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReceivedFormView(Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Passing null to removeCallbacksAndMessages drops every pending runnable and message on this
     * handler, not only one kind.
     */
    private void clearCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Public and static, so it is shared by every instance. It keeps its initial value unless
     * onLocationsLoaded finds an active location whose name matches the current user's location.
     */
    public static String currentLocationKey = "foo";
    public static String allLocationsSuffix = "all";
    /**
     * Continuation for the org's location config. Each entry with a non-empty name and a Boolean
     * isActive is wrapped in a ConfigLocation. If the name equals the current user's location and
     * the entry is active, currentLocationKey becomes the location key plus "-all". After that
     * scan, whether or not anything matched and even when the task result is null, it requests the
     * role ids and loads received forms for each one. It returns null because the continuation's
     * result is never read.
     */
    private Object onLocationsLoaded(Task task) {
        if (task.getResult() != null) {
            if (task.getResult() != null) {
                HashMap<String, Object> allLocations = (HashMap<String, Object>) task.getResult();
                Set<String> locationIdKeys = allLocations.keySet();
                for (String key : locationIdKeys) {
                    if (allLocations.containsKey(key) && allLocations.get(key) instanceof HashMap) {
                        HashMap location = (HashMap) allLocations.get(key);
                        if (location.containsKey("name") && location.get("name") instanceof String && !((String) location.get("name")).isEmpty()) {
                            ConfigLocation configLocation = new ConfigLocation();
                            configLocation.setName((String) location.get("name"));
                            configLocation.setId(key);
                            if (location.containsKey("isActive") && location.get("isActive") instanceof Boolean) {
                                boolean isActive = (boolean) location.get("isActive");
                                // A case-sensitive equals against the user's location; if several
                                // active entries share that name, the one iterated last wins, and
                                // HashMap iteration order is unspecified.
                                if (Helper.currentUser.getLocation().equals(configLocation.getName())) {
                                    {
                                        if(isActive) currentLocationKey = key + "-" + allLocationsSuffix;
                                    }
                                }
                            }
                        }
                    }
                }
        }
    }
        // The role lookup chains on this task, so received-form listeners for roles only start
        // after the location config has finished loading.
        LocationRolesRepository.Companion
                .getLocationRoleIds(getContext())
                .continueWith(rolesTask -> {
                    ArrayList<String> roleIds = rolesTask.getResult();
                    if (roleIds != null) {
                        // All ids are added before any load starts so the size check in
                        // loadReceivedForms sees the full count. With 150 role ids, for example,
                        // every one of them gets a single read instead of a live listener.
                        lookupList.addAll(roleIds);
                        for (String roleId : roleIds) {
                            loadReceivedForms(roleId, null);
                        }
                    }
                    return null;
                });
        return null;
    }

    /**
     * Drops rows whose formId is "viewAll" from the group at index, so applyResponseUpdate can
     * place one fresh placeholder. The index must be valid for formResponseList; callers pass a
     * findGroupIndex result they have already checked against -1.
     */
    private void removeViewAllPlaceholder(int index) {
        for (int j = 0; j < formResponseList.get(index).getUserFormList().size(); j++) {
            if(formResponseList.get(index).getUserFormList().get(j).getFormId().equalsIgnoreCase("viewAll")){
                formResponseList.get(index).getUserFormList().remove(j);
            }
        }
    }

    /**
     * Flags the tapped row as read and redraws just that row. It does nothing when formsAdapter is
     * null or the adapter returns no form for the position.
     */
    private void markFormRead(int position) {
        if (formsAdapter != null) {
            UserForm form = formsAdapter.getUserForm(position);
            if (form != null) {
                form.setIsRead(true);
                formsAdapter.notifyItemChanged(position);
            }
        }
    }


    /**
     * Order matters: views must be bound before setupAdapter attaches the adapter to
     * formsListView, and the empty message is shown before any listener can deliver rows.
     * Listeners for the user's lookup and for location roles start next, and swipe refresh is
     * wired last.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.receivedFormView, this, true);
        bindViews(view);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.formBackground));
        setupAdapter();
        setNoForms(StringIds.noForms);
        getResponses();
        getLocationRolesForms();
        setupSwipeRefresh();
    }

    private void bindViews(View view) {
        formsListView = view.findViewById(ResourceIds.formsList);
        emptyView = view.findViewById(ResourceIds.noFormsText);
        progressBar = view.findViewById(ResourceIds.progressBar);
        searchEdit = view.findViewById(ResourceIds.searchText);
        formsCard = view.findViewById(ResourceIds.formsCard);
        swipeRefresh = view.findViewById(ResourceIds.swipeRefresh);
    }

    /**
     * Handles a child removed from the user's own lookup. It builds a probe ResponsesForm from the
     * snapshot's key, name and createdAt, and drops the matching status record. It then removes
     * the matching UserForm row and its group, and rebuilds the list. If the snapshot has no
     * value, nothing happens.
     */
    private void removeResponseForm(DataSnapshot dataSnapshot) {
        ResponsesForm responsesForm = new ResponsesForm();
        HashMap value = (HashMap) dataSnapshot.getValue();
        responsesForm.setKey(dataSnapshot.getKey());
        if (value != null) {
            Long createdAt = 0L;
            if (value.get("createdAt") != null) {
                createdAt = (Long) value.get("createdAt");
            }
            String name = "";
            if (value.get("name") != null) {
                name = (String) value.get("name");
            }
            responsesForm.setCreatedAt(createdAt);
            responsesForm.setName(name);
            // The probe carries the key, name and createdAt read from this snapshot, and the
            // lookup depends on ResponsesForm.equals.
            if (responsesList.contains(responsesForm)) {
                int index = responsesList.indexOf(responsesForm);
                if (index != -1) {
                    responsesList.remove(index);
                    UserForm userForm = dataSnapshot.getValue(UserForm.class);
                    if (userForm != null) {
                        userForm.setKey(dataSnapshot.getKey());
                        if (formList.contains(userForm)) {
                            formList.remove(userForm);
                            int groupIndex = findGroupIndex(userForm.getKey());
                            // The group is removed here explicitly because refreshFormList only
                            // merges or appends groups and never drops one.
                            if (groupIndex != -1) {
                                formResponseList.remove(groupIndex);
                            }
                            refreshFormList(formList, false);
                            if (formsAdapter != null) {
                                formsAdapter.notifyItemRemoved(index);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a changed child from the user's lookup (locationRoleId null) or from a role lookup.
     * It only acts on keys already in responsesList; new keys come in through addReceivedForm. The
     * stored record's statuses from this source are replaced, a fresh UserForm is built from it,
     * and that row takes the place of the existing one in formList.
     */
    private void updateReceivedForm(DataSnapshot dataSnapshot, String locationRoleId) {
        try {
            ResponsesForm responsesForm = new ResponsesForm();
            HashMap value = (HashMap) dataSnapshot.getValue();
            responsesForm.setKey(dataSnapshot.getKey());
            if (value != null) {
                Long receivedAt = 0L;
                if (value.get("receivedAt") != null) {
                    receivedAt = (Long) value.get("receivedAt");
                }
                String name = "";
                if (value.get("name") != null) {
                    name = (String) value.get("name");
                }
                responsesForm.setCreatedAt(receivedAt);
                responsesForm.setName(name);
                if (responsesList.contains(responsesForm)) {
                    int index = responsesList.indexOf(responsesForm);
                    if (index != -1) {
                        if (value.containsKey("status") && value.get("status") instanceof HashMap) {
                            try {
                                responsesForm.setStatusMap((HashMap) value.get("status"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Passing true makes resolveResponsesForm first delete the statuses this
                        // source stored before, so statuses cleared remotely stop counting as
                        // pending.
                        ResponsesForm form = resolveResponsesForm(responsesForm, locationRoleId, true);
                        responsesList.set(index, form);
                        UserForm userForm = new UserForm();
                        userForm.setKey(dataSnapshot.getKey());
                        userForm.setName(responsesForm.getName());
                        userForm.setLocationRoleList(form.getLocationRoleId());
                        // createdAt keeps the later of the stored and the incoming time. For
                        // example, stored 2000 and incoming 1500 gives the row 2000; incoming 2500
                        // moves both the record and the row to 2500.
                        if (form.getCreatedAt() > responsesForm.getCreatedAt()) {
                            userForm.setCreatedAt(form.getCreatedAt());
                        } else {
                            form.setCreatedAt(responsesForm.getCreatedAt());
                            userForm.setCreatedAt((responsesForm.getCreatedAt()));
                        }
                        userForm.setIsRead(true);
                        setResponseInUserFormObj(userForm);
                        if (form.getStatusMap().size() > 0) {
                            // The pending count is the number of distinct ids among the merged
                            // status keys, and it is reset to 0 when the map is empty, so a form
                            // that is fully handled clears its badge.
                            userForm.setPendingFormCount(calculateUniqueIds(form.getStatusMap()));
                        } else {
                            userForm.setPendingFormCount(0);
                        }
                        if (userForm.getName() != null && !userForm.getName().isEmpty()) {
                            if (formList.contains(userForm)) {
                                int indexOf = formList.indexOf(userForm);
                                if(indexOf != -1){
                                    formList.set(indexOf, userForm);
                                    // ignoreDebounce is true, so a status change redraws the
                                    // groups but does not restart the timer that refetches draft
                                    // responses.
                                    refreshFormList(formList, true);
                                    if (formsAdapter != null) {
                                        formsAdapter.notifyDataSetChanged();
                                    }
                                    // The bubble flag reflects every row in formList, not only the
                                    // one just changed.
                                    if (hasPendingForms(formList)) {
                                        EventBus.getDefault().post(new BubbleEvent("FORM", true, "received"));
                                    } else {
                                        EventBus.getDefault().post(new BubbleEvent("FORM", false, "received"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Cast failures, for example a receivedAt that is not a Long, throw ClassCastException
            // and end up here; the change is then dropped, leaving the lists as they were before
            // the failing step.
            e.printStackTrace();
        }
    }

    /**
     * Opens FormViewActivity in edit mode for a received draft. The draft's timestamp is sent
     * three times: as form_timestamp, as form_response_id and, parsed, as formSubmittedAt.
     * Long.parseLong throws NumberFormatException if the timestamp is not a decimal number.
     */
    private void openEditForm(DraftForm draftForm) {
        Intent intent = new Intent(getContext(), FormViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_edit", true);
        bundle.putBoolean("is_my_responses", true);
        bundle.putBoolean("isReceivedForm", true);
        bundle.putString("form_id", draftForm.getFormId());
        bundle.putString("form_timestamp", draftForm.getTimeStamp());
        bundle.putLong("formSubmittedAt", Long.parseLong(draftForm.getTimeStamp()));
        bundle.putString("editedFormResponseKey", draftForm.getResponseKey());
        bundle.putString("form_name", draftForm.getFormName());
        bundle.putString("formStatus", draftForm.getStatus());
        bundle.putString("form_response_id", draftForm.getTimeStamp());
        bundle.putString("formResponseId", draftForm.getResponseKey());
        bundle.putString("userId", draftForm.getUserId());
        bundle.putString("senderId", draftForm.getSenderId());
        bundle.putBoolean("isFromLocation", draftForm.isFromLocation());
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * Attaches response listeners for one group: one for the form id itself and one for each
     * location role id on the group. Each callback looks up its group by docId when it fires,
     * because refreshFormList re-sorts formResponseList and group positions can change between
     * calls. Callbacks for a group that is no longer present are ignored.
     */
    private void fetchResponses(FormResponseData formResponseData,  int position) {
        SentReceivedFormResponseHelper.setResponseListener(getContext(), formResponseData.getFormId(), true, new SentReceivedFormResponseHelper.SentReceivedResponseListener() {
            @Override
            public void onResponseReceived(ArrayList<DraftForm> userFormList) {
            }

            @Override
            public void onResponseReceived(ArrayList<DraftForm> userFormList, String docId, ResponsesForm form,  boolean areResponsesRemoved, boolean post, boolean postRemoved) {
                int index = findGroupIndex(docId);
                if(index == -1){
                    return;
                }
                applyResponseUpdate(userFormList, index, form, post, postRemoved);
            }
        });
        // Responses routed through a location role arrive on a separate path, so each role needs
        // its own listener to feed the same group.
        for(String operatingLocationRoleId: formResponseData.getLocationRoleID()) {
            SentReceivedFormResponseHelper.setResponseListenerForLocations(getContext(), operatingLocationRoleId, formResponseData.getFormId(), true, new SentReceivedFormResponseHelper.SentReceivedResponseListener() {
                @Override
                public void onResponseReceived(ArrayList<DraftForm> userFormList) {
                }

                @Override
                public void onResponseReceived(ArrayList<DraftForm> userFormList, String docId, ResponsesForm responsesForm, boolean areResponsesRemoved, boolean post, boolean postRemoved) {
                    int index = findGroupIndex(docId);
                    if(index == -1){
                        return;
                    }
                    applyResponseUpdate(userFormList, index, responsesForm, post, postRemoved);
                }
            });
        }
    }

    /**
     * Loads received forms stored under one role's lookup path. When more than 100 role ids are
     * known, it reads the children once. Otherwise it keeps a child listener that adds and updates
     * rows as they change; only additions and changes are acted on, and the other callbacks do
     * nothing. keepSynced(true) keeps the path cached locally in both cases. The optional callback
     * lets loadLocationRolesSequentially chain roles.
     */
    private void loadReceivedForms(String docRef, final FirebaseCallback callback) {
        String organization = DataUtils.getOrganization(getContext());
        DatabaseReference reference = Helper.clientOrgRef(getContext()).child(organization).child("forms").child("locationForms").child("Lookups").child(docRef).child("receivedForms");
        LogInstrumentation.d("setListenerLR", "" + docRef);
        reference.keepSynced(true);
        if (lookupList != null && lookupList.size() > 100) {
            // many lookups: read the received forms once instead of keeping a child listener
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Removing this listener after a single-value event is harmless, since that
                    // listener already fires only once.
                    if (reference != null) {
                        reference.removeEventListener(this);
                    }
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        addReceivedForm(child, docRef);
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (callback != null) {
                        // The callback runs on cancellation too, so a sequential chain still moves
                        // on to the next role after a failed read.
                        callback.onComplete();
                    }
                }
            });
            return;
        }
        // On a swipe refresh the same role is loaded again; detaching the stored listener first
        // keeps one listener per path instead of stacking duplicates that would add every row
        // twice.
        ChildEventListener previousListener = roleListeners.get(docRef);
        if (previousListener != null) {
            reference.removeEventListener(previousListener);
        }
        roleListeners.put(docRef, reference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                addReceivedForm(dataSnapshot, docRef);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                updateReceivedForm(dataSnapshot, docRef);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));
        // In the live-listener branch the callback fires as soon as the listener is attached, not
        // after the first data arrives.
        if (callback != null) {
            callback.onComplete();
        }
    }
    /**
     * Completion step of the sequential chain: it logs the finished role and starts the role at
     * the next index.
     */
    private void onLocationRoleLoaded(String locationRoleId, ArrayList<String> operatingLocationRoleIds, int index) {
        LogInstrumentation.d("SequentialLoad", "✅ FormToFill loaded for: " + locationRoleId);
        // Load the next one only after current completes
        loadLocationRolesSequentially(operatingLocationRoleIds, index + 1);
    }

    /**
     * Merges one batch of draft responses into the group at index. If the group already has
     * drafts, unseen drafts are put at the front. With post set, matching drafts are replaced by
     * their new versions. With postRemoved set, drafts whose responseKey equals the form key are
     * removed. A group with no drafts simply takes the incoming list. Exceptions inside the try
     * are printed and the update is dropped.
     */
    private void applyResponseUpdate(ArrayList<DraftForm> userFormList, int index, ResponsesForm form, boolean post,  boolean postRemoved) {
        if(formResponseList!=null) {
            // Clearing placeholders first means the matching loops below compare only real drafts,
            // and at most one placeholder is put back at position 3.
            removeViewAllPlaceholder(index);
            try {
                if (formResponseList.get(index).getUserFormList() != null && formResponseList.get(index).getUserFormList().size() > 0) {
                    if (userFormList != null && userFormList.size() > 0) {
                        for (DraftForm userForm : userFormList) {
                            if (!containsForm(userForm, formResponseList.get(index).getUserFormList())) {
                                // Inserting at index 0 puts the newest drafts at the top of the
                                // group.
                                formResponseList.get(index).getUserFormList().add(0, userForm);
                            }
                        }
                        if (post) {
                            for (DraftForm userForm : userFormList) {
                                if (containsForm(userForm, formResponseList.get(index).getUserFormList())) {
                                    for (int j = 0; j < formResponseList.get(index).getUserFormList().size(); j++) {
                                        // A draft matches on formId and responseKey together, both
                                        // compared without case, the same rule containsForm uses.
                                        if (formResponseList.get(index).getUserFormList().get(j).getFormId().equalsIgnoreCase(userForm.getFormId()) &&
                                                formResponseList.get(index).getUserFormList().get(j).getResponseKey().equalsIgnoreCase(userForm.getResponseKey())) {
                                            formResponseList.get(index).getUserFormList().set(j, userForm);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (postRemoved) {
                                if (containsResponseKey(form, formResponseList.get(index).getUserFormList())) {
                                    for (int j = 0; j < formResponseList.get(index).getUserFormList().size(); j++) {
                                        if (formResponseList.get(index).getUserFormList().get(j).getResponseKey().equalsIgnoreCase(form.getKey())) {
                                            formResponseList.get(index).getUserFormList().remove(j);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (postRemoved) {
                            if (containsResponseKey(form, formResponseList.get(index).getUserFormList())) {
                                for (int j = 0; j < formResponseList.get(index).getUserFormList().size(); j++) {
                                    if (formResponseList.get(index).getUserFormList().get(j).getResponseKey().equalsIgnoreCase(form.getKey())) {
                                        formResponseList.get(index).getUserFormList().remove(j);
                                    }
                                }
                            }
                        }
                    }
                    // With more than three drafts, a view-all row goes in at position 3, so the
                    // first three drafts show above it. For example, five drafts become draft,
                    // draft, draft, view-all, draft, draft.
                    if (formResponseList.get(index).getUserFormList().size() > 3) {
                        removeViewAllPlaceholder(index);
                        DraftForm viewAllForm = new DraftForm();
                        viewAllForm.setFormId("viewAll");
                        formResponseList.get(index).getUserFormList().add(3, viewAllForm);
                    }
                } else {
                    // This branch installs the list as given, so a group loaded for the first time
                    // gets no view-all row even if it holds more than three drafts.
                    formResponseList.get(index).setUserFormList(userFormList);
                }
                if (!post && !postRemoved) {
                    // Only a plain load, with neither post nor postRemoved set, expands the group;
                    // live edits leave its expanded state alone. getGroupPosition turns the list
                    // index into the displayed group position.
                    formsListView.expandGroup(expandableAdapter.getGroupPosition(index));
                }
                if (expandableAdapter != null)
                    expandableAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Turns formList into FormResponseData groups and merges them into formResponseList by form
     * id, ignoring case. A match updates its row and name, adds any role ids it lacks and appends
     * drafts it lacks; a form with no match becomes a new group. Groups are never removed here. An
     * empty or null formList shows the no-forms message instead.
     */
    private void refreshFormList(List formList, boolean ignoreDebounce) {
        if (formList != null && !formList.isEmpty()) {
            showList();
            if (expandableAdapter != null) {
                ArrayList formResponse = new ArrayList();
                for (int i = 0; i < formList.size(); i++) {
                    FormResponseData formResponseData = new FormResponseData();
                    formResponseData.setFormName(((UserForm)formList.get(i)).getName());
                    formResponseData.setFormId(((UserForm)formList.get(i)).getKey());
                    formResponseData.setUserForm(((UserForm)formList.get(i)));
                    if(((UserForm)formList.get(i)).getLocationRoleList() != null) {
                         formResponseData.setLocationRoleID(((UserForm)formList.get(i)).getLocationRoleList());
                    }
                    formResponse.add(formResponseData);
                }
                if (formResponseList != null) {
                    for (FormResponseData formResponseData : (ArrayList<FormResponseData>) formResponse) {
                        boolean hasReceivedForm = false;
                        for (FormResponseData item : formResponseList) {
                            if (formResponseData.getFormId().equalsIgnoreCase(item.getFormId())) {
                                item.setUserForm(formResponseData.getUserForm());
                                hasReceivedForm = true;
                                item.setFormName(formResponseData.getFormName());
                                for(int j = 0 ; j<formResponseData.getLocationRoleID().size(); j++){
                                    if(!item.getLocationRoleID().contains(formResponseData.getLocationRoleID().get(j))){
                                        item.getLocationRoleID().add(formResponseData.getLocationRoleID().get(j));
                                    }
                                }
                                if (formResponseData.getUserFormList() != null) {
                                    for (DraftForm draftForm : formResponseData.getUserFormList()) {
                                        if (!containsForm(draftForm, item.getUserFormList())) {
                                            item.getUserFormList().add(draftForm);
                                        }
                                    }
                                }
                            }
                        }
                        if (!hasReceivedForm) {
                            formResponseList.add(formResponseData);
                        }
                    }
                }
                // Groups are ordered by their row's createdAt, newest first: values 300, 100 and
                // 200 come out as 300, 200, 100. Comparing Date objects gives the same order as
                // comparing the raw longs.
                Collections.sort(formResponseList, new Comparator<FormResponseData>() {
                    public int compare(final FormResponseData object1, final FormResponseData object2) {
                        return (new Date(object2.getUserForm().getCreatedAt())).compareTo(new Date(object1.getUserForm().getCreatedAt()));
                    }
                });
                if (expandableAdapter != null) {
                    expandableAdapter.setData(getContext(), formResponseList, true);
                    expandableAdapter.notifyDataSetChanged();
                    // Debounce: each call that does not ignore the debounce cancels the pending
                    // fetch and schedules a new one debounceDelay ms later. Three rows arriving
                    // two seconds apart with the 6000 ms delay therefore trigger one fetch, six
                    // seconds after the last row.
                    if (!ignoreDebounce) {
                        if (refreshTimer == null) {
                            refreshTimer = new Timer();
                        }
                        refreshTimer.cancel();
                        refreshTimer = new Timer();
                        // java.util.Timer runs this task on its own background thread, not on the
                        // main thread, so loadFormsDebounced and the listener setup it does run
                        // there.
                        refreshTimer.schedule(new TimerTask() {
                            public void run() {
                                try {
                                    loadFormsDebounced(formResponseList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (refreshTimer != null) {
                                    refreshTimer.cancel();
                                }

                            }
                        }, debounceDelay);
                    }
                }
            }
        } else {
            setNoForms(StringIds.noForms);
        }
    }

    /**
     * True when any entry in formList has the same formId and responseKey as item, compared
     * without case. A null list counts as not containing it.
     */
    private boolean containsForm(DraftForm item, ArrayList formList) {
        if (formList != null) {
            for (int i = 0; i < formList.size(); i++) {
                if (((DraftForm) formList.get(i)).getFormId().equalsIgnoreCase(item.getFormId())
                        && ((DraftForm) formList.get(i)).getResponseKey().equalsIgnoreCase(item.getResponseKey())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares each draft's responseKey with the ResponsesForm key, ignoring case; this is the
     * test applyResponseUpdate uses before removing drafts.
     */
    private boolean containsResponseKey(ResponsesForm formItem, ArrayList formList) {
        if (formList != null) {
            for (int i = 0; i < formList.size(); i++) {
                if (((DraftForm) formList.get(i)).getResponseKey().equalsIgnoreCase(formItem.getKey())) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * True as soon as any row has a positive pending count; this drives the received-forms bubble.
     */
    private boolean hasPendingForms(ArrayList formList) {
        if (formList != null) {
            for (int i = 0; i < formList.size(); i++) {
                if (((UserForm) formList.get(i)).getPendingFormCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hides the progress bar; valueListener calls it once a read completes or is cancelled.
     */
    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    /**
     * Opens the responses list for a form. SystemClock.elapsedRealtime is monotonic, so the
     * one-second guard still works if the wall clock changes. For example, a click at 5000 ms is
     * accepted, one at 5600 is ignored and one at 6000 is accepted. The stamp is updated even when
     * userForm is null.
     */
    @Override
    public void onFormClicked(UserForm userForm, int position) {
        if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            if (userForm != null) {
                markFormRead(position);
                Intent intent = new Intent(getContext(), ResponsesFormsListActivity.class);
                intent.putExtra("isReceivedForm", true);
                intent.putExtra("user_form", userForm);
                getContext().startActivity(intent);
            }
        }
    }
    @Override
    public void onInfoClicked(UserForm userForm, int position) {

    }

    @Override
    public void onViewAllClicked(UserForm userForm) {
        // Reuses the normal click path and passes -1 as the position for the view-all row.
        onFormClicked(userForm, -1);
    }

    @Override
    public void onEditFormClicked(DraftForm draftForm) {
        openEditForm(draftForm);
    }

    @Override
    public void onEditFormLongClicked(DraftForm draftForm) {

    }

    /**
     * Removes the formList row whose attached ResponsesForm key equals the removed snapshot's key,
     * ignoring case, redraws and shows the empty message when no rows remain. Failures such as a
     * snapshot that cannot map to UserForm are printed and the removal is skipped.
     */
    private void removeUserForm(DataSnapshot dataSnapshot) {
        try {
            UserForm userForm = dataSnapshot.getValue(UserForm.class);
            userForm.setKey(dataSnapshot.getKey());
            int index = -1;
            for (int i = 0; i < formList.size(); i++) {
                if (((UserForm) formList.get(i)).getResponsesForm().getKey().equalsIgnoreCase(userForm.getKey())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                formList.remove(index);
                formsAdapter.notifyDataSetChanged();
                if (formList.size() == 0) {
                    setNoForms(getContext().getString(StringIds.noForms));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an added child from the user's lookup (locationRoleId null) or from a role lookup.
     * It reads receivedAt, name and the status map into a ResponsesForm and merges it with any
     * stored record under the same key. It then builds a UserForm row with the later createdAt,
     * role ids and pending count, and adds that row to formList or replaces the existing one. Only
     * named rows enter the list. The bubble event is posted afterwards whatever the outcome.
     */
    private void addReceivedForm(DataSnapshot dataSnapshot, String locationRoleId) {
        try {
            ResponsesForm responsesForm = new ResponsesForm();
            HashMap value = (HashMap) dataSnapshot.getValue();
            responsesForm.setKey(dataSnapshot.getKey());
            if (value != null) {
                Long receivedAt = 0L;
                if (value.get("receivedAt") != null) {
                    receivedAt = (Long) value.get("receivedAt");
                }
                String name = "";
                if (value.get("name") != null) {
                    name = (String) value.get("name");
                }
                responsesForm.setCreatedAt(receivedAt);
                responsesForm.setName(name);
                if (value.containsKey("status") && value.get("status") instanceof HashMap) {
                    try {
                        responsesForm.setStatusMap((HashMap) value.get("status"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Passing false keeps existing statuses and only adds keys that are not there yet,
                // so a form seen under several roles gathers each role's statuses.
                ResponsesForm form = resolveResponsesForm(responsesForm, locationRoleId, false);
                responsesList.add(form);
                UserForm userForm = new UserForm();
                userForm.setKey(dataSnapshot.getKey());
                userForm.setName(responsesForm.getName());
                if (form.getCreatedAt() > responsesForm.getCreatedAt()) {
                    userForm.setCreatedAt(form.getCreatedAt());
                } else {
                    form.setCreatedAt(responsesForm.getCreatedAt());
                    userForm.setCreatedAt((responsesForm.getCreatedAt()));
                }
                userForm.setIsRead(true);
                userForm.setLocationRoleList(form.getLocationRoleId());
                setResponseInUserFormObj(userForm);
                // When the status map is empty the count is left at UserForm's default, unlike
                // updateReceivedForm, which sets it to 0.
                if (form.getStatusMap().size() > 0) {
                    userForm.setPendingFormCount(calculateUniqueIds(form.getStatusMap()));
                }
                if (userForm.getName() != null && !userForm.getName().isEmpty()) {
                    // A row already present is replaced, not duplicated, which keeps one group per
                    // form when several role paths deliver the same key.
                    if (!formList.contains(userForm)) {
                        formList.add(userForm);
                        refreshFormList(formList, false);
                    } else {
                        int index = formList.indexOf(userForm);
                        if (index != -1) {
                            UserForm userForm1 = (UserForm) formList.get(index);
                            formList.set(index, userForm);
                            refreshFormList(formList, false);
                        }
                    }
                }
                if (hasPendingForms(formList)) {
                    EventBus.getDefault().post(new BubbleEvent("FORM", true, "received"));
                } else {
                    EventBus.getDefault().post(new BubbleEvent("FORM", false, "received"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches responses for at most the first four groups, indexes 0 to 3, and stops when j
     * reaches 4. Because formResponseList is sorted newest first, these are the four most recent
     * forms; the others load when expanded.
     */
    private void loadFormsDebounced(ArrayList formResponseList1) {
        if(formResponseList1!=null) {
            int j = 0;
            for (FormResponseData formResponseData : (ArrayList<FormResponseData> ) formResponseList1) {
                if(j>3) break;
                LogInstrumentation.d("debounce", formResponseData.getFormId() + " " + j);
                fetchResponses(formResponseData,j);
                j++;
            }
        }
    }

    /**
     * Shows the list and hides the empty message; setNoForms does the opposite.
     */
    private void showList() {
        formsListView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
    }

    /**
     * Groups shown by the expandable adapter, kept sorted newest first by refreshFormList.
     * Package-private, and shared by reference with the adapter through setData.
     */
    ArrayList<FormResponseData> formResponseList = new ArrayList();
    /**
     * Creates the adapter only once and routes its listener callbacks back to this view. Expanding
     * a group whose drafts have not been loaded yet shows a toast and fetches them, so only groups
     * the user opens cost a fetch.
     */
    private void setupAdapter() {
        if (expandableAdapter == null) {
            expandableAdapter = new FormsExpandableAdapter();
        }
        expandableAdapter.setListener(this);
        formsListView.setAdapter(expandableAdapter);
        formsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition1) {
                // Maps the displayed group position to an index in formResponseList through the
                // adapter, and all bounds and null checks follow before the list is read.
                int formGroupIndex = expandableAdapter.getFormIndex(groupPosition1);
                if (formGroupIndex != -1 && formResponseList != null && formResponseList.size()> formGroupIndex
                        && formResponseList.get(formGroupIndex) != null
                        && (formResponseList.get(formGroupIndex).getUserFormList() == null
                        || formResponseList.get(formGroupIndex).getUserFormList().isEmpty())) {
                    showToast("Loading...");
                    fetchResponses(formResponseList.get(formGroupIndex), formGroupIndex);
                }
            }
        });
    }

    /**
     * Pull-to-refresh empties all three lists and the role ids, redraws the now empty adapter and
     * reloads both sources. It also lowers debounceDelay to 1000 ms. The spinner is stopped at
     * once, not when the data returns.
     */
    private void setupSwipeRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            if (formResponseList != null) {
                                formResponseList.clear();
                            }
                            if (formList != null) {
                                formList.clear();
                            }
                            if (responsesList != null) {
                                responsesList.clear();
                            }
                            if (expandableAdapter != null) {
                                expandableAdapter.notifyDataSetChanged();
                            }
                            // The shorter delay also applies to every later refresh, since nothing
                            // sets it back.
                            debounceDelay=1000;
                            if(lookupList != null) {
                                lookupList.clear();
                            }
                            getResponses();
                            getLocationRolesForms();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
            );
        }
    }

    /**
     * Counts distinct ids among status keys. A key containing "-~-" is cut to the text starting at
     * that marker's final dash, and any other key counts whole. For example, "a-~-u1", "b-~-u1"
     * and "u2" give the set {"-u1", "u2"}, so the result is 2. An empty map gives 0.
     */
    public  static int calculateUniqueIds(Map<String, Boolean> map) {
        Set<String> uniqueIds = new HashSet();
        Iterator iterator = map.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            if (key.contains("-~-")) {
                String uniqueId = key.substring(key.lastIndexOf("-~-") + 2);
                uniqueIds.add(uniqueId);
            } else {
                uniqueIds.add(key);
            }
        }

        return uniqueIds.size();
    }

    /**
     * getConfigLocations is called once to test for null and once more to chain onLocationsLoaded,
     * so it must give a usable task on both calls.
     */
    private void getLocationRolesForms() {
        if (OrgConfigCache.getConfigLocations(getContext()) != null) {
            OrgConfigCache.getConfigLocations(getContext())
                    .continueWith(
                            task1 -> onLocationsLoaded(task1)
                    );
        }
    }
    /**
     * Listens to the signed-in user's own received-forms lookup. It returns without attaching
     * anything when the organization, the user or the user uid is missing.
     */
    private void getResponses() {
        String organization = DataUtils.getOrganization(getContext());
        if (organization == null || Helper.getUser(getContext()) == null || Helper.getUserUid(getContext()) == null) {
            return;
        }
        Query mDatabase = Helper.clientOrgRef(getContext()).child(organization).child("forms").child("Lookups").child(Helper.getUserUid(getContext())).child("receivedForms");
        mDatabase.keepSynced(true);
        // Removing before adding makes repeated calls, as from a swipe refresh, leave one
        // registration of childListener on this query.
        mDatabase.removeEventListener(childListener);
        mDatabase.addChildEventListener(childListener);
    }

    /**
     * Listener for the user's own lookup. A null role id makes resolveResponsesForm store this
     * source's statuses under their bare keys, apart from the role-prefixed ones.
     */
    private ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            addReceivedForm(dataSnapshot, null);
            LogInstrumentation.d("ReceivedForm", "onChildAdded");
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            updateReceivedForm(dataSnapshot, null);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            removeResponseForm(dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }

    };

    /**
     * Listener that acts only on removals, passing them to removeUserForm; its other callbacks do
     * nothing.
     */
    private ChildEventListener removeListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            removeUserForm(dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Single-form value listener: it stops pending handler work, hides the progress bar and adds a
     * named form that is new to formList. A null snapshot while formList is empty shows the
     * no-forms message through refreshFormList.
     */
    private ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            clearCallbacks();
            hideProgress();
            if (dataSnapshot.getValue() == null && formList.size() == 0) {
                refreshFormList(new ArrayList(), false);
            }
            if (dataSnapshot.getValue() != null) {
                UserForm userForm = dataSnapshot.getValue(UserForm.class);
                if (userForm != null) {
                    userForm.setKey(dataSnapshot.getKey());
                    setResponseInUserFormObj(userForm);
                    if (userForm.getName() != null && !userForm.getName().isEmpty()) {
                        if (!formList.contains(userForm)) {
                            formList.add(userForm);
                            refreshFormList(formList, false);
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            clearCallbacks();
            hideProgress();
        }
    };

    /**
     * Filters the adapter with the lowercased text; getGroupPosition and getFormIndex translate
     * between filtered positions and formResponseList indexes.
     */
    public void afterTextChanged(String s) {
        if(expandableAdapter!=null) expandableAdapter.getFilter().filter(s.toLowerCase());
    }

    /**
     * Linear search of formResponseList by form id, ignoring case; returns -1 when nothing matches
     * or the list is null.
     */
    private int findGroupIndex(String docRef) {
        if (formResponseList!= null) {
            for(int i = 0; i< formResponseList.size(); i++) {
                if(formResponseList.get(i).getFormId().equalsIgnoreCase(docRef)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The loop does not stop at the first match, so if responsesList holds several records with
     * the key, the row gets the last one. Keys are compared without case here but with exact case
     * in resolveResponsesForm.
     */
    private void setResponseInUserFormObj(UserForm userForm) {
        for (ResponsesForm form : (ArrayList<ResponsesForm>) responsesList) {
            if (form.getKey().equalsIgnoreCase(userForm.getKey())) {
                userForm.setResponsesForm(form);
            }
        }
    }

    /**
     * Finds or creates the single status record for a form key and merges an incoming status map
     * into it. Each record tracks the role ids it was seen under. Statuses from a role are stored
     * as roleId + "~-~" + key, while statuses from the user's own lookup keep their bare key. With
     * fromUpdateForm set, this source's old statuses are deleted before the new ones go in.
     */
    private ResponsesForm resolveResponsesForm(ResponsesForm responsesForm, String locationRoleId, boolean fromUpdateForm) {
        ResponsesForm form = null;
        for (ResponsesForm form1 : (ArrayList<ResponsesForm>) responsesList) {
            if (form1.getKey().equals(responsesForm.getKey())) {
                form = form1;
                break;
            }
        }
        // A new record is the incoming object itself, with its role list set to the one role if a
        // role id is given.
        if(form == null){
            if(locationRoleId != null) {
                Set<String> set = new HashSet<>();
                set.add(locationRoleId);
                responsesForm.setLocationRoleId(new ArrayList<>(set));
            }
            form = responsesForm;
        }else{
            if (form.getLocationRoleId()==null){
                form.setLocationRoleId(new ArrayList<>());
            }
            // Each role id is recorded once, so a form delivered by two roles lists both.
            if(locationRoleId != null && !form.getLocationRoleId().contains(locationRoleId)) {
                form.getLocationRoleId().add(locationRoleId);
            }
        }
        if(responsesForm.getStatusMap() != null) {
            if(form.getStatusMap() == null) form.setStatusMap(new HashMap<>());
            Map<String, Boolean > deletedValues = new HashMap<>();
            // Deletes only what the calling source owns. A role removes keys whose part before
            // "~-~" equals its id, and the user's lookup removes keys without "~-~". Removing
            // through the iterator avoids a ConcurrentModificationException.
            if(fromUpdateForm){
                Iterator iterator = form.getStatusMap().keySet().iterator();
                while (iterator.hasNext()) {
                    Object s = iterator.next();
                    if(s.toString().contains("~-~") && locationRoleId!=null){
                        String[] splitKey = s.toString().split("~-~");
                        if(splitKey[0].equals(locationRoleId)){
                            iterator.remove();
                        }
                    } else if(!s.toString().contains("~-~") && locationRoleId==null) {
                        iterator.remove();
                    }
                }
            }
            for (Object s1 : responsesForm.getStatusMap().keySet()) {
                // For role "R1" and status key "u5" the stored key is "R1~-~u5"; with no role it
                // stays "u5". Keys already present are skipped, so existing values are not
                // overwritten.
                String key = locationRoleId!= null?locationRoleId + "~-~" + s1 : s1.toString();
                if(form.getStatusMap().containsKey(key)) continue;
                LogInstrumentation.d("formStatus__", key + " LocationRoleId " + form.getLocationRoleId()+ "" + " StatusMap " + responsesForm.getStatusMap());
                deletedValues.put(key, (Boolean) responsesForm.getStatusMap().get(s1));
            }
            // New entries are gathered first and added after the loop. When the record is the
            // incoming object, its status map is the one being iterated, and putting into it
            // during iteration would throw ConcurrentModificationException.
            form.getStatusMap().putAll(deletedValues);
            LogInstrumentation.d("formStatus___", form.getStatusMap()+ " Size " + form.getStatusMap().size());
        }
        return form;
    }

    /**
     * Loads roles one at a time. The next index starts only when the current role's callback
     * fires: after the single read, or once the child listener is attached.
     */
    public void loadLocationRolesSequentially(ArrayList<String> operatingLocationRoleIds, int index) {
        // An index at or past the end ends the chain; an empty list ends it on the first call.
        if (index >= operatingLocationRoleIds.size()) {
            LogInstrumentation.d("SequentialLoad", "✅ All location roles completed.");
            return;
        }

        String currentRole = operatingLocationRoleIds.get(index);
        LogInstrumentation.d("SequentialLoad", "▶️ Processing: " + currentRole);

        // The lambda captures the list and index, so each completion starts exactly the next role
        // and no two loads in the chain overlap.
        loadReceivedForms(currentRole, () -> onLocationRoleLoaded(currentRole, operatingLocationRoleIds, index));
    }

    /**
     * Completion hook for loadReceivedForms; a null callback means no follow-up is run.
     */
    interface FirebaseCallback {
        void onComplete();
    }

    /**
     * Short toast on this view's context; onGroupExpand uses it to show that drafts are loading.
     */
    public void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Folder taps are accepted and ignored in this view.
     */
    public void onFormFolderClicked(FormCategoryFolder folder, int position) {

    }
}

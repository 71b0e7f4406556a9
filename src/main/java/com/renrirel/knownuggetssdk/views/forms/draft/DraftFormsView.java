/*
 * Shows the current user's draft form responses from the Firebase Realtime Database. It joins two
 * live sources: userForms, which collects forms shared with the user directly and through location
 * ids, and the drafts under UserDrafts for the user, which are regrouped in sortAndShowDrafts
 * whenever either source changes. Form and location listeners start in init, while the drafts
 * listener is attached by onDraftFormViewResumed, by a swipe refresh or on reattach. Every
 * listener is detached when the view leaves the window and reattached when it returns. A tap opens
 * FormViewActivity in edit mode, and a long press offers a delete that clears both the stored
 * draft and the list row.
 */
package com.renrirel.knownuggetssdk.views.forms.draft;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.StringResources;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import app.config.OrgConfigCache;
import app.forms.helper.FormViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import roles.LocationRolesRepository;

import forms.adapters.EditedFormsAdapter;

import forms.FormDraftStore;

public class DraftFormsView extends LinearLayout implements EditedFormsAdapter.DraftFormListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EditedFormsAdapter adapter;
    private TextView messageView;
    private ProgressBar progressBar;
    private EditText searchField;
    private CardView formsCard;
    /**
     * Query that removeListener was last attached to; removeDraftListener detaches from this one
     * only.
     */
    private Query draftQuery;
    private Handler handler = new Handler();
    /**
     * Forms collected from the user and location listeners; duplicates are skipped through
     * contains, which relies on UserForm.equals.
     */
    private ArrayList userForms = new ArrayList();
    private Query formsQuery;
    /**
     * The list handed to the adapter; it is package-visible so DraftFormsLoader can append to it
     * directly.
     */
    ArrayList draftForms = new ArrayList();
    HashMap formsByKey = new HashMap();
    boolean loaded = false;
    private Query locationQuery;
    /**
     * Location ids to listen under locationForms/user_forms; the contains checks keep each id
     * once, and a refresh clears the list.
     */
    private ArrayList sharedFormIds = new ArrayList();
    /**
     * Appended to the active location key, so a location key "loc1" becomes "loc1-all".
     */
    String statusFilter = "all";
    /**
     * Set only when a configured location's name equals the user's location and its isActive flag
     * is true.
     */
    String activeLocationKey;
    /**
     * Paired with draftsValueListener so the drafts listener can be removed from the exact query
     * it was added to.
     */
    private Query draftsValueQuery;
    private ValueEventListener draftsValueListener;
    /**
     * The list the current drafts listener fills; addUserForm redraws from it when a form arrives
     * after the drafts have loaded.
     */
    private ArrayList latestDrafts;
    /**
     * Keyed by listener with its query as the value, so each location listener is removed from the
     * query it was added to.
     */
    private HashMap<ChildEventListener, Query> locationListeners = new HashMap<>();
    /**
     * Set on detach so that onAttachedToWindow reattaches listeners only after a detach and not on
     * the first attach.
     */
    private boolean listenersReleased = false;

    /**
     * Listener when all the forms are loaded from firebase
     */
    private ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            // Forms from the user's own node carry no location id and are marked as not coming
            // from a location.
            addUserForm(dataSnapshot, null, false);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private ChildEventListener removeListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // Children under UserDrafts/uid/formId are keyed by response key, which
            // removeDraftForm matches against.
            removeDraftForm(dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };




    /**
     * Every constructor ends in init, so inflation and the form listeners start as soon as the
     * view is built.
     */
    public DraftFormsView(Context context) {
        super(context);
        init(context);
    }

    public DraftFormsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraftFormsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // Accessors for the listener classes of this package
    static EditedFormsAdapter getAdapter(DraftFormsView view) {
        return view.adapter;
    }

    static void showListView(DraftFormsView view) {
        view.showList();
    }

    static void showEmpty(DraftFormsView view) {
        view.showEmptyState();
    }

    /**
     * Forwards to addDraftForms, which appends to draftForms rather than replacing it.
     */
    static void addDraftsForForm(DraftFormsView view, UserForm form, ArrayList drafts) {
        view.addDraftForms(form, drafts);
    }


    private void sortAndShowDrafts(ArrayList drafts) {
        // Each draft returned here is then matched to its form in userForms by form id, and that
        // form supplies the location flag, location id, name and createdAt.
        List<DraftForm> drafts_new = DraftsFormHelper.Companion.getDraftForms(drafts, userForms);
        ArrayList drafts2 = new ArrayList();
        for (DraftForm a : drafts_new) {
            UserForm b = DraftsFormHelper.Companion.getUserForm(userForms, a.getFormId());
            DraftForm c = new DraftForm();
            c.setTimeStamp(a.getTimeStamp());
            c.setResponseKey(a.getResponseKey());
            c.setFormId(b.getKey());
            c.setFromLocation(b.isFromLocation());
            c.setLocationRoleId(b.getLocationId());
            c.setFormName(b.getName());
            c.setCreatedAt(b.getCreatedAt());
            drafts2.add(c);
        }
        // Sorts newest timestamp first, the same rule DraftFormsLoader uses; the timestamps have
        // to parse as long values.
        Collections.sort(drafts2, new Comparator<DraftForm>() {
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
        if (this.draftForms != null) {
            // Cleared before adding, so each snapshot fully replaces the shown drafts instead of
            // piling onto them.
            this.draftForms.clear();
            this.draftForms.addAll(drafts2);
            // The stable sort groups drafts by form, newest form first, and keeps the newest-first
            // order inside each group: forms A (createdAt 50) and B (90) with drafts A@300, B@100,
            // B@200 go from A300, B200, B100 to B200, B100, A300.
            Collections.sort(this.draftForms, new Comparator<DraftForm>() {
                @Override
                public int compare(DraftForm o1, DraftForm o2) {
                    if (o1.getCreatedAt() < o2.getCreatedAt()) {
                        return 1;
                    } else if (o1.getCreatedAt() > o2.getCreatedAt()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            if (!this.draftForms.isEmpty()) {
                showList();
                if (adapter != null) {
                    adapter.setDraftForms(this.draftForms);
                    adapter.notifyDataSetChanged();
                }
            } else {
                showEmptyState();
            }
        }
    }

    /**
     * formsCard is not touched here, so once showEmptyState hides it, it stays hidden.
     */
    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        messageView.setVisibility(GONE);
    }

    /**
     * Called from init, so the message is visible until drafts arrive.
     */
    private void showEmptyState() {
        formsCard.setVisibility(GONE);
        recyclerView.setVisibility(View.GONE);
        messageView.setText(ResourceIds3.noDraftFormsMessage);
        messageView.setVisibility(View.VISIBLE);
    }




    private void setupAdapter() {
        adapter = new EditedFormsAdapter();
        // This view receives the adapter's edit, long-press and view-all callbacks.
        adapter.setListener(this);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
    }

    private void setupSearch() {
        searchField.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void setupRefresh() {

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Cleared so the location ids are rebuilt from scratch. The listeners added
                    // earlier are removed before a new set is attached.
                    if (sharedFormIds != null) {
                        sharedFormIds.clear();
                    }
                    // The spinner is stopped at once rather than when the new data arrives.
                    refreshLayout.setRefreshing(false);
                    // userForms is not cleared here; forms delivered again by the new listeners
                    // pass through the contains check in addUserForm.
                    removeDataListeners();
                    getForms();
                    getLocationBasedForms();
                    setDraftFormListener(getContext());
                }
            });
        }

    }

    private void getLocationBasedForms() {
        // When no locations task is returned, onLocationsLoaded never runs and no location
        // listeners are attached.
        if (OrgConfigCache.getConfigLocations(getContext()) != null) {
            OrgConfigCache.getConfigLocations(getContext()).continueWith(task -> onLocationsLoaded(task));
        }
    }


    private Object onLocationsLoaded(Task task) {
        if (task.getResult() != null && task.getResult() != null) {
            // Expected shape: location id mapped to a map holding "name" and "isActive"; entries
            // without a map or a non-empty name string are skipped.
            HashMap map = (HashMap) task.getResult();
            for (String key : (Set<String>) map.keySet()) {
                if (map.containsKey(key) && map.get(key) instanceof HashMap) {
                    HashMap m = (HashMap) map.get(key);
                    if (m.containsKey("name") && m.get("name") instanceof String) {
                        String name = (String) m.get("name");
                        if (!name.isEmpty()) {
                            ConfigLocation configLocation = new ConfigLocation();
                            configLocation.setName(name);
                            configLocation.setId(key);

                            if (m.containsKey("isActive") && m.get("isActive") instanceof Boolean) {
                                boolean isAct = (boolean) m.get("isActive");

                                // The match is on the location's name, not its id; if several
                                // active locations share the user's location name, the one
                                // iterated last decides the key.
                                if (Helper.currentUser.getLocation().equals(configLocation.getName()) && isAct) {
                                    activeLocationKey = key + "-" + statusFilter;
                                }
                            }


                        }


                    }
                }
            }
        }
        // Runs after the scan, so activeLocationKey is already set when it is added below.
        LocationRolesRepository.Companion.getLocationRoleIds(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {

                if (task.getResult() != null) {
                    for (String id : (ArrayList<String>) task.getResult()) {
                        if (sharedFormIds != null && !sharedFormIds.contains(id)) {
                            sharedFormIds.add(id);
                        }
                    }
                }
                if (sharedFormIds != null && !sharedFormIds.contains(activeLocationKey)) {
                    sharedFormIds.add(activeLocationKey);
                }

                // One config fetch and one child listener per id. locationQuery is overwritten
                // each time; every query is kept with its listener in locationListeners.
                for (String id : (ArrayList<String>) sharedFormIds) {
                    // The fetch result is not read; it only delays building the query until the
                    // fetch has completed.
                    OrgConfigCache.fetchConfigLocations(getContext()).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            LogInstrumentation.d("locationId", "DR " + id);
                            String ORG_ID = DataUtils.getOrganization(getContext());
                            // Skips the id when there is no organization or no signed-in user.
                            if (ORG_ID != null && !ORG_ID.isEmpty() && Helper.getUser(getContext()) != null) {
                                Query query = Helper.clientOrgRef(getContext())
                                        .child(ORG_ID)
                                        .child("forms")
                                        .child("locationForms")
                                        .child("user_forms")
                                        .child(id);
                                // Only forms flagged isShared true are delivered.
                                locationQuery = query.orderByChild("isShared").equalTo(true);
                                locationQuery.keepSynced(true);
                                // addChildEventListener returns the listener it was given, which
                                // is stored with its query for later removal.
                                locationListeners.put(locationQuery.addChildEventListener(new ChildEventListener() {
                                    @Override
                                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                                        // Location forms carry their location id and the location
                                        // flag, which sortAndShowDrafts copies into each draft and
                                        // onEditFormClicked passes to the form screen.
                                        addUserForm(dataSnapshot, id, true);
                                    }

                                    @Override
                                    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

                                    }

                                    @Override
                                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                                    }

                                    @Override
                                    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                }), locationQuery);
                            }

                            return null;
                        }
                    });
                }


                return null;
            }
        });
        return null;
    }


    private void removeDraftListener() {
        // Only the listener on the last query set by setDraftFormRemoveListener is removed.
        if (draftQuery != null && removeListener != null) {
            draftQuery.removeEventListener(removeListener);
        }
    }

    private void removeDataListeners() {
        if (formsQuery != null) {
            formsQuery.removeEventListener(childListener);
        }
        for (ChildEventListener listener : locationListeners.keySet()) {
            locationListeners.get(listener).removeEventListener(listener);
        }
        // Emptied so the next attach starts with only the listeners it adds itself.
        locationListeners.clear();
        removeDraftsValueListener();
    }

    private void removeDraftsValueListener() {
        if (draftsValueQuery != null && draftsValueListener != null) {
            draftsValueQuery.removeEventListener(draftsValueListener);
        }
        // Nulled so a second call does nothing; the listener field is left as it was.
        draftsValueQuery = null;
    }


    /**
     * Reads every draft of the user in a single listener. It is attached again on each refresh and
     * on each resume, replacing the previous one.
     */
    private void setDraftFormListener(final Context context) {
        removeDraftsValueListener();
        String ORG_ID = DataUtils.getOrganization(context);
        String userId = Helper.getUserUid(context);
        // A new list on each attach, shared with latestDrafts; the listener clears and refills
        // this same list on every snapshot.
        final ArrayList drafts = new ArrayList();
        latestDrafts = drafts;

        // Without an organization or uid no listener is attached, and latestDrafts stays empty, so
        // addUserForm will not redraw.
        if (ORG_ID != null && !ORG_ID.isEmpty() && userId != null && !userId.isEmpty()) {
            Query formsQuery = Helper.clientOrgRef(context)
                    .child(ORG_ID).child("forms").child("UserDrafts").child(userId);
            formsQuery.keepSynced(true);
            draftsValueQuery = formsQuery;
            formsQuery.addValueEventListener(draftsValueListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (drafts != null) {
                        drafts.clear();
                    }

                    if (dataSnapshot.getValue() != null) {
                        // Shape: form id, then response key, then timestamp.
                        HashMap draftsByForm = (HashMap) dataSnapshot.getValue();
                        for (String formId : (Set<String>) draftsByForm.keySet()) {
                            HashMap timestampByResponseKey = (HashMap) draftsByForm.get(formId);
                            for (String responseKey : (Set<String>) timestampByResponseKey.keySet()) {
                                DraftForm draft = new DraftForm();
                                draft.setTimeStamp(timestampByResponseKey.get(responseKey).toString());
                                draft.setResponseKey(responseKey);
                                // The form id is kept so the join in sortAndShowDrafts can find
                                // the matching user form.
                                draft.setFormId(formId);
                                drafts.add(draft);
                            }
                        }
                    }
                    // Also runs when the value is null, so the view is rebuilt from the empty list
                    // when the user has no drafts.
                    sortAndShowDrafts(drafts);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }


    /**
     * Children at UserDrafts/uid/formId are response keys; removing one triggers removeDraftForm.
     * draftQuery is overwritten on each call.
     */
    private void setDraftFormRemoveListener(String formId) {

        String organization = DataUtils.getOrganization(getContext());
        Query query = Helper.clientOrgRef(getContext())
                .child(organization)
                .child("forms")
                .child("UserDrafts")
                .child(Helper.getUserUid(getContext()))
                .child(formId);
        query.keepSynced(true);
        draftQuery = query;
        draftQuery.addChildEventListener(removeListener);
    }

    /**
     * To initialise the view and all the instance variables
     */
    private void init(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View mainView = mInflater.inflate(ResourceIds2.draftFormsView, this, true);
        // Views must be bound before the adapter, the empty state and the refresh setup use them.
        bindViews(mainView);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.viewBackground));
        setupSearch();
        setupAdapter();
        showEmptyState();
        getForms();
        getLocationBasedForms();
        setupRefresh();
    }

    /**
     * To bind the layout id with the variables
     */
    private void bindViews(View view) {
        recyclerView = view.findViewById(ResourceIds.draftFormsRecyclerView);
        messageView = view.findViewById(ResourceIds.emptyMessageText);
        progressBar = view.findViewById(ResourceIds.progressBar);
        searchField = view.findViewById(ResourceIds.searchEditText);
        formsCard = view.findViewById(ResourceIds.formsCard);
        refreshLayout = view.findViewById(ResourceIds.swipeRefreshLayout);
    }

    /**
     * Listens for the forms shared with the current user
     */
    private void getForms() {
        String ORG_ID = DataUtils.getOrganization(getContext());
        // Returns with nothing attached when the organization, user or uid is missing, so no
        // shared forms are loaded.
        if (ORG_ID == null || Helper.getUser(getContext()) == null || Helper.getUserUid(getContext()) == null) {
            return;
        }
        // Only children with isShared equal to true reach childListener.
        formsQuery = Helper.clientOrgRef(getContext())
                .child(ORG_ID)
                .child("forms")
                .child("user_forms")
                .child(Helper.getUserUid(getContext()))
                .orderByChild("isShared")
                .equalTo(true);
        formsQuery.keepSynced(true);
        formsQuery.addChildEventListener(childListener);
    }


    private void removeDraftForm(DataSnapshot dataSnapshot) {
        try {
            String key = dataSnapshot.getKey();
            if (key != null) {
                int removeIndex = -1;
                // Only the first draft with a matching response key is removed.
                for (int i = 0; i < draftForms.size(); i++) {
                    if (((DraftForm) draftForms.get(i)).getResponseKey().equals(key)) {
                        removeIndex = i;
                        break;
                    }
                }
                if (removeIndex != -1) {
                    draftForms.remove(removeIndex);
                    // The whole data set is refreshed rather than a single row.
                    adapter.notifyDataSetChanged();
                    if (draftForms.size() == 0) {
                        showEmptyState();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void addUserForm(DataSnapshot dataSnapshot, String locationId, boolean b) {
        try {

            // The snapshot key becomes the form key; the flag b marks forms that come from a
            // location listener.
            UserForm form = dataSnapshot.getValue(UserForm.class);
            if (form != null) {
                form.setKey(dataSnapshot.getKey());
                form.setFromLocation(b);
                form.setLocationId(locationId);
                if (!userForms.contains(form)) {
                    userForms.add(form);
                    // Redraws only when drafts are already loaded, so forms that arrive first
                    // simply wait in userForms.
                    if (latestDrafts != null && !latestDrafts.isEmpty()) {
                        sortAndShowDrafts(latestDrafts);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void addDraftForms(UserForm form, ArrayList drafts) {

        // A null form or null list makes this return with no change.
        if (form != null && drafts != null) {

            ArrayList drafts2 = new ArrayList();
            for (Object ob : drafts) {
                DraftForm a = (DraftForm) ob;
                DraftForm c = new DraftForm();
                c.setTimeStamp(a.getTimeStamp());
                c.setResponseKey(a.getResponseKey());
                // Unlike sortAndShowDrafts, the copies here get no location flag or location id.
                c.setFormId(form.getKey());
                c.setFormName(form.getName());
                c.setCreatedAt(form.getCreatedAt());
                drafts2.add(c);
            }
            Collections.sort(drafts2, new Comparator<DraftForm>() {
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
            if (this.draftForms != null) {
                // Appended, so drafts from earlier calls stay; the stable sort below then groups
                // them by form creation time.
                this.draftForms.addAll(drafts2);
                Collections.sort(this.draftForms, new Comparator<DraftForm>() {
                    @Override
                    public int compare(DraftForm o1, DraftForm o2) {
                        if (o1.getCreatedAt() < o2.getCreatedAt()) {
                            return 1;
                        } else if (o1.getCreatedAt() > o2.getCreatedAt()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                if (!this.draftForms.isEmpty()) {
                    showList();
                    if (adapter != null) {
                        adapter.setDraftForms(this.draftForms);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    showEmptyState();
                }
            }
        }
    }

    /**
     * Updates the local list right after a delete without waiting for the database listener.
     */
    private void removeDraftByResponseKey(String responseKey) {
        if (responseKey != null) {

            try {

                int removeIndex = -1;
                for (int i = 0; i < draftForms.size(); i++) {
                    if (((DraftForm) draftForms.get(i)).getResponseKey().equals(responseKey)) {
                        removeIndex = i;
                        break;
                    }
                }
                if (removeIndex != -1) {
                    draftForms.remove(removeIndex);
                    adapter.notifyDataSetChanged();
                    if (draftForms.size() == 0) {
                        showEmptyState();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void confirmDelete(String formId, String timeStamp, String key) {

        try {
            // The context has to be an Activity; no dialog is shown while it is finishing, and a
            // failed cast is caught silently.
            if (!((Activity) getContext()).isFinishing()) {

                AlertDialogHelper.showTitleMessageDialog(getContext(),
                        StringResources.okLabel,
                        StringResources.cancelLabel,
                        "Delete draft form",
                        "Deleting this draft will remove the filled data.\n Are you sure you want to delete this draft?",
                        true,
                        true,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                // The stored draft is deleted first, then the row is dropped from
                                // the list.
                                FormDraftStore.removeDraftResponse(getContext(), formId, timeStamp, key);
                                removeDraftByResponseKey(key);
                            }

                            @Override
                            public void onCancelClicked() {
                            }
                        });
            }
        } catch (Exception e) {
        }


    }

    protected void showDraftOptions(String formName, final String formId, final String timeStamp, final String key) {
        final Activity mContext = ((Activity) getContext());
        final BottomSheetDialog sheetView = new BottomSheetDialog(mContext, StringResourceIds.bottomSheetTheme);
        View view = mContext.getLayoutInflater().inflate(ResourceIds2.draftOptionsBottomSheet, null);
        sheetView.setContentView(view);
        // The sheet is shown before its views are looked up; with edit and expiry hidden, only
        // delete remains.
        sheetView.show();
        LinearLayout editForm = view.findViewById(ResourceIds.editFormLayout);
        editForm.setVisibility(GONE);
        LinearLayout deleteDraft = view.findViewById(ResourceIds.deleteDraftLayout);
        TextView title = view.findViewById(ResourceIds.formNameText);
        TextView expiry = view.findViewById(ResourceIds.expiryText);
        expiry.setVisibility(GONE);
        title.setText(formName);
        deleteDraft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the confirmation dialog opens.
                sheetView.dismiss();
                confirmDelete(formId, timeStamp, key);
            }
        });
    }

    public void afterTextChanged(String s) {
        if (adapter != null) {
            // The query is lowercased before filtering; s must not be null.
            adapter.getFilter().filter(s.toLowerCase());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The removal, forms, location and drafts listeners are detached with the view.
        removeDraftListener();
        removeDataListeners();
        // Lets onAttachedToWindow know the listeners have to be rebuilt.
        listenersReleased = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is reset before reattaching so a later attach without a detach adds nothing.
        if (listenersReleased) {
            listenersReleased = false;
            getForms();
            getLocationBasedForms();
            setDraftFormListener(getContext());
        }
    }

    public void onDraftFormViewResumed() {
        // The host calls this on resume; it is the only path that attaches the drafts listener
        // before any refresh or reattach.
        setDraftFormListener(getContext());
    }

    @Override
    public void onViewAllClicked(UserForm form) {

    }

    @Override
    public void onEditFormClicked(DraftForm form) {

        // The extras identify the draft by form id, timestamp and response key, plus its location
        // flag and id, for the edit screen.
        Intent newForm = new Intent(getContext(), FormViewActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("is_edit", true);
        b.putBoolean("hideActionBarIcon", true);
        b.putString("form_id", form.getFormId());
        b.putString("form_timestamp", form.getTimeStamp());
        b.putString("form_name", form.getFormName());
        b.putBoolean("isFromLocation", form.isFromLocation());
        b.putString("locationId", form.getLocationRoleId());
        b.putString("editedFormResponseKey", form.getResponseKey());
        b.putBoolean("isFromDraftView", true);
        // The request code is 301, which the host Activity receives in its onActivityResult.
        newForm.putExtras(b);
        ((Activity) getContext()).startActivityForResult(newForm, 301);
    }

    @Override
    public void onEditFormLongClicked(DraftForm form) {
        // Drafts without a timestamp or form id get no options sheet.
        if(form.getTimeStamp() != null && form.getFormId() != null){
            showDraftOptions(form.getFormName(), form.getFormId(), form.getTimeStamp(), form.getResponseKey());
        }
    }

}

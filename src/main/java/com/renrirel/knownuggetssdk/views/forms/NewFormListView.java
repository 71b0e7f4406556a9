/*
 * Shows the forms a user can fill as an expandable list of three groups: slot 0 holds action-on
 * entries that still need filling, slot 1 holds category folders and slot 2 holds uncategorised
 * forms. Construction inflates the layout, starts a 25-second timeout and, once form categories
 * have loaded, attaches Firebase listeners for the user's shared forms, the user's action-ons and
 * the category-name map, then resolves the user's active location. The public sequential loaders
 * add shared forms and action-ons for a list of locations, one location at a time. Each arriving
 * form passes through addFormToLocations, which merges it into category folders or into the
 * uncategorised list; each update rebuilds the matching slot of groupList and notifies the
 * adapter. Live listeners are released when the view leaves its window and added again when it
 * returns, and a swipe refresh repeats the load chain.
 */
package com.renrirel.knownuggetssdk.views.forms;

import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;

import app.forms.helper.FormsHelper;
import app.config.OrgConfigCache;
import app.forms.helper.FormViewHelper;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.form.FormFolderDetailListActivity;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormActionOn;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder;
import com.renrirel.knownuggetssdk.modelClasses.forms.NewFormExpandableData;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.forms.formToFill.ExpandableNewFormAdapter;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import loaders.ContextDataLoader;


import forms.adapters.FormsAdapter;

/**
 * Implements FormsAdapter.UserFormListener, but the clicks that open screens come from the
 * listener set on ExpandableNewFormAdapter in setupAdapter; of the interface methods here, only
 * onFormClicked acts, by marking the form as read.
 */
@Instrumented
public class NewFormListView extends RelativeLayout implements FormsAdapter.UserFormListener {

    /**
     * Static, so a value set by loadActiveLocation in one instance is the value every instance
     * sees. It stays as it is when no active location matches the user's location.
     */
    public static String activeLocationFilter = "foo";
    /**
     * Joined after the active location key with a hyphen; a key of loc7 gives the filter loc7-all.
     */
    public static String allFilterSuffix = "all";

    /**
     * Carries the load timeout. The no-argument Handler binds to the looper of the thread that
     * builds the view, so the timeout Runnable runs on that thread.
     */
    private Handler handler = new Handler();

    private ExpandableListView expandableList;

    /**
     * Raw list of NewFormExpandableData with three fixed slots set up by initGroups. Code
     * elsewhere replaces slots with set(0..2), so the list must keep at least three entries.
     */
    private ArrayList groupList = new ArrayList<>();

    /**
     * Uncategorised forms, meaning those for which loadNuggetCategories gave no result.
     * setFormsInList sorts this list in place and shows it in slot 2.
     */
    private ArrayList userForms = new ArrayList<>();

    private SwipeRefreshLayout swipeRefreshLayout;

    private ExpandableNewFormAdapter adapter;

    private TextView emptyText;

    private ProgressBar progressBar;

    private EditText searchInput;

    /**
     * Every form seen on either the categorised or uncategorised path. It guards against adding a
     * categorised form twice and is handed to slot 2 as its full list.
     */
    private ArrayList<UserForm> allUserForms = new ArrayList<>();

    /**
     * The merged action-on list that slot 0 shows. It is rebuilt from actionOnsByKey plus
     * pendingActionOns on every action-on update.
     */
    private ArrayList<FormActionOn> actionOnList = new ArrayList();
    /**
     * Read by containsActionOn, which matches entries by form id.
     */
    private ArrayList<FormActionOn> actionOnCache = new ArrayList<>();
    /**
     * Action-ons from the user's own lookup that passed the time filter. They are appended after
     * the per-location entries on both the user and the location update paths.
     */
    private ArrayList<FormActionOn> pendingActionOns = new ArrayList<>();
    /**
     * Per-location action-ons keyed by location id. Each location listener clears its own entry
     * before refilling it, so entries from other locations survive.
     */
    private HashMap<String, ArrayList<FormActionOn>> actionOnsByKey = new HashMap<>();
    /**
     * issueTaskId, issueTaskName and formLinkType are forwarded unchanged as extras when a form is
     * opened from this list.
     */
    private String issueTaskId = "";
    private String issueTaskName = "";
    private String formLinkType = "";

    /**
     * Sent as the attachmentForm extra when a form is opened.
     */
    private boolean formAttachment = false;
    private FormsHelper formsHelper;

    /**
     * Forms that were placed in at least one category folder. Slot 2 receives this list as its
     * folder forms when folders are merged.
     */
    ArrayList<UserForm> locationForms = new ArrayList<>();
    /**
     * When it holds more than 100 entries, location loads switch from live listeners to one-off
     * reads. It is cleared on refresh and on detach.
     */
    public ArrayList<UserForm> loadedForms = new ArrayList<>();
    /**
     * Hidden whenever the no-forms message is shown.
     */
    private CardView emptyCard;

    /**
     * All three constructors run the same init, so data starts loading as soon as the view is
     * created, whether from code or from a layout.
     */
    public NewFormListView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * The user's shared-forms query built by getForms. removeChildListener and onAttachedToWindow
     * work only on this query.
     */
    private Query formsQuery;


    /**
     * Shows a string resource in place of the list and hides both the list and the card. It leaves
     * the progress bar as it is.
     */
    private void setNoForms(int text) {
        emptyCard.setVisibility(GONE);
        expandableList.setVisibility(GONE);
        emptyText.setText(text);
        emptyText.setVisibility(VISIBLE);
    }

    /**
     * Same as the resource-id overload, but takes literal text.
     */
    private void setNoForms(String value) {
        emptyCard.setVisibility(GONE);
        expandableList.setVisibility(GONE);
        emptyText.setText(value);
        emptyText.setVisibility(VISIBLE);
    }

    public NewFormListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public NewFormListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }


    /**
     * Order matters here: views must be bound before setupAdapter uses expandableList, and
     * initGroups must create the three slots before any loader calls set on groupList.
     */
    private void init(Context context, AttributeSet attrs) {
        // Inflates into this layout and attaches the result, so the returned view is this layout
        // with the inflated children inside it.
        View view = LayoutInflater.from(context).inflate(R.layout.ku_new_form_list,this,true);
        bindViews(view);
        setBackgroundColor(ContextCompat.getColor(getContext(),R.color.form_list_background));
        // Reuses an existing adapter if one is set and attaches it to the list.
        setupAdapter();
        // If no data listener clears the handler within 25 seconds, the timeout message replaces
        // the list.
        startLoadTimeout();
        showProgress();
        initGroups();
        // Category names are loaded first so that folders built later can resolve their names. A
        // null result leaves locationNames null, and getLocationName then falls back to NO NAME.
        getFormsHelper().loadFormCategories(getContext()).continueWith(task -> {
            if (task.getResult() != null){
                locationNames = (HashMap) task.getResult();
            } else {
                locationNames = null;
            }
            return null;
        }).continueWith(task -> {
            getForms();
            loadActionOnsForUser();
            setCategoryMapsListener();
            getLocationId();
            return null;
        });
        // Started alongside the load chain and not awaited here.
        FormViewHelper.loadFormViewCaches(getContext());
        // Registered once during init; each refresh reuses this listener.
        setupRefresh();
    }


    private void bindViews(View view) {
        expandableList = view.findViewById(R.id.expandable_list);
        expandableList.setDividerHeight(0); // removes default divider line
        emptyText = view.findViewById(R.id.no_forms_text);
        progressBar = view.findViewById(R.id.progress_bar);
        searchInput = view.findViewById(R.id.search_input);
        emptyCard = view.findViewById(R.id.form_list_card);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
    }

    /**
     * Firebase calls onChildAdded for each matching child already present when the listener
     * attaches, and again for each one added later. Every user form therefore enters through
     * addFormFromSnapshot with no location id.
     */
    private ChildEventListener formsChildListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            addFormFromSnapshot(dataSnapshot,null,false);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // isFromLocation is false because these children come from the user's own forms path.
            removeFormFromSnapshot(dataSnapshot,false);

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private ValueEventListener formsValueListener = new ValueEventListener() {
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            removeLoadTimeout();
            hideProgress();
        }

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            removeLoadTimeout();
            hideProgress();
            if (dataSnapshot.getValue() != null) {
                // Only the child listener registered on formsQuery is removed. formsQuery is only
                // set by getForms, so this targets the user-forms query.
                removeChildListener();
            }
            ArrayList<UserForm> forms = new ArrayList<>();
            if (dataSnapshot.getValue() != null) {
                for (DataSnapshot formSnapshot : dataSnapshot.getChildren()) {
                    UserForm userForm = formSnapshot.getValue(UserForm.class);
                    if (userForm != null) {
                        userForm.setKey(formSnapshot.getKey());
                        forms.add(userForm);
                        if (getFormsHelper() != null) {
                            getFormsHelper().logFormReceived(getContext(), userForm);
                        }
                        if (getFormsHelper() != null) {
                            getFormsHelper().markFormAsRead(getContext(), userForm);
                        }
                    }
                }
            }
        }
    };

    /**
     * Decodes one form, stamps it with its snapshot key, its origin and its location id (null for
     * the user's own forms), logs receipt, and hands it to addFormToLocations. Any exception
     * during decoding or placement is swallowed, so one bad child does not stop the stream.
     */
    private void addFormFromSnapshot(DataSnapshot dataSnapshot, String locationId, boolean isFromLocation) {
        try {
            UserForm userForm = dataSnapshot.getValue(UserForm.class);
            if (userForm != null) {
                userForm.setKey(dataSnapshot.getKey());
                userForm.setFromLocation(isFromLocation);
                userForm.setLocationId(locationId);
                if (getFormsHelper() != null){
                    getFormsHelper().logFormReceived(getContext(),userForm);
                }
            }
            addFormToLocations(userForm);
        }catch (Exception e){
        }
    }

    /**
     * Finds where a removed form is shown and takes it out. Forms in the uncategorised list are
     * removed there and from the tracking lists; any other form is searched for in the category
     * folders. Matching relies on UserForm.equals, and any exception is swallowed.
     */
    private void removeFormFromSnapshot(DataSnapshot dataSnapshot, boolean isFromLocation) {
        try {
            UserForm userForm = dataSnapshot.getValue(UserForm.class);
            if (userForm != null) {
                userForm.setKey(dataSnapshot.getKey());
                userForm.setFromLocation(isFromLocation);
                // indexOf then remove(int) drops the first equal entry only.
                if (userForms.contains(userForm)) {
                    int index = userForms.indexOf(userForm);
                    userForms.remove(index);
                    if (groupList.size() == 2 && groupList.get(1) != null) {
                        ((NewFormExpandableData) groupList.get(1)).setUserForm(userForms);
                    }
                    // The form is also removed from the tracking lists, so that a later re-add
                    // through addFormToLocations is not skipped by the contains check on
                    // allUserForms.
                    if (locationForms.contains(userForm)){
                        locationForms.remove(userForm);
                    }
                    if (allUserForms.contains(userForm)){
                        allUserForms.remove(userForm);
                    }
                    // Rebuilds slot 2 from the shortened list. It shows the no-forms message if
                    // nothing is left and no reminders or folders are shown.
                    setFormsInList(userForms);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (groupList.size() == 0) {
                        setNoForms(R.string.no_forms);
                        return;
                    }
                } else {
                    // Not in the uncategorised list, so the form can only sit inside one or more
                    // category folders.
                    removeFormFromFolders(userForm);

                    if (groupList.size() == 0) {
                        setNoForms(R.string.no_forms);
                    }
                }
            }
        }catch (Exception e){
        }
    }


    /**
     * Continuation for the sequential location loader: it moves to index + 1 once the current
     * location reports completion.
     */
    private void onLocationFormsLoaded(String locationId, int index, ArrayList<String> list) {
        LogInstrumentation.d("SequentialLoad", "✅ LocationForms loaded for: " + locationId);
        LogInstrumentation.d("INDDEXXX", " " + index);
        // when done, continue with next roleId
        loadLocationFormSequentially(list, index + 1);
    }

    /**
     * A query for the last shared form only, used to detect that the user has no shared forms at
     * all.
     */
    private Query limitedFormsQuery;
    private DatabaseReference categoriesQuery;
    /**
     * Category id mapped to a config node whose name entry gives the folder label. It is filled by
     * loadFormCategories and replaced by the live categories listener whenever that listener
     * delivers a map.
     */
    private HashMap locationNames;
    // The live location listeners, so they can be released on detach and added again on attach.
    private final HashMap<ChildEventListener, Query> locationFormListeners = new HashMap<>();
    private final HashMap<ValueEventListener, Query> locationActionOnListeners = new HashMap<>();
    /**
     * Set only on detach. The first attach after construction therefore adds nothing, because the
     * loaders attach their own listeners.
     */
    private boolean listenersReleased = false;


    /**
     * Loads the listed locations one after another. For the ids [A, B]: index 0 loads A, whose
     * callback calls index 1 for B, whose callback calls index 2, and 2 >= 2 ends the chain.
     */
    public void loadLocationFormSequentially(ArrayList<String> roleIdList, int index) {
        if (index >= roleIdList.size()) {
            LogInstrumentation.d("SequentialLoad", "✅ All location roles completed.");
            return;
        }
        // Captured as final so the lambda can pass the id and index on to the continuation.
        final String currentId = roleIdList.get(index);
        loadLocationForms(currentId, () -> onLocationFormsLoaded(currentId,index,roleIdList));
    }
    /**
     * Reads the shared forms of one location. Above 100 loaded forms it reads the data once to
     * limit listener load; otherwise it attaches a live child listener. In live mode the callback
     * runs once the listener is attached, so the sequential chain moves on to the next location.
     */
    private void loadLocationForms(final String locationID, final NewFormListView.FirebaseFetchCallback callback) {
        // Without an org id or a signed-in user, the error toast is shown and the callback never
        // runs, so the chain stops at this location.
        String org = DataUtils.getOrganization(getContext());
        if (org != null && !org.isEmpty() && Helper.getUser(getContext()) != null) {
            // A local query, so removeChildListener still reaches the user-forms query set up in
            // getForms.
            Query formsQuery = Helper.clientOrgRef(getContext()).child(org).child("forms").child("locationForms").child("user_forms").child(locationID).orderByChild("isShared")
                    .equalTo(true);
            formsQuery.keepSynced(true);
            // Above 100 loaded forms the data is read once and no listener is kept. Forms added or
            // removed later at this location are then not reflected until the next load.
            if (loadedForms != null && loadedForms.size() > 100){
                formsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The spinner is hidden even when the location has no forms; the list and
                        // timeout are touched only when data exists.
                        hideProgress();
                        if (dataSnapshot.getValue() != null) {
                            LogInstrumentation.d("ChunkLoader actionOn", "" + dataSnapshot.getValue());
                            removeLoadTimeout();
                            showListHideEmpty();
                            for (DataSnapshot locForm : dataSnapshot.getChildren()) {
                                addFormFromSnapshot(locForm, locationID, true);
                            }
                        }
                        // Runs after the data is handled, and also on cancellation, so the chain
                        // goes on either way.
                        if (callback != null) {
                            callback.onFetchComplete();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (callback != null) {
                            callback.onFetchComplete();
                        }
                    }
                });
                return;
            }
            // The listener is stored with its query so that detach can remove it and attach can
            // add it again.
            locationFormListeners.put(formsQuery.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                    addFormFromSnapshot(snapshot,locationID,true);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                    removeFormFromSnapshot(snapshot,true);
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            }), formsQuery);
            // In live mode the chain moves on right after attaching, before any child has arrived,
            // so locations load concurrently once attached.
            if (callback != null) {
                callback.onFetchComplete();
            }
        } else {
            // With no org or user, the spinner is stopped and an error toast replaces the load.
            hideProgress();
            showToast(getContext().getString(R.string.error_occurred));
        }
    }


    /**
     * Places one form according to the category ids that loadNuggetCategories returns for it. With
     * ids, the form goes into one folder per id; with a null result, it joins the uncategorised
     * list.
     */
    private void addFormToLocations(UserForm form){
        // Local to this call, so each folder built from it holds only this form; merging with the
        // folders already shown happens in setCategorizedFormsInList.
        HashMap<String, ArrayList<UserForm>> map = new HashMap<>();
        getFormsHelper().loadNuggetCategories(getContext(),form).continueWith(task -> {
            if (task.getResult() != null){
                // The result is cast unchecked to a list of category id strings.
                ArrayList<String> locations = (ArrayList<String>) task.getResult();
                for (String name: locations) {
                    ArrayList<UserForm> userFormsForCat = new ArrayList<>();
                    if (map.containsKey(name)){
                        userFormsForCat = map.get(name);
                    }
                    if (userFormsForCat != null){
                        userFormsForCat.add(form);
                        // Checks allUserForms, which holds every form seen, so a categorised form
                        // is added to locationForms and allUserForms only once.
                        if (!allUserForms.contains(form)){
                            if (locationForms != null) {
                                locationForms.add(form);
                            }
                            allUserForms.add(form);
                        }
                        // Map keys are category ids; setCategorizedFormsInList turns each key into
                        // one folder.
                        map.put(name,userFormsForCat);
                    }
                    // Runs once per category id inside the loop. A form in categories c1 and c2
                    // updates the folders twice, first with {c1}, then with {c1, c2}; the repeat
                    // merges into the existing folder and adds nothing new.
                    setCategorizedFormsInList(map);
                }
            } else {
                // A form already in userForms is not added again, but the list is still re-sorted
                // and redisplayed.
                if (!userForms.contains(form)){
                    userForms.add(form);
                    allUserForms.add(form);
                }
                setFormsInList(userForms);
            }
            return null;
        });
    }

    /**
     * Signals that one location's load is done so a sequential loader can move to the next id.
     */
    interface FirebaseFetchCallback {
        void onFetchComplete();
    }


    /**
     * Builds one folder per map key and sorts the folders by name. It then merges them into the
     * folders already in slot 1, or fills slot 1 when that slot has no folders yet. Requires the
     * three slots from initGroups, since slots 1 and 2 are read by index.
     */
    private void setCategorizedFormsInList(HashMap<String, ArrayList<UserForm>> map) {
        ArrayList<FormCategoryFolder> mFolderList = new ArrayList<FormCategoryFolder>();

        // Entries with a null list are skipped, so they create no folder.
        for (String category : map.keySet()) {
            FormCategoryFolder folder = new FormCategoryFolder();
            if (map.get(category) != null) {
                folder.setUserForms(map.get(category));
                folder.setCategoryId(category);
                // An id missing from locationNames gets the label NO NAME.
                folder.setCategoryName(getLocationName(category));
                mFolderList.add(folder);
            }
        }
        // String.compareTo orders by UTF-16 code units, so Bar comes before Kitchen, and both come
        // before bar.
        Collections.sort(mFolderList, (o1, o2) -> compareCategoryFolders(o1, o2));
        NewFormExpandableData expandableData = new NewFormExpandableData();
        expandableData.setFormCategoryFolders(mFolderList);
        // Merging applies only when slot 1 already shows at least one folder; otherwise the newly
        // built data replaces slot 1.
        if (groupList != null && groupList.get(1) != null
                && ((NewFormExpandableData) groupList.get(1)).getFormCategoryFolders() != null
                && ((NewFormExpandableData) groupList.get(1)).getFormCategoryFolders().size() > 0) {
            ArrayList<FormCategoryFolder> existingFolders = ((NewFormExpandableData) groupList.get(1)).getFormCategoryFolders();
            // Folder equality decides between appending a new folder and merging its forms into
            // the matching existing one.
            for (FormCategoryFolder folder : mFolderList) {
                if (!existingFolders.contains(folder)){
                    existingFolders.add(folder);
                }else{
                    mergeFolderForms(existingFolders,folder);
                }
            }
            // Re-sorted because new folders are appended at the end of the existing list.
            Collections.sort(existingFolders, (o1, o2) -> compareFolderNames(o1, o2));
            ((NewFormExpandableData) groupList.get(1)).setFormCategoryFolders(existingFolders);
            ((NewFormExpandableData) groupList.get(2)).setFormCategoryFolderUserForms(locationForms);
        } else {
            // First folders to arrive: slot 1 is replaced with the data built from this map.
            if (groupList != null) {
                groupList.set(1, expandableData);
            }
        }

        // Any folder update counts as data arriving, so the timeout is cancelled and the list is
        // shown.
        removeLoadTimeout();
        showListHideEmpty();
        hideProgress();
        adapter.setFormToFillList(groupList);
        adapter.notifyDataSetChanged();
        // Expands any slot that now has content; slots already expanded stay open.
        expandNonEmptyGroups();
    }

    /**
     * Keeps one location's action-on entries up to date. On each update it refills this location's
     * entry in actionOnsByKey with the items that pass the time filter, rebuilds actionOnList from
     * every location plus the user's pending items, and refreshes slot 0.
     */
    private void loadActionOnsForLocation(String locationId, final FirebaseFetchCallback callback) {
        String org = DataUtils.getOrganization(getContext());
        if(org != null && !org.isEmpty() && Helper.getUser(getContext()) != null){
            // Location lookups live under locationForms/Lookups/<locationId>/actionOn, unlike the
            // user lookup under forms/Lookups/<uid>/actionOn.
            Query actionOnQuery = Helper.clientOrgRef(getContext()).child(org).child("forms").child("locationForms")
                    .child("Lookups").child(locationId).child("actionOn");
                actionOnQuery.keepSynced(true);
            ValueEventListener actionOnListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // actionOnList is cleared first, because it is rebuilt below from
                    // actionOnsByKey and pendingActionOns on both the data and the empty branch.
                    actionOnList.clear();
                    // Only this location's entry is emptied; lists for other locations stay as
                    // they are.
                    if (actionOnsByKey != null && actionOnsByKey.get(locationId) != null){
                        ArrayList<FormActionOn> forms = actionOnsByKey.get(locationId);
                        forms.clear();
                        LogInstrumentation.d("LAOL clearM", locationId);
                    }
                    LogInstrumentation.d("LAOL MAINCLEAR", locationId);
                    if (dataSnapshot.getValue() != null) {
                        LogInstrumentation.d("REMOVAL actionOn", locationId + " " + dataSnapshot.getValue());
                        removeLoadTimeout();
                        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                            FormActionOn actionOn = childSnapshot.getValue(FormActionOn.class);
                            if (actionOn != null) {
                                // The response id is copied into the response key that the list
                                // rows use.
                                actionOn.setResponseKey(actionOn.getResponseId());
                                actionOn.setFromLocation(true);
                                actionOn.setKey(childSnapshot.getKey());
                                // The location name is resolved here so that rows can label where
                                // each entry comes from.
                                actionOn.setLocName(SentReceivedFormResponseHelper.resolveLocationName(actionOn.getLocationId()));
                                long lastFilled = actionOn.getLastFilled();
                                long remindedAt = actionOn.getRemindedAt();
                                long completeBy = actionOn.getCompleteBy();
                                long now = new Date().getTime();
                                boolean shouldProvideAction = false;
                                // An item is hidden when it was filled inside its reminder window
                                // or when its deadline has passed. Example with remindedAt 1000
                                // and completeBy 5000: lastFilled 1200 hides it; lastFilled 800
                                // with now 3000 shows it; lastFilled 800 with now 6000 hides it.
                                if (lastFilled >= remindedAt && lastFilled <= completeBy) {
                                    shouldProvideAction = false;
                                } else if (now > completeBy) {
                                   shouldProvideAction = false;
                                } else {
                                    shouldProvideAction = true;
                                }
                                if (shouldProvideAction) {
                                    // containsActionOn checks actionOnCache by form id; with an
                                    // empty cache it returns false and the item is added.
                                    if (!containsActionOn(actionOn)) {
                                        ArrayList<FormActionOn> forms = actionOnsByKey.get(locationId);
                                        // The per-location list is created on first use.
                                        if (forms == null) {
                                            forms = new ArrayList<>();
                                            actionOnsByKey.put(locationId, forms);
                                        }
                                        forms.add(actionOn);
                                        LogInstrumentation.d("LAOL add", locationId);
                                    } else {
                                        if (actionOnsByKey != null && actionOnsByKey.get(locationId) != null){
                                            ArrayList<FormActionOn> forms = actionOnsByKey.get(locationId);
                                            forms.clear();
                                            LogInstrumentation.d("LAOL clearM", locationId);
                                        }
                                    }
                                }
                            }
                        }
                        // Entries are de-duplicated through FormActionOn.equals across all
                        // locations. pendingActionOns are appended after the loop without that
                        // check.
                        actionOnList.clear();
                        for (String key : actionOnsByKey.keySet()) {
                            if (actionOnsByKey.get(key) != null) {
                                for (FormActionOn formActionOn : actionOnsByKey.get(key)) {
                                    if (!actionOnList.contains(formActionOn)){
                                        actionOnList.add(formActionOn);
                                    }
                                }
                            }
                        }
                        LogInstrumentation.d("LAOL PUT", locationId + " " + actionOnList.size());
                        if (pendingActionOns.size() > 0) {
                            actionOnList.addAll(pendingActionOns);
                        }
                        // Slot 0 is rebuilt only when something is left to show; with an empty
                        // result it keeps its previous data object.
                        if (actionOnList.size() > 0) {
                            refreshActionOnList();
                        }
                        adapter.notifyDataSetChanged();
                        // Runs after slot 0 is updated, so the sequential loader continues only
                        // once this location's data has been applied. In live mode it runs again
                        // on every later update.
                        if (callback != null) {
                            callback.onFetchComplete();
                        }
                    }else {
                        actionOnList.clear();
                        for (String key : actionOnsByKey.keySet()) {
                            if (actionOnsByKey.get(key) != null) {
                                for (FormActionOn formActionOn : actionOnsByKey.get(key)) {
                                    if (!actionOnList.contains(formActionOn)){
                                        actionOnList.add(formActionOn);
                                    }
                                }
                            }
                        }
                        LogInstrumentation.d("LAOL PUT", locationId + " " + actionOnList.size());
                        if (pendingActionOns.size() > 0) {
                            actionOnList.addAll(pendingActionOns);
                        }
                        if (actionOnList.size() > 0) {
                            refreshActionOnList();
                        }
                        adapter.notifyDataSetChanged();
                        if (callback != null) {
                            callback.onFetchComplete();
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    if (callback != null) {
                        callback.onFetchComplete();
                    }
                    LogInstrumentation.d("formCountError", databaseError.getMessage());
                }
            };
            // Above 100 loaded forms, the action-on entries are read once and the listener is not
            // tracked, so attach does not add it again.
            if (loadedForms != null && loadedForms.size() > 100){
                actionOnQuery.addListenerForSingleValueEvent(actionOnListener);
                return;
            }
                // The live listener is stored with its query for release on detach and re-add on
                // attach.
                actionOnQuery.addValueEventListener(actionOnListener);
                locationActionOnListeners.put(actionOnListener, actionOnQuery);
        }
    }

    /**
     * categoriesListener and categoriesQuery are kept so that removeDataListener can detach
     * exactly this pair.
     */
    private ValueEventListener categoriesListener;
    /**
     * userActionOnQuery and userActionOnListener are kept so removeUserListeners and
     * onAttachedToWindow can detach and re-add the user action-on listener.
     */
    private Query userActionOnQuery;
    private ValueEventListener userActionOnListener;

   /**
    * Keeps locationNames current with the org's formCategories config. An empty org id attaches
    * nothing.
    */
   public void setCategoryMapsListener() {
        String orgID =  DataUtils.getOrganization(getContext());
        if (!orgID.isEmpty()) {
            categoriesQuery = Helper.clientOrgRef(getContext()).child(orgID).child("config")
                    .child("formCategories");
            categoriesQuery.keepSynced(true);
            categoriesListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        // Only a map replaces locationNames; any other value leaves the last known
                        // names in place.
                        if (dataSnapshot.getValue() instanceof HashMap) {
                            HashMap map = (HashMap) dataSnapshot.getValue();
                            locationNames = map;
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }

            };
            categoriesQuery.addValueEventListener(categoriesListener);
        }
    }

    /**
     * Returns true when any cached entry has the same form id. A null or empty cache gives false,
     * and an entry's own form id must be non-null for the equals call.
     */
    private boolean containsActionOn(FormActionOn formActionOn) {
        if (actionOnCache != null && !actionOnCache.isEmpty()){
            for (FormActionOn actionOn: actionOnCache) {
                if (actionOn.getFormId().equals(formActionOn.getFormId())){
                    return true;
                }
            }
        }
        return false;
    }




    /**
     * True as soon as one form is unread. Null and empty lists both give false.
     */
    private boolean hasUnreadForms(ArrayList<UserForm> allUserForms) {
        if (allUserForms == null){
            return false;
        }else {
            for (UserForm form : allUserForms) {
                if (!form.isIsRead()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Rebuilds slot 0 from actionOnList and refreshes the list. It also posts an unread flag for
     * the FORM bubble, computed from the uncategorised forms only.
     */
    private void refreshActionOnList() {
        EventBus.getDefault().post(new BubbleEvent("FORM",hasUnreadForms(userForms),"new"));
        NewFormExpandableData expandableData = new NewFormExpandableData();
        try {
            // Sorts oldest reminder first; a failure while sorting is printed and the list is used
            // unsorted.
            Collections.sort(actionOnList, (o1, o2) -> compareByRemindedAt(o1, o2));
        } catch (Exception e){
            e.printStackTrace();
        }
        expandableData.setFormActionOn(actionOnList);

        // Slot 0 is replaced with a new data object instead of being changed in place.
        groupList.set(0,expandableData);
        adapter.setFormToFillList(groupList);
        adapter.notifyDataSetChanged();
        expandNonEmptyGroups();
    }

    /**
     * Called only for a folder that the list already contains, so indexOf finds it. Forms from the
     * incoming folder that the existing folder lacks are appended; any exception is printed and
     * ignored.
     */
    private void mergeFolderForms(ArrayList<FormCategoryFolder> mFolderList, FormCategoryFolder folder) {
        try {
            FormCategoryFolder mFolder = mFolderList.get(mFolderList.indexOf(folder));
            if (mFolder != null){
                for (UserForm userForm: folder.getUserForms()) {
                    if (!mFolder.getUserForms().contains(userForm)){
                        mFolder.getUserForms().add(userForm);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Orders by reminder time ascending: 100 against 200 gives -1. Comparing instead of
     * subtracting keeps the result correct when the long difference would not fit in an int.
     */
    private static int compareByRemindedAt(FormActionOn o1, FormActionOn o2) {
        if (o1.getRemindedAt() < o2.getRemindedAt()) {
            return -1;
        } else if (o1.getRemindedAt() > o2.getRemindedAt()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Removes one form from every category folder that holds it and drops any folder left empty.
     */
    private void removeFormFromFolders(UserForm form) {
        if (groupList.size() > 0) {
            // With the three slots from initGroups, size minus 2 is index 1, the categories slot.
            if (((NewFormExpandableData)groupList.get(groupList.size() - 2)).getFormCategoryFolders().size() > 0){
                Iterator<FormCategoryFolder> iterator = ((NewFormExpandableData)groupList.get(groupList.size() - 2)).getFormCategoryFolders().iterator();
                while (iterator.hasNext()){
                    FormCategoryFolder folder = iterator.next();
                    ArrayList<UserForm> folderForms = folder.getUserForms();
                    if (folderForms.contains(form)){
                        int index = folderForms.indexOf(form);
                        // Removes the first equal entry only, by index.
                        folderForms.remove(index);
                        if (groupList.get(groupList.size() - 2) != null){
                            if (folderForms.size() > 0) {
                                folder.setUserForms(folderForms);
                            }else {
                                // Removal goes through the iterator so the folder list can shrink
                                // during iteration without a ConcurrentModificationException.
                                iterator.remove();
                            }
                        }
                    }
                }
            }
            if (groupList.size() == 0) {
                setNoForms(R.string.no_forms);
            }
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        }

    }
    /**
     * Both folder comparators order by category name with String.compareTo; a null name would
     * throw.
     */
    private static int compareFolderNames(FormCategoryFolder o1, FormCategoryFolder o2) {
        return o1.getCategoryName().compareTo(o2.getCategoryName());
    }
    private static int compareCategoryFolders(FormCategoryFolder o1, FormCategoryFolder o2) {
        return o1.getCategoryName().compareTo(o2.getCategoryName());
    }

    /**
     * Searches the config locations for one whose name equals the current user's location and
     * whose isActive flag is true, then stores that location's key as the static filter. Nodes
     * without a non-empty name or a Boolean isActive are skipped. Whatever the outcome, it then
     * starts a ContextDataLoader load whose result is ignored.
     */
    private Object loadActiveLocation(Task task) {
        if (task.getResult() != null && task.getResult() != null) {
            HashMap<String, Object> locations = (HashMap<String, Object>) task.getResult();
            Set<String> locationKey = locations.keySet();
            for (String nodeKey : locationKey) {
                if (locations.containsKey(nodeKey) && locations.get(nodeKey) instanceof HashMap){
                    HashMap<String, Object> node = (HashMap<String, Object>) locations.get(nodeKey);
                    // Only nodes with a non-empty String name become candidates.
                    if (node.containsKey("name") && node.get("name") instanceof String && !((String) node.get("name")).isEmpty()) {
                        ConfigLocation configLocation = new ConfigLocation();
                        configLocation.setName((String) node.get("name"));
                        configLocation.setId(nodeKey);
                        if (node.containsKey("isActive") && node.get("isActive") instanceof Boolean){
                            boolean isActive = (Boolean) node.get("isActive");
                            // Names are compared exactly and case-sensitively. If several active
                            // nodes carry the user's location name, the last one in map iteration
                            // order wins.
                            if (Helper.currentUser.getLocation().equals(configLocation.getName())){
                                if (isActive) {
                                    activeLocationFilter = nodeKey + "-" + allFilterSuffix;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs even when no locations were loaded.
        ContextDataLoader.Companion.load(getContext()).continueWith(task1 -> null);
        return null;
    }
    /**
     * Looks up a category id in locationNames and returns its name entry. For {c1: {name: Bar}},
     * c1 gives Bar; an unknown id, a non-map node or a missing name gives NO NAME.
     */
    private String getLocationName(String id){
        if (locationNames != null
                && locationNames.get(id) != null
                && locationNames.get(id) instanceof HashMap){
            HashMap<String,Object> node = (HashMap<String, Object>) locationNames.get(id);
            if (node!= null && node.containsKey("name") && node.get("name") instanceof String){
                return (String) node.get("name");
            }
        }
        return "NO NAME";
    }

    private interface FormListIndex {
    }

    /**
     * A null token removes every pending callback and message on this handler, which here is the
     * load timeout.
     */
    private void removeLoadTimeout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Drops the helper so that the next getFormsHelper call creates a new one, and empties
     * loadedForms, which resets the threshold above 100.
     */
    private void clearState() {
        formsHelper = null;
        if (loadedForms != null) {
            loadedForms.clear();
        }
    }

    /**
     * Only the categories listener is detached; onDetachedFromWindow also releases the forms,
     * action-on and location listeners.
     */
    private void removeDataListener() {
        if (categoriesQuery != null && categoriesListener != null) {
            categoriesQuery.removeEventListener(categoriesListener);
        }
    }
    /**
     * Stops the swipe spinner.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A slot is expanded when it has folders, forms or action-on entries. Nothing here collapses a
     * slot, so one that becomes empty stays open.
     */
    private void expandNonEmptyGroups() {
        if (groupList != null) {
            for (int i = 0; i < groupList.size(); i++) {
                boolean shouldExpand =
                        (groupList.get(i) != null &&
                                ((NewFormExpandableData) groupList.get(i)).getFormCategoryFolders() != null &&
                                ((NewFormExpandableData) groupList.get(i)).getFormCategoryFolders().size() > 0)

                                || (groupList.get(i) != null &&
                                ((NewFormExpandableData) groupList.get(i)).getUserForm() != null &&
                                ((NewFormExpandableData) groupList.get(i)).getUserForm().size() > 0)

                                || (groupList.get(i) != null &&
                                ((NewFormExpandableData) groupList.get(i)).getFormActionOn() != null &&
                                ((NewFormExpandableData) groupList.get(i)).getFormActionOn().size() > 0);

                if (shouldExpand && expandableList != null) {
                    expandableList.expandGroup(i);
                }
            }
        }
    }

    /**
     * Slot 0 holds reminders, slot 1 category folders and slot 2 uncategorised forms. Everything
     * that writes to groupList uses set on these indexes, which requires the slots to exist first.
     */
    private void initGroups() {
        NewFormExpandableData remindersGroup = new NewFormExpandableData();
        NewFormExpandableData categoriesGroup = new NewFormExpandableData();
        NewFormExpandableData uncategorisedGroup = new NewFormExpandableData();

        if (groupList != null) {
            groupList.add(0, remindersGroup);
            groupList.add(1, categoriesGroup);
            groupList.add(2, uncategorisedGroup);
        }

    }

    /**
     * Removes the child listener from the user-forms query only.
     */
    private void removeChildListener() {
        if (formsQuery != null && formsChildListener != null) {
            formsQuery.removeEventListener(formsChildListener);
        }
    }

    /**
     * Detaches every user-level listener: the forms child listener, the limited-forms check, the
     * user action-on listener and the categories listener. Location listeners are handled
     * separately in onDetachedFromWindow.
     */
    private void removeUserListeners() {
        removeChildListener();
        if (limitedFormsQuery != null) {
            limitedFormsQuery.removeEventListener(limitedFormsListener);
        }
        if (userActionOnQuery != null && userActionOnListener != null) {
            userActionOnQuery.removeEventListener(userActionOnListener);
        }
        removeDataListener();
    }

    /**
     * Shows the list in place of the empty text; the card visibility is left as it is.
     */
    private void showListHideEmpty() {
        expandableList.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
    }

    /**
     * 25000 ms. Any data callback that calls removeLoadTimeout cancels it; otherwise the spinner
     * stops and the timeout text replaces the list.
     */
    private void startLoadTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                setNoForms(R.string.forms_load_timeout);
            }
        }, 25000);
    }

    /**
     * Keeps the user's own action-on entries live. Each update refills pendingActionOns, merges in
     * the per-location entries and refreshes slot 0.
     */
    private void loadActionOnsForUser() {
        String org = DataUtils.getOrganization(getContext());
        if(org != null && !org.isEmpty() && Helper.getUser(getContext()) != null){
            // The user lookup sits at forms/Lookups/<uid>/actionOn.
            Query actionOnQuery = Helper.clientOrgRef(getContext()).child(org).child("forms")
                    .child("Lookups").child(Helper.getUserUid(getContext())).child("actionOn");
            actionOnQuery.keepSynced(true);
            userActionOnQuery = actionOnQuery;
            userActionOnListener = actionOnQuery.addValueEventListener (new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Both lists are cleared first because each update rebuilds them completely
                    // from this snapshot and actionOnsByKey.
                    actionOnList.clear();
                    pendingActionOns.clear();
                    if (dataSnapshot.getValue() != null) {
                        LogInstrumentation.d("actionOn", "" + dataSnapshot.getValue());
                        showListHideEmpty();
                        removeLoadTimeout();
                        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                            FormActionOn actionOn = childSnapshot.getValue(FormActionOn.class);
                            if (actionOn != null) {
                                actionOn.setResponseKey(actionOn.getResponseId());
                                long lastFilled = actionOn.getLastFilled();
                                long remindedAt = actionOn.getRemindedAt();
                                long completeBy = actionOn.getCompleteBy();
                                long now = new Date().getTime();
                                boolean shouldProvideAction = false;
                                // Same time filter as the location path: entries filled within
                                // their reminder window, or whose deadline has passed, are not
                                // shown.
                                if (lastFilled >= remindedAt && lastFilled <= completeBy) {
                                    shouldProvideAction = false;
                                } else if (now > completeBy) {
                                    shouldProvideAction = false;
                                } else {
                                    shouldProvideAction = true;
                                }
                                if (shouldProvideAction) {
                                    // The location name is set only for entries that pass the
                                    // filter.
                                    actionOn.setLocName(SentReceivedFormResponseHelper.resolveLocationName(actionOn.getLocationId()));
                                    pendingActionOns.add(actionOn);
                                }
                            }
                        }
                    }
                    // Entries from the location listeners are merged first, de-duplicated through
                    // equals, and the user's pending entries are appended after them.
                    if (actionOnsByKey.size() > 0) {
                        for (String key : actionOnsByKey.keySet()) {
                            if (actionOnsByKey.get(key) != null) {
                                for (FormActionOn formActionOn : actionOnsByKey.get(key)) {
                                    if (!actionOnList.contains(formActionOn)){
                                        actionOnList.add(formActionOn);
                                    }
                                }
                            }
                        }
                    }
                    if (pendingActionOns.size() > 0) {
                        actionOnList.addAll(pendingActionOns);
                    }
                    // When nothing is left, slot 0 is not rebuilt here and keeps its previous data
                    // object.
                    if (actionOnList.size() > 0) {
                        refreshActionOnList();
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                LogInstrumentation.d("formCountError",databaseError.getMessage());
                }
            });
        }
    }



    private void markFormSelected(int position) {
    }


    /**
     * Attaches the adapter and its listeners. Every click handler casts getContext() to Activity,
     * so the view must be hosted directly in an Activity context.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new ExpandableNewFormAdapter(getContext());
        }
        expandableList.setAdapter(adapter);

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so the group does not toggle. That happens
                // only for slot 1 while the list holds exactly two slots; otherwise the list
                // handles expand and collapse itself.
                if (groupList != null && groupList.size() == 2) {
                    return (groupPosition == 1);
                }
                return false;
            }
        });

        // The adapter's listener, not the interface methods of this class, opens screens from the
        // list.
        adapter.setOnFormToFillFormClicked(new ExpandableNewFormAdapter.FormToFillClickListener() {
            @Override
            public void onFormClicked(UserForm userForm, int pos) {
                if (userForm != null) {
                    if (getFormsHelper() != null){
                        getFormsHelper().markFormAsRead(getContext(),userForm);
                    }
                    markFormSelected(pos);
                    afterFormSelected();
                    // All three screens opened from this list use request code 301. A new form is
                    // opened with is_new true and carries the attachment and issue extras.
                    Intent formIntent = new Intent(getContext(), FormViewActivity.class);
                    formIntent.putExtra("user_form", userForm);
                    formIntent.putExtra("form_id", userForm.getKey());
                    formIntent.putExtra("is_new", true);
                    formIntent.putExtra("attachmentForm",isFormAttachment());
                    formIntent.putExtra("issueTaskId",getIssueTaskId());
                    formIntent.putExtra("issueTaskName",getIssueTaskName());
                    formIntent.putExtra("formLinkType",getFormLinkType());
                    ((Activity)getContext()).startActivityForResult(formIntent, 301);
                }
            }

            @Override
            public void onEditFormClicked(DraftForm draftForm) {
                // Builds the extras through editFormIntent, the same intent the static helper
                // gives other callers.
                Intent formIntent = editFormIntent(getContext(), draftForm);
                LogInstrumentation.d("receivedResponse", "" + formIntent.getExtras().toString());
                ((Activity)getContext()).startActivityForResult(formIntent, 301);
            }

            @Override
            public void onEditFormLongClicked(DraftForm draftForm) {
            }

            @Override
            public void onViewAllClicked(UserForm userForm) {

            }

            @Override
            public void onFormClicked(FormActionOn formActionOn, int pos) {

            }

            @Override
            public void onInfoClicked(UserForm userForm, int pos) {

            }

            @Override
            public void onFormFolderClicked(FormCategoryFolder folder, int pos) {
                // The folder goes through the holder instead of the intent, and the next screen
                // reads it once.
                FormFolderDataHolder.setFormCategoryFolder(folder);
                Intent intent = new Intent(getContext(), FormFolderDetailListActivity.class);
                intent.putExtra("pageTitle",folder.getCategoryName());
                ((Activity)getContext()).startActivityForResult(intent, 301);
            }
        });
    }
    /**
     * Single-slot holder that passes a folder to the next screen. The getter clears the slot, so a
     * second read returns null until a new folder is set.
     */
    public enum FormFolderDataHolder {
        INSTANCE;
        private FormCategoryFolder formCategoryFolder;

        /**
         * Reading consumes the value.
         */
        public static  FormCategoryFolder getFormCategoryFolder(){
            FormCategoryFolder folder = INSTANCE.formCategoryFolder;
            INSTANCE.formCategoryFolder = null;
            return folder;
        }
        public static void  setFormCategoryFolder(FormCategoryFolder formCategoryFolder){
            INSTANCE.formCategoryFolder = formCategoryFolder;
        }


    }
    /**
     * A pull to refresh reruns the init load chain.
     */
    private void setupRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Repeats the init load chain. The user-level listeners from the previous load
                    // are removed first, so each refresh keeps one of each.
                    getFormsHelper().loadFormCategories(getContext()).continueWith(task -> {
                        if (task.getResult() != null){
                            locationNames = (HashMap) task.getResult();
                        } else {
                            locationNames = null;
                        }
                        return null;
                    }).continueWith(task -> {
                        if (loadedForms != null) {
                            loadedForms.clear();
                        }
                        removeUserListeners();
                        getForms();
                        loadActionOnsForUser();
                        setCategoryMapsListener();
                        getLocationId();
                        return null;
                    });
                    // Called right after scheduling the chain, without waiting for it, so the
                    // spinner stops while the data is still reloading.
                    stopRefreshing();
                }
            });
        }
    }
    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }
    private void afterFormSelected() {

    }


    /**
     * The text is lowercased before it reaches the adapter's filter. Groups are expanded again
     * only when the text is cleared.
     */
    public void afterTextChanged(String filterText) {
        if (adapter != null) {
            adapter.getFilter().filter(filterText.toString().toLowerCase());
        }
        // Expand non-empty groups when the filter is cleared
        if (filterText != null && filterText.isEmpty()) {
            expandNonEmptyGroups();
        }
    }

    public String getFormLinkType() {
        return formLinkType;
    }

    public void setFormLinkType(String formLinkType) {
        this.formLinkType = formLinkType;
    }

    /**
     * Creates the helper lazily, so it never returns null, even after clearState has dropped the
     * previous helper.
     */
    public FormsHelper getFormsHelper() {
        if (formsHelper == null){
            formsHelper = new FormsHelper();
        }
        return formsHelper;
    }

    public String getIssueTaskId() {
        return issueTaskId;
    }

    public String getIssueTaskName() {
        return issueTaskName;
    }
    /**
     * Public, so callers outside this class can stop the spinner too.
     */
    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }
    public boolean isFormAttachment() {
        return formAttachment;
    }
    /**
     * Same chain shape as loadLocationFormSequentially, but loads each location's action-on
     * entries; an index at or past the end of the list ends the chain.
     */
    public void loadFormToFillDataSequentially(ArrayList<String> formToFillLocationIds, int index) {
        if (index >= formToFillLocationIds.size()) {
            LogInstrumentation.d("SequentialLoad", "✅ All location roles completed.");
            return;
        }
        final String currentId = formToFillLocationIds.get(index);
        LogInstrumentation.d("SequentialLoad", "▶️ Processing: " + currentId);
        // The next id is loaded only when this location's callback runs; a location without an org
        // or a user never calls back, and the chain stops there.
        loadActionOnsForLocation(currentId, () -> onFormToFillLoaded(currentId,formToFillLocationIds,index));
    }

    private void onFormToFillLoaded(String currentId, ArrayList<String> formToFillLocationIds, int index) {
        LogInstrumentation.d("SequentialLoad", "✅ FormToFill loaded for: " + currentId);
        loadFormToFillDataSequentially(formToFillLocationIds,index + 1);
    }

    /**
     * Interface callback: it marks the form as read and opens nothing.
     */
    @Override
    public void onFormClicked(UserForm userForm, int adapterPosition) {
        if (userForm != null) {
            if (getFormsHelper() != null){
                getFormsHelper().markFormAsRead(getContext(),userForm);
            }
            markFormSelected(adapterPosition);
            afterFormSelected();
        }
    }

    @Override
    public void onInfoClicked(UserForm userForm, int adapterPosition) {

    }

    /**
     * The re-adds below work because the listener objects and their queries are kept in fields and
     * maps after detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listeners released on detach listen again once the view is back in a window; each is
        // removed first, so one added by a load that finished while detached is not doubled.
        if (listenersReleased) {
            // Cleared first, so this re-attach runs only once per detach.
            listenersReleased = false;
            removeUserListeners();
            if (formsQuery != null) {
                formsQuery.addChildEventListener(formsChildListener);
            }
            if (limitedFormsQuery != null) {
                limitedFormsQuery.addValueEventListener(limitedFormsListener);
            }
            if (userActionOnQuery != null && userActionOnListener != null) {
                userActionOnQuery.addValueEventListener(userActionOnListener);
            }
            if (categoriesQuery != null && categoriesListener != null) {
                categoriesQuery.addValueEventListener(categoriesListener);
            }
            for (Map.Entry<ChildEventListener, Query> entry : locationFormListeners.entrySet()) {
                entry.getValue().removeEventListener(entry.getKey());
                entry.getValue().addChildEventListener(entry.getKey());
            }
            for (Map.Entry<ValueEventListener, Query> entry : locationActionOnListeners.entrySet()) {
                entry.getValue().removeEventListener(entry.getKey());
                entry.getValue().addValueEventListener(entry.getKey());
            }
        }
    }

    /**
     * Releases every live listener while the view is off screen. The maps keep their entries so
     * attach can add the same listeners again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelled first, so the timeout cannot change views that are no longer in a window.
        removeLoadTimeout();
        removeUserListeners();
        for (Map.Entry<ChildEventListener, Query> entry : locationFormListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        for (Map.Entry<ValueEventListener, Query> entry : locationActionOnListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        // Lets the next onAttachedToWindow know that listeners must be added again.
        listenersReleased = true;
        // The helper is dropped and loadedForms emptied, so after re-attach the location loads use
        // live listeners again until loadedForms grows past 100.
        clearState();
    }
    public void onFormFolderClicked(FormCategoryFolder formCategoryFolder, int adapterPosition) {
    }

    public void setFormAttachment(boolean formAttachment) {
        this.formAttachment = formAttachment;
    }

    public void setIssueTaskId(String issueTaskId) {
        this.issueTaskId = issueTaskId;
    }

    public void setIssueTaskName(String issueTaskName) {
        this.issueTaskName = issueTaskName;
    }

    public void showToast(String message){
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets up two queries on the user's forms node: a live child listener that streams every
     * shared form, and a last-one query that detects an empty result. Without an org id or a user,
     * the spinner stops and an error toast is shown.
     */
    private void getForms() {
        String orgID = DataUtils.getOrganization(getContext());
        if (orgID != null && !orgID.isEmpty() && Helper.getUser(getContext()) != null) {
            Query baseQuery = Helper.clientOrgRef(getContext()).child(orgID).child("forms").child("user_forms")
                    .child(Helper.getUserUid(getContext()));
            // Only forms whose isShared child equals true are streamed.
            formsQuery = baseQuery.orderByChild("isShared")
                    .equalTo(true);
            formsQuery.keepSynced(true);
            formsQuery.addChildEventListener(formsChildListener);

            // limitToLast(1) fetches at most one matching form, which is enough to tell whether
            // any shared form exists.
            limitedFormsQuery = baseQuery.limitToLast(1).orderByChild("isShared")
                    .equalTo(true);
            limitedFormsQuery.keepSynced(true);
            limitedFormsQuery.addValueEventListener(limitedFormsListener);

        } else {
            hideProgress();
            showToast(getContext().getString(R.string.error_occurred));
        }

    }

    /**
     * Acts as a one-time check. On the first result it removes itself, and when there is no shared
     * form it shows the no-forms message and cancels the spinner and timeout.
     */
    private ValueEventListener limitedFormsListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (limitedFormsQuery != null) {
                // Removing itself means a later change on this query does not trigger the check
                // again.
                limitedFormsQuery.removeEventListener(this);
            }
            // With at least one shared form, the child listener fills the list instead.
            if (dataSnapshot.getValue() == null) {
                setNoForms(R.string.no_forms);
                hideProgress();
                removeLoadTimeout();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };
    /**
     * Resolves the static active-location filter from the cached org config locations. A null task
     * means there is nothing to resolve.
     */
    private void getLocationId() {
        if (OrgConfigCache.getConfigLocations(getContext()) != null) {
            OrgConfigCache.getConfigLocations(getContext()).continueWith(task -> loadActiveLocation(task));
        }
    }

    private void setChangedForm(DataSnapshot dataSnapshot) {
        try {
            UserForm userForm = dataSnapshot.getValue(UserForm.class);
            if (userForm != null) {
                userForm.setKey(dataSnapshot.getKey());
                if (userForms.contains(userForm)) {
                    int index = userForms.indexOf(userForm);
                    userForms.set(index, userForm);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sorts newest first by createdAt and replaces group 2. This sort reorders the caller's list
     * in place, which is always userForms. Without an adapter the groups are left as they are. A
     * null list, or an empty one while no reminders or folders are shown, shows the no-forms message.
     */
    private void setFormsInList(ArrayList<UserForm> forms) {
        // A null list skips straight to the no-forms message.
        if (forms != null) {
            showListHideEmpty();
            if (adapter != null) {
                Collections.sort(forms, new Comparator<UserForm>() {
                    @Override
                    public int compare(UserForm first, UserForm second) {
                        // Newest first: createdAt 200 sorts before 100 because the second form's
                        // date is compared with the first's.
                        return new Date(second.getCreatedAt()).compareTo(new Date(first.getCreatedAt()));
                    }
                });
                removeLoadTimeout();
                hideProgress();
                NewFormExpandableData expandableData = new NewFormExpandableData();
                expandableData.setUserForm(forms);
                expandableData.setAllUserForms(allUserForms);
                // Slot 2 is replaced with the sorted forms and the full allUserForms list.
                groupList.set(2, expandableData);
                adapter.setFormToFillList(groupList);
                adapter.notifyDataSetChanged();
                expandNonEmptyGroups();
            }
            // An empty list still shows the list if slot 0 has action-on entries or slot 1 has
            // folders.
            if (!forms.isEmpty() || hasActionOnsOrFolders()) {
                return;
            }
        }
        setNoForms(R.string.no_forms);
    }

    /**
     * True when slot 0 holds at least one action-on entry or slot 1 holds at least one folder.
     */
    private boolean hasActionOnsOrFolders() {
        NewFormExpandableData actionOns = (NewFormExpandableData) groupList.get(0);
        NewFormExpandableData folders = (NewFormExpandableData) groupList.get(1);
        return (actionOns != null && actionOns.getFormActionOn() != null && actionOns.getFormActionOn().size() > 0)
                || (folders != null && folders.getFormCategoryFolders() != null && folders.getFormCategoryFolders().size() > 0);
    }

    /** The screen that opens a sent or received response for editing (FormToFillView's action-on rows open it too). */
    public static Intent editFormIntent(Context context, DraftForm draftForm) {
        Intent formIntent = new Intent(context, FormViewActivity.class);
        Bundle args = new Bundle();
        args.putBoolean("is_edit", true);
        args.putBoolean("is_my_responses", true);
        args.putBoolean("isReceivedForm", true);
        args.putBoolean("isFromLocation",draftForm.isFromLocation());
        args.putString("form_id", draftForm.getFormId());
        args.putString("form_timestamp", draftForm.getTimeStamp());
        // The draft's timestamp must be a decimal long string; Long.parseLong throws otherwise.
        // The same timestamp is also sent as form_timestamp and form_response_id.
        args.putLong("formSubmittedAt", Long.parseLong(draftForm.getTimeStamp()));
        args.putString("editedFormResponseKey", draftForm.getResponseKey());
        args.putString("form_name", draftForm.getName());
        args.putString("formStatus", draftForm.getStatus());
        args.putString("form_response_id", draftForm.getTimeStamp());
        args.putString("formResponseId", draftForm.getResponseKey());
        args.putString("userId", draftForm.getUserId());
        args.putString("senderId", draftForm.getSenderId());
        formIntent.putExtras(args);
        return formIntent;
    }
}

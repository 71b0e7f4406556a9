/*
 * Shows the responses to one form, either the ones the user sent or the ones they received, as a
 * list inside a custom LinearLayout. The form and the sent or received choice come from the host
 * activity's intent extras. Construction inflates the layout, builds the list adapter and attaches
 * Firebase child listeners on one or more lookup paths. Each add, change or remove event merges
 * into the shared allResponses list by key and calls updateForms, which maps the entries to
 * DraftForm rows, sorts them and hands them to the EditedFormsAdapter. A FilterView flow sends
 * criteria to the host and arms a 20-second timeout, and the isFiltering flag keeps live updates
 * off screen while filter results are shown. Detach removes the stored listeners and attach
 * re-adds them, and the host activity must implement EditFormsViewListener.
 */
package com.renrirel.knownuggetssdk.views.forms.myresponses;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.paging.CombinedLoadStates;
import androidx.paging.LoadState;
import androidx.paging.PagingData;
import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.bus.events.FilterHighlightEvent;
import com.renrirel.knownuggetssdk.customViews.filterView.FilterView;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.ResponsesForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.views.forms.SentReceivedFormResponseHelper;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import app.theme.ColorUtils;

import forms.adapters.EditedFormsAdapter;

import filterstate.FilterListener;

import pagingadapters.PagingFlowCollector;
import pagingadapters.ResponsesPagingAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.Flow;

import org.greenrobot.eventbus.ThreadMode;

import decoration.ItemDivider;

import scopes.ScopeFactory;

/**
 * Acts as the click listener for the submit button and as the DraftFormListener that adapter rows
 * call back into, so row taps reach onEditFormClicked and onEditFormLongClicked below.
 */
public class ResponsesDetailListView extends LinearLayout implements View.OnClickListener, EditedFormsAdapter.DraftFormListener {

    private TextView titleView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private EditedFormsAdapter formsAdapter;
    private ResponsesPagingAdapter pagingAdapter;
    private LinearLayout loadingLayout;

    /**
     * Created on the constructing thread and used to post the filter timeout; cancelDelayedTasks
     * clears every callback queued on it.
     */
    private Handler handler = new Handler();

    /**
     * Master list of sorted DraftForm rows built from live listener events. Filter results never
     * replace it, so a filter reset can redraw it.
     */
    private ArrayList responses = new ArrayList<>();

    /**
     * Holds the elapsedRealtime of the last accepted submit click, and onClick measures its
     * one-second debounce against it.
     */
    private long lastClickTime = 0;
    private Button submitButton;
    private EditFormsViewListener listener;
    private UserForm userForm;
    /**
     * Chooses the received or sent lookup path in fetchResponses, the sort order in updateForms
     * and the adapter mode used to draw rows.
     */
    private boolean isReceived;
    private TextView subtitleView;
    ImageView filterIconStart;
    ImageView filterIconEnd;
    FrameLayout filterContainer;
    private int pageNumber = 1;
    /**
     * True once filter results have been shown. While it is set, live updates still refresh the
     * master list but leave the screen alone. A reset or the timeout clears it.
     */
    private boolean isFiltering = false;
    /**
     * The criteria from the last filter save. They are stored here and also forwarded to the host
     * in onSearchClicked.
     */
    private String statusFilter;
    private String roleFilter;
    private String locationFilter;
    private List selectedRoles;
    private long endDate;
    private long startDate;
    private String searchQuery;
    private String themeColor;

    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * real context here. One FilterView serves every filter session, and its filters are reset on
     * detach.
     */
    FilterView filterView = new FilterView(getContext());
    /**
     * Raw ResponsesForm entries merged from all listeners, with at most one entry per key when
     * keys are compared ignoring case. It is cleared on reattach, because re-adding a Firebase
     * child listener replays onChildAdded for every existing child and rebuilds it.
     */
    ArrayList allResponses = new ArrayList<>();
    /**
     * Parallel to responseListeners: index i here is the reference that listener i was added to,
     * and the attach and detach loops depend on that pairing.
     */
    private final List<DatabaseReference> responseRefs = new ArrayList<>();
    private final List<ChildEventListener> responseListeners = new ArrayList<>();
    /**
     * Set by onDetachedFromWindow so that only a reattach re-adds listeners. On the first attach
     * the listeners from init are already live, and re-adding them would double every event.
     */
    private boolean responseListenersRemoved = false;
    private CoroutineScope scope = ScopeFactory.create();

    /**
     * All three constructors go through init, which throws unless the context implements
     * EditFormsViewListener.
     */
    public ResponsesDetailListView(Context context) {
        super(context);
        init(context, null);
    }

    public ResponsesDetailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ResponsesDetailListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // Accessors for the item click listener
    static EditedFormsAdapter getFormsAdapter(ResponsesDetailListView view) {
        return view.formsAdapter;
    }

    static EditFormsViewListener getListener(ResponsesDetailListView view) {
        return view.listener;
    }

    /**
     * Scans data for the first entry whose key matches form's key ignoring case and returns its
     * index, or -1 when data is null or has no match. For example, keys [a1, B2] with form key b2
     * gives 1. Each stored key must be non-null, since equalsIgnoreCase is called on it.
     */
    private int indexOfForm(ResponsesForm form, ArrayList data) {
        if (data != null) {
            for (ResponsesForm frm : (ArrayList<ResponsesForm>) data) {
                if (frm.getKey().equalsIgnoreCase(form.getKey())) {
                    return data.indexOf(frm);
                }
            }
        }
        return -1;
    }


    /**
     * Submits one PagingData to the paging adapter, bound to the owner's lifecycle. Returning null
     * satisfies the Kotlin Unit return type of the collector lambda.
     */
    private Unit submitPagingData(LifecycleOwner lifecycleOwner, PagingData pagingData) {
        ((PagingDataAdapter) pagingAdapter).submitData(lifecycleOwner.getLifecycle(), pagingData);
        return null;
    }

    /**
     * Reacts only to the refresh state. Loading shows the spinner. NotLoading with no items sets
     * the no-edited-forms message, and NotLoading with items shows the list. Any other state, such
     * as an error, is treated like the data case. Every non-loading branch first cancels pending
     * handler tasks.
     */
    private Unit onLoadStateChanged(CombinedLoadStates loadStates) {
        if (loadStates.getRefresh() instanceof LoadState.Loading) {
            // Show loading indicator
            showLoading();
        } else if (loadStates.getRefresh() instanceof LoadState.NotLoading) {
            // Check if the data is empty
            if (pagingAdapter.getItemCount() == 0) {
                // A finished load counts as an answer, so the pending filter timeout dialog is
                // cancelled here.
                cancelDelayedTasks();
                // Show no data message
                setNoEditedForms(getContext().getString(StringIds.noEditedForms));

                showRecyclerView();
            } else {
                // Show data
                cancelDelayedTasks();
                showRecyclerView();
            }
        } else {
            // Show data
            cancelDelayedTasks();
            showRecyclerView();

        }
        return null;
    }

    /**
     * Hides the loading layout and shows the list, but leaves the empty-text view as it is.
     */
    private void showRecyclerView() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first value goes to the filter container and the second to the start filter icon.
     * Callers pass opposite values so that one of the two is shown: (VISIBLE, GONE) while a filter
     * is active and (GONE, VISIBLE) otherwise.
     */
    private void setFilterButtonVisibility(int filterVisibility, int highlightedFilter) {
        if (filterContainer != null) {
            filterContainer.setVisibility(filterVisibility);
        }

        if (filterIconStart != null) {
            filterIconStart.setVisibility(highlightedFilter);
        }
    }


    /**
     * The order matters. The listener check comes before anything is inflated. bindViews must run
     * before setupListAdapter, which needs recyclerView, and before getEditedForms, which needs
     * the toolbar and the adapter. So the Firebase listeners start at construction, before the
     * view is attached.
     */
    private void init(Context context, AttributeSet attrs) {
        if (!(context instanceof EditFormsViewListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement FormsListViewListener");
        }
        listener = (EditFormsViewListener) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated children become this layout's own children, and
        // later lookups run on the returned view.
        View view = inflater.inflate(LayoutIds.responsesDetailListView, this, true);
        bindViews(view);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.surface));
        setupListAdapter();
        getEditedForms();
    }

    /**
     * Looks up every child view and forces the toolbar visible. The filter icons and the submit
     * button get their click handlers here, so this must run before any user input.
     */
    private void bindViews(View view) {
        toolbar = view.findViewById(ResourceIds.toolbar);
        toolbar.setVisibility(VISIBLE);
        titleView = (TextView) view.findViewById(ResourceIds.toolbarTitle);
        recyclerView = (RecyclerView) view.findViewById(ResourceIds.responsesList);
        emptyView = (TextView) view.findViewById(ResourceIds.emptyText);
        progressBar = (ProgressBar) view.findViewById(ResourceIds.progressBar);
        submitButton = (Button) view.findViewById(ResourceIds.submitButton);
        subtitleView = (TextView) view.findViewById(ResourceIds.subtitle);
        filterIconStart = (ImageView) view.findViewById(ResourceIds.filterIconStart);
        filterIconEnd = (ImageView) view.findViewById(ResourceIds.filterIconEnd);
        filterContainer = (FrameLayout) view.findViewById(ResourceIds.filterContainer);
        loadingLayout = view.findViewById(ResourceIds.loadingLayout);

        setClickListeners();
        submitButton.setOnClickListener(this);
    }

    /**
     * Converts each ResponsesForm into a DraftForm. The form id comes from userForm, createdAt is
     * kept as a decimal string, and the location id and role map become display names. It then
     * sorts the rows and decides whether to store and draw them. userForm must be non-null before
     * any entry reaches this method. fromFilter is true only for rows delivered by a filter
     * result.
     */
    private void updateForms(ArrayList responsesForms, boolean fromFilter) {
        if (responsesForms != null) {
            ArrayList drafts = new ArrayList();

            for (ResponsesForm r : (ArrayList<ResponsesForm>) responsesForms) {
                DraftForm draftForm = new DraftForm();
                draftForm.setFormId(userForm.getKey());
                // The timestamp is stored as text, and both comparators parse it back with
                // Long.parseLong. So it must stay a plain decimal long.
                draftForm.setTimeStamp(Long.toString(r.getCreatedAt()));
                draftForm.setName(r.getName());
                draftForm.setUserId(r.getUserId());
                draftForm.setSenderId(r.getSenderId());
                draftForm.setEditStatus(r.getEditStatus());
                draftForm.setIsEdited(r.isIsEdited());
                draftForm.setResponseKey(r.getResponseId());
                draftForm.setSno(r.getSno());
                draftForm.setLocName(SentReceivedFormResponseHelper.resolveLocationName(r.getLocationId()));
                draftForm.setReceiverRoles(SentReceivedFormResponseHelper.resolveRolesName(r.getReceiverRoles()));
                draftForm.setSenderName(r.getSenderName());
                draftForm.setStatus(r.getStatus());
                draftForm.setReceiverName(r.getReceiverName());

                drafts.add(draftForm);
            }

            if (drafts != null && !drafts.isEmpty()) {
                if (formsAdapter != null) {
                    if (isReceived) { //Received Form response
                        // Received order: pending rows first, then returned rows, then everything
                        // else, with the newest createdAt first within each group. For example,
                        // pending@100, returned@300, approved@500 and pending@200 sort to
                        // pending@200, pending@100, returned@300, approved@500. Each row needs a
                        // non-null status here.
                        Collections.sort(drafts, new Comparator<DraftForm>() {
                            @Override
                            public int compare(DraftForm o1, DraftForm o2) {
                                if (o1.getStatus().equalsIgnoreCase("pending") && o2.getStatus().equalsIgnoreCase("pending")) {
                                    if (Long.parseLong(o1.getTimeStamp()) < Long.parseLong(o2.getTimeStamp())) {
                                        return 1;
                                    } else if (Long.parseLong(o1.getTimeStamp()) > Long.parseLong(o2.getTimeStamp())) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                } else if (o1.getStatus().equalsIgnoreCase("pending")) {
                                    return -1;
                                } else if (o2.getStatus().equalsIgnoreCase("pending")) {
                                    return 1;
                                } else if (o1.getStatus().equalsIgnoreCase("returned") && o2.getStatus().equalsIgnoreCase("returned")) {
                                    if (Long.parseLong(o1.getTimeStamp()) < Long.parseLong(o2.getTimeStamp())) {
                                        return 1;
                                    } else if (Long.parseLong(o1.getTimeStamp()) > Long.parseLong(o2.getTimeStamp())) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                } else if (o1.getStatus().equalsIgnoreCase("returned")) {
                                    return -1;
                                } else if (o2.getStatus().equalsIgnoreCase("returned")) {
                                    return 1;
                                } else if (Long.parseLong(o1.getTimeStamp()) < Long.parseLong(o2.getTimeStamp())) {
                                    return 1;
                                } else if (Long.parseLong(o1.getTimeStamp()) > Long.parseLong(o2.getTimeStamp())) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                    } else { //Sent Form response
                        // Sent order is createdAt descending only. For example, 100, 300 and 200
                        // become 300, 200 and 100.
                        Collections.sort(drafts, new Comparator<DraftForm>() {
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

                    // Only live listener updates replace the master list. This lets a filter reset
                    // return to the full set without fetching again.
                    if (!fromFilter) {
                        responses = drafts; //Update master list
                    }

                    // Rows are drawn for any live update when no filter is active, and always for
                    // a filter result. While isFiltering is true, live updates change only the
                    // master list. isFiltering is set only after results arrive, so live updates
                    // still draw while a filter request is pending.
                    if (!isFiltering || fromFilter) {
                        showResultsList();
                        if (isReceived) {
                            // Received responses use the adapter's selectable mode and sent
                            // responses use its header mode. The same split is repeated on filter
                            // reset.
                            formsAdapter.showSelectableList(drafts);
                        } else {
                            formsAdapter.showHeaderList(drafts);
                        }
                        formsAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // An empty live batch only shows the empty state when no raw responses exist at
                // all. A filter result that maps to no rows shows the no-results message.
                if (fromFilter) {
                    setNoEditedForms(getContext().getString(StringIds.noFilterResults));
                } else if (allResponses != null && allResponses.isEmpty()) {
                    showEmptyState();
                }
            }
        }
    }

    /**
     * The host context must be an Activity, because its intent supplies the form under "user_form"
     * and the mode under "isReceivedForm". Without extras it shows a toast, and no listener is
     * ever attached. One listener goes on the user's own path, plus one for each entry in the
     * form's location-role list.
     */
    private void getEditedForms() {
        Activity activity = (Activity) getContext();
        Bundle extras = activity.getIntent().getExtras();
        if (extras == null) {
            showToast(getContext().getString(StringIds.formDataMissing));
        } else {
            userForm = (UserForm) extras.getSerializable("user_form");
            isReceived = extras.getBoolean("isReceivedForm", false);
            setToolbar(userForm != null ? userForm.getName() : null);
            if (userForm != null) {
                fetchResponses(getContext(), userForm.getKey(), isReceived, null);
                if (userForm.getLocationRoleList() != null && userForm.getLocationRoleList().size() > 0) {
                    for (String locRole : userForm.getLocationRoleList()) {
                        // For sent forms fetchResponses ignores the role, so each of these calls
                        // listens on the same submitted path. indexOfForm keeps the repeated
                        // onChildAdded events from duplicating entries.
                        fetchResponses(getContext(), userForm.getKey(), isReceived, locRole);
                    }
                }
            }
        }
    }

    /**
     * Forwards userForm as it is, which may be null if the intent held no form.
     */
    private void notifySubmitNewForm() {
        if (listener != null) listener.onSubmitNewFormClicked(userForm);
    }

    /**
     * Required by DraftFormListener; this screen does nothing on it.
     */
    @Override
    public void onViewAllClicked(UserForm userForm) {
    }


    /**
     * Quietly does nothing if the organisation, the user id or the form key is null or empty. The
     * listener it adds is removed when the view is detached and added again when it is reattached.
     */
    private void fetchResponses(Context context, String formKey, boolean isReceived, String userLocRole) {
        final String orgKey = DataUtils.getOrganization(context);
        String currentUserId = Helper.getUserUid(context);
        if (orgKey == null || orgKey.isEmpty() || currentUserId == null || currentUserId.isEmpty() || formKey == null || formKey.isEmpty())
            return;
        // Sent forms read org/forms/Lookups/<uid>/submittedResponses/<formKey>. Received forms
        // read org/forms/locationForms/Lookups/<role>/receivedResponses/<formKey> when a role is
        // given, and otherwise org/forms/Lookups/<uid>/receivedResponses/<formKey>.
        DatabaseReference formReponseRef;
        if (!isReceived) {
            formReponseRef = Helper.clientOrgRef(context).child(orgKey).child("forms").child("Lookups").child(currentUserId).child("submittedResponses").child(formKey);
        } else {
            if (userLocRole != null && !userLocRole.isEmpty()) {
                formReponseRef = Helper.clientOrgRef(context).child(orgKey).child("forms").child("locationForms").child("Lookups").child(userLocRole).child("receivedResponses").child(formKey);
            } else {
                formReponseRef = Helper.clientOrgRef(context).child(orgKey).child("forms").child("Lookups").child(currentUserId).child("receivedResponses").child(formKey);
            }
        }
        // Keeps this location's local Firebase cache synced even while its listener is removed
        // during detach.
        formReponseRef.keepSynced(true);

        // addChildEventListener returns the listener it was given. That same instance is stored
        // below so detach can remove it and attach can add it back.
        ChildEventListener childListener = formReponseRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                ResponsesForm responsesForm = new ResponsesForm();
                responsesForm.setKey(dataSnapshot.getKey());
                responsesForm.setResponseId(dataSnapshot.getKey());
                try {
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) dataSnapshot.getValue();
                    responsesForm.setCreatedAt((Long) hashMap.get("createdAt"));
                    responsesForm.setName((String) hashMap.get("userName"));
                    responsesForm.setUserId((String) hashMap.get("userId"));
                    responsesForm.setSenderId((String) hashMap.get("senderId"));
                    if (hashMap.containsKey("editStatus") && hashMap.get("editStatus") instanceof String) {
                        responsesForm.setEditStatus((String) hashMap.get("editStatus"));
                    }
                    if (hashMap.containsKey("isEditing") && hashMap.get("isEditing") instanceof Boolean) {
                        responsesForm.setIsEdited((Boolean) hashMap.get("isEditing"));
                    }
                    if (hashMap.containsKey("sno")) {
                        responsesForm.setSno((String) hashMap.get("sno"));
                    }
                    if (hashMap.containsKey("senderName")) {
                        responsesForm.setSenderName((String) hashMap.get("senderName"));
                    }
                    if (hashMap.containsKey("locationId")) {
                        responsesForm.setLocationId((String) hashMap.get("locationId"));
                    }
                    if (hashMap.containsKey("receiverRoles")) {
                        responsesForm.setReceiverRoles((HashMap<String, Boolean>) hashMap.get("receiverRoles"));
                    }
                    if (hashMap.containsKey("status")) {
                        responsesForm.setStatus((String) hashMap.get("status"));
                    }
                    if (hashMap.containsKey("receiverName")) {
                        responsesForm.setReceiverName((String) hashMap.get("receiverName"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Skips keys that are already present. This absorbs the replay on reattach and the
                // duplicate events from several listeners on one path.
                if (indexOfForm(responsesForm, allResponses) == -1) {
                    allResponses.add(responsesForm);
                }

                // The whole list is mapped and sorted again on every event, so n existing
                // responses cost an O(n log n) pass per child.
                updateForms(allResponses, false);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                ResponsesForm responsesForm = new ResponsesForm();
                responsesForm.setKey(dataSnapshot.getKey());
                responsesForm.setResponseId(dataSnapshot.getKey());
                try {
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) dataSnapshot.getValue();
                    responsesForm.setCreatedAt((Long) hashMap.get("createdAt"));
                    responsesForm.setName((String) hashMap.get("userName"));
                    responsesForm.setUserId((String) hashMap.get("userId"));
                    responsesForm.setSenderId((String) hashMap.get("senderId"));

                    if (hashMap.containsKey("editStatus") && hashMap.get("editStatus") instanceof String) {
                        responsesForm.setEditStatus((String) hashMap.get("editStatus"));
                    }
                    if (hashMap.containsKey("isEditing") && hashMap.get("isEditing") instanceof Boolean) {
                        responsesForm.setIsEdited((Boolean) hashMap.get("isEditing"));
                    }
                    if (hashMap.containsKey("sno")) {
                        responsesForm.setSno((String) hashMap.get("sno"));
                    }
                    if (hashMap.containsKey("senderName")) {
                        responsesForm.setSenderName((String) hashMap.get("senderName"));
                    }
                    if (hashMap.containsKey("locationId")) {
                        responsesForm.setLocationId((String) hashMap.get("locationId"));
                    }
                    if (hashMap.containsKey("receiverRoles")) {
                        responsesForm.setReceiverRoles((HashMap<String, Boolean>) hashMap.get("receiverRoles"));
                    }
                    if (hashMap.containsKey("status")) {
                        responsesForm.setStatus((String) hashMap.get("status"));
                    }
                    if (hashMap.containsKey("receiverName")) {
                        responsesForm.setReceiverName((String) hashMap.get("receiverName"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                int position = indexOfForm(responsesForm, allResponses);
                if (position != -1) {
                    allResponses.set(position, responsesForm);
                }

                updateForms(allResponses, false);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                ResponsesForm responsesForm = new ResponsesForm();
                responsesForm.setKey(dataSnapshot.getKey());
                responsesForm.setResponseId(dataSnapshot.getKey());
                try {
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) dataSnapshot.getValue();
                    responsesForm.setCreatedAt((Long) hashMap.get("createdAt"));
                    responsesForm.setName((String) hashMap.get("userName"));
                    responsesForm.setUserId((String) hashMap.get("userId"));
                    responsesForm.setSenderId((String) hashMap.get("senderId"));
                    if (hashMap.containsKey("editStatus") && hashMap.get("editStatus") instanceof String) {
                        responsesForm.setEditStatus((String) hashMap.get("editStatus"));
                    }
                    if (hashMap.containsKey("isEditing") && hashMap.get("isEditing") instanceof Boolean) {
                        responsesForm.setIsEdited((Boolean) hashMap.get("isEditing"));
                    }
                    if (hashMap.containsKey("sno")) {
                        responsesForm.setSno((String) hashMap.get("sno"));
                    }
                    if (hashMap.containsKey("senderName")) {
                        responsesForm.setSenderName((String) hashMap.get("senderName"));
                    }
                    if (hashMap.containsKey("locationId")) {
                        responsesForm.setLocationId((String) hashMap.get("locationId"));
                    }
                    if (hashMap.containsKey("receiverRoles")) {
                        responsesForm.setReceiverRoles((HashMap<String, Boolean>) hashMap.get("receiverRoles"));
                    }
                    if (hashMap.containsKey("status")) {
                        responsesForm.setStatus((String) hashMap.get("status"));
                    }
                    if (hashMap.containsKey("receiverName")) {
                        responsesForm.setReceiverName((String) hashMap.get("receiverName"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Removes the entry by key. A removal that arrives from a second listener on the
                // same path finds -1 and changes nothing.
                int position = indexOfForm(responsesForm, allResponses);
                if (position != -1) {
                    allResponses.remove(position);
                }

                updateForms(allResponses, false);
            }

            // Moves are not handled because updateForms re-sorts on every change, so the Firebase
            // child order never reaches the screen.
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            // A cancelled listener is not reported, and the list keeps what it last showed.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Stores the reference and its listener at the same index so the attach and detach loops
        // can pair them.
        responseRefs.add(formReponseRef);
        responseListeners.add(childListener);

    }

    /**
     * Every step casts the context to AppCompatActivity. Any exception, including a failed cast,
     * is swallowed, so a different host simply skips the toolbar setup. The title, text colour and
     * back navigation are applied only when a support action bar exists.
     */
    private void setToolbar(String title) {
        try {
            ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
            if (((AppCompatActivity) getContext()).getSupportActionBar() != null) {
                ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
                titleView.setText(title);
                updateToolbarTextColor();

                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) getContext()).onBackPressed();
                    }
                });
            }
            // Keeps the soft keyboard hidden when this screen opens.
            if (((AppCompatActivity) getContext()).getWindow() != null) {
                ((AppCompatActivity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Finishes the host activity when request 115 or 116 returns RESULT_OK. Other request codes
     * and non-OK results are ignored. A failure to finish is swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 115: {
                    try {
                        ((AppCompatActivity) getContext()).finish();
                    } catch (Exception e) {

                    }
                    break;
                }
                case 116: {
                    try {
                        ((AppCompatActivity) getContext()).finish();
                    } catch (Exception e) {

                    }
                    break;
                }
            }
        }
    }

    /**
     * Registers with EventBus on every attach; detach unregisters, so registration is never
     * doubled. After a detach it empties allResponses and re-adds each stored listener, and
     * Firebase's replay of onChildAdded rebuilds the list from current data.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
        if (responseListenersRemoved) {
            responseListenersRemoved = false;
            allResponses.clear();
            for (int i = 0; i < responseRefs.size(); i++) {
                responseRefs.get(i).addChildEventListener(responseListeners.get(i));
            }
        }
    }

    /**
     * Drops submit clicks that come within 1000 ms of the last accepted one. For example, after an
     * accepted click at 5000 ms, a click at 5600 is ignored and one at 6200 passes. Ignored clicks
     * do not move the window.
     */
    @Override
    public void onClick(View v) {
        if (ResourceIds.submitButton == v.getId()) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            notifySubmitNewForm();
        }
    }

    /**
     * Resets the shared FilterView and stops EventBus delivery. It also cancels any pending
     * timeout and removes every Firebase listener. The flag then tells the next attach to re-add
     * them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (filterView != null) {
            filterView.resetFilters();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        cancelDelayedTasks();
        for (int i = 0; i < responseRefs.size(); i++) {
            responseRefs.get(i).removeEventListener(responseListeners.get(i));
        }
        responseListenersRemoved = true;
    }

    /**
     * Sends the form key, the row's createdAt string, the form name and the row's user id to the
     * host. It does nothing until userForm is set.
     */
    @Override
    public void onEditFormClicked(final DraftForm form) {
        if (listener != null && userForm != null) {
            listener.onEditFormClicked(userForm.getKey(), form.getTimeStamp(), userForm.getName(), form.getUserId(), form);
        }
    }


    @Override
    public void onEditFormLongClicked(DraftForm form) {
        if (listener != null && userForm != null) {
            listener.onEditFormLongClicked(userForm.getKey(), form.getTimeStamp(), userForm.getName(), form.getUserId(), form);
        }
    }

    /**
     * The host activity must implement this interface. init checks the context and throws
     * otherwise.
     */
    public interface EditFormsViewListener {
        void onSubmitNewFormClicked(UserForm userForm);

        void onEditFormClicked(String formId, String timeStamp, String name, String userId, DraftForm draftForm);

        void onEditFormLongClicked(String formId, String timeStamp, String name, String userId, DraftForm draftForm);

        /**
         * In the shown code this is called only from a non-reset filter save, so isReset arrives
         * false.
         */
        void onSearchClicked(String query, Long startDate, Long endDate, List<String> selectedRoles, String locationFilter, String roleFilter, String statusFilter, boolean isReset);
    }

    /**
     * Needs userForm to be set, because its key is passed to the filter. The page type passed is
     * "received" or "sent".
     */
    public void onFilteredClicked() {
        String pageType = isReceived ? "received" : "sent";

        filterView.show(userForm.getKey(), pageType, true, new FilterListener() {
            @Override
            public void onSaveClicked(boolean isReset) {
            }

            @Override
            public void onSaveClicked(String query, long startDate, long endDate, List<String> selectedRoles, String locationFilter, String roleFilter, String statusFilter, boolean isReset) {
                // A reset turns off filtering and recreates the list adapter. It then redraws the
                // master list and restores the start filter icon. No new request is sent.
                if (isReset) {
                    isFiltering = false;
                    // Reset to the unfiltered list
                    if (formsAdapter != null) {
                        // setupListAdapter replaces formsAdapter with a fresh instance on the same
                        // RecyclerView, so the redraw below targets the new adapter.
                        setupListAdapter();
                        showResultsList();
                        setFilterButtonVisibility(View.GONE, View.VISIBLE);

                        if (isReceived) {
                            formsAdapter.showSelectableList(responses);
                        } else {
                            formsAdapter.showHeaderList(responses);
                        }
                        formsAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Saves the criteria and arms the 20-second timeout before handing the search
                    // to the host. If no results arrive in time, the timeout ends the filter
                    // state.
                    ResponsesDetailListView.this.searchQuery = query;
                    ResponsesDetailListView.this.startDate = startDate;
                    ResponsesDetailListView.this.endDate = endDate;
                    ResponsesDetailListView.this.selectedRoles = selectedRoles;
                    ResponsesDetailListView.this.locationFilter = locationFilter;
                    ResponsesDetailListView.this.roleFilter = roleFilter;
                    ResponsesDetailListView.this.statusFilter = statusFilter;
                    scheduleDelayedReset();
                    if (listener != null) {
                        listener.onSearchClicked(query, startDate, endDate, selectedRoles, locationFilter, roleFilter, statusFilter, isReset);
                    }
                }
            }

            @Override
            public void onFilterRPCDataReceived(ArrayList data) {
                LogInstrumentation.d("formFilterData", "" + data);
                cancelDelayedTasks();
                showRecyclerView();
                ArrayList<ResponsesForm> responsesForms = new ArrayList<ResponsesForm>();
                if (data != null) {
                    for (Object item : data) {
                        JsonElement jsonElement = new Gson().toJsonTree(item);
                        ResponsesForm form = GsonInstrumentation.fromJson(new Gson(), jsonElement, ResponsesForm.class);
                        responsesForms.add(form);

                        LogInstrumentation.d("formFilterData", "" + form.getResponseId());
                    }

                    // Submit this data to the adapter
                    updateForms(responsesForms, true);
                    // With a paging adapter present, it is refreshed. Otherwise a fresh
                    // LinearLayoutManager and another ItemDivider are put on the list.
                    PagingDataAdapter pagingDataAdapter = pagingAdapter;

                    if (pagingDataAdapter == null) {
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                        ItemDivider itemDecoration = new ItemDivider(getContext());

                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.addItemDecoration(itemDecoration);
                    } else {
                        pagingDataAdapter.refresh();
                    }

                    // filtering process is over
                    isFiltering = true;
                } else {
                    // Even an empty reply enters filter mode, which keeps live updates from hiding
                    // the no-results message until a reset.
                    isFiltering = true;
                    // No data received
                    setNoEditedForms(getContext().getString(StringIds.noFilterResults));
                }
            }

            @Override
            public void onFilteredDataCancelled() {

            }
        });
    }


    /**
     * Picks the dark-background or light-background filter drawable for both icons according to
     * the given colour. The icons exist once init has run.
     */
    public void setColor(String colorCode) {
        themeColor = colorCode;
        if (ColorUtils.isDarkColor(themeColor)) {
            filterIconStart.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.filterIconOnDark));
            filterIconEnd.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.filterIconOnDark));

        } else {
            filterIconStart.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.filterIconOnLight));
            filterIconEnd.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.filterIconOnLight));
        }
    }

    /**
     * Switches the list to a paging adapter and collects the flow, submitting each PagingData it
     * emits. userForm must already be set, because setupPagingAdapter reads its key and name.
     */
    public void setPagingData(LifecycleOwner lifecycleOwner, Flow flow) {
        setupPagingAdapter();

        PagingFlowCollector.INSTANCE.collect(flow, (pagingData) -> submitPagingData(lifecycleOwner, pagingData));
    }

    /**
     * After 20000 ms, or 20 seconds, without results, it leaves filter mode and shows the list. It
     * also posts an unhighlight event with page type "issue" and shows the timeout dialog. This
     * view's own subscriber reacts only to "sent_form" and "received", so it ignores that event.
     */
    private void scheduleDelayedReset() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFiltering = false;
                    showResultsList();
                    EventBus.getDefault().post(new FilterHighlightEvent(false, "issue"));
                    AlertDialogHelper.showMessageDialog(getContext(), getContext().getString(StringIds.filterTimeout));
                    cancelDelayedTasks();
                }
            }, 20000);
        }
    }

    /**
     * Each call clears every queued runnable on this handler, not only the filter timeout.
     * Load-state changes and filter results call it too.
     */
    private void cancelDelayedTasks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null); // Cancels all queued tasks
        }
    }

    /**
     * The start icon and the container open the same filter sheet, each after the same
     * connectivity check.
     */
    private void setClickListeners() {
        if (filterIconStart != null) {
            filterIconStart.setOnClickListener(this::onFilterStartClicked);
        }

        if (filterContainer != null) {
            filterContainer.setOnClickListener(this::onFilterEndClicked);
        }
    }

    /**
     * When offline it shows a toast and the filter sheet is not opened.
     */
    private void onFilterStartClicked(View view) {
        // This will only work if the users are online
        if (NetworkUtils.isOnWifiOrMobile(getContext())) {
            onFilteredClicked();
        } else {
            showToast(getContext().getString(StringIds.noInternetConnection));
        }
    }

    /**
     * Same as onFilterStartClicked, for taps on the container.
     */
    private void onFilterEndClicked(View view) {
        // This will only work if the users are online
        if (NetworkUtils.isOnWifiOrMobile(getContext())) {
            onFilteredClicked();
        } else {
            showToast(getContext().getString(StringIds.noInternetConnection));
        }
    }

    /**
     * Shows the fixed no-responses text. It is used only when a live update leaves allResponses
     * empty.
     */
    private void showEmptyState() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(StringIds.noResponses);
        }
    }

    /**
     * Shows the list and hides the empty text, but leaves the loading layout as it is.
     */
    private void showResultsList() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new paging adapter on each call and puts it on the RecyclerView in place of the
     * list adapter. Its load-state changes drive onLoadStateChanged. The lambda returns null to
     * satisfy Kotlin's Unit.
     */
    private void setupPagingAdapter() {
        pagingAdapter = new ResponsesPagingAdapter();
        pagingAdapter.setup(userForm.getKey(), userForm.getName(), isReceived, this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(pagingAdapter);
        pagingAdapter.addLoadStateListener(loadStates -> {
            onLoadStateChanged(loadStates);
            return null;
        });
    }

    /**
     * Creates a new EditedFormsAdapter with this view as its row listener. Each call puts a fresh
     * layout manager and adapter on the list and adds one more ItemDivider decoration. Reaching
     * the bottom of the list triggers nothing.
     */
    private void setupListAdapter() {
        formsAdapter = new EditedFormsAdapter();
        formsAdapter.setListener(this);
        formsAdapter.setBottomListener(new EditedFormsAdapter.BottomReachedListener() {
            @Override
            public void onBottomReached(int position) {

            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        ItemDivider itemDecoration = new ItemDivider(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(formsAdapter);
    }

    /**
     * Runs on the main thread, and only for page types "sent_form" and "received". When filtered
     * it shows the container and hides the start icon; otherwise it does the reverse.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showHighlightedFilter(FilterHighlightEvent filterHighlightEvent) {
        if (filterHighlightEvent.getPageType().equals("sent_form") || filterHighlightEvent.getPageType().equals("received")) {
            if (filterHighlightEvent.isFiltered()) {
                setFilterButtonVisibility(View.VISIBLE, View.GONE);
            } else {
                setFilterButtonVisibility(View.GONE, View.VISIBLE);
            }
        }
    }


    /**
     * Valid only when the host is an AppCompatActivity.
     */
    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }

    /**
     * Uses the organisation colour to pick title contrast. A dark colour gets surface-coloured
     * text. A light colour gets onSurface text and the custom up indicator, when an action bar
     * exists.
     */
    private void updateToolbarTextColor() {
        String hexCode = ColorUtils.getOrgColor(getContext());
        if (titleView != null) {
            if (ColorUtils.isDarkColor(hexCode)) {
                titleView.setTextColor(getResources().getColor(ColorIds.surface));
            } else {
                titleView.setTextColor(getResources().getColor(ColorIds.onSurface));
                if (getAppCompactActivity().getSupportActionBar() != null) {
                    getAppCompactActivity().getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeIndicator);
                }
            }
        }
    }

    /**
     * Hides the list and shows the given message. Unlike showEmptyState, the text is chosen by the
     * caller, for example no filter results or no edited forms.
     */
    private void setNoEditedForms(String message) {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(message);
        }
    }

    /**
     * The list is made INVISIBLE rather than GONE, so it keeps its layout space while the loading
     * layout covers it.
     */
    private void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(INVISIBLE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }


    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

}

/*
 * Shows the signed-in user's completed tasks as a paged, searchable, filterable list. A Realtime
 * Database listener on the user's completed node yields nugget and author ids. fetchCompletedTasks
 * resolves those ids through two chained bolts Tasks, and setCompletedTaskData then pairs the
 * results by index, sorts them newest first and passes them to showNuggets. For the
 * "finishedNewTasks" type, per-location listeners add rows that are merged in rather than
 * replacing the list. Scrolling to the end raises page and re-queries with a larger limit, mute
 * listeners update flags in place, and the filter sheet can swap in RPC results.
 */
package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.ValueEventListener;

import adapter.FeedAdapter;


import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.OrgConfigCache;
import app.nuggets.NuggetFirebaseHelper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.bus.events.FilterHighlightEvent;
import com.renrirel.knownuggetssdk.customViews.filterView.FilterView;
import com.renrirel.knownuggetssdk.modelClasses.CompletedTaskIds;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.NuggetData;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import filterstate.FilterListener;
import itemclick.RecyclerItemClickListener;
import roles.LocationRolesRepository;

/**
 * Subclasses change behaviour through the protected hooks getAdapter, getClassificationType,
 * getCompletedTaskType, setEmptyMessage and removeCompletedTask. The adapter calls back into
 * onMoreClicked through the FeedAdapterListener interface.
 */
@Instrumented
public class CompletedIssuesView extends RelativeLayout implements FeedAdapter.FeedAdapterListener {
    /**
     * Static, so one value is shared by every instance. loadLocations overwrites it with the
     * matching location key plus "-" and allFilter, and whatever value it holds at that point is
     * added to locationKeys.
     */
    public static String locationFilter = "foo";
    /**
     * Suffix for locationFilter: a matching location with key "L1" gives "L1-all".
     */
    public static String allFilter = "all";
    /**
     * Set true once RPC filter results reach the adapter, and false again when the comment filter
     * is saved or the filter sheet is cancelled. Because it is static, every instance sees the
     * same flag.
     */
    public static boolean filterApplied = false;
    /**
     * Static raw list of location node keys. The contains checks keep it free of duplicates, and
     * this class never removes entries from it.
     */
    public static ArrayList locationKeys = new ArrayList();
    /**
     * Host callback for row taps. init takes it from the Context when the Context implements the
     * interface, and it is set to null on detach so later taps go nowhere.
     */
    public CompletedTaskViewListener completedTaskListener;
    protected FeedAdapter adapter;
    protected TextView emptyText;
    /**
     * Full, unfiltered list built by showNuggets; while a filter is active the adapter may be
     * pointed at filteredNuggets instead.
     */
    protected List<NuggetData> completedNuggets = new ArrayList<>();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private CardView searchCard;
    private ImageView clearButton;
    private EditText searchField;
    private Toolbar toolbar;
    ;
    private CardView loadingCard;
    private TextView messageText;
    private View filterOverlay;
    /**
     * Parallel results of the two fetch stages: entry i of nuggets belongs with entry i of
     * authors, and setCompletedTaskData relies on that when pairing them.
     */
    private List nuggets,
            authors;
    /**
     * Posts the 20-second filter delay message; its callbacks are cleared when filter data arrives
     * or the view detaches.
     */
    private Handler delayHandler = new Handler();
    /**
     * Posts the 10-second empty-state fallback, which is cleared as soon as a fetch reply comes
     * back.
     */
    private Handler timeoutHandler = new Handler();
    private FilterView filterView;
    /**
     * completedRef is the per-user node. locationRef is reassigned for each location key, so it
     * holds only the last one, while locationListenerMap keeps the full set for detaching.
     */
    private DatabaseReference completedRef, locationRef;
    private ValueEventListener completedListener, locationListener;
    /**
     * Maps each nugget key to the createdAt value read from the feed snapshots.
     * setCompletedTaskData copies it onto each Nugget so sortByCreatedAt can order by it.
     */
    private HashMap feedCreatedAt = new HashMap<>();
    /**
     * When true, mute updates redraw filteredNuggets instead of completedNuggets.
     */
    private boolean filterActive;
    private ArrayList filteredNuggets;
    private LinearLayout filterLayout;
    private ValueEventListener muteListener;
    private DatabaseReference muteRef;
    /**
     * Mute listeners keyed by their reference so each can be replaced or detached.
     * releaseMuteListeners sets this map to null; after that, setMuteListener still attaches
     * listeners but stops recording them.
     */
    private HashMap muteListenerMap = new HashMap<>();
    private HashMap locationListenerMap = new HashMap<>();
    /**
     * Page counter that scales every query limit: page 1 asks for the newest 10 entries, page 3
     * for the newest 30.
     */
    private int page = 1;
    /**
     * Item count at which paging last fired. No real count equals -1, so the first scroll to the
     * end pages once, and later scroll events at the same count do not page again.
     */
    private int lastPagedItemCount = -1;

    /**
     * Each constructor hands off to init, so inflation, listeners and the first query start from
     * any of them.
     */
    public CompletedIssuesView(Context context) {
        super(context);
        init(context, null);
    }

    public CompletedIssuesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CompletedIssuesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    /**
     * Reads the config-location map from the task and checks every entry with a non-empty name for
     * being active and named like the current user's location; a match sets locationFilter to that
     * key plus "-all". It then fetches the user's location role ids, merges them and
     * locationFilter into locationKeys, and attaches one location listener per key. The returned
     * null only satisfies the continueWith lambda.
     */
    private Object loadLocations(Task task) {
        if (task.getResult() != null) {
            if (task.getResult() != null) {

                // Expected shape: a location id mapped to a map holding a "name" string and an
                // optional "isActive" Boolean; entries of any other shape are skipped.
                HashMap hashMap = (HashMap) task.getResult();
                for (String key : (Set<String>) hashMap.keySet()) {
                    if (hashMap.containsKey(key) && hashMap.get(key) instanceof HashMap) {
                        HashMap configLocationInHashMap = (HashMap) hashMap.get(key);
                        if (configLocationInHashMap.containsKey("name") && configLocationInHashMap.get("name") instanceof String) {
                            if (!((String) configLocationInHashMap.get("name")).isEmpty()) {
                                ConfigLocation configLocation = new ConfigLocation();
                                configLocation.setName((String) configLocationInHashMap.get("name"));
                                configLocation.setId(key);
                                if (configLocationInHashMap.containsKey("isActive") && configLocationInHashMap.get("isActive") instanceof Boolean) {
                                    boolean isActive = (boolean) configLocationInHashMap.get("isActive");
                                    // If several active entries share the user's location name,
                                    // the one iterated last wins, and HashMap iteration order is
                                    // unspecified.
                                    if (Helper.currentUser.getLocation().equals(configLocation.getName()) && isActive)
                                        locationFilter = key + "-" + allFilter;
                                }
                            }
                        }
                    }
                }


            }
        }
        // Runs after the scan so locationFilter has its final value before it is added to the key
        // list.
        LocationRolesRepository.Companion.getLocationRoleIds(getContext())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task locationTask) {
                        if (locationTask.getResult() != null) {
                            for (String mylocationKey : (ArrayList<String>) locationTask.getResult()) {
                                LogInstrumentation.d("setListenerLR", mylocationKey + "");
                                // The contains check keeps keys unique, so running this again on
                                // paging re-attaches listeners instead of growing the list.
                                if (locationKeys != null && !locationKeys.contains(mylocationKey))
                                    locationKeys.add(mylocationKey);
                            }
                        }
                        // Added even when no location matched; in that case the default
                        // locationFilter value is used as a key.
                        if (locationKeys != null && !locationKeys.contains(locationFilter))
                            locationKeys.add(locationFilter);

                        // Each key gets its own query, and setCompletedTaskLocationListener first
                        // detaches any listener already recorded for the same reference.
                        for (String locKey : (ArrayList<String>) locationKeys) {
                            setCompletedTaskLocationListener(locKey);
                        }

                        return null;
                    }
                });

        return null;
    }

    /**
     * Emptying the field fires the TextWatcher, which runs the adapter filter with an empty
     * string.
     */
    private void clearSearch() {
        if (searchField != null)
            searchField.setText("");
    }

    /**
     * findViews must run before setupRecycler and setupListeners, which use the found widgets. The
     * timeout is scheduled before the query so a slow or silent database still ends in the empty
     * state. The base getCompletedTaskType returns "completedTasks", so the location path runs
     * only when a subclass returns "finishedNewTasks".
     */
    private void init(Context context, AttributeSet attrs) {
        if (context instanceof CompletedTaskViewListener) completedTaskListener = (CompletedTaskViewListener) context;
        LayoutInflater.from(getContext()).inflate(R.layout.layout_completed_content, this, true);
        findViews();
        setupRecycler();
        scheduleTimeout();
        showProgress();
        setCompletedTaskListener();
        if (getCompletedTaskType() != null && !getCompletedTaskType().isEmpty() && getCompletedTaskType().equalsIgnoreCase("finishedNewTasks"))
            getLocationIdsAndFetchCompletedTask();
    }

    /**
     * Resolves a set of ids into display data: nuggets first, then their authors, each stored in a
     * field before setCompletedTaskData runs. isLoadMore only passes through, telling showNuggets
     * whether to merge or replace. Any reply cancels the pending timeout, and a null holder or a
     * null or empty id list goes straight to the empty state.
     */
    private void fetchCompletedTasks(CompletedTaskIds completedTaskIds, boolean isLoadMore) {
        cancelTimeoutCallbacks();

        if (completedTaskIds == null || completedTaskIds.getNuggetIds() == null || completedTaskIds.getNuggetIds().isEmpty()) {
            hideLoading();
            showEmptyState();
        } else {

            ((NuggetFirebaseHelper) null).getNuggets(getContext(), completedTaskIds.getNuggetIds(), getClassificationType()).continueWithTask(new Continuation() {
                @Override
                public Task then(Task nuggetTask) {
                    // A failed or cancelled nugget request stops the progress bar and shows an
                    // error toast.
                    if (nuggetTask.isCancelled() || nuggetTask.isFaulted()) {
                        hideLoading();
                        showToast(getContext().getString(R.string.error_msg));
                    } else {
                        // Stored before the author request starts, since setCompletedTaskData
                        // needs both lists.
                        nuggets = (List) nuggetTask.getResult();
                        return Helper.getUsersCompletedTask(getContext(), completedTaskIds.getAuthorIds());
                    }

                    return null;
                }
            }).continueWith(new Continuation() {
                @Override
                public Void then(Task authorTask) {
                    if (authorTask.isCancelled() || authorTask.isFaulted()) {
                        hideLoading();
                        showToast(getContext().getString(R.string.error_msg));
                    } else {
                        authors = (List) authorTask.getResult();
                        // The pairing runs only once both the nugget and author lists are set.
                        setCompletedTaskData(isLoadMore);
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Forwards the nugget and its author to the host; with no host attached, the tap is ignored.
     */
    private void onCompleteClicked(NuggetData ndata) {
        if (completedTaskListener != null)
            completedTaskListener.onCompleteTaskClicked(ndata.getNugget(), ndata.getAuthor());
    }

    /**
     * The item is removed from completedNuggets by identity. The server removal is requested first, then the
     * local row is dropped. The search is cleared afterwards because the adapter may have been
     * showing a filtered subset.
     */
    private void showDeleteDialog(final NuggetData nuggetData, final int position) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirm)
                .setMessage(getContext().getString(R.string.confirm_delete_completed_task))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeCompletedTask(nuggetData);
                        if (adapter != null) {
                            completedNuggets.remove(nuggetData);
                            adapter.notifyDataSetChanged();
                            clearSearch();
                            // Removing the last row switches the view to the empty message.
                            if (completedNuggets.isEmpty())
                                showEmptyState();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates the muted flag on every loaded or filtered item with this key, then redraws the shown list. A
     * null list is replaced by an empty one so the adapter never receives null.
     */
    private void setNuggetMuted(String id, boolean isMuted) {
        if (completedNuggets != null)
            for (NuggetData nuggetData : completedNuggets) {
                // Matches by nugget key against the id the mute listener reported, which is the
                // last segment of its database path.
                if (nuggetData.getNugget().getKey().equals(id))
                    nuggetData.getNugget().setMuted(isMuted);
            }
        // Filtered rows are separate NuggetData objects built from RPC data, so they need their
        // own update.
        if (filterActive && filteredNuggets != null)
            for (NuggetData nuggetData : (List<NuggetData>) filteredNuggets) {
                if (id.equals(nuggetData.getNugget().getKey()))
                    nuggetData.getNugget().setMuted(isMuted);
            }
        if (completedNuggets == null) {
            completedNuggets = new ArrayList<>();
        }
        // Rebinds whichever list is on screen, so a mute change during filtering keeps the
        // filtered rows.
        if (filterActive && filteredNuggets != null)
            adapter.setItems(filteredNuggets);
        else
            adapter.setItems(completedNuggets);
        adapter.notifyDataSetChanged();

    }

    /**
     * Hides only the progress bar; hideAllLoading also hides the loading card and message text.
     */
    private void hideLoading() {
        progressBar.setVisibility(GONE);
    }

    /**
     * The toolbar is hidden for this embedded view. setupListeners runs last because it needs
     * searchField, clearButton and filterLayout already found.
     */
    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.task_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        emptyText = (TextView) findViewById(R.id.empty_view);
        searchCard = (CardView) findViewById(R.id.search_card);
        clearButton = (ImageView) findViewById(R.id.delete_clear_text);
        searchField = (EditText) findViewById(R.id.search_field);
        toolbar = findViewById(R.id.toolbar);
        filterLayout = findViewById(R.id.filterLayout);
        loadingCard = findViewById(R.id.loading_card);
        messageText = findViewById(R.id.message_text);
        filterOverlay = findViewById(R.id.layout_filter_overlay);
        if (toolbar != null)
            toolbar.setVisibility(GONE);

        setupListeners();
    }

    /**
     * Nulls both fields after detaching, so setCompletedTaskListener can call this before every
     * new query, including the first one when nothing is attached.
     */
    private void removeListeners() {
        if (completedListener != null && completedRef != null) {
            completedRef.removeEventListener(completedListener);
        }
        completedRef = null;
        completedListener = null;
    }

    /**
     * Detaches every location listener recorded in the map and empties it.
     */
    private void removeLocationListeners() {
        for (DatabaseReference ref : (Set<DatabaseReference>) locationListenerMap.keySet())
            ref.removeEventListener((ValueEventListener) locationListenerMap.get(ref));
        locationListenerMap.clear();
    }

    /**
     * Passing null removes every pending runnable and message on this handler, not just one.
     */
    private void cancelDelayCallbacks() {
        if (delayHandler != null)
            delayHandler.removeCallbacksAndMessages(null);
    }

    private void cancelTimeoutCallbacks() {
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Detaches every recorded per-nugget mute listener, then the most recent muteRef pair, and
     * leaves all mute fields null. With the map null, later setMuteListener calls still attach
     * listeners but no longer record them.
     */
    private void releaseMuteListeners() {
        if (muteListenerMap != null && !muteListenerMap.isEmpty()) {
            for (DatabaseReference ref : (Set<DatabaseReference>) muteListenerMap.keySet()) {
                if (muteListenerMap.get(ref) != null)
                    ref.removeEventListener((ValueEventListener) muteListenerMap.get(ref));
            }
            muteListenerMap.clear();
        }
        muteListenerMap = null;
        if (muteRef != null && muteListener != null) {
            muteRef.removeEventListener(muteListener);
            LogInstrumentation.d("MUTELIST", "REMOVED");
        }
        muteRef = null;
        muteListener = null;
    }

    /**
     * Fallback for filter results that take 20 seconds: it hides loading, marks the filter
     * inactive, posts FilterHighlightEvent(false, "issue") on the default EventBus and shows the
     * delayed-analytics dialog. onFilterRPCDataReceived cancels it when data arrives in time.
     */
    private void scheduleDelayedMessage() {
        if (delayHandler != null)
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideAllLoading();
                    filterActive = false;
                    org.greenrobot.eventbus.EventBus.getDefault().post(new FilterHighlightEvent(false, "issue"));
                    AlertDialogHelper.showMessageDialog(getContext(), getContext().getString(R.string.analytics_delayed));
                    cancelDelayCallbacks();
                }
            }, 20000);
    }

    /**
     * If 10 seconds pass without a fetch reply, loading stops and the empty state shows.
     * fetchCompletedTasks and getCompletedTasks cancel this when a reply arrives.
     */
    private void scheduleTimeout() {
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                showEmptyState();
                // Runs even when showEmptyState did nothing because rows are present, and it
                // replaces the text that showEmptyState set through setEmptyMessage.
                emptyText.setText(R.string.empty_nugget_list);
            }
        }, 10000);
    }

    /**
     * The adapter comes from the getAdapter hook and reports row menu taps back through this
     * view's onMoreClicked.
     */
    private void setupRecycler() {
        adapter = getAdapter();
        adapter.setListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Example: with 10 rows and row 9 last visible, page becomes 2, lastPagedItemCount
                // becomes 10, and the per-user query is rebuilt with limit 20. Further scrolling
                // at 10 rows does nothing until the count changes.
                if (lastVisibleItemPosition == layoutManager.getItemCount() - 1 && layoutManager.getItemCount() != lastPagedItemCount) {
                    lastPagedItemCount = layoutManager.getItemCount();
                    page++;
                    // The per-user listener is replaced, and for "finishedNewTasks" the location
                    // listeners are also rebuilt with the new page size.
                    setCompletedTaskListener();
                    if (getCompletedTaskType() != null && !getCompletedTaskType().isEmpty() && getCompletedTaskType().equalsIgnoreCase("finishedNewTasks"))
                        getLocationIdsAndFetchCompletedTask();
                }
            }
        });

        setupItemClicks();


    }

    /**
     * A tap hands the adapter's item at that position to onCompleteClicked; long presses do
     * nothing.
     */
    private void setupItemClicks() {
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (adapter != null && adapter.getItem(position) != null && adapter.getItem(position) != null) {
                    onCompleteClicked(adapter.getItem(position));
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    /**
     * The clear button shows only while the text has non-whitespace content.
     */
    private void setupListeners() {
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().isEmpty()) {
                    clearButton.setVisibility(GONE);
                } else {
                    clearButton.setVisibility(VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    // Non-blank text is filtered in lower case. Whitespace-only text such as "  "
                    // has length 2 but trims to empty, so no filter call is made and the previous
                    // results stay. An empty field filters with "".
                    if (s.toString().length() > 0) {
                        if (!s.toString().trim().isEmpty()) {
                            adapter.getFilter().filter(s.toString().toLowerCase());
                        }
                    } else
                        adapter.getFilter().filter(s.toString().toLowerCase());
                }
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });

        filterLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter sheet for the "completed" classification.
                onFilteredClicked("completed");
            }
        });
    }

    /**
     * Shows the loading card and its progress bar while a filter request runs, and hides the
     * message text that showFilterEmpty reveals.
     */
    private void showLoading() {
        loadingCard.setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        messageText.setVisibility(GONE);
    }

    private void hideAllLoading() {
        loadingCard.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        messageText.setVisibility(GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * One-shot variant of the per-user listener: it reads the completed ids once through Helper,
     * then runs the same nuggets-then-authors chain and replaces the list. Because it uses
     * onSuccessTask and onSuccess, a failed earlier stage skips the later continuations. It
     * requests nuggets with the fixed "tasklist" type instead of getClassificationType.
     */
    private void getCompletedTasks() {
        Helper.getCompletedTaskIds(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                cancelTimeoutCallbacks();
                if (task.isCancelled() || task.isFaulted()) {
                    hideLoading();
                    showToast(getContext().getString(R.string.error_msg));
                } else {
                    // A missing id holder is treated as nothing completed, so the empty state is
                    // shown without a fetch.
                    if (task.getResult() == null) {
                        hideLoading();
                        showEmptyState();
                    } else { // Making a call to get completed tasks
                        final CompletedTaskIds completedTaskIds = (CompletedTaskIds) task.getResult();

                        ((NuggetFirebaseHelper) null).getNuggets(getContext(), completedTaskIds.getNuggetIds(), "tasklist").onSuccessTask(new Continuation() {
                            @Override
                            public Task then(Task nuggetTask) {
                                if (nuggetTask.isCancelled() || nuggetTask.isFaulted()) {
                                    hideLoading();
                                    showToast(getContext().getString(R.string.error_msg));
                                } else {
                                    nuggets = (List) nuggetTask.getResult();
                                    return Helper.getUsersCompletedTask(getContext(), completedTaskIds.getAuthorIds());
                                }

                                return null;
                            }
                        }).onSuccess(new Continuation() {
                            @Override
                            public Void then(Task authorTask) {
                                if (authorTask.isCancelled() || authorTask.isFaulted()) {
                                    hideLoading();
                                    showToast(getContext().getString(R.string.error_msg));
                                } else {
                                    authors = (List) authorTask.getResult();
                                    setCompletedTaskData(false);
                                }

                                return null;
                            }
                        });
                    }

                }

                return null;
            }
        });
    }

    /**
     * getConfigLocations is called twice: once for the null check and once to chain loadLocations
     * onto its result.
     */
    private void getLocationIdsAndFetchCompletedTask() {
        if (OrgConfigCache.getConfigLocations(getContext()) != null)
            OrgConfigCache.getConfigLocations(getContext()).continueWith(task -> this.loadLocations(task));
    }

    /**
     * Pairs nuggets[i] with authors[i], skipping pairs with a null side and nuggets rejected by
     * EntityValidators, and expects authors to hold at least as many entries as nuggets. Each kept
     * nugget gets the author's "First Last" name, its feed timestamp and a mute listener. The
     * result is sorted newest first and passed on; if either list is null, only the progress bar
     * is hidden.
     */
    private void setCompletedTaskData(boolean isLoadMore) {
        List<NuggetData> nuggetDataList = new ArrayList<>();
        if (nuggets != null && authors != null) {
            for (int i = 0; i < nuggets.size(); i++) {
                if (nuggets.get(i) != null && authors.get(i) != null) {
                    if (EntityValidators.isValidNugget((Nugget) nuggets.get(i))) {
                        NuggetData nuggetData = new NuggetData();
                        nuggetData.setNugget((Nugget) nuggets.get(i));
                        nuggetData.setAuthor((User) authors.get(i));
                        // A failure while stamping the name or timestamp is logged, and the item
                        // is still added.
                        try {
                            nuggetData.getNugget().setAuthorName(((User) authors.get(i)).getFirstName() + " " + ((User) authors.get(i)).getLastName());
                            // A key missing from feedCreatedAt gives null here.
                            nuggetData.getNugget().setFeedCreatedAt((Long) feedCreatedAt.get(((Nugget) nuggets.get(i)).getKey()));
                        } catch (Exception e) {
                            // don't break
                            e.printStackTrace();
                        }
                        // One mute listener per shown nugget, keyed by nugget id, keeps its muted
                        // flag live.
                        if (nuggets != null && nuggets.size() > 0 && nuggets.get(i) != null)
                            setMuteListener(((Nugget) nuggets.get(i)).getKey());
                        nuggetDataList.add(nuggetData);
                    }
                }
            }
            sortByCreatedAt(nuggetDataList);
            hideLoading();
            showNuggets(nuggetDataList, isLoadMore);
        } else
            hideLoading();
    }


    /**
     * Listens on org/locationRoleCompletedFeed/localId/classification for one location key and
     * parses snapshots the same way as the per-user listener. It passes isLoadMore true so rows
     * merge into what is shown, and it is skipped when there is no signed-in user or the key is
     * null or empty.
     */
    private void setCompletedTaskLocationListener(String localId) {
        final String org = DataUtils.getOrganization(getContext());
        if (Helper.getUser(getContext()) != null && Helper.getUserUid(getContext()) != null
                && localId != null && !localId.isEmpty()) {
            locationRef = Helper.clientOrgRef(getContext())
                    .child(org)
                    .child("locationRoleCompletedFeed")
                    .child(localId)
                    .child(getClassificationType());
            // Detaches any listener previously recorded for this reference before adding a new one
            // with the current page size.
            if (locationListenerMap.get(locationRef) != null)
                locationRef.removeEventListener((ValueEventListener) locationListenerMap.get(locationRef));
            Query query;
            // Entries are ordered by createdAt and only those with createdAt from 10000000 on are
            // returned. limitToLast then keeps the newest of those.
            query = locationRef.orderByChild("createdAt").startAt(10000000)
                    .limitToLast(10 * page);
            // Keeps this query's data synced in the local database cache.
            query.keepSynced(true);
            query.addValueEventListener(locationListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final ArrayList<String> nuggetIds = new ArrayList<String>();
                    final ArrayList<String> authors = new ArrayList<String>();
                    if (dataSnapshot.getValue() != null) {

                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            // Only map-valued children with a non-null "author" are used, and the
                            // child key is taken as the nugget id.
                            if (postSnapshot.getValue() != null && postSnapshot.getValue().getClass() == HashMap.class
                                    && postSnapshot.getValue() != null) {
                                if (((HashMap) postSnapshot.getValue()).containsKey("author") && ((HashMap) postSnapshot.getValue()).get("author") != null) {
                                    try {
                                        // A missing or non-Long createdAt throws here; the
                                        // exception is logged and the entry is kept without a
                                        // timestamp.
                                        long createdAt = (long) ((HashMap) postSnapshot.getValue()).get("createdAt");
                                        feedCreatedAt.put(postSnapshot.getKey(), createdAt);
                                    } catch (Exception e) {
                                        // don't break
                                        e.printStackTrace();
                                    }

                                    nuggetIds.add(postSnapshot.getKey());
                                    authors.add((String) ((HashMap) postSnapshot.getValue()).get("author"));
                                }
                            }

                        }

                        CompletedTaskIds completedTaskIds = new CompletedTaskIds();
                        completedTaskIds.setNuggetIds(nuggetIds);
                        completedTaskIds.setAuthorIds(authors);

                        // GET NUGGETS
                        fetchCompletedTasks(completedTaskIds, true);


                    } else {
                        // No ids are set on this holder, so fetchCompletedTasks takes its empty
                        // branch when the id list is null.
                        CompletedTaskIds completedTaskIds = new CompletedTaskIds();

                        // GET NUGGETS
                        fetchCompletedTasks(completedTaskIds, true);
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                }
            });
            // Recorded so removeLocationListeners can detach it and a later call for the same
            // reference can replace it.
            locationListenerMap.put(locationRef, locationListener);

        }
    }

    /**
     * Sorts ascending by feed timestamp, then reverses for newest first: 100, 300, 200 becomes
     * 100, 200, 300 and then 300, 200, 100. Because the sort is stable and then reversed, rows
     * with equal timestamps end up in the reverse of their incoming order.
     */
    protected void sortByCreatedAt(List<NuggetData> nuggetData) {
        Collections.sort(nuggetData, new Comparator<NuggetData>() {
            @Override
            public int compare(NuggetData u1, NuggetData u2) {
                Date date1 = new Date(u1.getNugget().getFeedCreatedAt());
                Date date2 = new Date(u2.getNugget().getFeedCreatedAt());
                return date1.compareTo(date2);
            }
        });
        Collections.reverse(nuggetData);
    }

    /**
     * With load-more and existing items, shown items with the same key are dropped, the new items
     * are appended and everything is re-sorted.
     * Otherwise the list is replaced.
     */
    protected void showNuggets(List<NuggetData> nuggets, boolean isLoadMore) {
        if (nuggets != null && !nuggets.isEmpty()) {
            if (isLoadMore) {
                if (completedNuggets != null && !completedNuggets.isEmpty()) {
                    for (NuggetData nuggetData : nuggets) {
                        // Walks backwards so that removing index i does not shift entries still to
                        // be checked.
                        for (int i = completedNuggets.size() - 1; i >= 0; i--) {
                            if (nuggetData.getNugget().getKey() != null && nuggetData.getNugget().getKey().equals(completedNuggets.get(i).getNugget().getKey()))
                                completedNuggets.remove(i);
                        }
                    }
                    // The merged list is re-sorted so location and per-user rows interleave by
                    // time.
                    completedNuggets.addAll(nuggets);
                    sortByCreatedAt(completedNuggets);
                } else {
                    // When nothing is shown yet, the first batch is adopted as is;
                    // setCompletedTaskData has already sorted it.
                    completedNuggets = nuggets;
                }
            } else {
                completedNuggets = nuggets;
            }
            showRecycler();
            if (adapter != null) {
                adapter.setItems(completedNuggets);
                adapter.notifyDataSetChanged();
            }
        } else {
            // An empty first page bumps page to 2 and re-queries the per-user node once with limit
            // 20. Later empty pages only show the empty state, with no further retry.
            showEmptyState();
            if (page == 1) {
                page++;
                // CHECK FOR LOAD MORE RESULTS
                setCompletedTaskListener();
            }
        }
    }

    /**
     * Hook for subclasses; the base version asks Helper to remove the nugget from the completed
     * list.
     */
    protected void removeCompletedTask(NuggetData data) {
        Helper.removeTaskFromCompletedList(getContext(), data.getNugget());
    }


    protected void showRecycler() {
        recyclerView.setVisibility(VISIBLE);
        this.emptyText.setVisibility(GONE);
    }

    /**
     * Protected so a subclass can supply its own empty text.
     */
    protected void setEmptyMessage() {
        if (emptyText != null)
            emptyText.setText(R.string.empty_completed_task_list);
    }

    /**
     * Does nothing while completedNuggets holds rows, so an empty load-more result or a timeout
     * leaves the existing rows visible.
     */
    protected void showEmptyState() {
        if (completedNuggets != null && completedNuggets.isEmpty()) {
            recyclerView.setVisibility(GONE);
            setEmptyMessage();
            if (emptyText != null)
                emptyText.setVisibility(VISIBLE);
        }
    }

    /**
     * Used for filter results: hides the loading card and progress bar and shows messageText.
     */
    protected void showFilterEmpty() {
        loadingCard.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        messageText.setVisibility(VISIBLE);

        setEmptyMessage();
    }

    protected FeedAdapter getAdapter() {
        return new FeedAdapter();

    }

    protected String getClassificationType() {
        return "tasklist";
    }


    /**
     * The base type "completedTasks" is also the child name read under the organization node in
     * setCompletedTaskListener; "finishedNewTasks" turns on the location listeners.
     */
    protected String getCompletedTaskType() {
        return "completedTasks";
    }

    public void hideFilterView() {
        if (filterLayout != null)
            filterLayout.setVisibility(GONE);
    }

    /**
     * Cancels the pending timeout and delayed message and detaches the mute, location and
     * per-user completed listeners. The host callback is dropped so it is not called after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTimeoutCallbacks();
        cancelDelayCallbacks();
        completedTaskListener = null;
        releaseMuteListeners();
        removeListeners();
        removeLocationListeners();

    }

    /**
     * Creates the FilterView once and reuses it. Saving with the comment-filter flag restores
     * completedNuggets and hides the overlay. Any other save shows loading, starts the 20-second
     * delay message and shows the overlay until onFilterRPCDataReceived supplies rows.
     */
    public void onFilteredClicked(String classificationType) {
        if (filterView == null)
            filterView = new FilterView(getContext());

        filterView.show(null, classificationType, false, new FilterListener() {
            @Override
            public void onSaveClicked(String locale, long addedOnStart,
                                      long addedOnEnd, List<String> authIds,
                                      String assignedTo, String classificationType,
                                      String orderBy, boolean clearFilters) {

            }

            @Override
            public void onSaveClicked(boolean isCommentFilter) {
                if (isCommentFilter) {
                    filterActive = false;
                    filterApplied = false;
                    hideAllLoading();
                    adapter.setItems(completedNuggets);
                    adapter.notifyDataSetChanged();
                    filterOverlay.setVisibility(GONE);
                } else {

                    showLoading();
                    scheduleDelayedMessage();
                    filterOverlay.setVisibility(VISIBLE);
                }

            }

            @Override
            public void onFilteredDataCancelled() {
                filterApplied = false;
            }

            @Override
            public void onFilterRPCDataReceived(ArrayList nuggets) {
                cancelDelayCallbacks();
                filteredNuggets = new ArrayList();
                if (nuggets != null) {
                    for (Object obj : nuggets) {
                        // Each RPC object is turned into a JSON tree and read back as a Nugget, so
                        // map-shaped results become typed objects.
                        JsonElement elem = new Gson().toJsonTree(obj);
                        Nugget nugget = GsonInstrumentation.fromJson(new Gson(), elem, Nugget.class);
                        // The key is taken from nuggetId so key-based lookups such as
                        // setNuggetMuted match these rows.
                        nugget.setKey(nugget.getNuggetId());
                        NuggetData nuggetData = new NuggetData();
                        nuggetData.setNugget(nugget);
                        filteredNuggets.add(nuggetData);
                        filterActive = true;
                        if (filteredNuggets.size() > 0)
                            hideAllLoading();
                        else
                            showFilterEmpty();
                        LogInstrumentation.d("issueFilterData", nugget.getName() + " " + nugget.isMuted());

                    }
                    // an empty result never enters the loop, so show the empty state here
                    if (nuggets.isEmpty()) {
                        filterActive = true;
                        showFilterEmpty();
                    }
                } else {
                    filterActive = true;
                    showFilterEmpty();
                }
                // The adapter shows the filtered list even when it is empty, and filterApplied is
                // set in every branch.
                adapter.setItems(filteredNuggets);
                adapter.notifyDataSetChanged();
                filterApplied = true;
            }
        });
    }

    /**
     * Adapter menu tap, which opens the delete confirmation for that row.
     */
    @Override
    public void onMoreClicked(NuggetData data, int position) {
        showDeleteDialog(data, position);
    }

    /**
     * Replaces any previous per-user listener with a query on org/getCompletedTaskType()/uid for
     * entries with createdAt of at least 10000000, keeping the newest 10*page of them. Results go
     * to fetchCompletedTasks with isLoadMore false, replacing the list; each larger page still
     * includes the newest rows of the smaller one. Does nothing without a signed-in user.
     */
    public void setCompletedTaskListener() {
        removeListeners();
        final String org = DataUtils.getOrganization(getContext());
        if (Helper.getUser(getContext()) != null && Helper.getUserUid(getContext()) != null) {
            completedRef = Helper.clientOrgRef(getContext())
                    .child(org)
                    .child(getCompletedTaskType())
                    .child(Helper.getUserUid(getContext()));
            Query query;
            // Both branches build the same query, so the task type changes only the path here.
            if (getCompletedTaskType() != null && !getCompletedTaskType().isEmpty() && getCompletedTaskType().equalsIgnoreCase("finishedNewTasks"))
                query = completedRef.orderByChild("createdAt").startAt(10000000)
                        .limitToLast(10 * page);
            else
                query = completedRef.orderByChild("createdAt").startAt(10000000)
                        .limitToLast(10 * page);
            query.keepSynced(true);
            // Fires once with the current data and again on every change, each time rebuilding the
            // whole list for the current page.
            query.addValueEventListener(completedListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final ArrayList<String> nuggetIds = new ArrayList<String>();
                    final ArrayList<String> authors = new ArrayList<String>();
                    if (dataSnapshot.getValue() != null) {

                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            if (postSnapshot.getValue() != null && postSnapshot.getValue().getClass() == HashMap.class
                                    && postSnapshot.getValue() != null) {
                                if (((HashMap) postSnapshot.getValue()).containsKey("author") && ((HashMap) postSnapshot.getValue()).get("author") != null) {
                                    try {
                                        long createdAt = (long) ((HashMap) postSnapshot.getValue()).get("createdAt");
                                        feedCreatedAt.put(postSnapshot.getKey(), createdAt);
                                    } catch (Exception e) {
                                        // don't break
                                        e.printStackTrace();
                                    }

                                    nuggetIds.add(postSnapshot.getKey());
                                    authors.add((String) ((HashMap) postSnapshot.getValue()).get("author"));
                                }
                            }

                        }

                        CompletedTaskIds completedTaskIds = new CompletedTaskIds();
                        completedTaskIds.setNuggetIds(nuggetIds);
                        completedTaskIds.setAuthorIds(authors);

                        // GET NUGGETS
                        fetchCompletedTasks(completedTaskIds, false);


                    } else {
                        CompletedTaskIds completedTaskIds = new CompletedTaskIds();

                        // GET NUGGETS
                        fetchCompletedTasks(completedTaskIds, false);
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Watches org/mutePref/uid/issue/nuggetId: any value there means muted, and no value means
     * unmuted. It is skipped when there is no organization, and any listener already recorded for
     * the same reference is detached before the new one is added.
     */
    protected void setMuteListener(String nuggetId) {
        final String org = DataUtils.getOrganization(getContext());
        if (org != null && !org.isEmpty()) {
            muteRef = Helper.clientOrgRef(getContext())
                    .child(org)
                    .child("mutePref")
                    .child(Helper.getUserUid(getContext()))
                    .child("issue").child(nuggetId);
            if (muteListenerMap != null && muteListenerMap.get(muteRef) != null)
                muteRef.removeEventListener((ValueEventListener) muteListenerMap.get(muteRef));
            muteRef.keepSynced(true);
            muteRef.addValueEventListener(muteListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The snapshot key is the last path segment, the nugget id, which
                    // setNuggetMuted matches against.
                    if (dataSnapshot.getValue() == null) {
                        setNuggetMuted(dataSnapshot.getKey(), false);
                    } else setNuggetMuted(dataSnapshot.getKey(), true);
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                }
            });
            if (muteListenerMap != null)
                muteListenerMap.put(muteRef, muteListener);
        }
    }


    /**
     * Implemented by the host Context to receive row taps with the tapped nugget and its author.
     */
    public interface CompletedTaskViewListener {

        void onCompleteTaskClicked(Nugget nugget, User author);

    }


}

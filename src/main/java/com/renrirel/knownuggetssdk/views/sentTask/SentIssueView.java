/*
 * Shows the signed-in user's own task-list nuggets as a paged, searchable and filterable feed read
 * from Firebase Realtime Database. Construction binds the views and wires search and the adapter.
 * It then attaches one shared child listener to a query for the last pageNumber*10 items, and
 * reads the newest matching item once to learn its createdAt. Each valid added child is recorded
 * in loadedNuggets, its author is fetched asynchronously, and it is wrapped as a Feed in feeds
 * with mute and status listeners attached; feeds is then sorted newest first and given to the
 * adapter unless filterActive says server filter results own it. Every listener is kept in a map,
 * so refresh and detach can remove it.
 */
package com.renrirel.knownuggetssdk.views.sentTask;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;


import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.OrgConfigCache;

import adapters2.FeedAdapter;

import bookmarks.BookmarkManager;


import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.activities.nugget.NuggetActivity;
import com.renrirel.knownuggetssdk.bus.events.FilterHighlightEvent;
import com.renrirel.knownuggetssdk.bus.events.RedDotBadgeEvent;
import com.renrirel.knownuggetssdk.customViews.CardButton;
import com.renrirel.knownuggetssdk.customViews.filterView.FilterView;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedWrapper;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.bookmark.BookmarksViewNew;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import androidx.core.util.Pair;

import filterstate.FilterListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The inflating Context must implement OnFeedInteractionListener; initView throws a
 * RuntimeException otherwise.
 */
@Instrumented
public class SentIssueView extends RelativeLayout {
    private ProgressBar progressBar;
    private EditText searchEditText;
    private TextView statusText, headerView;
    private CardButton refreshButton;
    private CardView retryLayout, loadMoreLayout, emptyLayout;
    private ImageView clearSearchIcon;
    public FeedAdapter feedAdapter;
    /**
     * Starts at 1 and only grows; loadNuggets asks for the last pageNumber*10 children, so page 3
     * requests 30 items in total, not items 21 to 30.
     */
    protected int pageNumber = 1;
    /**
     * Stays -1 until loadLatestTimestamp finds no items and sets it to 0; while it is 0, every
     * newly added nugget posts a bubble event.
     */
    protected int initialLoadState = -1;
    /**
     * createdAt of the newest nugget seen so far; 0 means not yet known, and then addNugget posts
     * bubbles only when initialLoadState is 0.
     */
    protected long lastCreatedAt = 0;
    private RecyclerView recyclerView;
    /**
     * Read from preferences in initView, default 6, and handed to the adapter on every unfiltered
     * refresh.
     */
    private int deadlineBuffer;
    private String classificationType = "general";
    /**
     * The unfiltered list owned by this view; while filterActive is true the adapter shows a
     * separate list and this one is only kept up to date.
     */
    public List<Feed> feeds = new ArrayList<>();
    /**
     * Delays hiding the load-more bar by one second; loadTimeoutHandler fires the 10-second load
     * error, filterTimeoutHandler the 20-second filter timeout.
     */
    private Handler hideDelayHandler = new Handler();
    private Handler loadTimeoutHandler = new Handler();
    private Handler filterTimeoutHandler = new Handler();

    /**
     * muteQuery and muteListener hold only the latest mute subscription; muteListeners keeps every
     * one of them so all can be detached.
     */
    private DatabaseReference muteQuery;
    private ValueEventListener muteListener;
    private HashMap<Query, ValueEventListener> muteListeners = new HashMap<>();
    private OnFeedInteractionListener feedListener;
    /**
     * Field initialisers run after the superclass constructor, so getContext() already returns the
     * inflating context here.
     */
    FilterView filterView = new FilterView(getContext());
    /**
     * While true, sortAndRefresh, updateMuteState and paging leave the adapter's list alone so
     * filter results stay on screen.
     */
    public boolean filterActive = false;
    /**
     * One listener object shared by every page query, so queryListeners may map several queries to
     * this same instance.
     */
    protected ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String s) {
            // Every child event switches to the loading look, schedules the load-more bar to hide,
            // and cancels the 10-second timeout because data has arrived.
            showStatus(true, false, false, false);
            hideLoadMore();
            resetPage();
            cancelLoadTimeout();
            // Only map-shaped values are parsed as nuggets; primitive or list values are skipped
            // without any status change.
            if (snapshot.getValue() != null && snapshot.getValue().getClass() == HashMap.class) {
                try {
                    Nugget nugget = snapshot.getValue(Nugget.class);
                    if (nugget != null) {
                        nugget.setKey(snapshot.getKey());
                        if (EntityValidators.isValidNugget(nugget)) {
                            nugget.setInSentTab(true);
                            addNugget(nugget);
                            setListenrForIssueStatus(nugget);
                        } else {
                            // An invalid nugget shows the empty state only while nothing has been
                            // loaded yet; otherwise it just clears the status views.
                            if (loadedNuggets != null && loadedNuggets.isEmpty()) {
                                showStatus(false, true, false, false);
                            } else {
                                showStatus(false, false, false, true);
                            }
                        }
                    }

                } catch (Exception e) {
                    // A parse failure is only logged, so the loading status set above stays on
                    // screen.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            if (snapshot.getValue() != null && snapshot.getValue().getClass() == HashMap.class) {
                try {
                    Nugget nugget = snapshot.getValue(Nugget.class);
                    // Unlike addition, removal also requires a classificationType before the
                    // nugget is matched by key.
                    if (nugget != null && nugget.getClassificationType() != null) {
                        nugget.setKey(snapshot.getKey());
                        removeNugget(nugget);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String s) {
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // A cancelled query clears the load-more bar and the pending timeout but shows no
            // error.
            hideLoadMore();
            cancelLoadTimeout();
        }
    };
    private List<Nugget> loadedNuggets=new ArrayList<>();

    protected HashMap<Query, ChildEventListener> queryListeners=new HashMap<>();
    protected HashMap<Query, ValueEventListener> statusListeners=new HashMap<>();

    public SentIssueView(Context context) {
        super(context);
        initView(context, null);
    }

    public SentIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public SentIssueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    private void bindViews(View itemView) {
        recyclerView = itemView.findViewById(ResourceIds.dh);
        progressBar = itemView.findViewById(ResourceIds.we);
        searchEditText = itemView.findViewById(ResourceIds.U4);
        statusText = itemView.findViewById(ResourceIds.cq);
        refreshButton = itemView.findViewById(ResourceIds.o0);
        retryLayout = itemView.findViewById(ResourceIds.o3);
        loadMoreLayout = itemView.findViewById(ResourceIds.k3);
        clearSearchIcon = itemView.findViewById(ResourceIds.S6);
        emptyLayout = itemView.findViewById(ResourceIds.s3);
        headerView = itemView.findViewById(ResourceIds.sn);
        // Detaches every page and status listener before reloading so no query is listened to
        // twice; pageNumber is kept, so a refresh reloads all pages reached so far.
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeQueryListeners();
                removeStatusListeners();
                loadNuggets();
                loadLatestTimestamp();
            }
        });

    }

    /**
     * Only the positive button has an effect: it writes the confirmed range into dateRange; the
     * negative and cancel handlers do nothing.
     */
    private void setupPickerListeners(final MaterialDatePicker picker, final Pair[] dateRange) {
        // Handle confirmation
        picker.addOnPositiveButtonClickListener(selection -> storeSelectedRange(dateRange, picker, (Pair) selection));

        // Handle cancel
        picker.addOnNegativeButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        picker.addOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * dateRange works as a one-element out-parameter; slot 0 receives the picker's current
     * selection, a Pair of start and end, and its start is logged.
     */
    private static void storeSelectedRange(Pair[] dateRange, MaterialDatePicker picker, Pair selection) {
        dateRange[0] = (Pair) picker.getSelection();
        LogInstrumentation.e("DateRangeText", "" + ((Pair) picker.getSelection()).first);

    }


    /**
     * Runs only while the hosting Activity is not finishing; the cast to Activity and any error
     * inside are caught and ignored.
     */
    private void showRemoveConfirmation(Feed feedToRemove) {
        try {
            if (!((Activity) getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(getContext(), ResourceIds3.Ec, ResourceIds3.j7, ResourceIds3.S1, ResourceIds3.T1, true, true,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onCancelClicked() {

                            }

                            @Override
                            public void onOkClicked() {
                                // On confirmation every notification posted by the app is
                                // cancelled, not only those tied to this feed.
                                cancelNotifications();
                                // Removed from the unfiltered list first, then from the adapter's
                                // filtered copy as well, since the adapter may be showing that
                                // list instead.
                                feeds.remove(feedToRemove);
                                if (feeds.isEmpty()) {
                                    showEmptyList();
                                } else {
                                    if (feedAdapter != null) {
                                        if (feedAdapter.getFilteredFeedItems() != null && !feedAdapter.getFilteredFeedItems().isEmpty() && feedToRemove != null) {
                                            feedAdapter.getFilteredFeedItems().remove(feedToRemove);
                                        }
                                        feedAdapter.notifyDataSetChanged();
                                    }
                                }

                                if (feedToRemove != null && feedToRemove.getNugget() != null) {
                                    // Only the "tasks" classification is also removed through
                                    // Helper; other types leave this view's lists only.
                                    if (feedToRemove.getNugget().getClassificationType() != null && feedToRemove.getNugget().getClassificationType().equalsIgnoreCase("tasks")) {
                                        Helper.removeNugget(getContext(), feedToRemove.getNugget(), "tasks");
                                    }
                                }


                            }
                        });

            }
        } catch (Exception e) {

        }
    }


    /**
     * Builds a bottom sheet with share and remove rows whose visibility depends on authorship,
     * privacy and status.
     */
    private void showFeedOptions(Feed feed, int position) {
        Activity context = ((Activity) getContext());

        final BottomSheetDialog dialog = new BottomSheetDialog(context, StringResourceIds.b);
        View view = context.getLayoutInflater().inflate(ResourceIds2.E0, null);

        dialog.setContentView(view);
        dialog.show();

        LinearLayout layoutShareFeed = view.findViewById(ResourceIds.ri);
        LinearLayout layoutRemove = view.findViewById(ResourceIds.t4);
        TextView textViewNuggetName = view.findViewById(ResourceIds.xd);
        TextView textViewAuthorName = view.findViewById(ResourceIds.wd);

        textViewNuggetName.setText(feed.getNugget().getName());
        textViewAuthorName.setText(feed.getNugget().getAuthorName());

        // Share rules: a private nugget authored by the current user can always be shared; any
        // other nugget cannot be shared once its status is closed or completed,
        // case-insensitively.
        if (feed.getNugget().isPrivate()) {
            if (Helper.getUser(getContext()) != null && Helper.getUserUid(getContext()).equals(feed.getNugget().getAuthor())) {
                layoutShareFeed.setVisibility(View.VISIBLE);
            } else if (feed.getNugget().getStatus()!=null && (feed.getNugget().getStatus().equalsIgnoreCase("closed") || feed.getNugget().getStatus().equalsIgnoreCase("completed"))) {
                layoutShareFeed.setVisibility(View.GONE);
            } else {
                layoutShareFeed.setVisibility(View.VISIBLE);
            }
        } else {
            // Restrict sharing for closed or completed tasks
            if (feed.getNugget().getStatus()!=null && (feed.getNugget().getStatus().equalsIgnoreCase("closed") || feed.getNugget().getStatus().equalsIgnoreCase("completed"))) {
                layoutShareFeed.setVisibility(View.GONE);
            } else {
                layoutShareFeed.setVisibility(View.VISIBLE);
            }

        }

        // Remove is offered only for the current user's own "tasks" nuggets that are not closed or
        // completed; every other case hides it.
        if (Helper.getUser(getContext()) != null && Helper.getUserUid(getContext()).equals(feed.getNugget().getAuthor()) && feed.getNugget().getClassificationType().equalsIgnoreCase("tasks")) {
            // Restrict removing closed or completed tasks
            if (feed.getNugget().getStatus()!=null && (feed.getNugget().getStatus().equalsIgnoreCase("closed") || feed.getNugget().getStatus().equalsIgnoreCase("completed"))) {
                layoutRemove.setVisibility(View.GONE);
            } else {
                layoutRemove.setVisibility(View.VISIBLE);
            }

        } else {
            layoutRemove.setVisibility(View.GONE);
        }



        layoutShareFeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (feedListener != null) {
                    // The third argument tells the listener whether to show the invite-people
                    // layout, which is true exactly when the nugget has an incident type.
                    if (feed.getNugget().getIncidentType() != null) {
                        feedListener.onShareClicked(feed, position, true);
                    } else {
                        feedListener.onShareClicked(feed, position, false);
                    }

                }
            }
        });
        layoutRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showRemoveConfirmation(feed);
            }
        });
    }


    private void showSearchMode() {

    }

    private void exitSearchMode() {

    }

    private void resetPage() {

    }


    /**
     * Any pending hide is cancelled before a new one is posted, so a burst of child events hides
     * the bar once, one second after the last event.
     */
    private void hideLoadMore() {
        if (hideDelayHandler != null) {
            cancelHideHandler();
            hideDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMoreLayout.setVisibility(View.GONE);
                }
            }, 1000);
        } else {
            loadMoreLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Sorts feeds by createdAt descending, so items created at 200 and 100 end up as [200, 100];
     * sorting only happens when an adapter exists.
     */
    private void sortAndRefresh() {
        showStatus(false, false, false, true);
        if (feeds.isEmpty()) {
            showEmptyList();
        } else {
            showList();
            if (feedAdapter != null) {
                Collections.sort(feeds, new Comparator<Feed>() {
                    @Override
                    public int compare(Feed o1, Feed o2) {
                        return new Date(o2.getCreatedAt()).compareTo(new Date(o1.getCreatedAt()));
                    }
                });
                // With a filter active, feeds is still sorted but the adapter keeps showing the
                // filter results.
                if (!filterActive) {
                    feedAdapter.setFeeds(feeds);
                    feedAdapter.setTodoPage(true);
                    feedAdapter.setDeadLineBuffer(deadlineBuffer);
                    feedAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Marks every feed whose nugget key matches taskId, then repaints the adapter only when no
     * filter is active.
     */
    private void updateMuteState(String taskId, boolean isMuted) {
        for (Feed feed : feeds) {
            //nugget with the id is found then update the mute status
            if (feed.getNugget().getKey().equals(taskId)) {
                feed.getNugget().setMuted(isMuted);
            }
        }
        if (!filterActive) {
            feedAdapter.setFeeds(feeds);
            feedAdapter.notifyDataSetChanged();
        }
    }


    private void setupAdapter() {
        feedAdapter = new FeedAdapter(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(feedAdapter);

        feedAdapter.setOnBottomReachedListener(new BookmarksViewNew.OnBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // Only a non-zero position that is a multiple of 10 (10, 20, ...) loads another
                // page; position 15 or 0 does nothing. Items already loaded that come back in the
                // larger query are skipped by the containment checks in addNugget and setFeedItem.
                if (position % 10 == 0 && position != 0 && !filterActive) {
                    pageNumber++;
                    loadNuggets();
                }
            }
        });
        feedAdapter.setListener(new FeedAdapter.FeedItemListener() {
            @Override
            public void onFeedItemClicked(Feed feed, int position) {
                // The open event is recorded first, and a bundle is built from the feed's nugget,
                // author, bookmark and like flags.
                Helper.recordNuggetOpenEvent(getContext(), feed.getNugget().getKey(), "FeedView");
                Bundle bundle = new Bundle();
                bundle.putSerializable("nugget", feed.getNugget());
                bundle.putSerializable("author", feed.getAuthor());
                bundle.putBoolean("isFav", feed.isBookmarked());
                bundle.putBoolean("isLiked", feed.isLiked());
                bundle.putBoolean("isFromFeed", false);
                bundle.putString("classificationType", feed.getNugget().getClassificationType());

                // Copies feed-level timestamps onto the nugget, so the opened screen receives them
                // inside the serialized nugget.
                if (feed.getNugget() != null) {
                    feed.getNugget().setFeedCreatedAt(feed.getCreatedAt());
                    feed.getNugget().setFeedAgreedAt(feed.getFeedAgreedAt());
                    feed.getNugget().setFeedConsumedAt(feed.getConsumedAt());
                }

                // Quiz and task-list types open NuggetActivity with bundle as its extras; every
                // other type is routed by NuggetNavigator using its type string.
                if (feed.getNugget().getType().equals("quiz")
                        || feed.getNugget().getType().equals("tasklist") || feed.getNugget().getType().equals("tasklist_shared")) {
                    Intent intent = new Intent(getContext(), NuggetActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("nugget", feed.getNugget());
                    bundle1.putSerializable("author", feed.getAuthor());
                    bundle1.putBoolean("isFav", feed.isBookmarked());
                    bundle1.putBoolean("isLiked", feed.isLiked());
                    bundle1.putBoolean("isFromFeed", true);
                    bundle1.putString("classificationType", classificationType);
                    intent.putExtras(bundle);
                    getContext().startActivity(intent);
                } else {
                    NuggetNavigator.openNugget(getContext(), feed.getNugget().getType(), bundle);
                }
            }

            @Override
            public void onLongClicked(Feed feed, int position) {
                // reporting issue should not be longlicked
                if (!Config.isIncidentType(feed.getNugget().getType())) {
                    showFeedOptions(feed, position);
                }
            }

            @Override
            public void onMoreButtonClicked(Feed feed, int position) {
                showFeedOptions(feed, position);
            }
        });
    }

    /**
     * Filters on lowercase text. Text that is only whitespace, such as "  ", leaves the current
     * filter unchanged, while empty text runs the filter with "".
     */
    private void setupSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (feedAdapter != null) {
                    if (editable.toString().length() > 0) {
                        if (!editable.toString().trim().isEmpty())
                            feedAdapter.getFilter().filter(editable.toString().toLowerCase());
                    } else {
                        feedAdapter.getFilter().filter(editable.toString().toLowerCase());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon tracks the trimmed text, so whitespace alone counts as empty.
                if (charSequence.toString().trim().isEmpty()) {
                    exitSearchMode();
                    clearSearchIcon.setVisibility(GONE);
                } else {
                    showSearchMode();
                    clearSearchIcon.setVisibility(VISIBLE);
                }

            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Consumes only the search action; other IME actions return false and get default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (feedAdapter != null) {
                        if (!searchEditText.getText().toString().trim().isEmpty())
                            feedAdapter.getFilter().filter(searchEditText.getText().toString().toLowerCase());
                    }
                    return true;

                }
                return false;
            }
        });

        clearSearchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the watcher above, which filters by "" and hides this
                // icon.
                searchEditText.setText("");
            }
        });
    }

    /**
     * Deduplicates by loadedNuggets.contains, then resolves the author asynchronously. Bubble
     * example: with lastCreatedAt 1000, a nugget at 1500 posts a bubble and moves lastCreatedAt to
     * 1500, and a later one at 1200 posts nothing; while initialLoadState is 0, every new nugget
     * posts.
     */
    private void addNugget(Nugget nugget) {
         if(!loadedNuggets.contains(nugget)){
            loadedNuggets.add(nugget);
            onChildAdded(nugget);
            if (initialLoadState == 0 ||(lastCreatedAt!= 0 && nugget.getCreatedAt()>lastCreatedAt)) {
                postBubbleEvent(nugget.getClassificationType());
                lastCreatedAt = nugget.getCreatedAt();
            }
        }else
             showStatus(false, false, false, true);
    }

    /**
     * Drops the nugget from loadedNuggets so it can be added again later, then removes its Feed by
     * key.
     */
    private void removeNugget(Nugget nugget) {
        if (nugget != null) {
            if (loadedNuggets != null && !loadedNuggets.isEmpty()) {
                loadedNuggets.remove(nugget);
            }
            onChildRemoved(nugget);
        }
    }


    /**
     * The only status that shows the refresh button, so after a load timeout the user can reattach
     * the listeners.
     */
    private void showErrorStatus() {
        emptyLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        refreshButton.setVisibility(VISIBLE);
        statusText.setText(ResourceIds3.Mb);
        if (headerView != null)
            headerView.setVisibility(GONE);
    }

    /**
     * Order matters: loading status first, then the page listener, the newest-timestamp read, and
     * a 10-second timeout that shows the error state unless a child event, a cancellation or an
     * empty result cancels it first.
     */
    private void getAllFeeds() {
        showStatus(true, false, false, false);
        loadNuggets();
        loadLatestTimestamp();
        startLoadTimeout();
    }



    /**
     * Nothing is added when the nugget is invalid or the adapter is missing; a new Feed gets a
     * mute listener before it joins feeds, and the list is shown again if it was hidden by the
     * empty state.
     */
    private void setFeedItem(FeedWrapper wrapper) {
        Nugget nugget = wrapper.getNugget();
        User author = wrapper.getUser();

        if (EntityValidators.isValidNugget(nugget)) {
            if (feedAdapter != null) {
                final Feed feed = new Feed(nugget, author, false, false, false, 0,
                        nugget.getClassificationType(), nugget.getCreatedAt(), 0);

                if (!feeds.contains(feed)) {
                    if (recyclerView != null && recyclerView.getVisibility() == GONE) {
                        showList();
                    }
                    setMuteListener(feed.getNugget().getKey());
                    feeds.add(feed);
                    feedAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }


    /**
     * Each call replaces muteQuery and muteListener, and every listener is also kept in
     * muteListeners so that all of them can be detached later.
     * Nothing happens without an organisation.
     */
    private void setMuteListener(String nuggetUid) {
        String org = DataUtils.getOrganization(getContext());
        if (org != null && !org.isEmpty()) {
            // Subscribes to clientOrg/org/mutePref/userUid/issue/nuggetUid and keeps that path
            // synced locally.
            muteQuery = Helper.clientOrgRef(getContext()).child(org).child("mutePref").
                    child(Helper.getUserUid(getContext())).child("issue").child(nuggetUid);
            muteQuery.keepSynced(true);

            muteListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    //Ignored
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Any stored value means muted and a missing value means unmuted; the snapshot
                    // key is the nugget key because the reference ends at nuggetUid.
                    if (dataSnapshot.getValue() == null) {
                        updateMuteState(dataSnapshot.getKey(), false);
                    } else {
                        updateMuteState(dataSnapshot.getKey(), true);
                    }
                }
            };
            muteQuery.addValueEventListener(muteListener);
            // If an equal reference already had a listener, the older one is detached, so each
            // nugget keeps a single mute listener.
            ValueEventListener previousMute = muteListeners.put(muteQuery, muteListener);
            if (previousMute != null) {
                muteQuery.removeEventListener(previousMute);
            }
        }
    }

    /**
     * Builds a date-range picker with default constraints and shows it on the activity's fragment
     * manager; an IllegalArgumentException while building or showing is ignored and no picker
     * appears.
     */
    private void setupRangePickerDialog(final Pair[] dateRange) {
        MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();
        builder.setTitleText(StringResourceIds.c);

        CalendarConstraints.Builder calenderConstraints = new CalendarConstraints.Builder();

        try {
            builder.setCalendarConstraints(calenderConstraints.build());
            MaterialDatePicker materialDatePicker = builder.build();
            setupPickerListeners(materialDatePicker, dateRange);

            materialDatePicker.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), materialDatePicker.toString());
        } catch (IllegalArgumentException e) {

        }


    }

    /**
     * Fills the caller's list asynchronously, after this method has returned. Example: {a: {name
     * "B", isActive true}, b: {name "A", isActive true}, c: {name "C", isActive false}} yields [A
     * (id b), B (id a)]; entries without a Boolean isActive or a non-empty name are skipped.
     */
    private void setLocationSpinner(ArrayList<ConfigLocation> locations) {
        Task task = OrgConfigCache.getConfigLocations(getContext());
        task.continueWith(new Continuation() {
            @Override
            public Object then(final Task task) {
                if (task.getResult() != null && task.getResult() != null) {
                    HashMap<String, Object> data = (HashMap<String, Object>) task.getResult();
                    for (String key : data.keySet()) {
                        if (data.containsKey(key) && data.get(key) instanceof HashMap) {
                            HashMap<String, Object> item = (HashMap<String, Object>) data.get(key);
                            if (item.containsKey("name") && item.get("name") instanceof String && !((String) item.get("name")).isEmpty()) {
                                //In case location name is present and not null or string empty


                                ConfigLocation configLocation = new ConfigLocation();
                                configLocation.setName((String) item.get("name"));
                                configLocation.setId(key);
                                if (item.containsKey("isActive") && item.get("isActive") instanceof Boolean) {
                                    boolean isActive = (boolean) item.get("isActive");
                                    if (!locations.contains(configLocation) && isActive) {
                                        locations.add(configLocation);
                                    }
                                }


                            }
                        }
                    }


                    // Sorting is by name with String.compareTo, so it is case-sensitive and
                    // uppercase names come before lowercase ones.
                    if (locations != null && locations.size() > 0) {
                        Collections.sort(locations, new Comparator<ConfigLocation>() {
                            @Override
                            public int compare(ConfigLocation o1, ConfigLocation o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        });
                    }


                }


                return null;

            }
        });
    }


    /**
     * Detaches the latest subscription and then every recorded one, and clears the map so a later
     * setMuteListener starts from empty.
     */
    private void removeMuteListener() {
        if (muteQuery != null && muteListener != null) {
            muteQuery.removeEventListener(muteListener);
        }
        for (Query key : muteListeners.keySet()) {
            key.removeEventListener(muteListeners.get(key));
        }
        muteListeners.clear();
    }

    private void releaseFilter() {
        if (filterView != null) {
            filterView.resetFilters();
        }
    }

    private void showNoResultsText() {
        statusText.setText(ResourceIds3.n7);
    }

    /**
     * After 10 seconds without data, shows the error state with the refresh button.
     */
    private void startLoadTimeout() {
        loadTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showStatus(false, false, true, false);
                cancelLoadTimeout();
            }
        }, 10 * 1000);
    }

    private void showList() {
        showStatus(false, false, false, true);
        if (recyclerView != null) {
            recyclerView.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the retry layout as well, so only the empty status remains visible.
     */
    private void showEmptyList() {
        showStatus(false, true, false, false);
        if (recyclerView != null) {
            recyclerView.setVisibility(GONE);
        }
        if (retryLayout != null) {
            retryLayout.setVisibility(GONE);
        }
    }

    /**
     * Order matters: the listener check comes before inflation, and the adapter is created before
     * getAllFeeds because child events write to feedAdapter. The deadline buffer is stored as a
     * long preference and narrowed to int.
     */
    private void initView(Context context, AttributeSet attrs) {
        if (context instanceof OnFeedInteractionListener) {
            feedListener = (OnFeedInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFeedInteractionListener");
        }

        View view = LayoutInflater.from(context).inflate(ResourceIds2.m5, this, true);
        bindViews(view);
        setBackgroundColor(Color.parseColor("#FFFFFF"));

        setupSearch();
        setupAdapter();
        deadlineBuffer = PrefsStore.getLongPrefOrDefault(context, "Knownuggets", "task_deadline_buffer", 6L).intValue();

        getAllFeeds();
    }

    /**
     * "general" posts a HOME bubble and "training" a LEARN red dot; any other value, and null,
     * posts nothing.
     */
    protected void postBubbleEvent(String classificationType) {

        if (classificationType != null) {
            if (classificationType.equalsIgnoreCase("general")) {
                EventBus.getDefault().post(new BubbleEvent("HOME", true));
            } else if (classificationType.equalsIgnoreCase("tasklist")) {
                // Task lists get no badge
            } else if (classificationType.equalsIgnoreCase("training")) {
                EventBus.getDefault().post(new RedDotBadgeEvent("LEARN", true));
            }
        }
    }


    /**
     * Only the first true flag takes effect, in the order loading, empty, error, nothing; for
     * example (false, true, true, false) shows empty, and all false changes nothing.
     */
    protected void showStatus(boolean isLoading, boolean isEmpty, boolean isError, boolean isNothing) {
        if (isLoading) {
            showLoadingStatus();
        } else if (isEmpty) {
            showEmptyStatus();
        } else if (isError) {
            showErrorStatus();
        } else if (isNothing) {
            showNothing();
        }
    }

    /**
     * The four incident types must match exactly, while shared_task matches ignoring case; only
     * these nuggets get status listeners.
     */
    protected boolean isIncidentNugget(Nugget nugget) {
        return nugget.getType().equals("incident-audio-only")
                || nugget.getType().equals("incident-image-text")
                || nugget.getType().equals("incident-text-only")
                || nugget.getType().equals("incident-video-only") || nugget.getType().equalsIgnoreCase("shared_task");
    }

    protected void cancelLoadTimeout() {
        if (loadTimeoutHandler != null) {
            loadTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Applies the same rules as the internal search watcher, for callers that drive filtering from
     * outside this view.
     */
    public void afterFilterTextChanged(Editable editable) {
        if (feedAdapter != null) {
            if (editable.toString().length() > 0) {
                if (!editable.toString().trim().isEmpty())
                    feedAdapter.getFilter().filter(editable.toString().toLowerCase());
            } else {
                feedAdapter.getFilter().filter(editable.toString().toLowerCase());
            }
        }
    }

    public void afterTextChanged(String text) {
        if (feedAdapter != null) {
            if (text.toString().length() > 0) {
                if (!text.toString().trim().isEmpty())
                    feedAdapter.getFilter().filter(text.toString().toLowerCase());
            } else {
                feedAdapter.getFilter().filter(text.toString().toLowerCase());
            }
        }
    }

    protected void loadLatestTimestamp() {
        String orgUid = DataUtils.getOrganization(getContext());

        // Orders the user's task-list nuggets by author and keeps only the last one; children with
        // equal author values are ordered by key.
        final Query query =
                Helper.clientOrgRef(getContext())
                        .child(orgUid).child("nuggets").child("tasklist")
                        .orderByChild("author").equalTo(Helper.getUserUid())
                        .limitToLast(1);

        query.keepSynced(true);
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing the listener on its first callback turns it into a one-time read while
                // still using keepSynced.
                query.removeEventListener(this);
                // No items at all counts as a finished initial load: bubbles are enabled for every
                // later addition and the empty state is shown.
                if (dataSnapshot.getValue() == null) {
                    initialLoadState = 0;
                    cancelLoadTimeout();
                    showStatus(false, true, false, false);
                } else {
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        if (dataSnapshot1 != null) {
                            try {
                                if (dataSnapshot1.getValue() != null && dataSnapshot1.getValue().getClass() == HashMap.class) {
                                    FeedItemModel feedItemModel = dataSnapshot1.getValue(FeedItemModel.class);
                                    if (feedItemModel != null) {
                                        lastCreatedAt = feedItemModel.getCreatedAt();
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                query.removeEventListener(this);
            }
        });
    }

    protected void loadNuggets() {
        String orgUid = DataUtils.getOrganization(getContext());

        // The limit grows with the page, so page 2 asks for the last 20 items; each call attaches
        // the shared child listener to a new query, and earlier page queries stay attached until
        // refresh or detach.
        Query query =
                Helper.clientOrgRef(getContext())
                        .child(orgUid).child("nuggets").child("tasklist")
                        .orderByChild("author").equalTo(Helper.getUserUid())
                        .limitToLast(pageNumber * 10);

        query.keepSynced(true);

        // The load-more bar appears only from the second page on; hideLoadMore removes it once
        // children arrive.
        if (pageNumber > 1) {
            showLoadMore();
        }
        query.addChildEventListener(childEventListener);
        if(queryListeners!=null) {
            queryListeners.put(query, childEventListener);
        }

    }

    protected void showLoadMore() {
        loadMoreLayout.setVisibility(VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Resets the filter and detaches page, status and mute listeners along with the pending
        // hide, so callbacks stop reaching this view.
        super.onDetachedFromWindow();
        releaseFilter();
        removeQueryListeners();
        removeStatusListeners();
        cancelHideHandler();
        removeMuteListener();
    }

    private void cancelHideHandler() {
        if (hideDelayHandler != null) {
            hideDelayHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The map is cleared only after every listener is removed, so refresh starts with no attached
     * page queries.
     */
    private void removeQueryListeners() {
        if (queryListeners != null && !queryListeners.isEmpty()) {
            for (Query Key : queryListeners.keySet()) {
                if (queryListeners.get(Key) != null) {
                    Key.removeEventListener(queryListeners.get(Key));
                }
            }
            queryListeners.clear();
        }
    }

    private void removeStatusListeners(){
        if (statusListeners != null && !statusListeners.isEmpty()) {
            for (Query key : statusListeners.keySet()) {
                if (statusListeners.get(key) != null) {
                    key.removeEventListener(statusListeners.get(key));
                }
            }
            statusListeners.clear();
        }
    }


    /**
     * One-time read of nuggets/classificationType/nuggetId in the organisation. The result is the
     * nugget merged with the feed item's timestamps and flags, or null after removing a bookmark
     * when no data exists. Parse errors fault the task.
     */
    public Task getNugget(final Context context, final String nuggetId, final FeedItemModel feedItemModel, String classificationType) {
        String orgUid = DataUtils.getOrganization(context);

        Query ref = Helper.clientOrgRef(context).child(orgUid)
                .child("nuggets")
                .child(classificationType)
                .child(nuggetId);

        ref.keepSynced(true);

        final TaskCompletionSource source = new TaskCompletionSource();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    try {
                        Nugget nugget = dataSnapshot.getValue(Nugget.class);
                        if (nugget != null) {
                            nugget.setKey(dataSnapshot.getKey());
                            nugget.setFeedCreatedAt(feedItemModel.getCreatedAt());
                            nugget.setFeedAgreedAt(feedItemModel.getAgreedAt());
                            // A positive consumedAt means consumed; 0 or less means not.
                            nugget.setConsumedInFeed(feedItemModel.getConsumedAt() > 0);
                            nugget.setBookmarkedInFeed(feedItemModel.isBookmarked());
                            nugget.setLikedInFeed(feedItemModel.isLiked());
                            nugget.setFeedRefreshedAt(feedItemModel.getRefreshedAt());
                        }
                        source.setResult(nugget);
                    } catch (DatabaseException databaseException) {
                        source.setError(databaseException);
                    } catch (NullPointerException npe) {
                        source.setError(npe);
                    }
                } else {
                    BookmarkManager.removeBookmarkByKey(context, nuggetId);
                    source.setResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    // setError throws IllegalStateException if the task has already completed;
                    // that case is ignored.
                    source.setError(databaseError.toException());
                } catch (IllegalStateException ise) {

                }
            }
        });

        return source.getTask();
    }


    /**
     * Builds no feed when the author lookup faults or is cancelled; otherwise it sets the author
     * name from first and last name, adds the feed, tells the listener, and re-sorts.
     */
    public void onChildAdded(final Nugget nugget) {
        Task task = Helper.getUser(getContext(), nugget.getAuthor());
        task.continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.isFaulted() || task.isCancelled()) {
                } else {
                    FeedWrapper feedWrapper = new FeedWrapper();
                    feedWrapper.setNugget(nugget);
                    User author = (User) task.getResult();
                    feedWrapper.setUser(author);
                    feedWrapper.getNugget().setAuthorName(author.getFirstName() + " " + author.getLastName());
                    setFeedItem(feedWrapper);
                    if (feedListener != null)
                        feedListener.nuggetLoaded();
                    sortAndRefresh();
                }
                return null;
            }
        });
    }

    /**
     * Marks as read and replaces the nugget in the first valid feed with the same key; it stops
     * there, so later duplicates are untouched.
     */
    public void onChildChanged(Nugget nugget) {
        if (feedAdapter != null) {
            int i = 0;
            for (Feed feed : feeds) {
                if (EntityValidators.isValidNugget(feed.getNugget())) {
                    if (feed.getNugget().getKey().equals(nugget.getKey())) {
                        feed.setRead(true);
                        feed.setNugget(nugget);
                        feeds.set(i, feed);
                        feedAdapter.notifyDataSetChanged();
                        return;
                    }
                }
                i++;
            }
        }
    }


    /**
     * Returning or breaking right after feeds.remove(i) keeps the enhanced for loop from iterating
     * a modified list. When the list becomes empty, the empty view is shown and the filtered copy
     * is left as it was.
     */
    public void onChildRemoved(Nugget nugget) {
        if (feedAdapter != null) {
            int i = 0;
            for (Feed feed : feeds) {
                if (feed.getNugget().getKey().equals(nugget.getKey())) {
                    Feed ff = feeds.get(i);
                    feeds.remove(i);
                    if (feeds.isEmpty()) {
                        showEmptyList();
                        return;
                    }
                    if (feedAdapter.getFilteredFeedItems() != null && !feedAdapter.getFilteredFeedItems().isEmpty() && ff != null) {
                        feedAdapter.getFilteredFeedItems().remove(ff);
                    }
                    feedAdapter.notifyDataSetChanged();
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Filters with the given string as it is, without lowercasing, and only when the search box
     * holds non-blank text.
     */
    public void onEditorAction(String removeProgress) {
        if (feedAdapter != null) {
            if (!searchEditText.getText().toString().trim().isEmpty())
                feedAdapter.getFilter().filter(removeProgress);
        }
    }

    /**
     * Toggles the clear icon from the trimmed text, the same rule the internal watcher uses.
     */
    public void onFilterTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (charSequence.toString().trim().isEmpty()) {
            exitSearchMode();
            clearSearchIcon.setVisibility(GONE);
        } else {
            showSearchMode();
            clearSearchIcon.setVisibility(VISIBLE);
        }
    }

    public void onFilteredClicked(String type) {
        filterView.show(null, type, false, new FilterListener() {
            @Override
            public void onSaveClicked(String type, long startTime, long endTime, List<String> tag, String sortField, String issueIdText, String hashtag, boolean removeProgress) {

            }

            @Override
            public void onSaveClicked(boolean removeProgress) {
                if (removeProgress) {
                    filterActive = false;
                    showNothing();
                    feedAdapter.setFeeds(feeds);
                } else {
                    showLoadingStatus();
                    setFilterTimeOutHandler();
                }
            }

            @Override
            public void onFilterRPCDataReceived(ArrayList resp) {
                // Data arrived, so the timeout is cancelled before the response is parsed.
                removeFilterTimeOutHandler();
                ArrayList<Feed> filteredFeeds = new ArrayList<>();

                if (resp != null) {
                    for (Object item : resp) {

                        // Each item goes through a Gson JSON tree into a Nugget whose key comes
                        // from nuggetId, and is wrapped in a Feed with an empty User.
                        JsonElement jsonElement = new Gson().toJsonTree(item);
                        Nugget nugget = GsonInstrumentation.fromJson(new Gson(), jsonElement, Nugget.class);
                        nugget.setKey(nugget.getNuggetId());


                        Feed feed = new Feed(nugget, new User(), true,
                                true, true, nugget.getConsumeTime(), nugget.getClassificationType(), nugget.getCreatedAt(), nugget.getFeedRefreshedAt());
                        feed.setConsumedAt(nugget.getConsumeTime());
                        filteredFeeds.add(feed);
                        LogInstrumentation.d("issueFilterData", nugget.getName() + " " + nugget.isMuted());

                    }
                    // An empty result still activates the filter and shows the empty status, which
                    // in filter mode shows the header instead of the empty layout.
                    filterActive = true;
                    if (filteredFeeds.size() > 0) {
                        showNothing();
                    } else {
                        showEmptyStatus();
                    }
                } else {
                    // A null response still counts as an active filter and shows the empty state.
                    filterActive = true;
                    showEmptyStatus();
                }
                feedAdapter.setFeeds(filteredFeeds);
            }

            @Override
            public void onFilteredDataCancelled() {

            }
        });

    }

    public void onTextChanged(String charSequence) {
        if (charSequence.toString().trim().isEmpty()) {
            exitSearchMode();
            clearSearchIcon.setVisibility(GONE);
        } else {
            showSearchMode();
            clearSearchIcon.setVisibility(VISIBLE);
        }
    }

    public void removeFilterTimeOutHandler() {
        if (filterTimeoutHandler != null) {
            filterTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    public void scrollListToFirst() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * After 20 seconds without a filter response, this clears filterActive, posts a highlight-off
     * event for "issue", shows a message and cancels the load timeout.
     */
    public void setFilterTimeOutHandler() {
        if (filterTimeoutHandler != null) {
            filterTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNothing();
                    filterActive = false;
                    EventBus.getDefault().post(new FilterHighlightEvent(false, "issue"));
                    AlertDialogHelper.showMessageDialog(getContext(), getContext().getString(ResourceIds3.Bb));
                    cancelLoadTimeout();
                }
            }, 20 * 1000);
        }
    }

    /**
     * Only incident-style nuggets get a listener on their status child; a newer listener for an
     * equal reference replaces and detaches the previous one.
     */
    protected void setListenrForIssueStatus(final Nugget nugget) {
        if (nugget != null && isIncidentNugget(nugget)) {
            String org = DataUtils.getOrganization(getContext());
            DatabaseReference ref = Helper.clientOrgRef(getContext()).child(org).child("nuggets").child(nugget.getClassificationType()).
                    child(nugget.getKey()).child("status");
            ref.keepSynced(true);

            ValueEventListener statusListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A deleted status is ignored; otherwise the string value is copied onto the
                    // nugget and its feed entry is replaced.
                    if (dataSnapshot.getValue() != null) {
                        nugget.setStatus((String) dataSnapshot.getValue());
                        onChildChanged(nugget);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            };
            if(statusListeners!=null) {
                ValueEventListener previous = statusListeners.put(ref, statusListener);
                if (previous != null) {
                    ref.removeEventListener(previous);
                }
            }
            ref.addValueEventListener(statusListener);

        }
    }

    /**
     * In filter mode the header is shown and the empty layout hidden; otherwise the empty layout
     * is shown. The refresh button is hidden either way.
     */
    public void showEmptyStatus() {
        if (filterActive) {
            if (headerView != null)
                headerView.setVisibility(VISIBLE);
            emptyLayout.setVisibility(GONE);
        } else {
            emptyLayout.setVisibility(VISIBLE);
        }

        progressBar.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        refreshButton.setVisibility(GONE);
        showNoResultsText();
    }

    public void showLoadingStatus() {
        emptyLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        statusText.setVisibility(VISIBLE);
        refreshButton.setVisibility(GONE);
        statusText.setText(ResourceIds3.p6);
        if (headerView != null)
            headerView.setVisibility(GONE);
    }

    /**
     * Hides every status view and leaves the list's own visibility unchanged.
     */
    public void showNothing() {
        emptyLayout.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        statusText.setVisibility(GONE);
        refreshButton.setVisibility(GONE);
        if (headerView != null)
            headerView.setVisibility(GONE);
    }

    public void showRetryLayout() {
        retryLayout.setVisibility(GONE);
    }

    public void showToast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }


    /**
     * Implemented by the host context; nuggetLoaded fires once per feed item added after its
     * author has been resolved.
     */
    public interface OnFeedInteractionListener {

        void nuggetLoaded();

        void onShareClicked(Feed feed, int position, boolean showInvitePeopleLayout);

    }


    public interface OnBottomReachedListener {
        void onBottomReached(int position);
    }
}

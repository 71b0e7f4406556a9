/*
 * A RelativeLayout that shows one classification of the user's feed (general, tasks, tasklist,
 * training or sop) as a list fed by realtime-database queries. init reads the styled attributes,
 * inflates and binds the views, builds the adapter and then attaches a paged child listener and a
 * one-shot newest-item query. Each added child becomes a FeedItemModel; its nugget and author are
 * fetched through chained Bolts tasks, and the resulting Feed joins feedItems before initList
 * sorts it and hands it to the adapter. feedItems, receivedModels, lastCreatedAt and page are
 * shared by these callbacks, and badge events go out on the EventBus as read state changes.
 * Search, category selection and the issue filter change what the adapter shows, three Handlers
 * run the loading, retry and filter timeouts, and onDetachedFromWindow detaches listeners.
 */
package com.renrirel.knownuggetssdk.views.feed;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters2.FeedAdapter;
import adapters2.FeedHeaderAdapter;
import adapters2.SocialFeedAdapter;

import org.greenrobot.eventbus.EventBus;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.StyleableAttrs;
import com.renrirel.knownuggetssdk.AnalyticsHelper;
import com.renrirel.knownuggetssdk.activities.nugget.NuggetActivity;
import com.renrirel.knownuggetssdk.bus.events.EditTextEvent;
import com.renrirel.knownuggetssdk.bus.events.FilterHighlightEvent;
import com.renrirel.knownuggetssdk.bus.events.RPCsearchEvent;
import com.renrirel.knownuggetssdk.bus.events.RedDotBadgeEvent;
import com.renrirel.knownuggetssdk.bus.events.ToDoBadgeEvent;
import com.renrirel.knownuggetssdk.customViews.CardButton;
import com.renrirel.knownuggetssdk.customViews.filterView.FilterView;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedWrapper;
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedDetailActivity;
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedMultiMediaView;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.PreferencesMirror;
import com.renrirel.knownuggetssdk.views.categories.KNCategories;
import com.renrirel.knownuggetssdk.views.categories.KNCategoriesRPCHelper;
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData;
import com.renrirel.knownuggetssdk.views.nugget.NuggetView;
import com.renrirel.knownuggetssdk.views.pinnedView.NewPinnedFeedAdapter;
import com.renrirel.knownuggetssdk.views.search.SearchDbHelper;
import com.renrirel.knownuggetssdk.views.superHome.SuperHomeHeaderView;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import categoryapi.CategoriesLoader;
import filterstate.FilterListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class RecyclerViewFeed extends RelativeLayout {

    /**
     * Page counter for the feed query. attachFeedListener asks for the last page * 10 children, so
     * page 3 requests 30. onBottomReached raises it and resetFeedsForCategoryList sets it back to
     * 1.
     */
    protected int page = 1;

    protected RecyclerView recyclerView;

    protected ProgressBar progressBar;

    /**
     * createdAt of the newest item seen, used to decide whether an added or changed child is newer
     * and should raise a badge. 0 means no value is known yet; attachUserFeedListener seeds it
     * from the latest child.
     */
    protected long lastCreatedAt = 0;

    protected CardView loadingCard;

    protected TextView statusText;

    protected CardButton retryButton;

    /**
     * Read from preferences only for tasklist (default 6) and passed to the adapter in initList;
     * other classifications leave it at 0.
     */
    protected long deadlineBuffer;

    protected CardView retryLayout;

    protected CardView emptyCard;

    /**
     * Most recent listener from setMuteListener, paired with muteRef. Each call overwrites both,
     * while muteListeners keeps every pair so all of them can be detached.
     */
    private ValueEventListener muteListener;

    /**
     * Options sheet built by showFeedOptions. Added, changed and removed children dismiss it so
     * that it never acts on an item that has just changed.
     */
    private BottomSheetDialog bottomSheet;

    protected List pendingItems = new ArrayList();

    protected EditText searchInput;

    /**
     * Feed category from the classification attribute, general when the attribute is unset. It
     * picks the database path, the badge target, the empty text and several branches below.
     */
    protected String classification = "general";

    /**
     * From the NewPinnedView attribute. When true, releaseListeners keeps feedListener, the
     * analytics category says pinned, and categories are not loaded.
     */
    protected boolean isPinnedView = false;

    protected RelativeLayout headerLayout;

    public interface OnBottomReachedListener {
        void onBottomReached(int position);
    }

    protected ConstraintLayout feedContainer;

    private ImageView clearSearchButton;

    /**
     * Re-read from the kn_social_feed preference in setupAdapter and onChildChanged.
     */
    boolean socialFeedEnabled;

    protected LinearLayout mineFilterLayout;

    protected View filterOverlay;

    private TextView headerText;

    /**
     * Compact mode uses a header adapter seeded with two empty feeds, and it routes empty and
     * timeout states to showCategoryEmpty instead of the status card.
     */
    protected boolean isCompact = false;

    private TextView footerView;

    /**
     * Starts at -1 and becomes 0 when the newest-item query finds no children. At 0,
     * onFeedItemAdded badges each new item without comparing it to lastCreatedAt.
     */
    protected int initialLoadState = -1;

    /**
     * Shows the timeout status if nothing arrives within 10 seconds. onFeedAdded,
     * onFeedQueryCancelled and the newest-item query all call resetFeedState, which removes this
     * callback before it fires.
     */
    protected void scheduleTimeout() {
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateViewState(false, false, true, false);
                // Drops any other callbacks still queued on retryHandler.
                resetFeedState();
            }
        }, 10 * 1000L);
    }

    /**
     * Shows the loading card while a further page is requested and hides it 2 seconds later,
     * whether or not data has arrived.
     */
    protected void showLoadingFooter() {
        if (loadingCard != null) {
            loadingCard.setVisibility(VISIBLE);
        }

        // A new Handler bound to the calling thread's looper. Its callback is not tracked, so
        // clearTimeoutCallbacks does not cancel it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingCard != null) {
                    loadingCard.setVisibility(View.GONE);
                }
            }
        }, 2000);

    }

    /**
     * Hides the loading card one second later. Pending hides on debounceHandler are dropped first,
     * so a burst of child events keeps pushing the hide back and only the last one runs.
     */
    protected void refreshFeedView() {
        if (debounceHandler != null) {
            clearTimeoutCallbacks();
            debounceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingCard.setVisibility(View.GONE);
                }
            }, 1000);
        } else {
            loadingCard.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks to the host context. onShareClicked comes from the options sheet, with a flag
     * telling whether the nugget has an incident type; nuggetLoaded follows each nugget load and
     * an empty newest-item query.
     */
    public interface OnFeedInteractionListener {
        void onShareClicked(Feed feed, int position, boolean isIncidentRequired);

        void nuggetLoaded();

    }


    /**
     * The context itself, set in init; init throws if the context does not implement the
     * interface.
     */
    protected OnFeedInteractionListener interactionListener;
    /**
     * Master list of loaded feeds. resetFeedsForCategoryList replaces it with the adapter's
     * placeholder list, and initList sorts it in place.
     */
    protected List<Feed> feedItems = new ArrayList();
    protected List queuedItems = new ArrayList();

    protected FeedAdapter adapter;

    public RecyclerViewFeed(Context context) {
        super(context);
        init(context, null);
    }

    public RecyclerViewFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerViewFeed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void showMineFilter() {
        mineFilterLayout.setVisibility(VISIBLE);
    }

    private void stopRemoteSearch() {
        EventBus.getDefault().post(new RPCsearchEvent(false));
    }

    private void startRemoteSearch() {
        EventBus.getDefault().post(new RPCsearchEvent(true));
    }

    /**
     * The order matters. Attributes are read before bindViews and setupAdapter because
     * classification, isCompact and isPinnedView choose the adapter, background and listeners, and
     * getAllFeeds runs last so the adapter exists before any child event arrives.
     */
    public void init(Context context, AttributeSet attrs) {

        // Any context that does not implement OnFeedInteractionListener, such as an application
        // context, makes construction throw a RuntimeException.
        if (context instanceof OnFeedInteractionListener) {
            interactionListener = (OnFeedInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFeedInteractionListener");
        }

        // attrs is null from the one-argument constructor; the attribute then reads as absent,
        // getString gives null, and classification falls back to general.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.RecyclerViewFeed, 0, 0);
        try {
            classification = a.getString(StyleableAttrs.RecyclerViewFeed_classification);
            isCompact = a.getBoolean(StyleableAttrs.RecyclerViewFeed_isCompact, false);
            if (classification == null) {
                classification = "general";
            }
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading throws.
            a.recycle();
        }

        TypedArray feedTypeArray = context.obtainStyledAttributes(attrs, StyleableAttrs.NewPinnedView, 0, 0);
        try {
            isPinnedView = feedTypeArray.getBoolean(StyleableAttrs.NewPinnedView_isNewPinnedView, false);
            LogInstrumentation.d("isNewPinnedView", "" + isPinnedView);
        } finally {
            feedTypeArray.recycle();
        }


        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout is inflated straight into this view and the returned
        // root is this view.
        View rootView = mLayoutInflater.inflate(ResourceIds2.recycler_view_feed_layout, this, true);

        bindViews(rootView);

        // Compact feeds get a light grey background; all others get white.
        if (isCompact) {
            this.setBackgroundColor(Color.parseColor("#f4f4f4"));
        } else {
            this.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        setupListeners();
        setupAdapter();
        getAllFeeds();
    }

    /**
     * Looks up every child view by id. Later methods use these fields without null checks, apart
     * from footerView, which several callers check.
     */
    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(ResourceIds.recycler_view_feed);
        recyclerView.setClipToPadding(false);
        progressBar = rootView.findViewById(ResourceIds.progress_bar);
        searchInput = rootView.findViewById(ResourceIds.search_edit_text);
        statusText = rootView.findViewById(ResourceIds.status_text);
        retryButton = rootView.findViewById(ResourceIds.retry_button);
        retryLayout = rootView.findViewById(ResourceIds.retry_layout);
        feedContainer = rootView.findViewById(ResourceIds.feed_container);
        loadingCard = rootView.findViewById(ResourceIds.loading_card);
        clearSearchButton = rootView.findViewById(ResourceIds.clear_search_button);
        emptyCard = rootView.findViewById(ResourceIds.empty_card);
        headerLayout = rootView.findViewById(ResourceIds.header_layout);
        mineFilterLayout = rootView.findViewById(ResourceIds.mine_filter_layout);
        filterOverlay = rootView.findViewById(ResourceIds.filter_overlay);
        titleText = rootView.findViewById(ResourceIds.title_text);
        headerText = rootView.findViewById(ResourceIds.header_text);
        filterIcon = rootView.findViewById(ResourceIds.filter_icon);
        footerView = rootView.findViewById(ResourceIds.footer_text);
        setupPlaceholder();


        // Retry drops all child listeners before attaching fresh ones. The feed listener and the
        // listener map are restored after releaseListeners so the fresh attach takes effect. It is
        // skipped for sop.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildEventListener currentFeedListener = feedListener;
                releaseListeners();
                feedListener = currentFeedListener;
                queryListeners = new HashMap();
                attachFeedListener();
                attachUserFeedListener();
            }
        });

        // The mine filter is made visible only for tasklist, in getAllFeeds; tapping it opens the
        // filter sheet on the mine tab.
        mineFilterLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilteredClicked("mine");
            }
        });
    }

    /**
     * Models already passed to onChildAdded. Duplicate detection uses FeedItemModel.equals through
     * contains. The list is cleared when a category is chosen and shrinks in onFeedItemRemoved.
     */
    public List receivedModels = new ArrayList();

    /**
     * A model not seen before is recorded and loaded, while a repeat only switches the status area
     * off. A badge follows when the first query found nothing (initialLoadState 0) or the item is
     * newer than lastCreatedAt. Example: with lastCreatedAt 500, an item at 600 posts a badge and
     * moves lastCreatedAt to 600; an item at 400 returns early.
     */
    private void onFeedItemAdded(FeedItemModel feedItemModel) {
        if (!receivedModels.contains(feedItemModel)) {
            receivedModels.add(feedItemModel);
            onChildAdded(feedItemModel);
            // Also returns while lastCreatedAt is still 0, unless initialLoadState is 0, so items
            // that arrive before the newest-item query answers never raise a badge.
            if (initialLoadState != 0 && (lastCreatedAt == 0 || feedItemModel.getCreatedAt() <= lastCreatedAt)) {
                return;
            }
            postBadgeEvents(feedItemModel.getClassificationType(), true);
            lastCreatedAt = feedItemModel.getCreatedAt();
        } else {
            updateViewState(false, false, false, true);
        }
    }

    /**
     * Records a reception event once per nugget. Helper.isFeedReceived resolves to whether one
     * already exists, and only a false result records a new one. A null context, a null nugget, or
     * a null or empty key skips the check.
     */
    private void recordReceptionIfNeeded(final Context context, final Nugget nugget) {

        if (context == null || nugget == null || nugget.getKey() == null || nugget.getKey().isEmpty()) {
            return;
        }
        Task<Boolean> receivedTask = Helper.isFeedReceived(context, nugget);

        receivedTask.continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                if (!task.getResult()) {
                    Helper.recordReceptionEventForFeed(context, nugget);
                }
                return null;
            }
        });

    }

    /**
     * Copies per-feed overrides onto the nugget. Each key applies only when present with the
     * expected type: Long for attempts, passMark and deadline, Boolean for isTimer and showAnswer,
     * String for instruction. Anything else is ignored and the nugget keeps its own value.
     * attempted is copied whenever a model is given.
     */
    private void applyOverrides(Nugget nugget, FeedItemModel feedItemModel) {
        if (feedItemModel == null) {
            return;
        }
        HashMap<String, Object> nuggetOverrides = feedItemModel.getOverrides();
        nugget.setAttempted(feedItemModel.getAttempted());

        if (nuggetOverrides != null) {
            if (nuggetOverrides.containsKey("attempts") && nuggetOverrides.get("attempts") instanceof Long) {
                nugget.setAttempts((Long) nuggetOverrides.get("attempts"));
            }
            if (nuggetOverrides.containsKey("isTimer") && nuggetOverrides.get("isTimer") instanceof Boolean) {
                nugget.setIsTimer((Boolean) nuggetOverrides.get("isTimer"));
            }
            if (nuggetOverrides.containsKey("passMark") && nuggetOverrides.get("passMark") instanceof Long) {
                nugget.setPassMark((Long) nuggetOverrides.get("passMark"));
            }
            if (nuggetOverrides.containsKey("showAnswer") && nuggetOverrides.get("showAnswer") instanceof Boolean) {
                nugget.setShowAnswer((Boolean) nuggetOverrides.get("showAnswer"));
            }
            if (nuggetOverrides.containsKey("deadline") && nuggetOverrides.get("deadline") instanceof Long) {
                nugget.setDeadline((Long) nuggetOverrides.get("deadline"));
            }
            if (nuggetOverrides.containsKey("instruction") && nuggetOverrides.get("instruction") instanceof String) {
                nugget.setInstruction((String) nuggetOverrides.get("instruction"));
            }
        }
    }

    /**
     * Mirrors the autoplay_video setting into the Knownuggets preference store. A cancelled,
     * faulted or null result leaves the stored value as it was.
     */
    private void loadAutoPlaySetting() {
        PreferencesMirror.getPreferences(getContext()).continueWith(new Continuation<Preferences, Object>() {
            @Override
            public Object then(Task<Preferences> task) {
                if (!task.isCancelled() && !task.isFaulted() && task.getResult() != null) {
                    boolean isAutoAutoPlayVideo = task.getResult().getIsAutoPlayVideo();
                    PrefsStore.putBooleanPref(getContext(), "Knownuggets", "autoplay_video", isAutoAutoPlayVideo);
                }
                return null;
            }
        });

    }

    /**
     * Asks for confirmation, then removes the feed locally and in the database. The cast requires
     * an Activity context; any exception, a failed cast included, is swallowed and no dialog
     * appears.
     */
    private void confirmDeleteFeed(final Feed feed) {
        try {
            if (!((Activity) getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(getContext(), ResourceIds3.delete_nugget_title, ResourceIds3.delete_nugget_message, ResourceIds3.delete_confirm, ResourceIds3.delete_cancel, true, true, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onCancelClicked() {

                    }

                    @Override
                    public void onOkClicked() {
                        // On confirm it clears all notifications and drops the feed from the
                        // master list and the adapter's filtered list, then re-applies the current
                        // search so the visible rows match.
                        cancelNotifications();
                        feedItems.remove(feed);
                        if (feedItems.isEmpty()) {
                            showEmptyFeed();
                        } else {
                            if (adapter != null) {
                                if (adapter.getFilteredFeedItems() != null && !adapter.getFilteredFeedItems().isEmpty()){
                                    if (feed != null){
                                        adapter.getFilteredFeedItems().remove(feed);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                refilterFeeds();
                            }
                        }
                        // The user's feed entry is removed in every case. The nugget itself is
                        // removed only when the current user is its author, and for tasks a second
                        // removal targets the tasks path.
                        Helper.removeNuggetFromFeed(getContext(), feed.getNugget());
                        if (Helper.getUserUid(getContext()).equals(feed.getNugget().getAuthor())) {
                            Helper.removeNugget(getContext(), feed.getNugget(), classification);
                        }

                        if (classification.equalsIgnoreCase("tasks")) {
                            Helper.removeNugget(getContext(), feed.getNugget(), "tasks");
                        }
                        // Posts an EditTextEvent and clears pendingSearch, which lets
                        // onBottomReached page training and sop feeds again.
                        EventBus.getDefault().post(new EditTextEvent(true));
                        pendingSearch = "";
                    }
                });
            }
        } catch (Exception e) {

        }

    }

    /**
     * Builds a Feed from the loaded nugget, its author and the feed metadata, and appends it if
     * not already present. Invalid nuggets and a missing adapter drop the item. isRead is true
     * exactly when consumedAt is positive.
     */
    private void addFeedItem(FeedWrapper feedWrapper, FeedItemModel feedItemModel) {
        Nugget nugget = feedWrapper.getNugget();
        User user = feedWrapper.getUser();
        if (EntityValidators.isValidNugget(nugget)) {
            boolean isRead = feedItemModel.getConsumedAt() > 0;
            if (adapter != null) {
                Feed feed = new Feed(nugget, user, isRead, feedItemModel.isBookmarked(), feedItemModel.isLiked(), feedItemModel.getConsumedAt(),
                        feedItemModel.getClassificationType(), feedItemModel.getCreatedAt(), feedItemModel.getRefreshedAt());
                feed.setFeedAgreedAt(feedItemModel.getAgreedAt());
                feed.setConsumedAt(feedItemModel.getConsumedAt());
                feed.setPinnedAt(feedItemModel.getPinnedAt());
                feed.setNuggetBlocked(feedItemModel.isIsNuggetBlocked());
                // For tasklist and tasks the bubble shows when the item was refreshed after it was
                // last consumed, or was never consumed. Example: refreshedAt 200 with consumedAt
                // 150 shows it; refreshedAt 100 with consumedAt 150 hides it.
                if (classification.equalsIgnoreCase("tasklist") || classification.equalsIgnoreCase("tasks")) {
                    if (classification.equalsIgnoreCase("tasklist")) {
                        // Tasklist items also get a listener on their mute preference.
                        setMuteListener(feed.getNugget().getKey());
                    }
                    if (feedItemModel.getRefreshedAt() > feedItemModel.getConsumedAt()) {
                        feed.setShowBubble(true);
                    } else if (feedItemModel.getConsumedAt() == 0) {
                        feed.setShowBubble(true);
                    } else {
                        feed.setShowBubble(false);
                    }
                }
                // The duplicate check goes through Feed.equals. A new feed makes a hidden list
                // visible again before it is appended.
                if (!feedItems.contains(feed)) {
                    if (recyclerView != null && recyclerView.getVisibility() == GONE) {
                        showFeedList();
                    }
                    feedItems.add(feed);
                    try {
                        // The badge says whether any feed in the list is unread. An exception from
                        // allFeedsRead is logged and no badge is posted.
                        if (!allFeedsRead(feedItems)) {
                            postBadgeEvents(classification, true);
                        } else {
                            postBadgeEvents(classification, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                    LogInstrumentation.d("RecyclerViewFeed", "notifycalled");
                    refilterFeeds();
                }
            }
        }
    }

    /**
     * Two chained tasks: getNugget fetches the nugget, then the author is fetched. The second step
     * attaches the author, or a fallback User holding only the nugget's author name, then calls
     * addFeedItem, notifies the host and rebuilds the list with initList.
     */
    protected void loadNugget(final FeedItemModel feedItemModel) {

        final FeedWrapper feedWrapper = new FeedWrapper();

        getNugget(getContext(), feedItemModel.getKey(), feedItemModel, classification).continueWithTask(new Continuation<Nugget, Task<User>>() {
            @Override
            public Task<User> then(Task<Nugget> task) {
                try {
                    // For sop, items from the shared all path skip reception recording; every
                    // other item records it. Errors here are only logged, so the nugget still
                    // reaches the wrapper.
                    if (classification != null && classification.equalsIgnoreCase("sop")) {
                        if (!feedItemModel.isFromAllSOP()) {
                            recordReceptionIfNeeded(getContext(), task.getResult());
                        }
                    } else {
                        recordReceptionIfNeeded(getContext(), task.getResult());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                feedWrapper.setNugget(task.getResult());
                // The user task returned here is what the next continuation receives.
                return Helper.getUser(getContext(), feedItemModel.getAuthor());
            }
        }).continueWith(new Continuation<User, Object>() {
            @Override
            public Object then(Task<User> task) {
                // Copies the knLocationRoleId that onFeedAdded stored on the model onto the
                // nugget.
                feedWrapper.getNugget().setKnLocationRoleId(feedItemModel.getKnLocationRoleId());
                // A cancelled or failed author lookup gives a User carrying only the nugget's
                // author name. Otherwise the nugget's author name is rebuilt as first name, a
                // space and last name.
                if (task.isCancelled() || task.isFaulted()) {
                    User user = new User();
                    user.setFirstName(feedWrapper.getNugget().getAuthorName());
                    feedWrapper.setUser(user);
                } else {
                    feedWrapper.getNugget().setAuthorName(task.getResult().getFirstName() + " " + task.getResult().getLastName());
                    feedWrapper.setUser(task.getResult());
                }
                addFeedItem(feedWrapper, feedItemModel);
                if (interactionListener != null) {
                    interactionListener.nuggetLoaded();
                }

                // Every load posts EditTextEvent and clears pendingSearch; initList then re-sorts
                // and redisplays the whole list.
                EventBus.getDefault().post(new EditTextEvent(true));
                pendingSearch = "";
                LogInstrumentation.d("RecyclerViewFeed", "initListCalled");
                initList();
                return null;
            }
        });
    }

    /**
     * Handles a new child under the feed query. It dismisses an open options sheet, ignores the
     * event while a specific category is shown, and cancels the pending timeout. Only HashMap
     * values that map to a FeedItemModel with a classification type reach onFeedItemAdded, with
     * the child key as the model key.
     */
    protected void onFeedAdded(DataSnapshot snapshot, String key) {

        if(bottomSheet!=null){
            bottomSheet.dismiss();
        }

        if (isCategorySelected()) {
            return;
        }

        // The loading status is shown only before the first model is received.
        if (receivedModels.size() == 0) {
            updateViewState(true, false, false, false);
        }
        refreshFeedView();
        hideLoadingCard();
        resetFeedState();

        if (snapshot.getValue() == null) {
            return;
        }
        // Scalar or list values under the feed node are skipped; only object children are parsed.
        if (snapshot.getValue().getClass() != HashMap.class) {
            return;
        }

        FeedItemModel feedItemModel = snapshot.getValue(FeedItemModel.class);
        if (feedItemModel == null) {
            return;
        }
        if (EntityValidators.hasClassificationType(feedItemModel)) {
            feedItemModel.setKey(snapshot.getKey());
            // For sop, a reference path containing all marks the model as coming from the shared
            // sop feed, and loadNugget then skips reception recording.
            if (classification != null && classification.equalsIgnoreCase("sop")) {
                if (snapshot.getRef().toString().contains("all")) {
                    feedItemModel.setFromAllSOP(true);
                }
            }
            feedItemModel.setKnLocationRoleId(key);
            onFeedItemAdded(feedItemModel);
            LogInstrumentation.d("RecyclerViewFeed", "feedonchangeA" + snapshot.getValue().toString());
        } else {
            // A child with no classification type shows the empty state when nothing has been
            // received yet, and otherwise hides the status area.
            if (receivedModels != null && receivedModels.isEmpty()) {
                updateViewState(false, true, false, false);
            } else {
                updateViewState(false, false, false, true);
            }

        }

    }

    /**
     * Applies a changed child, then badges only if it is newer than lastCreatedAt. Unlike
     * onFeedItemAdded, nothing is badged while lastCreatedAt is 0. Example: lastCreatedAt 500 and
     * createdAt 700 posts a badge and stores 700.
     */
    private void onFeedItemUpdated(FeedItemModel feedItemModel) {
        if (feedItemModel == null) {
            return;
        }

        onChildChanged(feedItemModel);
        if (lastCreatedAt != 0 && feedItemModel.getCreatedAt() > lastCreatedAt) {
            postBadgeEvents(feedItemModel.getClassificationType(), true);
            lastCreatedAt = feedItemModel.getCreatedAt();
        }
    }

    /**
     * Forgets the model so that a later re-add counts as new, then removes the matching feed.
     */
    private void onFeedItemRemoved(FeedItemModel feedItemModel) {

        if (feedItemModel == null) {
            return;
        }
        if (receivedModels != null && !receivedModels.isEmpty()) {
            receivedModels.remove(feedItemModel);
        }

        onChildRemoved(feedItemModel);
    }

    /**
     * Resolves the nugget under nuggets/<classification>/<key> of the user's organization, stamped
     * with the feed item's timestamps, flags and overrides. A value listener waits for the first
     * non-null snapshot and then removes itself, so a nugget that does not exist yet keeps it
     * attached until it appears. Mapping errors and cancellation fault the task, and the completed
     * checks keep a result from being set twice.
     */
    public Task getNugget(Context context, String nuggetKey, final FeedItemModel feedItemModel, String classification) {
        String orgID = DataUtils.getOrganization(context);
        final DatabaseReference nuggetRef = Helper.clientOrgRef(context).child(orgID).child("nuggets").child(classification).child(nuggetKey);
        // Tells the database client to keep this node cached and in sync locally.
        nuggetRef.keepSynced(true);
        final TaskCompletionSource<Nugget> completionSource = new TaskCompletionSource<>();

        nuggetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot nuggetSnapshot) {
                if (nuggetSnapshot.getValue() != null) {
                    nuggetRef.removeEventListener(this);
                    try {

                        Nugget nugget = nuggetSnapshot.getValue(Nugget.class);
                        if (nugget != null) {
                            nugget.setKey(nuggetSnapshot.getKey());
                            nugget.setFeedCreatedAt(feedItemModel.getCreatedAt());
                            nugget.setFeedAgreedAt(feedItemModel.getAgreedAt());
                            nugget.setFeedConsumedAt(feedItemModel.getConsumedAt());
                            nugget.setConsumedInFeed(feedItemModel.getConsumedAt() > 0);
                            nugget.setBookmarkedInFeed(feedItemModel.isBookmarked());
                            if (nuggetSnapshot.getValue() != null && nuggetSnapshot.getValue() instanceof HashMap) {
                                nugget.setNuggetMap((HashMap) nuggetSnapshot.getValue());
                            }
                            // The refreshed time falls back to createdAt when the item was never
                            // refreshed, so initList's tasklist sort always has a timestamp to
                            // compare.
                            if (feedItemModel.getRefreshedAt() != 0) {
                                nugget.setFeedRefreshedAt(feedItemModel.getRefreshedAt());
                            } else {
                                nugget.setFeedRefreshedAt(feedItemModel.getCreatedAt());
                            }
                            nugget.setLikedInFeed(feedItemModel.isLiked());
                            // Overrides run before copyFeedItemModelToNugget, so any field that
                            // call also sets ends up with its value.
                            applyOverrides(nugget, feedItemModel);

                            NuggetNavigator.copyFeedItemModelToNugget(feedItemModel, nugget);

                            LogInstrumentation.d("RecyclerViewFeed nugget", "" + GsonInstrumentation.toJson(new Gson(), nugget));

                        }

                        if (!completionSource.getTask().isCompleted()) {
                            completionSource.setResult(nugget);
                        }
                    } catch (Exception e) {
                        if (!completionSource.getTask().isCompleted()) {
                            completionSource.setError(e);
                        }
                    }
                }
            }

            // setError throws IllegalStateException on a task that has already completed; that
            // case is ignored.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    completionSource.setError(databaseError.toException());
                } catch (IllegalStateException e) {
                    // Ignore
                }

            }
        });
        return completionSource.getTask();
    }

    /**
     * Starts loading: it shows the loading status, attaches the paged child listener and the
     * newest-item query, and arms the 10-second timeout. Tasklist also reads the deadline buffer
     * and shows the mine filter; every other classification first mirrors the autoplay preference.
     */
    private void getAllFeeds() {
        updateViewState(true, false, false, false);

        if (classification.equals("tasklist")) {
            deadlineBuffer = PrefsStore.getLongPrefOrDefault(getContext(), "Knownuggets", "task_deadline_buffer", 6L);
            attachFeedListener();
            attachUserFeedListener();
            scheduleTimeout();
            showMineFilter();
            return;
        }
        loadAutoPlaySetting();

        attachFeedListener();
        attachUserFeedListener();
        scheduleTimeout();
    }

    /**
     * Opens the options sheet, with share and delete rows whose visibility depends on
     * classification, authorship and nugget state. The cast requires an Activity context.
     */
    protected void showFeedOptions(final Feed feed, final int position) {

        if (feed == null) return;
        if (feed.getNugget() == null) return;

        Activity activity = ((Activity) getContext());
        bottomSheet = new BottomSheetDialog(activity, StringResourceIds.bottom_sheet_theme);
        View view = activity.getLayoutInflater().inflate(ResourceIds2.feed_options_bottom_sheet, null);
        bottomSheet.setContentView(view);
        bottomSheet.show();
        final LinearLayout shareButton = view.findViewById(ResourceIds.share_layout);
        TextView name = view.findViewById(ResourceIds.nugget_name_text);
        TextView author = view.findViewById(ResourceIds.nugget_author_text);
        final LinearLayout deleteButton = view.findViewById(ResourceIds.delete_layout);

        name.setText(feed.getNugget().getName());
        author.setText(feed.getNugget().getAuthorName());

        // Delete row: in tasks only the author sees it, elsewhere everyone does. Pinned items
        // (pinnedAt > 0) and sop items hide it in every classification.
        if (classification.equalsIgnoreCase("tasks")) {
            if (Helper.getUserUid(getContext()).equals(feed.getNugget().getAuthor())) {
                deleteButton.setVisibility(VISIBLE);
            } else {
                deleteButton.setVisibility(GONE);
            }
        } else {
            deleteButton.setVisibility(VISIBLE);
        }

        if (deleteButton != null && (feed.getPinnedAt() > 0L || (feed.getClassificationType().equalsIgnoreCase("sop")))) {
            deleteButton.setVisibility(GONE);
        }

        // Share row: incident nuggets show it only to the author while not closed, and quizzes
        // never show it. Other nuggets show it only to the author or in tasks, and not when the
        // status is closed or the progress is completed.
        if (Config.isIncidentType(feed.getNugget().getType())) {
            if (feed.getNugget().getStatus().equalsIgnoreCase("closed")) {
                shareButton.setVisibility(View.GONE);
            } else if (Helper.getUserUid(getContext()).equals(feed.getNugget().getAuthor())) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
        } else if (feed.getNugget().getType().equals("quiz")) {
            shareButton.setVisibility(GONE);
        } else {
            if (Helper.getUserUid(getContext()).equals(feed.getNugget().getAuthor()) || classification.equalsIgnoreCase("tasks")) {
                if (feed.getNugget().getStatus() != null && feed.getNugget().getStatus().equalsIgnoreCase("closed") || (feed.getNugget().getProgress() != null && feed.getNugget().getProgress().equalsIgnoreCase("completed"))) {
                    shareButton.setVisibility(View.GONE);
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                }
            } else {
                shareButton.setVisibility(View.GONE);
            }
        }

        // The isIncidentRequired flag passed to the host is true whenever the nugget has an
        // incident type.
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismiss();
                if (interactionListener != null) {
                    if (feed.getNugget().getIncidentType() != null) {
                        interactionListener.onShareClicked(feed, position, true);
                    } else {
                        interactionListener.onShareClicked(feed, position, false);
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismiss();
                confirmDeleteFeed(feed);
            }

        });
    }

    protected void openNuggetActivity(Bundle args) {
        Intent intent = new Intent(getContext(), NuggetActivity.class);
        intent.putExtras(args);
        this.getContext().startActivity(intent);
    }

    /**
     * Finds the first feed whose nugget key matches the changed model and updates it in place. A
     * changed createdAt moves the feed to the top with fresh state; an unchanged createdAt
     * refetches the nugget asynchronously and puts it back at the same index. Tasklist and tasks
     * then recompute the bubble, and badges are re-evaluated at the end.
     */
    public void onChildChanged(final FeedItemModel feedItemModel) {

        this.socialFeedEnabled = PrefsStore.getBooleanPref(getContext(), "Knownuggets", "kn_social_feed", false);
        if (adapter != null) {
            int position = 0;
            for (final Feed feed : feedItems) {
                // Feeds with invalid nuggets are skipped; position counts every feed passed so
                // that it equals the index of the match.
                if (!EntityValidators.isValidNugget(feed.getNugget()) || !feed.getNugget().getKey().equals(feedItemModel.getKey())) {
                    position++;
                    continue;
                }

                // In the general social feed, a consumed item is left as it is unless the detail
                // screen is active or a pinned adapter is in use. In that case the method returns
                // with no badge or flag update.
                if (feedItemModel.getConsumedAt() > 0) {
                    if (socialFeedEnabled && this.classification.equalsIgnoreCase("general") && !SocialFeedDetailActivity.Companion.isActive()
                            && !(adapter instanceof NewPinnedFeedAdapter)) {
                        return;
                    }
                    feed.setRead(true);
                    feed.setConsumedAt(feedItemModel.getConsumedAt());
                    feed.setPinnedAt(feedItemModel.getPinnedAt());
                    feed.setFeedAgreedAt(feedItemModel.getAgreedAt());
                    feed.setNuggetBlocked(feedItemModel.isIsNuggetBlocked());
                    feed.setLiked(feedItemModel.isLiked());
                    feedItems.set(position, feed);
                    adapter.notifyDataSetChanged();

                } else {
                    feed.setRead(false);
                }

                // When createdAt differs, the feed takes the model's state, moves to index 0 and
                // the list scrolls to the top. position becomes 0 so the bubble update below
                // writes to the moved feed.
                if (feed.getCreatedAt() != feedItemModel.getCreatedAt()) {
                    if (!feedItems.isEmpty()) {
                        feedItems.remove(feed);
                        feed.setCreatedAt(feedItemModel.getCreatedAt());
                        feed.setFeedAgreedAt(feedItemModel.getAgreedAt());
                        feed.setConsumedAt(feedItemModel.getConsumedAt());
                        feed.setPinnedAt(feedItemModel.getPinnedAt());
                        feed.setNuggetBlocked(feedItemModel.isIsNuggetBlocked());
                        if (feedItemModel.getConsumedAt() == 0) {
                            feed.setRead(false);
                        } else {
                            feed.setRead(true);
                        }
                        NuggetNavigator.copyFeedItemModelToNugget(feedItemModel, feed.getNugget());
                        feedItems.add(0, feed);
                        position = 0;
                        try {
                            if (!allFeedsRead(feedItems)) {
                                postBadgeEvents(classification, true);
                            } else {
                                postBadgeEvents(classification, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                        refilterFeeds();
                    }
                } else {
                    // In the general social feed with the detail screen inactive, an unchanged
                    // createdAt also returns early.
                    if (socialFeedEnabled && this.classification.equalsIgnoreCase("general") && !SocialFeedDetailActivity.Companion.isActive()) {
                        return;
                    }

                    feed.setFeedAgreedAt(feedItemModel.getAgreedAt());

                    // pos is captured for the callback, which writes the refetched feed back at
                    // that index.
                    final int pos = position;

                    getNugget(getContext(), feedItemModel.getKey(), feedItemModel, classification).continueWithTask(new Continuation<Nugget, Task<User>>() {
                        @Override
                        public Task<User> then(Task<Nugget> task) {
                            // A null nugget ends the chain without touching the feed.
                            if (task.getResult() == null) return null;
                            if (feedItemModel.getConsumedAt() == 0) {
                                feed.setRead(false);
                            } else {
                                feed.setRead(true);
                            }
                            feed.setNugget(task.getResult());
                            if (feed.getNugget().getClassificationType().equals("tasklist")) {
                                feedItems.set(pos, feed);
                                setMuteListener(feed.getNugget().getKey());
                                adapter.notifyDataSetChanged();
                            } else {
                                feedItems.set(pos, feed);
                                adapter.notifyDataSetChanged();
                                // Only the non-tasklist path posts EditTextEvent and clears
                                // pendingSearch; tasklist re-attaches a mute listener instead.
                                EventBus.getDefault().post(new EditTextEvent(true));
                                pendingSearch = "";
                            }
                            return null;
                        }
                    });
                }
                // Same bubble rule as addFeedItem, applied to the updated model and written back
                // at position.
                if (classification.equalsIgnoreCase("tasklist") || classification.equalsIgnoreCase("tasks")) {
                    if (feedItemModel.getRefreshedAt() > feedItemModel.getConsumedAt()) {
                        feed.setShowBubble(true);
                        feedItems.set(position, feed);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (feedItemModel.getConsumedAt() == 0) {
                            feed.setShowBubble(true);
                        } else {
                            feed.setShowBubble(false);
                        }
                        feedItems.set(position, feed);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            try {
                if (!allFeedsRead(feedItems)) {
                    postBadgeEvents(classification, true);
                } else {
                    postBadgeEvents(classification, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clears the social detail-screen flag 2 seconds later, so later consumed changes are
            // applied again.
            scheduleDetailFlagReset();
        }
    }

    /**
     * Only models of this view's classification are loaded. Others stay in receivedModels but are
     * never shown.
     */
    public void onChildAdded(FeedItemModel feedItemModel) {
        if (classification.equals(feedItemModel.getClassificationType())) {
            loadNugget(feedItemModel);
        }
    }

    /**
     * Removes the first feed whose nugget key matches, keeps the adapter's filtered list in step,
     * and shows the empty state when no feed remains. Tasklist then chooses the empty state or the
     * list from the muted state of the remaining feeds for the current tab.
     */
    public void onChildRemoved(FeedItemModel feedItemModel) {
        if (adapter == null) {
            return;
        }

        int position = 0;
        for (Feed feed : feedItems) {
            if (feed.getNugget() == null || !feed.getNugget().getKey().equals(feedItemModel.getKey())) {
                position++;
                continue;
            }

            Feed deletedFeed = feedItems.get(position);
            feedItems.remove(position);
            if (feedItems.isEmpty()) {
                showEmptyFeed();
            } else {

                if (adapter.getFilteredFeedItems() != null && !adapter.getFilteredFeedItems().isEmpty() && deletedFeed != null ){
                    adapter.getFilteredFeedItems().remove(deletedFeed);
                }
                adapter.notifyDataSetChanged();
                refilterFeeds();
            }
            break;
        }
        if (classification.equalsIgnoreCase("tasklist")) {

            // On the following tab the list shows only if a muted feed remains; on the other tab,
            // only if an unmuted one remains.
            if (followingIssueTab) {
                if (!hasMutedFeeds()) {
                    showEmptyFeed();
                } else {
                    showFeedList();
                }
            } else {
                if (!hasUnmutedFeeds()) {
                    showEmptyFeed();
                } else {
                    showFeedList();
                }
            }
        }
        try {
            if (!allFeedsRead(feedItems)) {
                postBadgeEvents(classification, true);
            } else {
                postBadgeEvents(classification, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing guards as onFeedAdded, and ignored while a specific category is shown. The
     * snapshot key identifies the feed to remove.
     */
    protected void onFeedRemoved(DataSnapshot dataSnapshot, String prevChildKey) {

        if(bottomSheet!=null){
            bottomSheet.dismiss();
        }

        if (isCategorySelected()) {
            return;
        }

        if (dataSnapshot.getValue() == null) return;
        if (dataSnapshot.getValue().getClass() != HashMap.class) return;
        FeedItemModel feedItemModel = dataSnapshot.getValue(FeedItemModel.class);
        if (feedItemModel == null) return;
        if (feedItemModel.getClassificationType() == null) return;
        feedItemModel.setKey(dataSnapshot.getKey());
        onFeedItemRemoved(feedItemModel);

    }

    /**
     * Parses a changed child the same way as onFeedRemoved, but category selection does not block
     * it.
     */
    protected void onFeedChanged(DataSnapshot dataSnapshot, String prevChildKey) {

        if(bottomSheet!=null){
            bottomSheet.dismiss();
        }

        if (dataSnapshot.getValue() == null) return;
        if (dataSnapshot.getValue().getClass() != HashMap.class) return;
        FeedItemModel feedItemModel = dataSnapshot.getValue(FeedItemModel.class);
        if (feedItemModel == null) return;
        if (feedItemModel.getClassificationType() == null) return;
        feedItemModel.setKey(dataSnapshot.getKey());
        onFeedItemUpdated(feedItemModel);
        LogInstrumentation.d("feedonchangeC", dataSnapshot.getValue().toString());
    }

    /**
     * Maps each attached Query to its child listener so that releaseListeners can detach them.
     * releaseListeners sets it to null, and attachFeedListener records nothing more until the
     * retry button replaces it.
     */
    protected HashMap queryListeners = new HashMap();

    /**
     * Runs the delayed loading-card hide; clearTimeoutCallbacks clears it.
     */
    private Handler debounceHandler = new Handler();

    /**
     * Holds only the 10-second load timeout; resetFeedState clears it.
     */
    private Handler retryHandler = new Handler();

    /**
     * Holds the 20-second filter timeout from setFilterTimeOutHandler.
     */
    private Handler filterTimeoutHandler = new Handler();

    /**
     * Last local search text. refilterFeeds applies it again after every list change.
     */
    private String searchQuery = "";

    /**
     * Every mute reference and listener registered by setMuteListener. It is null after
     * removeMuteListeners, so later pairs are not recorded.
     */
    private HashMap muteListeners = new HashMap();

    /**
     * Chooses which feeds count as visible on tasklist: muted ones when true, unmuted ones when
     * false. Filter results are marked muted from it too.
     */
    private boolean followingIssueTab = false;


    /**
     * Debounce timer for remote search. Each keystroke cancels the previous timer and creates a
     * new one.
     */
    private Timer searchTimer = new Timer();

    /**
     * Non-empty while a remote search result, or a blank query, is shown for training and sop.
     * onBottomReached does not page those feeds while it is set.
     */
    private String pendingSearch = "";

    /**
     * True while issue filter results replace the feed. Paging and initList's adapter update are
     * skipped, and updateMuteState shows filteredFeeds.
     */
    public boolean isFilterActive = false;

    private FilterView filterView;

    /**
     * Category chips: All first, then active server categories merged by id.
     */
    final ArrayList categories = new ArrayList();

    /**
     * Empty or all means the unfiltered feed. Any other id blocks child added and removed events
     * and loads items through the category RPC.
     */
    public String selectedCategoryId = "";

    private boolean needsRefresh = false;


    /**
     * With a filter active the empty card is hidden, except for tasks, which show it; without a
     * filter it is shown. In every case the spinner and retry button are hidden and the status
     * text is refreshed.
     */
    protected void showEmptyState() {
        if (isFilterActive) {
            if (footerView != null) {
                footerView.setVisibility(GONE);
            }
            emptyCard.setVisibility(GONE);
            if (classification.equalsIgnoreCase("tasks")) {
                emptyCard.setVisibility(VISIBLE);
                statusText.setText("No Tasks Found");
            }
        } else {

            emptyCard.setVisibility(VISIBLE);
        }
        progressBar.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        retryButton.setVisibility(GONE);
        updateEmptyText();
    }

    /**
     * Detaches every recorded child listener and sets the map to null. feedListener is also nulled
     * unless this is a pinned view, so a caller that reattaches must restore it first, as the
     * retry button does.
     */
    private void releaseListeners() {
        if (queryListeners != null && !queryListeners.isEmpty()) {
            for (Object query : queryListeners.keySet()) {
                if (queryListeners.get(query) != null) {
                    ((Query) query).removeEventListener((ChildEventListener) queryListeners.get(query));
                }
            }
            queryListeners.clear();
        }
        if (!isPinnedView)
            feedListener = null;

        queryListeners = null;
    }

    /**
     * Detaches all recorded mute listeners and then the latest pair, and sets the map to null so
     * later setMuteListener calls are no longer recorded.
     */
    private void removeMuteListeners() {
        if (muteListeners != null && !muteListeners.isEmpty()) {
            for (Object query : muteListeners.keySet()) {
                if (muteListeners.get(query) != null) {
                    ((DatabaseReference) query).removeEventListener((ValueEventListener) muteListeners.get(query));
                }
            }
            muteListeners.clear();
        }

        muteListeners = null;


        if (muteRef != null && muteListener != null) {
            muteRef.removeEventListener(muteListener);
            LogInstrumentation.d("MUTELIST", "REMOVED");
        }

        muteRef = null;
        muteListener = null;
    }

    /**
     * Adds a selected All entry and selects all. getCategoriesList calls it right after clearing,
     * so All stays first.
     */
    void addAllCategory() {
        CategoriesData categoriesData = new CategoriesData();
        categoriesData.setId("all");
        categoriesData.setName("All");
        categoriesData.setSelected(true);
        categories.add(categoriesData);
        selectedCategoryId = "all";
    }

    private DatabaseReference muteRef;

    /**
     * Indexes existing ids by position. Each active server category then replaces the entry with
     * the same id or is appended; inactive ones are skipped. Example: existing [all] and server [a
     * active, b inactive, all active] gives [server all, a]. Appended ids are not added to the
     * index, so two server entries with the same new id are both appended.
     */
    void mergeCategories(List serverCategories) {
        Map<String, Integer> dynamoMap = new HashMap<>();

        for (int i = 0; i < categories.size(); i++) {
            CategoriesData dynamoCategory = (CategoriesData) categories.get(i);
            dynamoMap.put(dynamoCategory.getId(), i); // Store ID with index
        }

        for (Object serverObj : serverCategories) {
            CategoriesData serverCategory = (CategoriesData) serverObj;
            if (!serverCategory.isActive()) {
                continue;
            }

            String serverId = serverCategory.getId();

            if (dynamoMap.containsKey(serverId)) {
                int index = dynamoMap.get(serverId);
                categories.set(index, serverCategory);
            } else {
                categories.add(serverCategory);
            }
        }
    }

    private ImageView filterIcon;

    /**
     * Sets the muted flag on every feed with the given nugget key and hands a list to the adapter.
     * While a filter is active both filteredFeeds and feedItems are updated and filteredFeeds is
     * shown; otherwise only feedItems.
     */
    private void updateMuteState(String nuggetKey, boolean isMuted) {
        if (isFilterActive) {
            for (Feed feed : filteredFeeds) {
                if (feed != null && feed.getNugget() != null && feed.getNugget().getKey() != null && feed.getNugget().getKey().equals(nuggetKey)) {
                    feed.getNugget().setMuted(isMuted);
                }
            }
            for (Feed feed : (List<Feed>)(List) feedItems) {
                if (feed != null && feed.getNugget() != null && feed.getNugget().getKey() != null && feed.getNugget().getKey().equals(nuggetKey)) {
                    feed.getNugget().setMuted(isMuted);
                }
            }

            adapter.setFeeds(filteredFeeds);
            adapter.notifyDataSetChanged();
            return;
        }
        for (Feed feed : feedItems) {
            if (feed != null && feed.getNugget() != null && feed.getNugget().getKey() != null && feed.getNugget().getKey().equals(nuggetKey)) {
                feed.getNugget().setMuted(isMuted);
            }
        }

        adapter.setFeeds(feedItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Watches mutePref/<uid>/issue/<nuggetKey>. Any value means muted and absence means unmuted,
     * and each change updates the feeds and then picks the empty state or the list for the current
     * tab. Without an organization nothing is attached.
     */
    private void setMuteListener(String nuggetKey) {

        String out = DataUtils.getOrganization(getContext());
        if (out == null || out.isEmpty()) {
            return;
        }
        muteRef = Helper.clientOrgRef(getContext()).child(out).child("mutePref").child(Helper.getUserUid(getContext())).child("issue").child(nuggetKey);
        muteRef.keepSynced(true);
        muteListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    // The snapshot key is the nugget key, because the reference ends with it.
                    updateMuteState(dataSnapshot.getKey(), false);
                } else {
                    updateMuteState(dataSnapshot.getKey(), true);
                }

                if (followingIssueTab) {
                    if (!hasMutedFeeds()) {
                        showEmptyFeed();
                    } else {
                        showFeedList();
                    }
                } else {
                    if (!hasUnmutedFeeds()) {
                        showEmptyFeed();
                    } else {
                        showFeedList();
                    }
                }
            }
        };

        muteRef.addValueEventListener(muteListener);
        // Once removeMuteListeners has run, the map is null and the new pair is only reachable
        // through muteRef and muteListener.
        if (muteListeners != null)
            muteListeners.put(muteRef, muteListener);
    }

    /**
     * On success the list is rebuilt as All plus the active server categories and then bound; a
     * failure leaves it unchanged.
     */
    private void getCategoriesList() {
        CategoriesLoader categoriesLoader = new CategoriesLoader();
        categoriesLoader.load(new CategoriesLoader.CategoriesCallback() {
            @Override
            public void onFailureCallback() {

            }

            @Override
            public void onSuccessCallback(List<CategoriesData> categoriesList) {
                categories.clear();
                addAllCategory();
                mergeCategories(categoriesList);
                bindCategories();
            }
        }, getContext());

    }

    /**
     * Wires the built-in search box. The clear icon follows whether the text is blank, and the
     * adapter filter runs on the lowercased text.
     */
    private void setupListeners() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().trim().isEmpty()) {
                    clearSearchButton.setVisibility(View.GONE);
                } else {
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter == null) {
                    return;
                }

                // Whitespace-only text leaves the current filter in place, while an empty box
                // resets it with an empty query.
                if (s.toString().length() > 0) {

                    if (!s.toString().trim().isEmpty()) {
                        searchQuery = s.toString().toLowerCase();
                        adapter.getFilter().filter(s.toString().toLowerCase());
                    }

                } else {
                    searchQuery = s.toString().toLowerCase();
                    adapter.getFilter().filter(s.toString().toLowerCase());
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is consumed even when nothing is filtered or no adapter
                // exists.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (adapter == null) return true;
                    if (!searchInput.getText().toString().trim().isEmpty()) {
                        searchQuery = searchInput.getText().toString().toLowerCase();
                        adapter.getFilter().filter(searchInput.getText().toString().toLowerCase());
                    }
                    return true;
                }
                return false;
            }
        });

        clearSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
    }

    /**
     * Installs the renderer callback before using categoriesView. The first call may find the view
     * null; when the adapter renders it, the callback stores it and calls bindCategories again.
     */
    void bindCategories() {
        getCategoriesInstance();
        if (categoriesView != null) {
            categoriesView.setIgnoreAll(true);
            categoriesView.bindData(categories, true);

            categoriesView.setCategorySelectListener(new KNCategories.CategorySelectListener() {
                @Override
                public void onCategorySelected(CategoriesData category) {
                    // A new selection clears the list to placeholders. All reattaches the normal
                    // query and any other id loads through the category RPC. A pinned header view,
                    // if present, searches the same category.
                    if (!selectedCategoryId.equals(category.getId())) {
                        selectedCategoryId = category.getId();
                        resetFeedsForCategoryList();
                        if(selectedCategoryId.equalsIgnoreCase("all")){
                            attachFeedListener();
                        }else{
                            resetFeedsForCategory();
                        }

                        SuperHomeHeaderView superHomeHeaderView = adapter.superHomeHeaderView;

                        if(superHomeHeaderView != null && superHomeHeaderView.getPinnedNuggetsView() != null){
                            adapter.superHomeHeaderView.getPinnedNuggetsView().callCategoriesSearch(selectedCategoryId);
                        }
                    }
                }
            });
        } else {
            LogInstrumentation.d("CAT_OO", "Caegory View Null");
        }
    }

    /**
     * Requests the selected category's items from the RPC. Each item goes through loadNugget, and
     * cancellation marks the placeholder as timed out.
     */
    protected void resetFeedsForCategory() {
        KNCategoriesRPCHelper knCategoriesRPCHelper = new KNCategoriesRPCHelper();
        knCategoriesRPCHelper.feedFilterRPC(getContext(), classification, 0, false, selectedCategoryId,
                new KNCategoriesRPCHelper.FilterDataListener() {
                    @Override
                    public void onFilterDataReceived(FeedItemModel feedItemModel) {
                        loadNugget(feedItemModel);
                    }

                    @Override
                    public void onFilteredDataCancelled() {
                        showCategoryEmpty();
                    }
                });
    }


    /**
     * feedItems becomes the adapter's own list, so both share one instance. Received models are
     * forgotten and paging restarts from page 1.
     */
    protected void resetFeedsForCategoryList() {
        List categoryFeedsList = new ArrayList();
        // Two empty feeds serve as placeholders while the category loads.
        if (!classification.equalsIgnoreCase("sop")) {
            categoryFeedsList.add(new Feed());
            categoryFeedsList.add(new Feed());
        }
        adapter.setFeeds(categoryFeedsList);
        adapter.notifyDataSetChanged();
        feedItems = categoryFeedsList;
        receivedModels.clear();
        page = 1;
        needsRefresh = true;
    }

    /**
     * Used for compact empty and timeout states and for category cancellation; sop also shows the
     * empty card.
     */
    void showCategoryEmpty() {
        // Only the two placeholders are present: mark the first as timed out.
        if (feedItems.size() == 2) {
            feedItems.get(0).setClassificationType("TimeOut");
            adapter.notifyDataSetChanged();
        }
        if (classification.equals("sop")) {
            showEmptyState();
        }
    }

    /**
     * True for any id except empty or all, compared without regard to case.
     */
    public boolean isCategorySelected() {
        return !selectedCategoryId.isEmpty() && !selectedCategoryId.equalsIgnoreCase("all");
    }

    public void showNothing() {

        emptyCard.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        statusText.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        if (footerView != null) {
            footerView.setVisibility(GONE);
        }

    }

    /**
     * Registers the callback through which the adapter hands over its categories view once
     * rendered.
     */
    void getCategoriesInstance() {
        adapter.categoriesRenderer = new FeedAdapter.CategoriesRenderer() {
            @Override
            public void renderCategories(KNCategories knCategories) {
                categoriesView = knCategories;
                bindCategories();
            }
        };
    }

    /**
     * Cancels the pending load timeout by clearing every callback on retryHandler.
     */
    public void resetFeedState() {
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
    }

    public KNCategories categoriesView = null;

    /**
     * Shared child listener added to each feed query. Added and removed children are ignored while
     * a category is selected, moves are ignored, and cancellation hides the status area.
     */
    protected ChildEventListener feedListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            if (isCategorySelected()) {
                return;
            }
            onFeedAdded(dataSnapshot, null);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            onFeedChanged(dataSnapshot, null);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            if (isCategorySelected()) {
                return;
            }
            onFeedRemoved(dataSnapshot, null);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            onFeedQueryCancelled();
        }
    };

    /**
     * Query cancellation hides the status area, schedules the loading-card hide and stops the load
     * timeout.
     */
    protected void onFeedQueryCancelled() {
        updateViewState(false, false, false, true);
        refreshFeedView();
        resetFeedState();
    }

    private void hideLoadingCard() {
    }

    /**
     * Flags are checked in a fixed order and only the first true one acts; for example (false,
     * true, true, false) shows the empty state, not the timeout. In compact mode loading and
     * showNothing do nothing, and both empty and timeout go to showCategoryEmpty.
     */
    public void updateViewState(boolean isLoading, boolean isEmpty, boolean isTimeOut, boolean showNothing) {
        if (isCompact) {
            if (isTimeOut) {
                showCategoryEmpty();
            } else if (isEmpty) {
                showCategoryEmpty();
            }
        } else {
            if (isLoading) {
                showLoadingStatus();
            } else if (isEmpty) {
                showEmptyState();
            } else if (isTimeOut) {
                showTimeOutStatus();
            } else if (showNothing) {
                showNothing();
            }
        }
    }

    public void showRetryLayout() {
        retryLayout.setVisibility(GONE);
    }

    /**
     * The timeout view is the empty card with the retry button visible and the timeout message.
     */
    public void showTimeOutStatus() {
        emptyCard.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        retryButton.setVisibility(VISIBLE);
        if (footerView != null) {
            footerView.setVisibility(GONE);
        }
        statusText.setText(ResourceIds3.feed_timeout);
    }

    /**
     * Filters the adapter by the lowercased issue type.
     */
    public void filterFeed(String issueType) {

        if (adapter != null) {
            adapter.getFilter().filter(issueType.toString().toLowerCase());
        }
    }

    protected TextView titleText;

    private void setupPlaceholder() {
    }

    /**
     * Expects every non-null feed to have a nugget; an empty list gives false.
     */
    private boolean hasMutedFeeds() {
        for (Feed feed : feedItems) {
            if (feed != null && feed.getNugget().isMuted()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasUnmutedFeeds() {
        for (Feed feed : feedItems) {
            if (feed != null && !feed.getNugget().isMuted()) {
                return true;
            }
        }
        return false;
    }

    public void setFollowingIssueTab(boolean followingIssueTab) {
        this.followingIssueTab = followingIssueTab;
    }

    public void showLoadingStatus() {
        emptyCard.setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        statusText.setVisibility(VISIBLE);
        retryButton.setVisibility(GONE);
        statusText.setText(ResourceIds3.loading_feed);
        if (footerView != null) {
            footerView.setVisibility(GONE);
        }
    }

    public void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both branches show the empty state; the full layout also hides the list and the retry
     * layout.
     */
    protected void showEmptyFeed() {
        if (isCompact) {
            updateViewState(false, true, false, false);
        } else {
            updateViewState(false, true, false, false);
            View recyclerView = this.recyclerView;
            if (recyclerView != null) {
                recyclerView.setVisibility(GONE);
            }
            View retryLayout = this.retryLayout;
            if (retryLayout != null) {
                retryLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * Hides the status area and makes the list visible.
     */
    protected void showFeedList() {
        updateViewState(false, false, false, true);
        View recyclerView = this.recyclerView;
        if (recyclerView != null) {
            recyclerView.setVisibility(VISIBLE);
        }
    }

    /**
     * Re-applies the last search so that the visible rows match a changed master list.
     */
    protected void refilterFeeds() {
        if (adapter != null) {
            if (searchQuery != null) {
                adapter.getFilter().filter(searchQuery);
            }
        }
    }

    /**
     * Compact mode picks a social or header adapter from the kn_social_feed preference and seeds
     * two empty feeds; the full layout uses a plain FeedAdapter. General feeds add the pinned
     * nugget view and the media-pausing scroll listener, and non-pinned views fetch categories
     * after 500 ms.
     */
    protected void setupAdapter() {
        if (isCompact) {
            emptyCard.setVisibility(GONE);
            this.socialFeedEnabled = PrefsStore.getBooleanPref(getContext(), "Knownuggets", "kn_social_feed", false);
            if (socialFeedEnabled) {
                FeedRefreshListener feedRefreshListener = new FeedRefreshListener();
                adapter = new SocialFeedAdapter(getContext(), feedRefreshListener);
                headerText.setText(ResourceIds3.social_feed_header);
            } else {
                FeedScrollListener myScrollListener = new FeedScrollListener();
                adapter = new FeedHeaderAdapter(getContext(), myScrollListener);
            }
            feedItems.add(new Feed());
            feedItems.add(new Feed());
            adapter.setFeeds(feedItems);
        } else {
            adapter = new FeedAdapter(getContext());
        }

        if (classification != null && classification.equalsIgnoreCase("general")) {
            adapter.setInflatePinnedNuggetView(true);
        }


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnBottomReachedListener(new OnBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                LogInstrumentation.d("onBottomReaced", "" + position);
                if (classification.equalsIgnoreCase("training") || classification.equalsIgnoreCase("sop")) {
                    if (pendingSearch != null && !pendingSearch.isEmpty()) {
                        return;
                    }
                }

                // Pages only at non-zero multiples of 10, the page size; reaching position 20 on
                // page 2 moves to page 3 and requests 30 items. Nothing happens while a filter is
                // active, and with a category selected only the counter grows.
                if (position % 10 == 0 && position != 0) {
                    if (!isFilterActive) {
                        page++;
                        if (!isCategorySelected()) {
                            attachFeedListener();
                        }
                    }
                }
            }
        });

        adapter.setListener(new FeedAdapter.FeedItemListener() {

            // Logs open analytics, then opens the nugget. Quiz and tasklist types go to
            // NuggetActivity with this view's classification, and only when a host listener
            // exists. All other types go through NuggetNavigator with the classification, or
            // general when it is empty.
            @Override
            public void onFeedItemClicked(Feed feed, int position) {

                if (feed == null) return;
                if (feed.getNugget() == null) return;

                LogInstrumentation.d("SelectedNuggetId", "" + feed.getNugget().getKey());
                Helper.recordNuggetOpenEvent(getContext(), feed.getNugget().getKey(), "FeedView");
                Bundle params = new Bundle();
                params.putString("id", feed.getNugget().getKey());
                params.putString("name", feed.getNugget().getName());
                params.putString("nugget_type", feed.getNugget().getType());
                params.putString("classification_type", feed.getNugget().getClassificationType());
                if (isPinnedView) {
                    params.putString("category", "v2_sh_pinned_opened");
                } else {
                    params.putString("category", "v2_sh_nugget_opened");
                }
                AnalyticsHelper.logSelectContent(getContext(), params);

                Bundle args = new Bundle();
                args.putSerializable("nugget", feed.getNugget());
                args.putSerializable("author", feed.getAuthor());
                args.putBoolean("isFav", feed.isBookmarked());
                args.putBoolean("isLiked", feed.isLiked());
                args.putBoolean("isFromFeed", true);
                args.putString("classificationType", "general");
                args.putBoolean("shouldShowMicroNot", true);
                args.putBoolean("isConsumed", feed.isRead());
                // The feed's timestamps are copied onto the nugget object that both bundles refer
                // to.
                feed.getNugget().setFeedCreatedAt(feed.getCreatedAt());
                feed.getNugget().setFeedAgreedAt(feed.getFeedAgreedAt());
                feed.getNugget().setFeedConsumedAt(feed.getConsumedAt());

                if (feed.getNugget().getType().equals("quiz") ||
                        feed.getNugget().getType().equals("tasklist") || feed.getNugget().getType().equals("tasklist_shared")) {
                    if (interactionListener != null) {
                        Bundle args2 = new Bundle();
                        args2.putSerializable("nugget", feed.getNugget());
                        args2.putSerializable("author", feed.getAuthor());
                        args2.putBoolean("isFav", feed.isBookmarked());
                        args2.putBoolean("isLiked", feed.isLiked());
                        args2.putBoolean("isFromFeed", true);
                        args2.putString("classificationType", classification);
                        args2.putBoolean("shouldShowMicroNot", true);
                        args2.putBoolean("isConsumed", feed.isRead());
                        openNuggetActivity(args2);
                    }
                }else{
                    if (classification != null && !classification.isEmpty()) {
                        args.putString("classificationType", classification);
                    }else{
                        args.putString("classificationType", "general");
                    }
                    NuggetNavigator.openNugget(getContext(), feed.getNugget().getType(), args);
                }
            }

            @Override
            public void onMoreButtonClicked(Feed feed, int position) {
                showFeedOptions(feed, position);
            }

            @Override
            public void onLongClicked(Feed feed, int position) {
                // A long press opens the options only for non-incident nuggets.
                if (!Config.isIncidentType(feed.getNugget().getType())) {
                    showFeedOptions(feed, position);
                }
            }
        });
        adapter.notifyDataSetChanged();
        if (this.classification.equalsIgnoreCase("general")) {
            setScrollListener();
        }

        if (!isPinnedView) {
            Handler getCategoriesHandler = new Handler(Looper.getMainLooper());
            getCategoriesHandler.postDelayed(new java.lang.Runnable() {
                public void run() {
                    getCategoriesList();
                }
            }, 500);
        }
    }

    /**
     * Pauses the shared full-screen media on any scroll change of the list.
     */
    public void setScrollListener() {
        recyclerView.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                SocialFeedMultiMediaView fullScreenInstance = SocialFeedMultiMediaView.Companion.getInstance();
                if (fullScreenInstance != null) {
                    fullScreenInstance.pauseMedia();
                }
            }
        });
    }

    public void setSurveyCallbackListener(NuggetView.NuggetDetailResponseListener surveyCallbackListener) {
        NuggetView.setNuggetDetailResponseListener(surveyCallbackListener);
    }

    /**
     * One-shot read of the newest item (limitToLast 1, createdAt from 1E08) that seeds
     * lastCreatedAt for badge decisions. An empty result sets initialLoadState to 0, notifies the
     * host, shows the empty state and posts badges. sop reads the shared all path instead of the
     * user's own.
     */
    protected void attachUserFeedListener() {
        String out = DataUtils.getOrganization(getContext());
        String uID = Helper.getUserUid(getContext());

        if (classification != null && classification.equalsIgnoreCase("sop")) {
            uID = "all";
        }

        final Query query = Helper.clientOrgRef(getContext()).child(out).child("userFeed").child(uID).child(classification).orderByChild("createdAt").startAt(1E08).limitToLast(1);
        query.keepSynced(true);
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Removes itself on first delivery, so later changes reach only feedListener.
                query.removeEventListener(this);
                resetFeedState();
                if (isCategorySelected()) {
                    return;
                }
                if (snapshot.getValue() == null) {
                    if (interactionListener != null) {
                        interactionListener.nuggetLoaded();
                    }
                    initialLoadState = 0;
                    resetFeedState();
                    updateViewState(false, true, false, false);

                    try {
                        if (!allFeedsRead(feedItems)) {
                            postBadgeEvents(classification, true);
                        } else {
                            postBadgeEvents(classification, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    if (dataSnapshot == null) {
                        continue;
                    }
                    try {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getValue().getClass() == HashMap.class) {

                            FeedItemModel feedItemModel = dataSnapshot.getValue(FeedItemModel.class);
                            if (feedItemModel != null) {
                                lastCreatedAt = feedItemModel.getCreatedAt();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                query.removeEventListener(this);
            }
        });
    }

    protected void attachFeedListener() {

        LogInstrumentation.d("RecyclerViewFeed", "userFeedListener added");
        String out = DataUtils.getOrganization(getContext());
        String uID = Helper.getUserUid(getContext());

        if (classification != null && classification.equalsIgnoreCase("sop")) {

            // For sop the shared all path is watched first, with the same page size, and the
            // method then goes on to the per-user query below.
            final Query query = Helper.clientOrgRef(getContext()).child(out).child("userFeed").child("all").child(classification).orderByChild("createdAt").startAt(1E08).limitToLast(page * 10);
            query.keepSynced(true);
            if (page > 1) {
                showLoadingFooter();
            }

            if (feedListener != null) {
                query.removeEventListener(feedListener);
            }
            query.addChildEventListener(feedListener);

            if (queryListeners != null) {
                queryListeners.put(query, feedListener);
            }
        }

        // Watches the last page * 10 items ordered by createdAt; page 2 watches 20. The shared
        // listener is removed from the query before it is added, so a repeated call does not
        // attach it twice.
        final Query query = Helper.clientOrgRef(getContext()).child(out).child("userFeed").child(uID).child(classification).orderByChild("createdAt").startAt(1E08).limitToLast(page * 10);

        query.keepSynced(true);
        if (page > 1) {
            showLoadingFooter();
        }

        // Here the listener is attached only when feedListener is non-null, while the map entry
        // below is recorded in either case.
        if (feedListener != null) {
            query.removeEventListener(feedListener);
            query.addChildEventListener(feedListener);
        }

        if (queryListeners != null) {
            queryListeners.put(query, feedListener);
        }
    }

    /**
     * Pauses the header media of either compact adapter and the shared full-screen media view.
     */
    public void onPause() {
        if (adapter != null && adapter instanceof SocialFeedAdapter) {
            ((SocialFeedAdapter) adapter).pauseHeader();
        } else if (adapter != null && adapter instanceof FeedHeaderAdapter) {
            ((FeedHeaderAdapter) adapter).pauseHeader();
        }
        SocialFeedMultiMediaView fullScreenInstance = SocialFeedMultiMediaView.Companion.getInstance();
        if (fullScreenInstance != null) {
            fullScreenInstance.pauseMedia();
        }
    }

    /**
     * After returning from the social detail screen, rows from index 2 onward are redrawn and the
     * detail flag is cleared 2 seconds later. Header-style adapters simply resume their header.
     */
    public void onResume() {
        if (adapter != null && adapter instanceof SocialFeedAdapter) {
            ((SocialFeedAdapter) adapter).resumeHeader();
            if (SocialFeedDetailActivity.Companion.isActive()) {
                if (filteredFeeds != null) {
                    if (filteredFeeds.size() > 2) {
                        ((SocialFeedAdapter) adapter).notifyItemRangeChanged(2, filteredFeeds.size());
                    }
                }
                scheduleDetailFlagReset();
            }
        } else if (adapter != null && adapter instanceof FeedHeaderAdapter) {
            ((FeedHeaderAdapter) adapter).resumeHeader();
        }
    }

    /**
     * Clears the detail-screen flag after 2 seconds, but only when it is set now.
     */
    void scheduleDetailFlagReset() {
        if (SocialFeedDetailActivity.Companion.isActive()) {
            new Handler(Looper.getMainLooper()).postDelayed(new java.lang.Runnable() {
                public void run() {
                    SocialFeedDetailActivity.Companion.setActive(false);
                }
            }, 2000);
        }
    }

    /**
     * Rebuilds what is shown. An empty list goes to the empty state. Otherwise the list is shown,
     * sorted newest first, and unless a filter is active it is handed to the adapter with the
     * deadline buffer and re-filtered.
     */
    protected void initList() {
        updateViewState(false, false, false, true);

        if (feedItems.isEmpty()) {
            showEmptyFeed();
            return;
        }

        if (retryLayout != null) {
            feedContainer.setVisibility(VISIBLE);
        }
        if (classification.equalsIgnoreCase("tasklist")) {
            feedContainer.setVisibility(VISIBLE);
        }
        showFeedList();

        if (adapter != null) {
            if (classification.equalsIgnoreCase("tasklist") || classification.equalsIgnoreCase("tasklist_shared")) {
                Collections.sort(feedItems, new Comparator<Feed>() {
                    public int compare(final Feed feedA, final Feed feedB) {
                        // Tasklist and tasklist_shared sort by the nugget's refreshed time.
                        // Comparing B to A puts the larger time first, so 300, 100, 200 becomes
                        // 300, 200, 100.
                        return new Date(feedB.getNugget().getFeedRefreshedAt()).compareTo(new Date(feedA.getNugget().getFeedRefreshedAt()));
                    }
                });

                adapter.setTodoPage(true);
            } else {
                Collections.sort(feedItems, new Comparator<Feed>() {
                    public int compare(final Feed feedA, final Feed feedB) {
                        // Other classifications sort by the feed's createdAt, newest first, in the
                        // same way.
                        return new Date(feedB.getCreatedAt()).compareTo(new Date(feedA.getCreatedAt()));
                    }
                });

            }
            if (!isFilterActive) {
                adapter.setIsRecyclerViewFeed(true, followingIssueTab);
                adapter.setFeeds(feedItems);
                if (classification.equalsIgnoreCase("tasklist") || classification.equalsIgnoreCase("tasklist_shared")) {
                    adapter.setTodoPage(true);
                } else {
                    adapter.setTodoPage(false);
                }
                adapter.setDeadLineBuffer(deadlineBuffer);
                adapter.notifyDataSetChanged();
                refilterFeeds();
            }
        }
    }

    /**
     * True for an empty list; the first unread feed makes it false.
     */
    public boolean allFeedsRead(List feeds) {
        for (Feed feed : (List<Feed>) feeds) {
            if (!feed.isRead()) return false;
        }
        return true;
    }

    /**
     * Teardown resets any open filter, detaches feed and mute listeners and clears the delayed
     * loading-card hides.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissFilter();
        releaseListeners();
        clearTimeoutCallbacks();
        removeMuteListeners();
        muteListener = null;
        muteRef = null;
    }

    private void clearTimeoutCallbacks() {
        if (debounceHandler != null) {
            debounceHandler.removeCallbacksAndMessages(null);
        }
    }

    private void dismissFilter() {
        if (filterView != null) {
            filterView.resetFilters();
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only the deleted nugget's.
     */
    private void cancelNotifications() {
        NotificationManager notifManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null)
            notifManager.cancelAll();
    }

    /**
     * Sets the empty text for general, tasklist, tasks, training and sop; any other classification
     * keeps the current text.
     */
    private void updateEmptyText() {
        if (classification.equalsIgnoreCase("general")) {
            statusText.setText(ResourceIds3.empty_feed_general);
        } else if (classification.equalsIgnoreCase("tasklist")) {
            statusText.setText(ResourceIds3.empty_feed_tasks);
        } else if (classification.equalsIgnoreCase("tasks")) {
            statusText.setText(ResourceIds3.empty_feed_tasks);
        } else if (classification.equalsIgnoreCase("training")) {
            statusText.setText(ResourceIds3.empty_feed_training);
        } else if (classification.equalsIgnoreCase("sop")) {
            statusText.setText(ResourceIds3.empty_feed_sop);
        }
    }

    /**
     * Maps a classification to tab badge events: general to HOME, tasks to a TASKS bubble plus a
     * to-do badge, tasklist to ISSUES, training to a LEARN bubble plus a red dot. sop, unknown
     * values and null post nothing.
     */
    public void postBadgeEvents(String classification, boolean showBanner) {
        if (classification == null) return;
        if (classification.equalsIgnoreCase("general")) {
            EventBus.getDefault().post(new BubbleEvent("HOME", showBanner));
        } else if (classification.equalsIgnoreCase("tasks")) {
            EventBus.getDefault().post(new BubbleEvent("TASKS", showBanner));
            EventBus.getDefault().post(new ToDoBadgeEvent("TASKS", showBanner));
        } else if (classification.equalsIgnoreCase("tasklist")) {
            EventBus.getDefault().post(new BubbleEvent("ISSUES", showBanner));
        } else if (classification.equalsIgnoreCase("training")) {
            EventBus.getDefault().post(new BubbleEvent("LEARN", showBanner, "learn"));
            EventBus.getDefault().post(new RedDotBadgeEvent("LEARN", showBanner));

        }
    }

    /**
     * Opens the issue filter sheet, reusing one FilterView. Saving shows loading and arms the
     * 20-second timeout, and cancelling restores feedItems. RPC data becomes filteredFeeds, each
     * marked muted on the following tab and watched for mute changes.
     */
    public void onFilteredClicked(String tabType) {
        if (filterView == null) {
            filterView = new FilterView(getContext());
        }
        filterView.setSearchQuery(classification);
        filterView.show(null, tabType, false, new FilterListener() {
            @Override
            public void onSaveClicked(boolean isCanceled) {

                if (isCanceled) {
                    isFilterActive = false;
                    showNothing();
                    adapter.setFeeds(feedItems);
                    filterOverlay.setVisibility(GONE);
                } else {
                    showLoadingStatus();
                    setFilterTimeOutHandler();
                    filterOverlay.setVisibility(VISIBLE);
                }

            }

            @Override
            public void onFilterRPCDataReceived(ArrayList dataList) {
                removeFilterTimeOutHandler();
                filteredFeeds = new ArrayList();
                if (dataList != null && !dataList.isEmpty()) {
                    for (Object issueDataItem : dataList) {
                        // Each item is turned into a JSON tree and mapped to a Nugget, whose key
                        // is taken from its nuggetId.
                        JsonElement jsonElement = new Gson().toJsonTree(issueDataItem);
                        Nugget nugget = GsonInstrumentation.fromJson(new Gson(), jsonElement, Nugget.class);
                        nugget.setKey(nugget.getNuggetId());
                        if (followingIssueTab) {
                            nugget.setMuted(true);
                        } else {
                            nugget.setMuted(false);
                        }
                        User user = new User();
                        if (nugget.getAuthorName() != null)
                            user.setFirstName(nugget.getAuthorName());

                        if (nugget.getAuthor() != null)
                            user.setKey(nugget.getAuthor());

                        // Filtered feeds are created read, bookmarked and liked, with the consume
                        // time as consumedAt.
                        Feed feed = new Feed(nugget, user, true, true, true, nugget.getConsumeTime(), nugget.getClassificationType(), nugget.getCreatedAt(), nugget.getFeedRefreshedAt());
                        feed.setConsumedAt(nugget.getConsumeTime());
                        filteredFeeds.add(feed);
                        setMuteListener(feed.getNugget().getKey());
                        isFilterActive = true;
                        if (filteredFeeds.size() > 0) {
                            showNothing();
                        } else {
                            showEmptyState();
                        }
                        LogInstrumentation.d("issueFilterData", nugget.getName() + " " + nugget.isMuted());
                    }
                } else {
                    // A null or empty result still turns the filter on and shows the empty state.
                    isFilterActive = true;
                    showEmptyState();
                }

                // The adapter shows filteredFeeds while feedItems keeps the full feed for when the
                // filter is cancelled.
                adapter.setFeeds(filteredFeeds);
            }

            @Override
            public void onSaveClicked(String body, long startDate, long endDate, List<String> selectedIds, String incidentMarked, String pinnedMarked, String filterType, boolean isClosedSelected) {

            }

            @Override
            public void onFilteredDataCancelled() {
                filterOverlay.setVisibility(GONE);
            }
        });
    }

    public ArrayList<Feed> filteredFeeds;

    /**
     * If no RPC data arrives within 20 seconds, the filter is switched off, its highlight is
     * cleared through FilterHighlightEvent and a timeout dialog appears.
     */
    public void setFilterTimeOutHandler() {
        if (filterTimeoutHandler != null) {
            filterTimeoutHandler.postDelayed(new java.lang.Runnable() {
                public void run() {
                    showNothing();
                    isFilterActive = false;
                    EventBus.getDefault().post(new FilterHighlightEvent(false, "issue"));
                    AlertDialogHelper.showMessageDialog(getContext(), getContext().getString(ResourceIds3.filter_timeout));
                    removeFilterTimeOutHandler();

                }
            }, 20000);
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
     * Same rules as the built-in watcher: whitespace-only text keeps the filter and empty text
     * clears it. tabType is not used.
     */
    public void afterTextChanged(String tabType, String s) {
        if (adapter == null) {
            return;
        }

        if (s.toString().length() > 0) {

            if (!s.toString().trim().isEmpty()) {
                searchQuery = s.toString().toLowerCase();
                adapter.getFilter().filter(s.toString().toLowerCase());
            }

        } else {
            searchQuery = s.toString().toLowerCase();
            adapter.getFilter().filter(s.toString().toLowerCase());
        }
    }

    public void onTextChanged(String tabType, String text) {
        if (text.toString().trim().isEmpty()) {
            clearSearchButton.setVisibility(View.GONE);
        } else {
            clearSearchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Filters by the text as given, not lowercased, and only when the built-in search box itself
     * is not blank.
     */
    public void onEditorAction(String tabType, String text) {
        if (adapter == null) return;
        if (!searchInput.getText().toString().trim().isEmpty()) {
            searchQuery = text;
            adapter.getFilter().filter(text);
        }
    }

    public void onTextChanged(String text) {
        if (text.toString().trim().isEmpty()) {
            clearSearchButton.setVisibility(View.GONE);
        } else {
            clearSearchButton.setVisibility(View.VISIBLE);
        }
    }

    public void onEditorAction(String text) {
        if (adapter == null) return;
        if (!searchInput.getText().toString().trim().isEmpty()) {
            searchQuery = text;
            adapter.getFilter().filter(text);
        }
    }

    /**
     * Search entry for outside callers. Training and sop search remotely when online, debounced by
     * 2 seconds, and only for at least 2 trimmed characters; offline, or for other
     * classifications, the adapter filters locally. Whitespace-only text in training and sop only
     * sets pendingSearch, and an empty string clears the filter.
     */
    public void afterTextChanged(final String s) {

        if (adapter == null) {
            return;
        }

        if (s.toString().length() > 0) {

            if (!s.toString().trim().isEmpty()) {
                if (classification.equalsIgnoreCase("training") || classification.equalsIgnoreCase("sop")) {
                    if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                        startRemoteSearch();
                        if (searchTimer != null) {
                            searchTimer.cancel();
                        }
                        // Debounces the remote search by two seconds.
                        searchTimer = new Timer();
                        searchTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer thread; a single trimmed character such as a
                                // is dropped, while ab is searched.
                                if (s.toString().trim().length() >= 2) {
                                    runSearch(s);
                                }
                                if (searchTimer != null) {
                                    searchTimer.cancel();
                                }
                            }
                        }, 2000);
                    } else {
                        searchQuery = s.toString().toLowerCase();
                        adapter.getFilter().filter(s.toString().toLowerCase());
                    }
                    return;
                }
                searchQuery = s.toString().toLowerCase();
                adapter.getFilter().filter(s.toString().toLowerCase());
            } else {
                if (classification.equalsIgnoreCase("training") || classification.equalsIgnoreCase("sop")) {
                    // Whitespace-only text for training and sop sets pendingSearch, which pauses
                    // paging, and leaves the filter unchanged.
                    pendingSearch = s;
                    return;
                }
            }

        } else {
            if (classification.equalsIgnoreCase("training") || classification.equalsIgnoreCase("sop")) {
                pendingSearch = s;
            }
            searchQuery = s.toString().toLowerCase();
            adapter.getFilter().filter(s.toString().toLowerCase());
        }
    }

    /**
     * Looks the query up through SearchDbHelper and stops the remote-search indicator either way.
     * An empty or null result shows a dialog; otherwise the adapter shows the results and
     * pendingSearch keeps paging off.
     */
    private void runSearch(final String s) {
        SearchDbHelper.getSearchResult(getContext(), s, classification).continueWith(new Continuation<ArrayList, Object>() {
            @Override
            public Object then(Task<ArrayList> task) {
                stopRemoteSearch();
                if (task.getResult() == null || task.getResult().isEmpty()) {
                    AlertDialogHelper.showTitleMessageDialog(getContext(), "No Search Result", getContext().getString(ResourceIds3.no_search_result_message), false, true, null);
                } else {
                    if (adapter != null) {
                        pendingSearch = s;
                        adapter.setFilteredFeedItems(task.getResult());
                    }
                }
                return null;
            }
        });
    }


}

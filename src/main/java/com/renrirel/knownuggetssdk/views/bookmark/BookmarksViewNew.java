/*
 * Shows the current user's bookmarked posts from a Firebase Realtime Database path in a
 * RecyclerView, with search, paging and loading, empty and error states. A single child listener
 * is added to a bookmarks query sized at ten entries per page. Each new entry goes through
 * handleNewItem, which skips duplicates and calls loadNugget. loadNugget fetches the full post and
 * its author with Bolts tasks, then addFeed and sortAndShow put it into the feeds list that the
 * adapter shows, newest first. A one-shot read of the newest entry sets lastStatus and
 * lastCreatedAt, which decide when a bubble event is posted on the EventBus. A ten second retry
 * timer and the listener's cancel callback switch the view to the retry state, and detaching from
 * the window removes every registered query listener.
 */
package com.renrirel.knownuggetssdk.views.bookmark;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;

import adapters2.FeedAdapter;

import bookmarks.BookmarkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.bus.events.RedDotBadgeEvent;
import com.renrirel.knownuggetssdk.customViews.CardButton;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.BubbleEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedWrapper;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.EntityValidators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Construction starts loading at once, so the hosting context must already be able to act as the
 * OnFeedInteractionListener when the view is created.
 */
public class BookmarksViewNew extends RelativeLayout {


    //listener implemented by the hosting context
    public interface OnFeedInteractionListener {
        void hideFab();

        void showFab();

        /**
         * Called for quiz, tasklist and tasklist_shared posts instead of opening them through
         * NuggetNavigator. It receives this view's classificationType, not the post's own.
         */
        void nuggetSelected(String classificationType, final Nugget nugget, final User author, boolean isBookmarked, boolean isLiked);

        /**
         * Called once per loadNugget call, after addFeed and before the re-sort. This still
         * happens when the nugget node was missing or a fetch failed.
         */
        void nuggetLoaded();

        /**
         * isIncident is true when the post's incident type is non-null.
         */
        void onShareClicked(Feed item, int position, boolean isIncident);
    }


    //uses to detect the scroll end of recyclerview
    public interface OnBottomReachedListener {
        /**
         * Receives an adapter position. The view loads the next page only when that position is a
         * non-zero multiple of ten.
         */
        void onBottomReached(int position);
    }

    // UI Components
    private RecyclerView recyclerView;
    private EditText searchField;
    private CardButton retryButton;
    private CardView progressCard, messageCard, contentCard;
    private SwipeRefreshLayout swipeRefresh;
    private TextView messageText;
    private ProgressBar progressBar;
    private ImageView clearButton;

    // paging state
    private int page = 1;

    // Runtime state
    private int lastStatus = -1;
    /**
     * createdAt of the newest bookmark found at load time, moved forward as newer items arrive. A
     * value of 0 disables the newer-than check in handleNewItem.
     */
    private long lastCreatedAt = 0;

    //classification type of the posts shown in this view
    private String classificationType = "general";

    // Data
    private List<Feed> feeds = new ArrayList<>();
    private FeedAdapter adapter;
    private OnFeedInteractionListener listener;
    /**
     * Bookmark entries already passed to loadNugget. Each new page query delivers the existing
     * children again, and contains on this list keeps them from loading twice.
     */
    private List<FeedItemModel> receivedItems = new ArrayList<>();
    /**
     * Read once from preferences with a default of 6, then passed to the adapter each time the
     * list is re-sorted.
     */
    private int deadlineBuffer;

    // Firebase Listeners
    private HashMap<Query, ChildEventListener> listeners = new HashMap<>();

    // Handlers
    private Handler hideHandler = new Handler();
    /**
     * Holds the ten second fallback that switches the view to the retry state.
     */
    private Handler retryHandler = new Handler();


    /**
     * One listener instance is shared by every page query, so all pages report through the same
     * callbacks.
     */
    private ChildEventListener bookmarkListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {

            // Any arriving child first shows the loading message. sortAndShow clears it after the
            // item loads, and the duplicate and no-type branches below set the state themselves.
            updateState(true, false, false, false);
            hideLoadingCard();

            //cancel retry timer
            cancelRetryTimer();

            // Only map-shaped values can map to FeedItemModel. Scalars or lists under the
            // bookmarks node are skipped, and the loading message stays up.
            if (snapshot.getValue() == null || snapshot.getValue().getClass() != HashMap.class) {
                return;
            }

            FeedItemModel item = snapshot.getValue(FeedItemModel.class);
            if (item == null) return;

            // The snapshot key becomes the item key, and getNugget later uses it as the nugget key
            // under the nuggets path.
            if (EntityValidators.hasClassificationType(item)) {
                item.setKey(snapshot.getKey());
                handleNewItem(item);
                return;
            }

            // Entries without a classification type are not loaded. The view shows the empty state
            // only if nothing has been received yet; otherwise the content state stays.
            if (receivedItems != null && receivedItems.isEmpty()) {
                updateState(false, true, false, false);
            }else{
                updateState(false, false, false, true);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
            if (snapshot.getValue() == null || snapshot.getValue().getClass() != HashMap.class) {
                return;
            }
            FeedItemModel item = snapshot.getValue(FeedItemModel.class);
            if (item != null && item.getClassificationType() != null) {
                item.setKey(snapshot.getKey());
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot snap) {
            // The qualified call is needed because this anonymous class has its own
            // onChildRemoved. The outer method finds the feed by nugget key.
            if (snap.getValue() == null || snap.getValue().getClass() != HashMap.class) {
                return;
            }
            FeedItemModel feedItemModel = snap.getValue(FeedItemModel.class);
            if (feedItemModel != null && feedItemModel.getClassificationType() != null) {
                feedItemModel.setKey(snap.getKey());
                BookmarksViewNew.this.onChildRemoved(feedItemModel);
            }
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {
            // optional
        }

        @Override
        public void onCancelled(DatabaseError error) {
            // On a cancelled query, the loading card is hidden, the retry timer stopped and the
            // error state shown with its retry option.
            hideLoadingCard();
            cancelRetryTimer();
            updateState(false, false, true, false);
        }
    };

    /**
     * Clears every notification this app has posted. It runs when a bookmark is removed from the
     * confirm dialog.
     */
    private void cancelNotifications() {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * All three constructors go through initView, which inflates the layout and starts loading.
     */
    public BookmarksViewNew(Context context) {
        super(context);
        initView(context, null);
    }

    public BookmarksViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public BookmarksViewNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        // Fails at construction when the context cannot serve as the host callback, because the
        // cast below and the click handlers rely on it.
        if (!(context instanceof OnFeedInteractionListener)) {
            throw new RuntimeException(
                    context.toString() + " must implement OnFeedInteractionListener"
            );
        }

        listener = (OnFeedInteractionListener) context;

        // Inflated with attachToRoot set to true, so the returned view is this layout itself and
        // findViewById searches its children.
        View view = LayoutInflater.from(context)
                .inflate(ResourceIds2.bookmarksView, this, true);

        bindViews(view);
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        setupListeners();
        setupRecycler();
        // Stored as a long and narrowed to int. The default is 6 when the preference is unset.
        deadlineBuffer = PrefsStore.getLongPrefOrDefault(context, "Knownuggets", "task_deadline_buffer", 6L).intValue();
        // Loading starts last, because the Firebase callbacks use the bound views and the adapter
        // created in setupRecycler.
        getAllFeeds();
    }

    /**
     * Checks asynchronously whether a reception event exists for this nugget. One is recorded only
     * when the check succeeds with false; a failed check records nothing, because onSuccess skips
     * faulted tasks.
     */
    private void recordReception(Context ctx, Nugget nugget) {
        Helper.isFeedReceived(ctx, nugget).onSuccess(
                task -> {
                    if (!task.getResult()) {
                        Helper.recordReceptionEventForFeed(ctx, nugget);
                    }
                    return null;
                });
    }

    /* ---------------- INIT ---------------- */


    private void bindViews(View view) {

        recyclerView = view.findViewById(ResourceIds.bookmarksRecycler);
        progressBar = view.findViewById(ResourceIds.progressBar);
        searchField = view.findViewById(ResourceIds.searchInput);
        messageText = view.findViewById(ResourceIds.messageText);
        retryButton = view.findViewById(ResourceIds.retryButton);
        contentCard = view.findViewById(ResourceIds.contentCard);
        progressCard = view.findViewById(ResourceIds.progressCard);
        clearButton = view.findViewById(ResourceIds.clearSearchButton);
        messageCard = view.findViewById(ResourceIds.messageCard);

        // The retry button reloads the current page size from scratch through retryPage.
        retryButton.setOnClickListener(v -> retryPage());
    }

    /**
     * The cast to Activity throws for a non-Activity context. The surrounding catch absorbs that
     * and any dialog error, so no removal takes place in that case.
     */
    private void confirmRemove(Feed item) {

        try {
            if (!((Activity) getContext()).isFinishing()) {

                AlertDialogHelper.showTitleMessageDialog(
                        getContext(),
                        StringResourceIds.removeDialogTitle,
                        StringResourceIds.removeDialogMessage,
                        StringResourceIds.positiveButtonText,
                        StringResourceIds.negativeButtonText,
                        true,
                        true,
                        new AlertDialogHelper.OkCancelListener() {

                            @Override
                            public void onCancelClicked() {
                                // Not implemented
                            }

                            @Override
                            public void onOkClicked() {
                                // The item is dropped locally before the remote removal is
                                // requested. Both lists are updated because the adapter may be
                                // showing a filtered list.
                                cancelNotifications();
                                feeds.remove(item);

                                // An emptied list switches to the empty state instead of notifying
                                // the adapter.
                                if (feeds.isEmpty()) {
                                    hideList();
                                } else if (adapter != null) {
                                    if (adapter.getFilteredFeedItems() != null && !adapter.getFilteredFeedItems().isEmpty() && item != null) {
                                        adapter.getFilteredFeedItems().remove(item);
                                    }
                                    adapter.notifyDataSetChanged();
                                }

                                Helper.removeNuggetFromFeed(getContext(), item.getNugget());
                            }
                        }
                );
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a bottom sheet for one post. Share shows only when the current user's full name
     * equals the author name and the post is neither a quiz nor a closed incident. Remove is set
     * to hidden here in every case.
     */
    private void showItemMenu(Feed item, int position) {

        Activity activity = (Activity) getContext();

        com.google.android.material.bottomsheet.BottomSheetDialog dialog =
                new com.google.android.material.bottomsheet.BottomSheetDialog(activity, ResourceIds3.bottomSheetTheme);

        View menuView = activity.getLayoutInflater().inflate(ResourceIds2.itemMenuSheet, null);
        dialog.setContentView(menuView);
        dialog.show();

        LinearLayout share = menuView.findViewById(ResourceIds.shareOption);
        LinearLayout remove = menuView.findViewById(ResourceIds.removeOption);

        TextView title = menuView.findViewById(ResourceIds.sheetTitle);
        TextView author = menuView.findViewById(ResourceIds.sheetAuthor);

        title.setText(item.getNugget().getName());
        author.setText(item.getNugget().getAuthorName());

        // Ownership is decided by string equality of "first last" with the nugget's author name.
        // Any difference in spacing or case hides the share option.
        String currentUserName =
                Helper.currentUser.getFirstName() + " " + Helper.currentUser.getLastName();

        boolean isMyPost =
                currentUserName.equals(item.getNugget().getAuthorName());

        // --- Share visibility ---
        if (isMyPost) {
            share.setVisibility(VISIBLE);
        } else {
            share.setVisibility(GONE);
        }

        //incident post logic
        if (Config.isIncidentType(item.getNugget().getType())) {
            // Incident posts need a non-null status here, because equalsIgnoreCase is called on
            // it. A closed incident hides share even for its author.
            if (item.getNugget().getStatus().equalsIgnoreCase("closed")) {
                share.setVisibility(GONE);
            } else {
                if (currentUserName.equals(item.getNugget().getAuthorName())) {
                    share.setVisibility(VISIBLE);
                } else {
                    share.setVisibility(GONE);
                }
            }
        } else if (item.getNugget().getType().equals("quiz")) {
            share.setVisibility(GONE);
        } else {
            if (currentUserName.equals(item.getNugget().getAuthorName())) {
                share.setVisibility(VISIBLE);
            } else {
                share.setVisibility(GONE);
            }
        }

        // --- Remove visibility ---
        remove.setVisibility(GONE);

        share.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                // The incident flag passed to the host depends on getIncidentType being non-null,
                // not on the Config type check used for visibility above.
                if (item.getNugget().getIncidentType() != null) {
                    listener.onShareClicked(item, position, true);
                } else {
                    listener.onShareClicked(item, position, false);
                }
            }
        });

        remove.setOnClickListener(v -> {
            dialog.dismiss();
            confirmRemove(item);
        });
    }


    /**
     * Chains the nugget read and the author lookup. The continueWith step runs whether or not
     * either step failed, so each call ends with addFeed, nuggetLoaded and a re-sort.
     */
    private void loadNugget(FeedItemModel item) {

        FeedWrapper wrapper = new FeedWrapper();

        /*
         * STEP 1:
         * fetch the full nugget for the bookmarked item
         */
        getNugget(getContext(), item.getKey(), item, item.getClassificationType())
                .onSuccessTask(task -> {

                    // A null result means the node was missing or could not be parsed. Returning a
                    // null task skips the author lookup and leaves the wrapper empty for the check
                    // below.
                    if (task.getResult() == null) {
                        return Task.forResult(null);
                    }

                    /*
                     * STEP 2:
                     * record the reception event if not recorded yet
                     */
                        try {
                        // Reception logging is started without waiting for it. An exception thrown
                        // while starting it is printed and does not stop the load.
                        recordReception(getContext(), (Nugget) task.getResult());
                    } catch (Exception e) {
                            e.printStackTrace();
                            }

                    /*
                     * STEP 3:
                     * the author uid is used below to fetch the user
                     */
                        item.setAuthor(((Nugget) task.getResult()).getAuthor());

                    /*
                     * STEP 4:
                     * keep the nugget inside the wrapper
                     */
                        wrapper.setNugget((Nugget) task.getResult());

                    /*
                     * STEP 5:
                     * fetch the author using the author uid
                     */
                        return Helper.getUser(getContext(), item.getAuthor());


                })
                .continueWith(task -> {

                    /*
                     * STEP 6:
                     * Additional handling
                     */
                    if (wrapper.getNugget() == null) {
                        // The nugget node is missing, so there is nothing to add
                    } else if (task.isCancelled() || task.isFaulted()) {
                        // User fetch failed, fallback
                        User fallbackUser = new User();
                        // This is the second branch: the nugget is known to exist, because a
                        // failed nugget read also arrives as a faulted task and is caught by the
                        // null check first. A new User holding the stored author name as its first
                        // name lets the card still show a name.
                        fallbackUser.setFirstName(wrapper.getNugget().getAuthorName());
                        wrapper.setUser(fallbackUser);
                    } else {
                        // STEP 7 : User fetch success
                        User user = (User) task.getResult();
                        // On success, the card's author name is rebuilt from the fetched user's
                        // first and last name, replacing the name stored on the nugget.
                        wrapper.getNugget().setAuthorName(user.getFirstName() + " " + user.getLastName());
                        wrapper.setUser(user);
                    }

                    /*
                     * STEP 8:
                     * nugget and user are loaded, add the feed
                     */
                        addFeed(wrapper, item);

                    /*
                     * STEP 9:
                     * notify the host that a nugget was loaded
                     */
                        if (listener != null) {
                        listener.nuggetLoaded();
                    }

                    // Each loaded item triggers a full sort and adapter refresh, so a page of ten
                    // items sorts ten times.
                    sortAndShow();

                    return null;
                });
    }

    /**
     * Turns a loaded nugget and its bookmark entry into a Feed and appends it once. An invalid
     * nugget or a missing adapter leaves the list unchanged.
     */
    private void addFeed(FeedWrapper wrapper, FeedItemModel item) {
        Nugget nugget = wrapper.getNugget();
        User user = wrapper.getUser();

        if (EntityValidators.isValidNugget(nugget)) {
            // Read state comes from consumedAt: any positive timestamp counts as consumed, and 0
            // counts as unread.
            boolean isConsumed = item.getConsumedAt() > 0;

            if (adapter == null) {
                return;
            }

            Feed feed = new Feed(
                    nugget,
                    user,
                    isConsumed,
                    item.isBookmarked(),
                    item.isLiked(),
                    item.getConsumedAt(),
                    item.getClassificationType(),
                    item.getCreatedAt(),
                    item.getRefreshedAt()
            );

            feed.setFeedAgreedAt(item.getAgreedAt());
            feed.setConsumedAt(item.getConsumedAt());
            feed.setPinnedAt(item.getPinnedAt());
            feed.setCreatedAt(item.getCreatedAt());

            // For task views the bubble marks an update newer than the last read. For example,
            // refreshedAt 2000 with consumedAt 1500 shows it, while equal values hide it.
            if (classificationType.equalsIgnoreCase("tasklist") || classificationType.equalsIgnoreCase("tasks")) {
                if (item.getRefreshedAt() > item.getConsumedAt()) {
                    feed.setShowBubble(true);
                } else {
                    feed.setShowBubble(false);
                }
            }

            //uniqueness check
            if (!feeds.contains(feed)) {

                // Shows the list again when an earlier removal or the empty state had hidden it.
                if (recyclerView != null && recyclerView.getVisibility() == View.GONE) {
                    showList();
                }

                feeds.add(feed);

                adapter.notifyDataSetChanged();
            }
        }
    }

    //highlights the tab matching the classification type of a new post
    private void postBubbleEvent(String classificationType) {
        if (classificationType == null) return;
        if (classificationType.equalsIgnoreCase("general")) {
            EventBus.getDefault()
                    .post(new BubbleEvent("HOME", true));
        } else if (classificationType.equalsIgnoreCase("tasklist")) {
            EventBus.getDefault()
                    .post(new BubbleEvent("TASKS", true));
        } else if (classificationType.equalsIgnoreCase("training")) {
            EventBus.getDefault()
                    .post(new BubbleEvent("LEARN", true));
            EventBus.getDefault().post(new RedDotBadgeEvent("LEARN", true));
        }
    }

    /**
     * Flags are checked in the order loading, empty, error, content, and only the first true one
     * applies. For example, (false, true, true, false) shows the empty state, not the error. All
     * false changes nothing.
     */
    private void updateState(boolean isLoading, boolean isEmpty, boolean isError, boolean isContent) {

        if (isLoading) {
            showLoadingState();
            return;
        }

        if (isEmpty) {
            showEmptyState();
            return;
        }

        if (isError) {
            showRetryState();
            return;
        }

        if (isContent) {
            hideAllStates();
        }
    }


    /* ---------------- UI STATE MANAGEMENT ---------------- */

    private void hideLoadingCard() {
        if (hideHandler == null) {
            progressCard.setVisibility(GONE);
            return;
        }

        cancelHideCallbacks();

        hideHandler.postDelayed(
                () -> progressCard.setVisibility(GONE),
                1000
        );
    }

    /**
     * Sends each unseen entry to loading and then decides on a bubble event. A duplicate, judged
     * by FeedItemModel equality, only restores the content state and posts nothing.
     */
    private void handleNewItem(FeedItemModel item) {

        if (!receivedItems.contains(item)) {
            receivedItems.add(item);
            onChildAdded(item);
        } else {
            updateState(false, false, false, true);
            return;
        }

        // A bubble is posted when the bookmarks node was empty at start, or when the item is newer
        // than the latest known one. With lastCreatedAt 1000, an item at 1200 posts and moves the
        // mark to 1200, while one at 900 does not. While lastCreatedAt is 0 and lastStatus is not
        // 0, nothing is posted.
        boolean shouldShowBubble =
                lastStatus == 0 ||
                        (lastCreatedAt != 0 && item.getCreatedAt() > lastCreatedAt);

        if (!shouldShowBubble) {
            return;
        }

        postBubbleEvent(item.getClassificationType());

        lastCreatedAt = item.getCreatedAt();
    }

    /**
     * Clears the message card, then either shows the empty state or sorts and rebinds the whole
     * list.
     */
    private void sortAndShow() {

        updateState(false, false, false, true);

        if (feeds.isEmpty()) {
            hideList();
            return;
        }

        showList();

        if (adapter == null) {
            return;
        }

        //sorting, newest first
        Collections.sort(feeds, (f1, f2) ->
                new Date(f2.getCreatedAt())
                        .compareTo(new Date(f1.getCreatedAt()))
        );

        adapter.setFeeds(feeds);
        adapter.setDeadLineBuffer(deadlineBuffer);
        adapter.notifyDataSetChanged();
    }

    /**
     * Passing null removes every pending callback and message on this handler, not just one.
     */
    private void cancelHideCallbacks() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Detaches the shared child listener from each page query registered so far and forgets them
     * all. A following attachListener then starts from a single query.
     */
    private void removeListeners() {

        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        for (Query ref : listeners.keySet()) {

            if (listeners.get(ref) != null) {
                ref.removeEventListener(listeners.get(ref));
            }
        }

        listeners.clear();
    }

    private void cancelRetryTimer() {
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
    }

    private void setEmptyMessage() {
        messageText.setText(StringResourceIds.emptyMessage);
    }

    /**
     * Posted only from getAllFeeds. A child arrival, an empty bookmarks node in loadLatest or a
     * cancelled query clears it before it fires.
     */
    private void startRetryTimer() {

        //shows the retry state if nothing arrives within 10 seconds
        retryHandler.postDelayed(
                () -> {
                    updateState(false, false, true, false);
                    cancelRetryTimer();
                },
                10000
        );
    }

    /**
     * showList also clears the message card. hideList does the reverse: it shows the empty message
     * and hides the list and its card.
     */
    private void showList() {
        updateState(false, false, false, true);
        if (recyclerView != null) {
            recyclerView.setVisibility(VISIBLE);
        }

        if (contentCard != null) {
            contentCard.setVisibility(VISIBLE);
        }
    }

    private void hideList() {
        updateState(false, true, false, false);
        if (recyclerView != null) {
            recyclerView.setVisibility(GONE);
        }
        if (contentCard != null) {
            contentCard.setVisibility(GONE);
        }
    }


    /* ---------------- RECYCLER SETUP ---------------- */

    private void setupRecycler() {

        adapter = new FeedAdapter(getContext());
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The page grows when the adapter reports the bottom at a non-zero multiple of ten.
        // Position 10 moves page 1 to 2 and attaches a query for the last 20 entries; the ten
        // already seen come back and are filtered by receivedItems. Position 15 does nothing.
        adapter.setOnBottomReachedListener((OnBottomReachedListener) position -> {

            // 10 items per page
            if (position % 10 == 0 && position != 0) {
                // increment page
                page++;
                attachListener();
            }
        });

        adapter.setListener(
                new FeedAdapter.FeedItemListener() {

                    @Override
                    public void onFeedItemClicked(Feed item, int position) {

                        // The open event is recorded before navigation, with "FeedView" as its
                        // source label.
                        Helper.recordNuggetOpenEvent(
                                getContext(),
                                item.getNugget().getKey(),
                                "FeedView"
                        );

                        Bundle b = new Bundle();
                        b.putSerializable("nugget", item.getNugget());
                        b.putSerializable("author", item.getAuthor());
                        b.putBoolean("isFav", item.isBookmarked());
                        b.putBoolean("isLiked", item.isLiked());
                        b.putBoolean("isFromFeed", true);
                        b.putString("classificationType", item.getNugget().getClassificationType());
                        b.putBoolean("shouldShowMicroNot", true);
                        b.putBoolean("isConsumed", item.isRead());

                        // Feed timestamps are copied onto the nugget before navigation, so the
                        // receiving screen or host sees this bookmark's created, agreed and
                        // consumed times.
                        if (item.getNugget() != null) {
                            item.getNugget().setFeedCreatedAt(item.getCreatedAt());
                            item.getNugget().setFeedAgreedAt(item.getFeedAgreedAt());
                            item.getNugget().setFeedConsumedAt(item.getConsumedAt());
                        }

                        // quiz, tasklist and tasklist_shared posts go to the host's
                        // nuggetSelected. Every other type opens directly through NuggetNavigator
                        // with the bundle.
                        if (!item.getNugget().getType().equals("quiz") && !item.getNugget().getType().equals("tasklist") && !item.getNugget().getType().equals("tasklist_shared")) {
                            NuggetNavigator.openNugget(getContext(), item.getNugget().getType(), b);
                        } else {
                            if (listener != null) {
                                listener.nuggetSelected(classificationType, item.getNugget(), item.getAuthor(), item.isBookmarked(), item.isLiked());
                            }
                        }

                    }

                    @Override
                    public void onLongClicked(Feed item, int position) {
                        // Incident posts get no long-press menu. The more button below still opens
                        // the menu for them.
                        if (Config.isIncidentType(item.getNugget().getType())) {
                            return;
                        }
                        showItemMenu(item, position);
                    }

                    @Override
                    public void onMoreButtonClicked(Feed item, int position) {
                        showItemMenu(item, position);
                    }
                }
        );

    }

    /**
     * Each state method sets all four message widgets, so nothing left visible by the previous
     * state carries over.
     */
    private void showLoadingState() {
        messageCard.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        messageText.setText(StringResourceIds.loadingMessage);
    }

    private void showEmptyState() {
        messageCard.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        setEmptyMessage();
    }

    private void showRetryState() {
        messageCard.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        messageText.setText(StringResourceIds.errorMessage);
    }

    private void hideAllStates() {
        messageCard.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Starts the first load in this order: loading message, page query, one-shot latest read, then
     * the ten second fallback.
     */
    private void getAllFeeds() {
        updateState(true, false, false, false);
        attachListener();
        loadLatest();
        startRetryTimer();
    }

    /* ---------------- LAST POST TRACKING ---------------- */

    private void loadLatest() {

        String orgId = DataUtils.getOrganization(getContext());

        Query ref =
                Helper.clientOrgRef(getContext())
                        .child(orgId)
                        .child("bookmarks")
                        .child(Helper.getUserUid())
                        .orderByChild("createdAt")
                        .limitToLast(1);

        ref.keepSynced(true);

        ref.addValueEventListener(
                new ValueEventListener() {

                    @Override
                    public void onCancelled(DatabaseError e) {
                        ref.removeEventListener(this);
                    }

                    @Override
                    public void onDataChange(DataSnapshot s) {

                        ref.removeEventListener(this);

                        // An empty node sets lastStatus to 0, so every bookmark added later counts
                        // as new. It also shows the empty state at once instead of waiting for the
                        // timer.
                        if (s.getValue() == null) {

                            lastStatus = 0;
                            cancelRetryTimer();
                            updateState(false, true, false, false);
                            return;
                        }

                        // limitToLast(1) gives at most one child, so lastCreatedAt ends up as the
                        // newest entry's createdAt. Children that are not maps or fail to parse
                        // are skipped.
                        for (DataSnapshot child : s.getChildren()) {
                            if (child == null) continue;
                            try {
                                if (child.getValue() == null || child.getValue().getClass() != HashMap.class) {
                                    continue;
                                }
                                FeedItemModel item = child.getValue(FeedItemModel.class);
                                if (item == null) continue;
                                lastCreatedAt = item.getCreatedAt();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
        );
    }

    /* ---------------- FIREBASE ---------------- */

    private void attachListener() {

        String orgId = DataUtils.getOrganization(getContext());

        Query ref =
                Helper.clientOrgRef(getContext())
                        .child(orgId)
                        .child("bookmarks")
                        .child(Helper.getUserUid())
                        .orderByChild("createdAt")
                        .limitToLast(page * 10);

        ref.keepSynced(true);

        // Only later pages show the small progress card; the first load uses the message card
        // instead.
        if (page > 1) {
            showProgressCard();
        }

        ref.addChildEventListener(bookmarkListener);

        if (listeners != null) {
            listeners.put(ref, bookmarkListener);
        }
    }

    /* ---------------- LISTENERS ---------------- */

    private void setupListeners() {

        // The clear icon follows whether the trimmed text is non-empty.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().isEmpty()) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            // Filtering runs on non-blank text, and on empty text to restore the full list.
            // Whitespace-only text leaves the previous filter in place.
            @Override
            public void afterTextChanged(Editable s) {

                if (adapter == null) return;

                if (s.toString().length() > 0) {
                    if (!s.toString().trim().isEmpty()) {
                        adapter.getFilter().filter(s.toString().toLowerCase());
                    }
                } else {
                    adapter.getFilter().filter(s.toString().toLowerCase());
                }
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key runs the filter again on non-blank text and consumes the action.
                // Other actions return false and fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (adapter != null && !searchField.getText().toString().trim().isEmpty()) {
                        adapter.getFilter().filter(searchField.getText().toString().toLowerCase());
                    }
                    return true;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(v -> {
            // Setting empty text triggers the watcher, which hides this button and resets the
            // filter to show everything.
            searchField.setText("");
        });
    }

    private void showProgressCard() {
        progressCard.setVisibility(View.VISIBLE);
    }


    /**
     * Detaches all Firebase query listeners and pending delayed hides, so their callbacks stop
     * touching this view after it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeListeners();
        cancelHideCallbacks();
    }

    /* ---------------- RETRY ---------------- */

    public void retryPage() {
        // Clear existing data
        receivedItems.clear();
        feeds.clear();

        // Remove old listeners
        removeListeners();

        // Reattach listener for current page
        attachListener();
        loadLatest();
    }

    public void scrollListToFirst() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Registers the queries again without clearing feeds or receivedItems, so entries already seen
     * are treated as duplicates when they arrive again.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            removeListeners();
            attachListener();
            loadLatest();
        }
    }

    /**
     * Hides the content card, and the swipe layout too when one has been set.
     */
    public void showRetryLayout() {
        contentCard.setVisibility(View.GONE);
        if (swipeRefresh != null) {
            swipeRefresh.setVisibility(View.GONE);
        }
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads nuggets/<type>/<key> once and copies the bookmark's feed fields onto it. A missing
     * node has its bookmark removed and completes with a null result, not an error.
     */
    public Task getNugget(Context context, String nuggetKey, FeedItemModel model, String type) {

        String orgId = DataUtils.getOrganization(context);

        Query singleNuggetRef =
                Helper.clientOrgRef(context)
                        .child(orgId)
                        .child("nuggets")
                        .child(type)
                        .child(nuggetKey);

        // keepSynced keeps this nugget's data synced in the local cache even though only a single
        // value event is read.
        singleNuggetRef.keepSynced(true);

        TaskCompletionSource source = new TaskCompletionSource();

        singleNuggetRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot currentNugget) {

                // A missing nugget node completes with null, and loadNugget skips the author
                // lookup for it.
                if (currentNugget.getValue() == null) {
                    BookmarkManager.removeBookmarkByKey(context, nuggetKey);
                    source.setResult(null);
                    return;
                }

                try {
                    Nugget nugget = currentNugget.getValue(Nugget.class);

                    if (nugget != null) {
                        nugget.setKey(currentNugget.getKey());
                        nugget.setFeedCreatedAt(model.getCreatedAt());
                        nugget.setFeedAgreedAt(model.getAgreedAt());
                        nugget.setFeedConsumedAt(model.getConsumedAt());
                        // consumedInFeed is true for any positive consumedAt, the same rule
                        // addFeed uses for read state.
                        nugget.setConsumedInFeed(model.getConsumedAt() > 0);
                        nugget.setBookmarkedInFeed(model.isBookmarked());
                        nugget.setLikedInFeed(model.isLiked());

                        // Copy feed item model data to nugget
                        NuggetNavigator.copyFeedItemModelToNugget(model, nugget);
                    }

                    // A null parse result still completes successfully with null, which loadNugget
                    // treats like a missing node.
                    source.setResult(nugget);

                } catch (DatabaseException | NullPointerException exp) {
                    // Parse failures become task errors. They skip loadNugget's success step and
                    // reach its continuation as a faulted task.
                    source.setError(exp);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // setError throws IllegalStateException when the task is already complete, and
                // that case is ignored.
                try {
                    source.setError(databaseError.toException());
                } catch (java.lang.IllegalStateException ignored) {

                }
            }
        });

        return source.getTask();
    }

    /**
     * Public entry point that starts the nugget and author load for one bookmark entry.
     */
    public void onChildAdded(FeedItemModel item) {
        loadNugget(item);
    }

    /**
     * Finds the feed whose nugget key matches the entry and applies the change. The loop stops at
     * the first match, and feeds with invalid nuggets are skipped.
     */
    public void onChildChanged(FeedItemModel item) {
        if (adapter == null) return;

        int index = 0;
        for (Feed feed : feeds) {
            if (EntityValidators.isValidNugget(feed.getNugget())) {
                if (feed.getNugget().getKey().equals(item.getKey())) {
                    // A positive consumedAt marks the card read in place and refreshes just that
                    // row.
                    if (item.getConsumedAt() > 0) {
                        feed.setRead(true);
                        feeds.set(index, feed);
                        adapter.notifyItemChanged(index);
                    }

                    // A changed createdAt moves the feed to position 0 and scrolls there. Read
                    // state is then reset from consumedAt: 0 means unread.
                    if (feed.getCreatedAt() != item.getCreatedAt()) {
                        if (!feeds.isEmpty()) {
                            feeds.remove(feed);

                            feed.setCreatedAt(item.getCreatedAt());
                            feed.setFeedAgreedAt(item.getAgreedAt());

                            if (item.getConsumedAt() == 0) {
                                feed.setRead(false);
                            } else {
                                feed.setRead(true);
                            }

                            feeds.add(0, feed);
                            adapter.notifyDataSetChanged();
                            recyclerView.scrollToPosition(0);
                        }
                    } else {
                        feed.setFeedAgreedAt(item.getAgreedAt());

                        // With createdAt unchanged, a newer refreshedAt refetches the nugget. Once
                        // the read succeeds, the nugget is replaced at the same index and marked
                        // read.
                        if (item.getRefreshedAt() > feed.getRefreshedAt()) {
                            int finalIndex = index;
                            getNugget(getContext(), item.getKey(), item, classificationType).onSuccessTask(task -> {

                                feed.setRead(true);
                                feed.setNugget((Nugget) task.getResult());
                                feeds.set(finalIndex, feed);
                                adapter.notifyItemChanged(finalIndex);
                                return null;
                            });
                        }
                    }

                    // Task views recompute the bubble from refreshedAt against consumedAt, the
                    // same rule addFeed applies.
                    if (classificationType.equalsIgnoreCase("tasklist") || classificationType.equalsIgnoreCase("tasks")) {
                        if (item.getRefreshedAt() > item.getConsumedAt()) {
                            feed.setShowBubble(true);
                            feeds.set(index, feed);
                            adapter.notifyItemChanged(index);
                        } else {
                            feed.setShowBubble(false);
                            feeds.set(index, feed);
                            adapter.notifyItemChanged(index);
                        }
                    }
                    break;
                }
            }
            index++;
        }
    }

    /**
     * Removes the first feed whose nugget key matches, and also removes it from the adapter's
     * filtered list. Removing the last feed switches to the empty state and returns before
     * notifying the adapter.
     */
    public void onChildRemoved(FeedItemModel item) {
        if (adapter != null) {
            int index = 0;
            for (Feed feed : feeds) {
                if (feed.getNugget().getKey().equals(item.getKey())) {
                    Feed removingItem = feeds.get(index);
                    // Removal by index inside the for-each is always followed by break or return,
                    // so the iterator is not advanced again.
                    feeds.remove(index);

                    if (feeds.isEmpty()) {
                        hideList();
                        return;
                    }

                    if (adapter.getFilteredFeedItems() != null && !adapter.getFilteredFeedItems().isEmpty() && removingItem != null) {
                        adapter.getFilteredFeedItems().remove(removingItem);
                    }

                    adapter.notifyDataSetChanged();
                    break;
                }
                index++;
            }
        }
    }
}

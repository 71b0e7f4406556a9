/*
 * Shows the user's bookmarked nuggets in a list, loading them in two asynchronous stages under a
 * timeout. Construction binds views, attaches an adapter with a click handler, shows progress and
 * starts MyNuggetsLoader. Its feed items are reversed, turned into hits and resolved into nuggets
 * by Helper.getNuggets, then paired index by index with the feed items, filtered and deduplicated
 * before reaching the adapter. A single Handler holds the 15-second timeout, which the first-stage
 * result or detaching from the window removes. Taps forward the chosen nugget to the hosting
 * context, which must be a MyNuggetsView listener.
 */
package com.renrirel.knownuggetssdk.views.bookmark;

import bolts.Continuation;
import bolts.Task;

import CourseListEvents.CourseListCallbacks;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Hit;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedWrapper;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.views.nugget.MyNuggetsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import listeners.RecyclerTouchListener;
import nuggets.MyNuggetsLoader;

public class BookmarkView extends RelativeLayout {

    public interface OnFeedInteractionListener {

        void nuggetLoaded();

        void nuggetSelected(Nugget nugget, User author, boolean isBookmarked, boolean isLiked);

    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * view. It carries only the timeout runnable.
     */
    private Handler handler = new Handler();
    private RecyclerView recyclerView;
    private CourseListCallbacks adapter;
    /**
     * Holds nuggets and authors from the second stage in matching index order, which
     * setFeedListItems reads back.
     */
    private FeedWrapper feedWrapper = new FeedWrapper();
    private LinearLayout progressLayout;
    private TextView progressText;
    private TextView emptyText;
    private MyNuggetsLoader nuggetsTask;
    private MyNuggetsView.OnFeedInteractionListener listener;


    public BookmarkView(Context context) {
        super(context);
        initView(context, null);
    }

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public BookmarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void getMyNuggets() {
        nuggetsTask = new MyNuggetsLoader();
        scheduleTimeout();
        nuggetsTask.load(getContext())
                .continueWith(new Continuation<ArrayList<FeedItem>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<FeedItem>> task) {
                        // Removes the pending timeout now that the first stage has finished,
                        // whether it succeeded or failed.
                        cancelPendingCallbacks();
                        hideProgress();
                        if (task.isCancelled() || task.isFaulted()) {
                            showToast(getContext().getString(ResourceIds3.loadingFailed));
                        } else {
                            loadNuggets(task.getResult());
                        }
                        return null;
                    }
                });
    }

    private void cancelPendingCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initView(Context context, AttributeSet attrs) {
        // Precondition: the context must implement MyNuggetsView.OnFeedInteractionListener. This
        // is checked before any view work, and otherwise a RuntimeException ends construction.
        if (!(context instanceof MyNuggetsView.OnFeedInteractionListener)) {
            throw new RuntimeException(getContext().toString() + " must implement OnFeedInteractionListener");
        }
        listener = (MyNuggetsView.OnFeedInteractionListener) getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(ResourceIds2.bookmarkView, this, true);
        bindViews(rootView);

        setBackgroundColor(Color.parseColor("#FFFFFF"));
        // The adapter must exist before getMyNuggets runs, since updateAdapter drops results while
        // it is null.
        setupAdapter();
        showProgressLayout();
        getMyNuggets();
    }

    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(ResourceIds.bookmarkRecyclerView);
        progressLayout = rootView.findViewById(ResourceIds.bookmarkProgressLayout);
        progressText = rootView.findViewById(ResourceIds.bookmarkProgressText);
        emptyText = rootView.findViewById(ResourceIds.bookmarkEmptyText);
    }

    private void loadNuggets(ArrayList<FeedItem> feedItems) {
        // An empty first stage shows the no-bookmarks message without calling getNuggets.
        if (feedItems.isEmpty()) {
            setNoList(ResourceIds3.noBookmarks);
            return;
        }
        // Reverses the caller's list in place, so setFeedListItems later sees the same reversed
        // order. For example, items A, B, C become C, B, A and yield hits in that order.
        Collections.reverse(feedItems);
        ArrayList<Hit> feedNuggetsHits = new ArrayList<>();
        for (FeedItem feedItem : feedItems) {
            Hit hit = new Hit();
            hit.set_id(feedItem.getKey());
            hit.setClassificationType(feedItem.getClassificationType());
            feedNuggetsHits.add(hit);
        }
        Helper.getNuggets(getContext(), feedNuggetsHits)
                .continueWithTask(new Continuation<List<Nugget>, Task<Object>>() {
                    @Override
                    public Task<Object> then(Task<List<Nugget>> task) {
                        // A failure only shows a toast. The progress is already hidden, so the
                        // view stays in its current state.
                        if (task.isCancelled() || task.isFaulted()) {
                            showToast(getContext().getString(ResourceIds3.loadingFailed));
                            return null;
                        }
                        if (task.getResult().isEmpty()) {
                            setNoList(ResourceIds3.noBookmarks);
                            return null;
                        }
                        // Nuggets and authors are stored at matching indices so setFeedListItems
                        // can pair nugget i with author i and feed item i.
                        feedWrapper.setNuggets(new ArrayList<>(task.getResult()));
                        ArrayList<User> authors = new ArrayList<>();
                        for (Nugget nugget : task.getResult()) {
                            User author = new User();
                            // Only the nugget's author name fills the User; no other user data is
                            // loaded.
                            author.setFirstName(nugget.getAuthorName());
                            authors.add(author);
                        }
                        feedWrapper.setUsers(authors);
                        setFeedListItems(feedItems);
                        return null;
                    }
                });
    }

    private void scheduleTimeout() {
        // Fires after 15000 ms unless a first-stage result or detaching removes it first.
        handler.postDelayed(new Runnable() {
            @Override

            // Stop waiting: hide the progress and show the timeout message in the empty state
            public void run() {
                // Clears the handler's queue, which at this point holds nothing beyond this
                // already-running post.
                cancelPendingCallbacks();
                hideProgress();
                showEmptyState();
                emptyText.setText(ResourceIds3.requestTimedOut);
            }
        }, 15000);
    }

    private void updateAdapter(ArrayList<FeedListItem> feedListItems) {
        if (adapter != null) {
            showList();
            adapter.setFeedListItems(feedListItems);
            adapter.notifyDataSetChanged();
        }
    }

    private void showList() {
        recyclerView.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
    }

    private void showEmptyState() {
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
    }

    private void setupAdapter() {
        adapter = new CourseListCallbacks();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        setupClickListener();
    }

    private void setupClickListener() {
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override

            public void onClick(View view, final int position) {
                if (adapter != null) {
                    // Null items are ignored. Otherwise an open event labelled MyNugget is
                    // recorded before the host receives the nugget, the author and the bookmark
                    // and like flags.
                    if (adapter.getItem(position) != null) {
                        if (listener != null) {
                            Helper.recordNuggetOpenEvent(getContext(),
                                    adapter.getItem(position).getNugget().getKey(),
                                    "MyNugget");
                            listener.nuggetSelected(
                                    adapter.getItem(position).getNugget(),
                                    adapter.getItem(position).getAuthor(),
                                    adapter.getItem(position).isBookmarked(),
                                    adapter.getItem(position).isLiked());
                        }
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    private void setFeedListItems(ArrayList<FeedItem> feedItems) {
        ArrayList<FeedListItem> feedListItems = new ArrayList<>();
        Set<Object> checkedList = new HashSet<>();
        for (int i = 0; i < feedItems.size(); i++) {
            // Indexes the stored nuggets and users by the feed item index, relying on getNuggets
            // returning one nugget per hit in the same order.
            Nugget nugget = feedWrapper.getNuggets().get(i);
            User user = feedWrapper.getUsers().get(i);
            if (EntityValidators.isValidNugget(nugget)) {
                FeedItem feedItem = feedItems.get(i);
                // A consumedAt of 0 or less counts as not consumed.
                boolean isConsumed = feedItem.getConsumedAt() > 0;
                // HashSet.add returns false for a key seen before, so only the first occurrence is
                // kept. For example, keys k1, k2, k1 give two rows.
                if (checkedList.add(nugget.getKey())) {
                    feedListItems.add(new FeedListItem(nugget, user,
                            isConsumed,
                            true,
                            feedItem.isLiked(),
                            feedItem.getConsumedAt()));
                }
            }
        }
        // Invalid nuggets are dropped, so an all-invalid result shows an empty list rather than
        // the no-bookmarks text.
        updateAdapter(feedListItems);
    }

    private void setNoList(int resID) {
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
        emptyText.setText(resID);
    }

    private void showProgressLayout() {
        progressLayout.setVisibility(VISIBLE);
        progressText.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progressLayout.setVisibility(GONE);
        progressText.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the timeout so it cannot change the views after this view leaves the window.
        cancelPendingCallbacks();
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

}

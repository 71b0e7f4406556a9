/*
 * Shows a paged leaderboard of users in a RecyclerView. The attribute constructor inflates the
 * layout, wires the adapter and a scroll listener, starts a badge fetch, and then picks a board
 * from the hosting activity's intent. The first page is fetched with offset 0 and size 10. Each
 * later page is triggered by the scroll listener and uses the number of items already held as its
 * offset. The loading and lastPageReached flags are shared between the scroll listener and the
 * fetch callbacks, and they gate further page requests.
 */
package com.renrirel.knownuggetssdk.views.leaderBoard;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.LeaderboardItem;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import adapters.LeaderboardPagedAdapter;

public class LeaderBoardViewV2 extends RelativeLayout {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private LeaderboardPagedAdapter adapter;
    /**
     * loading is set before each page fetch and cleared in its callback. lastPageReached becomes
     * true once a page returns fewer than pageSize users, and the scroll listener then stops
     * asking for more.
     */
    private boolean loading, lastPageReached;

    private List<Object> placeholderItems = new ArrayList<>();
    private List<LeaderboardItem> leaderboardItems = new ArrayList<>();
    private List badges = new ArrayList<>();

    /**
     * Page length for later fetches; the first fetch passes 10 directly, which matches this
     * default.
     */
    private int pageSize = 10;
    /**
     * An empty string selects the master board in loadMoreItems; any other value skips paging
     * there.
     */
    private String badgeId = "";

    /**
     * Only sets up the base layout: no inflation, binding or fetching happens here, so the view
     * fields stay null.
     */
    public LeaderBoardViewV2(Context context) {
        super(context);
    }

    public LeaderBoardViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must run before bindViews, since the recycler and progress bar are looked up among the
        // inflated children.
        LayoutInflater.from(getContext()).inflate(ResourceIds2.view_leaderboard_v2, this, true);
        bindViews();
        setupRecycler();
        // Fills badges asynchronously when the task succeeds; a faulted task leaves the list
        // empty.
        Helper.getBadges(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (!task.isFaulted())
                    badges.addAll((Collection) task.getResult());
                return null;
            }
        });

        // The context must be an Activity, otherwise this cast throws.
        Intent intent = ((Activity) getContext()).getIntent();
        Bundle extras = intent.getBundleExtra("BADGE");
        // A BADGE bundle whose ID is missing starts neither board; without the bundle the master
        // board loads.
        if (extras != null) {
            String badgeId = extras.getString("ID");
            if (badgeId != null)
                initBadgeLeaderBoard(badgeId);
        } else {
            initMasterLeaderBoard();
        }
    }

    private void bindViews() {
        recyclerView = findViewById(ResourceIds.leaderboard_recycler_view);
        progressBar = findViewById(ResourceIds.leaderboard_progress_bar);
    }

    private void setupRecycler() {
        adapter = new LeaderboardPagedAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new pagination.PaginationScrollListener(layoutManager) {
            @Override
            public boolean isLastPage() {
                return lastPageReached;
            }

            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            public void onLoadMore() {
                // Set before the fetch so repeated scroll events skip further requests until the
                // callback clears it.
                loading = true;
                loadMoreItems();
            }
        });
    }

    public void initBadgeLeaderBoard(String badgeId) {

    }

    public void initMasterLeaderBoard() {
        // Hidden again in both branches of the callback.
        progressBar.setVisibility(VISIBLE);
        Helper.getLeaderboard(getContext(), 0, 10).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.isFaulted()) {
                    progressBar.setVisibility(GONE);
                } else {
                    progressBar.setVisibility(GONE);
                    // Each user becomes one item, in the order the task returns them.
                    List<User> users = new ArrayList<>((Collection<User>) task.getResult());
                    for (int i = 0; i < users.size(); i++) {
                        LeaderboardItem leaderboardItem = new LeaderboardItem();
                        leaderboardItem.setUser(users.get(i));
                        leaderboardItems.add(leaderboardItem);
                    }
                    adapter.setItems(leaderboardItems);
                    // The footer shows that another page may follow; the next page fetch removes
                    // it.
                    adapter.addLoadingFooter();
                    adapter.notifyDataSetChanged();
                }
                return null;
            }
        });
    }

    public void loadMoreItems() {
        if (badgeId.equals("")) {
            // The offset is the number of items already held: after a first page of 10 items, the
            // next request asks for 10 users starting at 10.
            Helper.getLeaderboard(getContext(), leaderboardItems.size(), pageSize).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (!task.isFaulted()) {
                        List<User> users = new ArrayList<>((Collection<User>) task.getResult());
                        for (int i = 0; i < users.size(); i++) {
                            LeaderboardItem leaderboardItem = new LeaderboardItem();
                            leaderboardItem.setUser(users.get(i));
                            leaderboardItems.add(leaderboardItem);
                        }
                        // The footer is removed before deciding whether another page may follow;
                        // on a fault it stays and loading is cleared so a later scroll can retry.
                        adapter.removeLoadingFooter();
                        // A short page ends paging: with pageSize 10, a page of 4 users sets
                        // lastPageReached and no footer is added back.
                        if (users.size() < pageSize) {
                            lastPageReached = true;
                            loading = false;
                        } else {
                            loading = false;
                            adapter.addItems(leaderboardItems);
                            adapter.addLoadingFooter();
                        }
                    } else {
                        loading = false;
                    }
                    return null;
                }
            });
        }
    }
}

/*
 * Shows either a badge leaderboard or a master leaderboard in a ListView, chosen from the hosting
 * Activity's intent: a "BADGE" bundle with an "ID" string selects the badge board, and no bundle
 * selects the master board. Each board loads a first page of ten through Helper.getLeaderboard and
 * requests further pages whenever the list is scrolled to its end, using the current item count as
 * the offset. Results arrive in bolts Task continuations that append LeaderboardItem wrappers to
 * the board's backing list and refresh its adapter. Badge lookups see only the badges
 * Helper.getBadges has delivered by then.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import adapters.LeaderboardAdapter;
import adapters.LeaderboardScoreAdapter;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.BrIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.Badge;
import com.renrirel.knownuggetssdk.modelClasses.LeaderboardItem;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LeaderBoardViewV1 extends RelativeLayout{
    private ListView listView;
    private ProgressBar progressBar;
    private LeaderboardAdapter badgeAdapter;
    private LeaderboardScoreAdapter masterAdapter;
    /**
     * These lists are handed to the adapters and later loads append to the same instances, so
     * notifyDataSetChanged shows the new rows.
     */
    private List badgeItems = new ArrayList();
    private List masterItems = new ArrayList();
    private List badges = new ArrayList();
    /**
     * A page shorter than pageSize sets hasMoreItems false and ends paging; canLoadMore is false
     * while a page request is outstanding.
     */
    private int pageSize = 10;
    private boolean hasMoreItems = true;
    private boolean canLoadMore = true;
    /**
     * An empty string marks master mode: loadMoreItems branches on it, and initBadgeLeaderBoard
     * overwrites it.
     */
    private String badgeId = "";

    public LeaderBoardViewV1(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(BrIds.leaderBoardV1Layout, this, true);

        listView = (ListView) findViewById(ResourceIds.leaderboardList);
        progressBar = (ProgressBar) findViewById(ResourceIds.leaderboardProgress);

        badgeAdapter = new LeaderboardAdapter(getContext(), 0, badgeItems);
        masterAdapter = new LeaderboardScoreAdapter(getContext(), 0, masterItems);

        // The badge adapter is attached first; the master board swaps in masterAdapter once its
        // first page arrives.
        listView.setAdapter(badgeAdapter);

        Helper.getBadges(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (!task.isFaulted()) {
                    // A faulted badge fetch leaves badges empty, so every later findBadgeByKey
                    // returns null.
                    badges.addAll((Collection) task.getResult());
                }
                return null;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // End-of-list test: with firstVisibleItem 5, visibleItemCount 5 and totalItemCount
                // 10 the sum reaches 10 and a page loads. The zero check keeps an empty list from
                // triggering a load before the first page arrives.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != 0) {
                    if (hasMoreItems && canLoadMore) {
                        loadMoreItems();
                        canLoadMore = false; // Prevent overlapping loads until this one returns
                    }
                }
            }
        });

        // Requires the context to be an Activity; any other context fails this cast.
        Activity activity = (Activity) getContext();
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getBundleExtra("BADGE");
        if (bundle != null) {

            // This local shadows the field, which is set inside initBadgeLeaderBoard. A bundle
            // without "ID" starts neither board.
            String badgeId = bundle.getString("ID");

            if (badgeId != null) {
                initBadgeLeaderBoard(badgeId);
            }

        } else {
            // Since there is no badge id passed, we are going to
            // take it that this is a master leaderboard
            initMasterLeaderBoard();
        }

    }

    /**
     * Only calls super: no layout, adapters or listeners are set up here, so the view fields stay
     * null.
     */
    public LeaderBoardViewV1(Context context) {
        super(context);
    }

    /**
     * Linear search that returns the first badge whose key equals the argument, or null when there
     * is no match or the badges have not loaded yet.
     */
    private Badge findBadgeByKey(String key) {
        for (int i = 0; i < badges.size(); i++) {
            if (((Badge) badges.get(i)).getKey().equals(key)) {
                return (Badge) badges.get(i);
            }
        }
        return null;
    }

    public void initBadgeLeaderBoard(final String badgeId) {

        this.badgeId = badgeId;

        progressBar.setVisibility(View.VISIBLE);

        Helper.getLeaderboard(getContext(), badgeId, 0, 10).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.isFaulted()) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);

                    // Each result is copied into a new LeaderboardItem carrying its score and
                    // user, plus the badge looked up at this moment.
                    List<LeaderboardItem> items = new ArrayList<>((Collection<LeaderboardItem>) task.getResult());

                    for (int i = 0; i < items.size(); i++) {
                        LeaderboardItem leaderboardItem = new LeaderboardItem();
                        leaderboardItem.setScore(items.get(i).getScore());
                        leaderboardItem.setUser(items.get(i).getUser());
                        leaderboardItem.set_badge(findBadgeByKey(badgeId));

                        badgeItems.add(leaderboardItem);
                    }

                    badgeAdapter.notifyDataSetChanged();
                }
                return null;
            }
        });

    }

    public void initMasterLeaderBoard() {

        progressBar.setVisibility(View.VISIBLE);

        Helper.getLeaderboard(getContext(), 0, 10).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.isFaulted()) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);

                    List<User> users = new ArrayList<>((Collection<User>) task.getResult());

                    for (int i = 0; i < users.size(); i++) {
                        LeaderboardItem leaderboardItem = new LeaderboardItem();
                        leaderboardItem.setUser(users.get(i));
                        masterItems.add(leaderboardItem);
                    }
                    // The list still shows badgeAdapter at this point, so the first master page is
                    // displayed by switching adapters rather than by notifying.
                    listView.setAdapter(masterAdapter);
                }
                return null;
            }
        });
    }


    public void loadMoreItems() {
        if (badgeId.equals("")) {
            // The offset is the row count so far: after the first 10 rows, the request starts at
            // offset 10.
            Helper.getLeaderboard(getContext(), masterItems.size(), pageSize).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    // Reset before the fault check, so a failed page can be retried on the next
                    // scroll to the end.
                    canLoadMore = true;
                    if (!task.isFaulted()) {

                        List<User> users = new ArrayList<>((Collection<User>) task.getResult());

                        for (int i = 0; i < users.size(); i++) {
                            LeaderboardItem leaderboardItem = new LeaderboardItem();
                            leaderboardItem.setUser(users.get(i));
                            masterItems.add(leaderboardItem);

                        }

                        masterAdapter.notifyDataSetChanged();

                        // For example, a page of 4 users, which is fewer than 10, stops further
                        // paging.
                        if (users.size() < pageSize) {
                            hasMoreItems = false;
                        }
                    }
                    return null;
                }
            });
        } else {
            Helper.getLeaderboard(getContext(), badgeId, badgeItems.size(), pageSize).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {

                    // As in master mode, reset first so a faulted request does not block later
                    // scroll loads.
                    canLoadMore = true;

                    if (!task.isFaulted()) {
                        List<LeaderboardItem> items = new ArrayList<>((Collection<LeaderboardItem>) task.getResult());

                        for (int i = 0; i < items.size(); i++) {
                            LeaderboardItem leaderboardItem = new LeaderboardItem();
                            leaderboardItem.setScore(items.get(i).getScore());
                            leaderboardItem.setUser(items.get(i).getUser());
                            leaderboardItem.set_badge(findBadgeByKey(badgeId));

                            badgeItems.add(leaderboardItem);
                        }

                        badgeAdapter.notifyDataSetChanged();

                        if (items.size() < pageSize) {
                            hasMoreItems = false;
                        }
                    }
                    return null;
                }
            });
        }
    }
}

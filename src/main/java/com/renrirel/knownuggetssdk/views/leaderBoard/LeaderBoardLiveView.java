/*
 * Shows a leaderboard for the current calendar month. On construction it inflates its layout,
 * binds views, attaches a RankAdapter to the list, shows the progress container, arms a ten-second
 * timeout on its Handler and asks a lazily created LeaderBoardHelper for data, passing itself as
 * the callback. The helper answers through onLeaderBoardSuccess, onEmptyLeaderboard or onFailure;
 * each stops the swipe spinner, hides loading and clears every pending Handler callback, so the
 * timeout cannot later swap the shown result for the empty state. Successful results are split by
 * count between the top-three header and the list, and detaching from the window clears pending
 * callbacks and releases the helper.
 */
package com.renrirel.knownuggetssdk.views.leaderBoard;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;

import leaderboard.LeaderBoardHelper;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.BrIds;
import com.renrirel.knownuggetssdk.modelClasses.leaderBoard.LeaderBoardResult;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.utils.UIUtils;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import rank.RankAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Leaderboard UI component.
 *
 * Responsibilities:
 * - Fetch leaderboard data
 * - Display top 3 and full list
 * - Handle loading / empty / error states
 */
public class LeaderBoardLiveView extends RelativeLayout
        implements LeaderBoardHelper.Callback {

    /** Top 3 user UI elements */
    private TextView firstName, secondName, thirdName, firstPoints, secondPoints, thirdPoints;

    private SimpleDraweeView firstAvatar, secondAvatar, thirdAvatar;

    private LinearLayout progressContainer, topContainer, emptyContainer;

    private RecyclerView recyclerView;

    private ImageView emptyImage;

    private TextView emptyText;

    private SwipeRefreshLayout swipeRefresh;

    private RankAdapter adapter;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * view. It carries only timeout runnables, which is why clearing everything with
     * removeCallbacksAndMessages(null) is how a response cancels the timeout.
     */
    private Handler handler = new Handler();

    /**
     * Null until the first getLeaderBoardHelper call; in practice init creates it through
     * getUserLeaderBoards.
     */
    private LeaderBoardHelper leaderBoardHelper;


    public LeaderBoardLiveView(Context context) {
        super(context);
        init(context, null);
    }

    public LeaderBoardLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LeaderBoardLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void hideLoading() {
        progressContainer.setVisibility(GONE);
    }

    /**
     * The first call makes the helper, so the fetch and the release in onDetachedFromWindow act on
     * the same instance.
     */
    private LeaderBoardHelper getLeaderBoardHelper() {
        if (leaderBoardHelper == null) leaderBoardHelper = new LeaderBoardHelper();
        return leaderBoardHelper;
    }


    private void getLeaderBoards() {

        Calendar calendar = Calendar.getInstance();

        int monthIndex = calendar.get(Calendar.MONTH); // 0–11

        int year = calendar.get(Calendar.YEAR);

        // 1–12
        String monthNumber = AppUtils.padTwoDigits(monthIndex + 1);

        // Month and year are read at call time, so a refresh asks for whatever month is current
        // then. Calendar.MONTH is zero-based, so in March the index 2 becomes 3 before
        // AppUtils.padTwoDigits formats it; the year goes as its plain decimal string.
        getLeaderBoardHelper().fetchLeaderBoards(getContext(), monthNumber, String.valueOf(year), this);

    }

    /**
     * Shows loading UI, arms the timeout and requests the leaderboard.
     */
    private void getUserLeaderBoards() {
        showLoading();

        // The timeout is armed before the request, so even a callback that arrives at once finds
        // it pending and can cancel it.
        scheduleRefresh();

        getLeaderBoards();
    }

    /**
     * Inflates the layout, binds views, sets up the list and starts loading.
     */
    private void init(Context context, AttributeSet attrs) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, the layout's views become children of this RelativeLayout and
        // the returned view is this layout, so findViewById on it reaches them.
        View view = inflater.inflate(BrIds.leaderBoardLiveLayout, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.colorU));

        // bindViews must run before initRecyclerView and getUserLeaderBoards, since both
        // dereference the bound fields.
        bindViews(view);
        initRecyclerView();

        getUserLeaderBoards();
    }

    /**
     * Binds all leaderboard UI views from layout.
     *
     * Includes:
     * - Top 3 rank containers
     * - Rank list RecyclerView
     * - Loading, empty, and swipe refresh UI
     *
     * Called once during initialization.
     */
    private void bindViews(View view) {

        // Initialize top 3 rank views
        firstAvatar = view.findViewById(ResourceIds.firstAvatar);
        secondAvatar = view.findViewById(ResourceIds.secondAvatar);
        thirdAvatar = view.findViewById(ResourceIds.thirdAvatar);

        firstPoints = view.findViewById(ResourceIds.firstPoints);
        secondPoints = view.findViewById(ResourceIds.secondPoints);
        thirdPoints = view.findViewById(ResourceIds.thirdPoints);

        firstName = view.findViewById(ResourceIds.firstName);
        secondName = view.findViewById(ResourceIds.secondName);
        thirdName = view.findViewById(ResourceIds.thirdName);

        //Initialize rank RecyclerView
        recyclerView = view.findViewById(ResourceIds.rankList);

        //Initialize empty-state UI
        emptyImage = view.findViewById(ResourceIds.emptyImage);
        emptyText = view.findViewById(ResourceIds.emptyText);

        //Initialize progress and structural containers
        progressContainer = view.findViewById(ResourceIds.progressContainer);
        emptyContainer = view.findViewById(ResourceIds.emptyContainer);
        topContainer = view.findViewById(ResourceIds.topContainer);

        // Swipe-to-refresh setup
        swipeRefresh = view.findViewById(ResourceIds.swipeRefresh);

        // Fetch latest leaderboard data from backend
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The refresh path skips showLoading; the SwipeRefreshLayout spinner stands in for
                // it until stopRefreshing. Each refresh posts another timeout, and any earlier one
                // stays pending until a response or timeout clears them all.
                scheduleRefresh();
                getLeaderBoards();
            }
        });
    }


    /**
     * Sets a top 3 entry's name and avatar border, marking the current user.
     */

    private void showTopperEntry(TextView txvName, String name,
                                 String userId, SimpleDraweeView userImage) {
        //Guard condition
        if (name == null || name.isEmpty()) {
            // An empty name returns early and leaves the TextView text and avatar border as they
            // were.
            return;
        }

        // Without an id the entry cannot be matched to the current user, so it gets the plain name
        // and default border.
        if (userId == null || userId.isEmpty()) {
            txvName.setText(name);
            applyDefaultAvatarBorder(userImage);
            return;
        }

        // When Helper.getUserUid() equals the literal "foo" (case ignored), no entry is treated as
        // the current user.
        if (Helper.getUserUid().equalsIgnoreCase("foo")) {
            txvName.setText(name);
            applyDefaultAvatarBorder(userImage);
            return;
        }

        // Current user logic
        if (!Helper.getUserUid().equalsIgnoreCase(userId)) {

            txvName.setText(name);
            applyDefaultAvatarBorder(userImage);

            return;
        }

        // Only an id matching the current uid, case ignored, gets here: the name is replaced by
        // the current-user label and the avatar is highlighted.
        txvName.setText(getContext().getString(StringIds.currentUserLabel));

        if (userImage != null) {

            highlightCurrentUserAvatar(userImage);
        }

    }

    /**
     * Highlights the current user's avatar on leaderboard.
     */
    private void highlightCurrentUserAvatar(SimpleDraweeView userImage) {

        if (userImage == null) return;

        // The highlight uses colorA with a 4dp border, while applyDefaultAvatarBorder uses colorC
        // with 2dp, which is how the current user stands out.
        int currentUserColor = getResources().getColor(ColorIds.colorA);

        RoundingParams highlightRoundingParams =
                RoundingParams.fromCornersRadius(4f);

        // If the dp conversion or setBorder throws, the trace is printed and the rounding is still
        // applied, only without that border.
        try {
            highlightRoundingParams.setBorder(
                    currentUserColor,
                    (int) UIUtils.dp2px(
                            getContext().getResources(), 4f));
        } catch (Exception e) {
            e.printStackTrace();
        }

        highlightRoundingParams.setRoundAsCircle(true);

        userImage.getHierarchy()
                .setRoundingParams(highlightRoundingParams);
    }

    private void loadAvatar(SimpleDraweeView avatar, String url) {

        // A null or empty URL skips loading and leaves whatever image the view already shows.
        if (url == null || url.isEmpty()) return;

        try {

            ImageLoaderUtils.loadSmallThumbnail(avatar, url);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * With isAll false the list must hold at least three entries: entries 0–2 go to the header and
     * the rest go to the adapter. For example, 5 results put indices 0–2 in the header and indices
     * 3–4 (two rows) in the list. A null or empty list changes nothing.
     */
    private void addToAdapter(List results, boolean isAll) {
        if (results != null && !results.isEmpty()) {
            if (!isAll) {
                ArrayList topThree = new ArrayList<>(results.subList(0, 3));
                setTopperLeaderBoard((ArrayList<LeaderBoardResult>) topThree);
                if (adapter != null) {
                    // The subList view is copied into its own ArrayList, so the adapter does not
                    // hold a view backed by the caller's list.
                    ArrayList<LeaderBoardResult> remaining = new ArrayList(results.subList(3, results.size()));
                    adapter.updateResults(remaining);
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (adapter != null) {
                    adapter.updateResults(results);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopRefreshing() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Applies default rounded avatar border.
     */
    private void applyDefaultAvatarBorder(SimpleDraweeView userImage) {

        if (userImage == null) return;

        int defaultUserColor = getResources().getColor(ColorIds.colorC);

        RoundingParams defaultRoundingParams = RoundingParams.fromCornersRadius(2f);

        try {
            defaultRoundingParams.setBorder(
                    defaultUserColor,
                    (int) UIUtils.dp2px(getContext().getResources(), 2f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        defaultRoundingParams.setRoundAsCircle(true);
        userImage.getHierarchy().setRoundingParams(defaultRoundingParams);
    }

    private void cancelPendingCallbacks() {
        // Removes every runnable on this handler, covering the timeouts from the first load and
        // from each refresh.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    // ------------------------------------------------------------
    // UI State Controllers
    // ------------------------------------------------------------

    /**
     * Shows empty UI state when there is no leaderboard data or the request times out.
     */
    private void showEmptyState() {

        // Does not touch progressContainer; callers hide loading themselves before calling this.
        recyclerView.setVisibility(GONE);
        topContainer.setVisibility(GONE);
        emptyContainer.setVisibility(VISIBLE);

        emptyImage.setVisibility(VISIBLE);
        emptyText.setVisibility(VISIBLE);
        emptyText.setText(getContext().getString(StringIds.emptyLeaderboardMessage));
    }

    /**
     * Shows the leaderboard views and hides the empty state.
     */
    private void showContent() {
        // Shows both the header and the list; setLeaderBoards then hides whichever one the result
        // count does not use.
        recyclerView.setVisibility(VISIBLE);
        topContainer.setVisibility(VISIBLE);
        emptyContainer.setVisibility(GONE);

        emptyImage.setVisibility(GONE);
        emptyText.setVisibility(GONE);
    }

    private void initRecyclerView() {

        adapter = new RankAdapter();

        recyclerView.setLayoutManager(
                new LinearLayoutManager(getContext()));

        recyclerView.setAdapter(adapter);
    }

    /**
     * Fills the top 3 entries (name, points, avatar).
     */
    private void setHeaderLeaderBoard(List<LeaderBoardResult> list) {

        // Needs at least three elements, which setTopperLeaderBoard guarantees by passing only
        // size-3 lists. A null entry leaves its slot unchanged, and points are shown as
        // String.valueOf of getOverall.
        if (list.get(0) != null) {

            // When the name is missing, showTopperEntry is skipped, so that slot's border is not
            // set, although its points and avatar are still filled in.
            if (list.get(0).getName() != null &&
                    !list.get(0).getName().isEmpty()) {

                showTopperEntry(
                        firstName,
                        list.get(0).getName(),
                        list.get(0).getId(),
                        firstAvatar);
            }

            if (list.get(0).getPoints() != null) {

                firstPoints.setText(
                        String.valueOf(
                                list.get(0).getPoints().getOverall()));
            }

            loadAvatar(firstAvatar,
                    list.get(0).getAvatar());
        }

        if (list.get(1) != null) {

            if (list.get(1).getName() != null &&
                    !list.get(1).getName().isEmpty()) {

                showTopperEntry(
                        secondName,
                        list.get(1).getName(),
                        list.get(1).getId(),
                        secondAvatar);
            }

            if (list.get(1).getPoints() != null) {

                secondPoints.setText(
                        String.valueOf(
                                list.get(1).getPoints().getOverall()));
            }

            loadAvatar(secondAvatar,
                    list.get(1).getAvatar());
        }

        if (list.get(2) != null) {

            if (list.get(2).getName() != null &&
                    !list.get(2).getName().isEmpty()) {

                showTopperEntry(
                        thirdName,
                        list.get(2).getName(),
                        list.get(2).getId(),
                        thirdAvatar);
            }

            if (list.get(2).getPoints() != null) {

                thirdPoints.setText(
                        String.valueOf(
                                list.get(2).getPoints().getOverall()));
            }

            loadAvatar(thirdAvatar,
                    list.get(2).getAvatar());
        }
    }

    /**
     * Layout is chosen by result count: one or two entries fill only the list, exactly three fill
     * only the header, and four or more fill the header with the first three and the list with the
     * rest.
     */
    private void setLeaderBoards(List<LeaderBoardResult> result) {

        if (result != null &&
                !result.isEmpty()) {

            showContent();

            if (adapter != null) {


                // The one- and two-entry branches behave the same: the header is hidden and every
                // entry goes to the list via isAll true.
                if (result.size() == 1) {

                    topContainer.setVisibility(GONE);

                    recyclerView.setVisibility(VISIBLE);

                    emptyText.setVisibility(GONE);

                    addToAdapter(result, true);
                } else if (result.size() == 2) {

                    topContainer.setVisibility(GONE);

                    recyclerView.setVisibility(VISIBLE);

                    emptyText.setVisibility(GONE);

                    addToAdapter(result, true);
                } else if (result.size() == 3) {

                    // Exactly three entries are all header entries, so the list is hidden and the
                    // adapter keeps whatever rows it held before.
                    topContainer.setVisibility(VISIBLE);

                    recyclerView.setVisibility(GONE);

                    emptyText.setVisibility(GONE);

                    ArrayList<LeaderBoardResult> topThree =
                            new ArrayList<>(result.subList(0, 3));

                    setTopperLeaderBoard(topThree);

                } else {

                    // With four or more entries, addToAdapter's subList(0, 3) and subList(3, size)
                    // both fit within the list's bounds.
                    topContainer.setVisibility(VISIBLE);

                    recyclerView.setVisibility(VISIBLE);

                    emptyText.setVisibility(GONE);

                    addToAdapter(result, false);
                }
            }

        } else {

            // A null or empty result shows the same empty state as onEmptyLeaderboard and the
            // timeout.
            showEmptyState();
        }
    }

    private void setTopperLeaderBoard(ArrayList<LeaderBoardResult> list) {

        // Any list whose size is not exactly three is ignored, which keeps setHeaderLeaderBoard's
        // get(2) within bounds.
        if (list != null &&
                !list.isEmpty() &&
                list.size() == 3) {

            setHeaderLeaderBoard(list);
        }
    }


    /**
     * Schedules timeout fallback for leaderboard refresh.
     * If no response has arrived within ten seconds, the empty state is shown.
     */
    private void scheduleRefresh() {
        // Fires 10000 ms after posting unless a callback clears it first; it then also clears any
        // later timeouts still pending, so the empty state is applied once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                stopRefreshing();
                cancelPendingCallbacks();
                hideLoading();

                showEmptyState();

            }
        }, 10000);
    }

    /**
     * Shows loading UI.
     */
    private void showLoading() {

        progressContainer.setVisibility(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelPendingCallbacks();
        // Goes through getLeaderBoardHelper, so it releases the same instance that served the
        // fetch; if none exists, a new one is created just to be released.
        getLeaderBoardHelper().release();
    }

    @Override
    public void onLeaderBoardSuccess(List<LeaderBoardResult> result) {

        // The steps run in this order so that spinner, loading and timeout are all cleared before
        // setLeaderBoards picks which views to show.
        stopRefreshing();
        hideLoading();

        // prevent timeout fallback from showing empty state
        cancelPendingCallbacks();

        setLeaderBoards(result);
    }

    @Override
    public void onEmptyLeaderboard() {

        stopRefreshing();
        hideLoading();

        cancelPendingCallbacks();

        showEmptyState();
    }

    /**
     * Clears loading and the timeout but leaves the content and empty containers untouched, so the
     * view keeps whatever state it had before. The error is logged only when it has a message.
     */
    public void onFailure(Exception e) {

        stopRefreshing();
        hideLoading();

        cancelPendingCallbacks();

        if (e != null && e.getMessage() != null) {
            LogHelper.logError(
                    LeaderBoardLiveView.class.getSimpleName(),
                    "onFailure : " + e.getMessage());
        }
    }
}

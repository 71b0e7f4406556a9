/*
 * Shows a list of users in a RecyclerView, with a loading overlay, an empty-message text and a
 * no-results panel, and lets callers read which users are selected. The host calls initialize
 * first to inflate and bind the layout, optionally calls singleSelect, and then calls setAdapter
 * with the user list. setAdapter filters the list, sorts it and hands it to one UsersListAdapter
 * kept for the view's life. While the view is attached, search text arrives as EventBus events and
 * is passed to the adapter's filter. An open-shift checkbox greys out and blocks the list while it
 * is checked.
 */
package com.renrirel.knownuggetssdk.views.share;

import imageloading.ImagePipelineHolder;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.renrirel.knownuggetssdk.bus.events.FilterOnAfterTextChangeEvent;
import com.renrirel.knownuggetssdk.bus.events.FilterOnEditorActionEvent;
import com.renrirel.knownuggetssdk.bus.events.FilterOnTextChangeEvent;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.views.share.adpaters.UsersListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UsersListView extends RelativeLayout implements View.OnClickListener {

    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private LinearLayout loadingLayout, headerLayout, noResultsLayout;
    /**
     * Runs the ten-second no-users task; cancelDelayedCallbacks clears everything queued on it.
     */
    private Handler handler;
    private UsersListAdapter adapter;
    /**
     * Set by initialize and passed to every setUsers call, so the adapter can hide row checkboxes
     * and change how a tap ends.
     */
    private boolean hideCheckBoxes = false;
    /**
     * Read only in setAdapter: when true, both sorts are skipped and the adapter enters
     * single-select mode, so call singleSelect before setAdapter.
     */
    private boolean singleSelect = false;

    private SimpleDraweeView loadingGif;
    private CheckBox openShiftCheckBox;

    public UsersListView(Context context) {
        super(context);
        initAttributes(context, null);
    }


    public UsersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);

    }

    public UsersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // A no-argument Handler uses the looper of the thread that builds the view, so the delayed
        // no-users task runs on that thread.
        handler = new Handler();
    }

    /**
     * Every id must exist in the inflated layout; a missing view would throw at its first use,
     * such as the setVisibility call below.
     */
    private void bindViews(View view) {
        loadingLayout = view.findViewById(ResourceIds.loadingLayout);
        recyclerView = view.findViewById(ResourceIds.recyclerView);
        emptyTextView = view.findViewById(ResourceIds.emptyText);
        headerLayout = view.findViewById(ResourceIds.headerLayout);
        openShiftCheckBox = view.findViewById(ResourceIds.openShiftCheckBox);
        noResultsLayout = view.findViewById(ResourceIds.noResultsLayout);
        // The no-results panel starts visible and is hidden only when setAdapter receives a
        // non-empty filtered list.
        noResultsLayout.setVisibility(VISIBLE);
        loadingGif = view.findViewById(ResourceIds.loadingGif);
        loadSearchGif();

    }

    private void prepareViews() {

    }

    /**
     * Plays the bundled search animation on its own; setAdapter reloads it whenever the filtered
     * list comes back empty.
     */
    private void loadSearchGif() {
        loadingGif.setController(ImagePipelineHolder.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri("asset:///gif/serachgif.gif"))
                .setAutoPlayAnimations(true)
                .build());
    }


    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getContext(),
                LinearLayoutManager.VERTICAL
        );
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    private void showLoadingLayout() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoadingLayout() {
        loadingLayout.setVisibility(View.GONE);
    }

    private void showEmptyMessage() {
        recyclerView.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
    }

    private void getAllUsers() {

        showLoadingLayout();
        // hideLoadingLayout is only called from the delayed task, so the overlay stays up until
        // that task swaps it for the no-users message.
        showNoUsersAfterDelay();
    }

    private void onBackClicked() {
    }

    private void cancelDelayedCallbacks() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, not just
            // one task.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Must run before any other public method, because it fills the view fields that they
     * dereference.
     */
    public void initialize(boolean hideCheckBoxes) {
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.usersListView, this, true);
        bindViews(view);
        prepareViews();
        setupRecyclerView();
        this.hideCheckBoxes = hideCheckBoxes;
        // The same disabler instance is added and removed, because removeOnItemTouchListener only
        // detaches the exact instance that was registered.
        RecyclerView.OnItemTouchListener disabler = new RecyclerViewDisabler();
        openShiftCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Dims the list to 40 percent opacity and makes the disabler swallow row
                    // touches until the box is unchecked.
                    recyclerView.setAlpha(0.4f);
                    recyclerView.setClickable(false);
                    recyclerView.setEnabled(false);
                    recyclerView.addOnItemTouchListener(disabler);
                    // With no adapter yet only the list view is blocked; an adapter created later
                    // starts with its checkboxes clickable.
                    if (adapter != null)
                        adapter.setCheckBokClickable(false);
                } else {
                    recyclerView.removeOnItemTouchListener(disabler);
                    recyclerView.setAlpha(1F);
                    recyclerView.setClickable(true);
                    recyclerView.setEnabled(true);
                    if (adapter != null)
                        adapter.setCheckBokClickable(true);
                }
            }
        });
    }

    /**
     * Reports the checkbox state only once an adapter exists; before setAdapter it returns false
     * even if the box is checked.
     */
    public boolean isOpenShiftSelected() {
        if (adapter != null) {
            return openShiftCheckBox.isChecked();
        }
        return false;
    }

    /**
     * Claims every touch that reaches the list and then ignores it, so rows and their checkboxes
     * receive no taps.
     */
    public class RecyclerViewDisabler implements RecyclerView.OnItemTouchListener {

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            // Returning true sends the rest of the gesture to onTouchEvent, which does nothing.
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }
    }

    private void showNoUsersAfterDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears all pending work on the handler, including any other queued no-users
                // task.
                cancelDelayedCallbacks();
                hideLoadingLayout();
                showEmptyMessage();
                emptyTextView.setText(ResourceIds3.noUsersFound);
            }
        }, 10000);
    }

    /**
     * A null or empty response only shows the empty message; the adapter and the no-results panel
     * stay as they were.
     */
    public void setAdapter(List<com.renrirel.knownuggetssdk.modelClasses.User> response) {
        if (response != null && !response.isEmpty()) {
            List<com.renrirel.knownuggetssdk.modelClasses.User> users = AppUtils.filterActiveUsers(response, false);

            // The panel shows when AppUtils.filterActiveUsers leaves nothing, even though the list
            // view is still shown below.
            if (users.isEmpty()) {
                noResultsLayout.setVisibility(View.VISIBLE);
                loadSearchGif();
            } else {
                noResultsLayout.setVisibility(View.GONE);
            }

            if (!singleSelect) {
                // First sort: alphabetical by "first last", ignoring case.
                Collections.sort(users, new Comparator<com.renrirel.knownuggetssdk.modelClasses.User>() {
                    public int compare(com.renrirel.knownuggetssdk.modelClasses.User first, com.renrirel.knownuggetssdk.modelClasses.User second) {
                        String nameA = first.getFirstName() + " " + first.getLastName();
                        String nameB = second.getFirstName() + " " + second.getLastName();
                        return nameA.compareToIgnoreCase(nameB);

                    }
                });

                // Collections.sort is stable, so this second pass moves selected users to the top
                // while keeping the alphabetical order inside each group. For example, Cara
                // (selected), Abe and Bea end up as Cara, Abe, Bea.
                Collections.sort(users, new Comparator<com.renrirel.knownuggetssdk.modelClasses.User>() {
                    public int compare(com.renrirel.knownuggetssdk.modelClasses.User first, com.renrirel.knownuggetssdk.modelClasses.User second) {
                        return Boolean.compare(second.isSelected(), first.isSelected());
                    }
                });

            }



            showList();
            // Only the first call creates and attaches the adapter; later calls replace its data
            // in place, so selection listeners and filters stay on one instance.
            if (adapter == null) {
                adapter = new UsersListAdapter();
                adapter.setSelectable(true);
                adapter.setUsers(users, hideCheckBoxes);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setUsers(users, hideCheckBoxes);
            }
            // notifyDataSetChanged only schedules a rebind, so the single-select flag set on the
            // next line is already in place when rows bind.
            adapter.notifyDataSetChanged();
            adapter.setSingleSelectSentToNextForm(singleSelect);
        } else {
            showEmptyMessage();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextChange(FilterOnTextChangeEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditorAction(FilterOnEditorActionEvent event) {

        // Reacts only to the two page types this list serves; events from other filter boxes are
        // ignored.
        if (event.getPageType().equalsIgnoreCase(getContext().getString(ResourceIds3.usersPageType))
                || event.getPageType().equalsIgnoreCase(getContext().getString(ResourceIds3.shareUsersPageType))) {
            // Lowercased with the default locale because the adapter's Filter compares it, as
            // given, against lowercased user fields.
            String text = event.getText().toLowerCase(Locale.getDefault());
            if (adapter != null)
                adapter.getFilter().filter(text);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAfterTextChange(FilterOnAfterTextChangeEvent event) {
        if (event.getPageType().equalsIgnoreCase(getContext().getString(ResourceIds3.usersPageType))
                || event.getPageType().equalsIgnoreCase(getContext().getString(ResourceIds3.shareUsersPageType))) {
            final String text = event.getText().toLowerCase(Locale.getDefault());
            if (adapter != null)
                adapter.getFilter().filter(text);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts exactly as long as the view is attached, so search events are dropped
        // while it is detached.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.backButton) {
            onBackClicked();
        }
    }

    /**
     * Returns User objects from the full list, not just the filtered rows, or an empty list before
     * setAdapter.
     */
    public List<User> getSelectedUser() {
        if (adapter != null)
            return adapter.getSelectedUser();
        return new ArrayList<User>();
    }

    /**
     * Same selection as getSelectedUser, but as each user's key.
     */
    public List<String> getSelectedUsers() {
        if (adapter != null)
            return adapter.getSelectedUsers();
        return new ArrayList<>();
    }

    public void singleSelect(boolean singleSelench) {
        this.singleSelect = singleSelench;
    }
}

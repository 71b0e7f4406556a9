/*
 * Shows the history remarks of a task nugget in a RecyclerView, with loading and empty states.
 * setData must come first, because it stores the nugget and user and creates the adapter. Remarks
 * then arrive from setRemarksList or, for non-shared tasks, from refreshRemarksList, and
 * RemarkUsersCallback can fill the list through the package-level static helpers. For nuggets of
 * type tasklist_shared the view also starts RemarkWatcher on the organization's database node;
 * while attached to a window it receives SharedTaskNewRemarkEvent from EventBus, resolves the
 * remark's user and inserts the remark into the list. Detaching unregisters from the bus and stops
 * the watcher.
 */
package com.renrirel.knownuggetssdk.views.task;

import androidx.recyclerview.widget.DividerItemDecoration;
import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.DatabaseReference;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.bus.events.SharedTaskNewRemarkEvent;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import app.remark.RemarkAdapter;
import app.task.RemarkWatcher;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class TaskRemarksListView extends LinearLayout implements RemarkAdapter.OnRemarkClickListener {

    /**
     * Loading overlay shown while remarks load; RemarkUsersCallback and refreshRemarksList hide it
     * again.
     */
    private FrameLayout loadingView;

    private RecyclerView remarksRecycler;

    private TextView emptyView;

    /**
     * Created by setData and null until then, so every adapter-based path needs setData first.
     */
    private RemarkAdapter adapter;

    private Nugget nugget;

    private User user;

    public TaskRemarksListView(Context context) {
        super(context);
        setup(context, null);
    }

    public TaskRemarksListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public TaskRemarksListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    // Package-level access used by RemarkUsersCallback and the event callback
    static FrameLayout getLoadingView(TaskRemarksListView view) {
        return view.loadingView;
    }

    static User getUser(TaskRemarksListView view) {
        return view.user;
    }

    static RemarkAdapter getAdapter(TaskRemarksListView view) {
        return view.adapter;
    }

    static void showEmptyStateFor(TaskRemarksListView view) {
        view.showEmptyState();
    }

    static void showListFor(TaskRemarksListView view) {
        view.showList();
    }

    /**
     * Routes a remark to setToAdapter, which drops it when no adapter exists yet.
     */
    static void addRemark(TaskRemarksListView view, HistoryRemark remark) {
        view.setToAdapter(remark);
    }

    private void showEmptyState() {
        remarksRecycler.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
    }

    private void setup(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.task_remarks_list_view, this, true);
        bindViews(view);
    }

    private void bindViews(View view) {
        loadingView = (FrameLayout) view.findViewById(ResourceIds.loading_frame);
        remarksRecycler = (RecyclerView) view.findViewById(ResourceIds.remarks_recycler);
        emptyView = (TextView) view.findViewById(ResourceIds.remarks_empty_text);
    }

    private void showRemarkDialog(HistoryRemark remark) {
        // Nothing is shown for a null remark or for one with missing or empty text, so clicking a
        // row without text does nothing.
        if (remark == null || remark.getRemarks() == null || remark.getRemarks().isEmpty()) return;

        AlertDialogHelper.showMessageDialog(getContext(), remark.getRemarks());
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /*****************************
     * RECYCLER CALLBACKS
     ********************/

    @Override
    public void onRemarkImageClicked(HistoryRemark remark, int remarkPos, int imagePos) {
        // With no images a toast is shown instead of opening the carousel. Otherwise
        // CarouselActivity gets the image urls, the tapped image position as its start index, and
        // the nugget key.
        ArrayList<String> urls = remark.getImages();
        if (urls == null || urls.isEmpty()) {
            showToast("No images available");
            return;
        }
        Intent intent = new Intent(getContext(), CarouselActivity.class);
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("POS", imagePos);
        intent.putExtra("nuggetId", nugget.getKey());

        getContext().startActivity(intent);
    }

    @Override
    public void onRemarkTextClicked(HistoryRemark remark, int pos) {
        showRemarkDialog(remark);
    }

    public void onRemarkItemClicked(HistoryRemark remark, int pos) {

    }

    /******************
     * RECYCLER SETUP
     ********************/

    private void setupAdapter() {
        adapter = new RemarkAdapter();
        adapter.setListener(this);
        // Shared task lists use the adapter's alternate layout; this type check ignores case.
        if (nugget != null && nugget.getType().equalsIgnoreCase("tasklist_shared")) {
            adapter.setAlternateLayout(true);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        remarksRecycler.setLayoutManager(layoutManager);
        // 1 is the vertical orientation, matching the default vertical LinearLayoutManager, so a
        // divider is drawn between rows.
        remarksRecycler.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        remarksRecycler.setAdapter(adapter);
    }

    private void showList() {
        remarksRecycler.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
    }

    /*************************************
     * GET THE REMARKS
     ***************/

    // Shared tasks: watches the organization's sharedTaskProgress remarks for this nugget
    private void setChildListener(List<HistoryRemark> remarks) {

        // Only shared task lists are watched. The path is the client org reference, then the
        // organization, sharedTaskProgress, the nugget key, child "0" and historyRemarks, and the
        // watcher receives the list that was passed in.
        if (nugget != null && nugget.getType().equals("tasklist_shared")) {
            String organization = DataUtils.getOrganization(getContext());
            DatabaseReference remarksRef = Helper.clientOrgRef(getContext()).child(organization).child("sharedTaskProgress").child(nugget.getKey()).child("0").child("historyRemarks");
            RemarkWatcher.getInstance().startListening(remarksRef, remarks);
        }

    }

    private void setToAdapter(HistoryRemark remark) {
        if (adapter != null) {
            // A hidden recycler means the empty state is showing, so the first live remark
            // switches back to the list before it is added; the list then scrolls to position 0.
            if (remarksRecycler.getVisibility() == GONE) {
                showList();
            }
            adapter.addRemark(remark);
            remarksRecycler.scrollToPosition(0);
        }
    }

    /**
     * Loads the remarks of a non-shared task; shows the empty state when there are none.
     **/
    public void refreshRemarksList() {
        // Runs only for non-shared tasks with both nugget and user set; shared lists get their
        // remarks through setRemarksList and the watcher.
        if (nugget != null && user != null && !nugget.getType().equals("tasklist_shared")) {
            loadingView.setVisibility(VISIBLE);
            Helper.getRemarks(getContext(), nugget, 0).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    loadingView.setVisibility(GONE);
                    // A null result or zero remarks shows the empty state; otherwise the adapter
                    // gets the user and the loaded list. The result is cast to ArrayList here.
                    if (task.getResult() == null || ((ArrayList) task.getResult()).size() <= 0) {
                        showEmptyState();
                    } else {
                        showList();
                        adapter.setUser(user);
                        adapter.setRemarks((List) task.getResult());
                        adapter.notifyDataSetChanged();
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Each call builds a new adapter and adds another divider decoration to the recycler.
     */
    public void setData(Nugget nugget, User user) {
        this.nugget = nugget;
        this.user = user;
        setupAdapter();
    }

    public void setRemarksList(final List<HistoryRemark> remarks) {
        // A null list shows the empty state. For shared tasks the watcher still starts, on a new
        // empty list, so remarks added later can appear; the early return keeps it from being
        // started a second time below.
        if (remarks == null) {
            showEmptyState();
            if (nugget != null && nugget.getType().equals("tasklist_shared")) {
                setChildListener(new ArrayList<HistoryRemark>());
            }

            return;
        } else if (remarks.isEmpty()) {
            showEmptyState();
        } else {
            showList();
            // Only non-shared lists pass the view's user to the adapter. nugget is read here
            // without a null check, so it must already be set.
            if (!nugget.getType().equals("tasklist_shared")) {
                adapter.setUser(user);
            }
            adapter.setRemarks(remarks);
            adapter.notifyDataSetChanged();
        }
        setChildListener(remarks);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach limits event delivery to the time the
        // view is attached to a window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // The watcher is a singleton, so detaching any instance stops whatever it is listening to.
        RemarkWatcher.getInstance().stopListening();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewRemarkEvent(final SharedTaskNewRemarkEvent event) {
        // Delivered on the main thread. The remark's user is looked up by its user id, and the
        // remark is added only when that lookup succeeds, because onSuccess skips faulted or
        // cancelled tasks.
        Helper.getUser(getContext(), event.getHistoryRemark().getUserID()).onSuccess(new Continuation() {
            @Override
            public Object then(Task task) {
                event.getHistoryRemark().setUser((User) task.getResult());
                addRemark(TaskRemarksListView.this, event.getHistoryRemark());
                return null;
            }
        });
    }
}

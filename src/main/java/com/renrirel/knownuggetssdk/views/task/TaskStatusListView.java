/*
 * Shows a nugget's task statuses with user names, sorted by name, along with a loading container,
 * an empty state and a 10-second timeout. setData shows the container, arms the timeout and
 * fetches the task statuses; the result cancels the timeout. A non-empty list goes through
 * TaskStatusHelper.fetchUsers, so applyUserNames can copy each user's name onto the status at the
 * same index before the adapter shows them. Failures and empty results end in the empty state,
 * which also hides the container. The handler holds only the timeout, which is cancelled on
 * detach.
 */
package com.renrirel.knownuggetssdk.views.task;

import androidx.recyclerview.widget.DividerItemDecoration;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.task.TaskStatusHelper;

import taskstatus.TaskStatusAdapter;

public class TaskStatusListView extends RelativeLayout {

    private TaskStatusAdapter adapter;

    private RecyclerView recycler;

    private FrameLayout container;

    private TextView emptyText;

    /**
     * Created on the thread that builds the view, so the timeout runnable runs on that thread;
     * cancelTimeout clears everything queued on it.
     */
    private Handler handler = new Handler();

    public TaskStatusListView(Context context) {
        super(context);
        setup(context, null);
    }

    public TaskStatusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public TaskStatusListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    private void showEmptyState() {
        hideContainer();
        recycler.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
    }

    private void setup(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(ResourceIds2.task_status_list_view, this, true);
        bindViews(view);
        setupAdapter();
    }

    private void bindViews(View view) {
        container = (FrameLayout) view.findViewById(ResourceIds.loading_frame);
        recycler = (RecyclerView) view.findViewById(ResourceIds.task_status_recycler);
        emptyText = (TextView) view.findViewById(ResourceIds.task_status_empty_text);
    }

    /**
     * users must line up with states by index and hold at least as many entries. A user with a
     * null or empty first name leaves that status's name as it was. Example: states [s0, s1] with
     * users [Bob Lee, Ann Roe] names s0 "Bob Lee" and s1 "Ann Roe", and sorting then puts s1
     * first.
     */
    private void applyUserNames(ArrayList<TaskStatus> states, List<User> users) {
        if (users == null || users.isEmpty()) {
            showEmptyState();
            return;
        }

        showList();

        for (int i = 0; i < states.size(); i++) {
            if (users.get(i).getFirstName() == null || users.get(i).getFirstName().isEmpty()) {
                continue;
            }
            states.get(i).setUserName(users.get(i).getFirstName() + " " + users.get(i).getLastName());
        }

        Collections.sort(states, new Comparator<TaskStatus>() {
            @Override
            public int compare(TaskStatus o1, TaskStatus o2) {
                String nameA = o1.getUserName();
                String nameB = o2.getUserName();
                // Case is ignored, so "ann" sorts before "Bob".
                return nameA.compareToIgnoreCase(nameB);
            }
        });

        if (adapter != null) {
            adapter.setItems(states);
            adapter.notifyDataSetChanged();
        }
    }

    private void cancelTimeout() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, which here
            // is only the timeout.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void startTimeout() {
        // If the fetch has not answered within 10000 ms, the container is hidden and the empty
        // state shows the timeout text. A fetch result that arrives later still runs its callback
        // and can replace that text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideContainer();
                showEmptyState();
                emptyText.setText(ResourceIds3.task_status_timeout);
            }
        }, 10000);  // 10 seconds
    }

    private void setupAdapter() {
        adapter = new TaskStatusAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        recycler.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        recycler.setAdapter(adapter);
    }

    private void showList() {
        hideContainer();
        recycler.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
    }

    private void hideContainer() {
        container.setVisibility(GONE);
    }

    private void showContainer() {
        container.setVisibility(VISIBLE);
    }

    private void setTaskStatus(final Task task) {
        if (task.getResult() == null || ((ArrayList) task.getResult()).isEmpty()) {
            showEmptyState();
            return;
        }

        // The inner callback reads the outer task's result again, so names are written onto the
        // same status list that was sent to fetchUsers.
        TaskStatusHelper.fetchUsers(getContext(), (ArrayList) task.getResult()).continueWith(new Continuation() {
            @Override
            public Object then(Task userListTask) {
                if (userListTask.isCancelled() || userListTask.isFaulted()) {
                    showEmptyState();
                    return null;
                }

                applyUserNames((ArrayList) task.getResult(), (List) userListTask.getResult());
                return null;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending timeout so it cannot touch the views after detach.
        cancelTimeout();
    }

    public void setData(final Nugget nugget) {
        if (nugget != null) {
            showContainer();
            // The timeout is armed before the fetch so a slow or silent fetch still ends the
            // loading display; a null nugget does nothing and leaves the views as they are.
            startTimeout();
            TaskStatusHelper.fetchTaskStatuses(getContext(), nugget).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    // Cancelled first so the timeout cannot override the result shown below.
                    cancelTimeout();

                    if (task.isCancelled() || task.isFaulted()) {
                        showEmptyState();
                        return null;
                    }

                    setTaskStatus(task);
                    return null;
                }
            });
        }
    }
}

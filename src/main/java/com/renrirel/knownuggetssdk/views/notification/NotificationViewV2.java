/*
 * Shows a paged list of notifications inside a RelativeLayout and sends a tapped notification to
 * the screen for its content. Construction inflates the layout, wires a RecyclerView to a
 * pagination scroll listener, arms a ten-second load timeout and requests the first page. Each
 * page goes through getNotifications, then getNotificationListItems, then a newest-first sort into
 * the adapter. The loading, lastPageReached and nextPageKey fields are shared between the scroll
 * listener and setToAdapter. A tap is dispatched on the notification's type string to chains of
 * Bolts tasks, Firebase reads and the host's OnFeedInteractionListener, and a second handler-based
 * timeout guards the slower lookups.
 */
package com.renrirel.knownuggetssdk.views.notification;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;


import adapters.NotificationAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.NuggetStatusApi;


import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.coursedetail.CourseDetailActivity;
import com.renrirel.knownuggetssdk.activities.leaveRequest.LeaveRequestWebViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.modelClasses.NotificationListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Course;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;
import com.renrirel.knownuggetssdk.views.leaveRequest.leaveRequestDetail.LeaveRequestDetailDBHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import app.forms.helper.FormViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import decoration.ItemDivider;
import pagination.PaginationScrollListener;

/**
 * Notification list: loads notifications page by page and opens the content behind a tapped notification.
 */
public class NotificationViewV2 extends RelativeLayout implements NotificationAdapter.NotificationClickListener {

    /**
     * Sent as the page size to getNotifications. fetchNotifications also compares the resolved
     * page against it: a page of 10 or more items sets hasFullPage, and a page of 7 leaves it
     * unchanged.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Delay of the initial-load timeout: 10000 ms, so the timeout message appears ten seconds
     * after construction unless the first response arrives sooner.
     */
    private static final int TIMEOUT_MS = 10000;

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private ProgressBar progressBar;
    private TextView messageText;
    private Toolbar toolbar;

    /**
     * Set true by onLoadMore before a follow-up request and reset in setToAdapter's follow-up
     * branch. The scroll listener reads it through isLoading so that one scroll burst does not
     * fire several requests.
     */
    private boolean loading = false;
    /**
     * Becomes true only when a follow-up page comes back empty. Once it is true, isLastPage stops
     * the scroll listener from asking for more, and nothing in this class sets it back to false.
     */
    private boolean lastPageReached = false;
    /**
     * Null means the page being loaded is the first one. setToAdapter uses that null check to
     * choose between replacing the list and the follow-up branch. The value is taken from
     * adapter.getNextKey in onLoadMore and retryPageLoad.
     */
    private String nextPageKey = null;
    /**
     * Holds the most recently resolved page as returned by getNotificationListItems, before
     * sorting.
     */
    private List items;

    /**
     * The host context itself, captured in init. Every navigation that leaves this view through a
     * callback goes through it.
     */
    private OnFeedInteractionListener listener;
    /**
     * Delay for the page-load timeout armed by tap handlers; it has the same 10000 ms value as
     * TIMEOUT_MS.
     */
    private final int timeoutMillis = 10000;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the view. It carries only the initial-load timeout.
     */
    private Handler loadTimeoutHandler = new Handler();
    /**
     * Kept separate from loadTimeoutHandler because removeCallbacksAndMessages(null) clears
     * everything on a handler. Cancelling a tap timeout therefore never removes the initial-load
     * timeout, and the reverse holds too.
     */
    private Handler pageLoadHandler = new Handler();
    /**
     * Set true once a resolved page has at least PAGE_SIZE items; nothing in this class resets it.
     */
    private boolean hasFullPage = false;
    /**
     * Its tokens are passed to both course lookups. The same source serves every request made by
     * this view.
     */
    private CancellationTokenSource cancellationSource = new CancellationTokenSource();

    public NotificationViewV2(Context context) {
        super(context);
        init(context, null);
    }

    public NotificationViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NotificationViewV2(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        init(context, attrs);
    }

    /**
     * Fails fast with a RuntimeException unless the context implements OnFeedInteractionListener.
     * The steps after that are ordered: views must be bound and the adapter created before
     * loadFirstPage, because the response path writes into adapter and progressBar.
     */
    private void init(Context context, AttributeSet attrs) {
        if (context instanceof OnFeedInteractionListener) {
            this.listener = (OnFeedInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFeedInteractionListener");
        }

        // Inflating with attachToRoot true adds the layout's children to this view, which is why
        // bindViews can call findViewById on this.
        LayoutInflater.from(getContext()).inflate(
                ResourceIds2.m6, this, true);

        bindViews();
        setupRecycler();
        startLoadTimeout();
        showProgress();
        loadFirstPage(null);
    }

    /**
     * Only the toolbar is null-checked. The other three views are used directly later, so the
     * inflated layout must contain them or the first call that uses them throws
     * NullPointerException.
     */
    private void bindViews() {
        recyclerView = this.findViewById(ResourceIds.nh);
        progressBar = this.findViewById(ResourceIds.we);
        messageText = this.findViewById(ResourceIds.Ul);
        toolbar = this.findViewById(ResourceIds.Xj);
        if (toolbar != null) {
            toolbar.setVisibility(GONE);
        }
    }

    /**
     * Creates the adapter and registers this view as its click listener, so taps arrive at
     * onNotificationItemClicked and retries at retryPageLoad.
     */
    private void setupRecycler() {
        adapter = new NotificationAdapter();
        adapter.setClickListener(this);
        ItemDivider divider = new ItemDivider(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        // The anonymous listener reads the shared loading and lastPageReached fields to decide
        // whether a scroll near the end should trigger onLoadMore.
        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public boolean isLastPage() { return lastPageReached; }

            @Override
            public boolean isLoading() { return loading; }

            @Override
            public void onLoadMore() {
                // Set before the request starts, so further scroll events report isLoading true
                // and do not start a duplicate request for the same key.
                loading = true;
                // Any non-null key stored here sends the resulting page down setToAdapter's
                // follow-up branch instead of the first-page branch.
                nextPageKey = adapter.getNextKey();
                loadFirstPage(nextPageKey);
            }
        });
    }

    /**
     * Serves every page, not only the first: a null pageKey asks for the first page and a key asks
     * for the page after it. The onSuccess continuation runs only when the request succeeds, so a
     * failed request leaves the load timeout armed and its message appears after ten seconds.
     */
    private void loadFirstPage(String pageKey) {
        NuggetStatusApi.getNotifications(getContext(), pageKey, PAGE_SIZE)
                .onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task) throws Exception {
                        // Removes the ten-second runnable as soon as the raw page arrives, before
                        // the second lookup. For example, a response at three seconds means the
                        // timeout message never shows.
                        cancelLoadTimeout();
                        if (task.isCompleted()) {
                            List notifications = (List) task.getResult();
                            fetchNotifications((ArrayList) notifications);
                        } else {
                            throw task.getError();
                        }
                        return null;
                    }
                });
    }

    /**
     * The second stage of a page load. The raw notifications are resolved into
     * NotificationListItem objects, kept in items and handed to setToAdapter. Like the first
     * stage, it continues only on success.
     */
    private void fetchNotifications(ArrayList notifications) {
        NuggetStatusApi.getNotificationListItems(getContext(), notifications)
                .onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task) throws Exception {
                        if (task.isCompleted()) {
                            List list = (List) task.getResult();
                            items = list;
                            setToAdapter(list);
                            // Worked case: 10 resolved items makes 10 >= 10 true and sets
                            // hasFullPage, while 9 items leaves the flag as it was.
                            if (items.size() >= PAGE_SIZE) {
                                hasFullPage = true;
                            }
                        } else {
                            throw task.getError();
                        }
                        return null;
                    }
                });
    }

    /**
     * Sorts in place, newest first. The comparator returns 1 when o1 is older, which puts larger
     * createdAt values earlier; createdAt 100, 300, 200 becomes 300, 200, 100. The method then
     * hides the spinner and branches on nextPageKey to choose the first-page or follow-up
     * handling.
     */
    private void setToAdapter(List<NotificationListItem> mItems) {
        Collections.sort(mItems, new Comparator<NotificationListItem>() {
            @Override
            public int compare(NotificationListItem o1, NotificationListItem o2) {
                if (o1.getNotification().getCreatedAt() == o2.getNotification().getCreatedAt()) {
                    return 0;
                } else if (o1.getNotification().getCreatedAt() < o2.getNotification().getCreatedAt()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        hideProgress();
        // First page: an empty result swaps the list for the empty-state message, and otherwise
        // the list is shown and the adapter contents are replaced.
        if (nextPageKey == null) {
            if (mItems.isEmpty()) {
                showEmptyState();
            } else {
                showList();
                // replaceItems is followed by refreshState and a full notifyDataSetChanged, so
                // every visible row is redrawn from the new list.
                adapter.replaceItems(mItems);
                adapter.refreshState();
                adapter.notifyDataSetChanged();
            }
        } else {
            adapter.clearItems();
            if (!mItems.isEmpty()) {
                // The loading flag is cleared on both branches; if it stayed set, PaginationScrollListener
                // would never ask for another page.
                loading = false;
                adapter.appendItems(mItems);
                adapter.refreshState();
            } else {
                loading = false;
                // An empty follow-up page marks the end. From then on isLastPage returns true and
                // onLoadMore is not called again.
                lastPageReached = true;
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    private void showList() {
        recyclerView.setVisibility(VISIBLE);
        messageText.setVisibility(GONE);
    }

    /**
     * Hides the list and shows the message text with the C7 resource. The load-timeout runnable
     * calls this and then overwrites that text with its own resource.
     */
    private void showEmptyState() {
        recyclerView.setVisibility(GONE);
        messageText.setText(ResourceIds3.C7);
        messageText.setVisibility(VISIBLE);
    }

    /**
     * Posts one runnable that, after TIMEOUT_MS, swaps the list for the message view and sets the
     * v1 text. Only cancelLoadTimeout stops it; loadFirstPage calls that on the first successful
     * response, and onDetachedFromWindow calls it on detach.
     */
    private void startLoadTimeout() {
        loadTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelLoadTimeout();
                hideProgress();
                showEmptyState();
                messageText.setText(ResourceIds3.v1);
            }
        }, TIMEOUT_MS);
    }

    /**
     * Unlike the initial-load timeout, this one leaves the list in place and shows a short toast
     * with the v1 text. Tap handlers call cancelPageLoadTimeout right before it, so at most one
     * such runnable is pending.
     */
    private void startPageLoadTimeout() {
        pageLoadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                cancelPageLoadTimeout();
                showToast(getContext().getString(ResourceIds3.v1));
            }
        }, timeoutMillis);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable and message on this handler,
     * not just the last one posted.
     */
    private void cancelLoadTimeout() {
        if (loadTimeoutHandler != null) {
            loadTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clears the tap timeout. Success and failure paths in the click chains call it so that the
     * toast does not appear after the target screen has opened.
     */
    private void cancelPageLoadTimeout() {
        if (pageLoadHandler != null) {
            pageLoadHandler.removeCallbacksAndMessages(null);
        }
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the initial-load timeout is cleared on detach. A pending page-load runnable on
     * pageLoadHandler is not removed here.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelLoadTimeout();
    }

    /**
     * Marks the notification read, then dispatches on its type string. The shared-content, form
     * and shift branches show the spinner and arm the page-load timeout, and each async chain
     * hides the spinner when its lookup returns.
     */
    @Override
    public void onNotificationItemClicked(NotificationListItem item, int position) {
            if (item != null && item.getNotification() != null) {
                if(!item.getNotification().getRead()){
                    // The read flag is updated both remotely and on the in-memory item, so
                    // redrawing the adapter shows the read state without reloading the page.
                    Helper.markNotificationAsRead(getContext(), item.getNotification().getKey());
                    item.getNotification().setRead(true);
                    if( adapter != null) adapter.notifyDataSetChanged();
                }
            }


            // The five shared-content types share one path. Course classification opens directly
            // by nugget id; anything else loads the nugget by its node path and then its author.
            if (item.getNotification().getType().contentEquals("new_nugget_shared") ||
                    item.getNotification().getType().contentEquals("new_task_shared") ||
                    item.getNotification().getType().contentEquals("new_issue_shared") ||
                    item.getNotification().getType().contentEquals("new_poll_shared") ||
                    item.getNotification().getType().contentEquals("new_course_shared")) {
                if (item.getNotification().getNuggetPayload().getClassificationType().equalsIgnoreCase("courses")) {
                    nuggetstatus.NuggetStatusApi.openLmsCourse(getContext(), item.getNotification().getNuggetPayload().getNuggetId());
                } else {
                    // Cancelling first and then starting means the ten-second window counts from
                    // this tap, even if an earlier tap left a runnable pending.
                    cancelPageLoadTimeout();
                    startPageLoadTimeout();
                    showProgress();

                    // continueWith runs whether the Bolts task succeeded or failed. A failed task
                    // gives a null result, which takes the toast branch below.
                    NuggetStatusApi.getNuggetByPath(getContext(), item.getNotification().getNuggetPayload().getNodePath())
                            .continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) throws Exception {
                                    hideProgress();
                                    cancelPageLoadTimeout();
                                    Nugget nugget = (Nugget) task.getResult();
                                    if (nugget == null) {
                                        showToast(getContext().getString(ResourceIds3.j1));
                                    } else {
                                        // The author lookup comes second because the bundle built
                                        // here needs both the nugget and the author before
                                        // openFeedNugget can route it.
                                        Helper.getUser(getContext(), item.getNotification().getNuggetPayload().getAuthorId())
                                                .continueWith(new Continuation() {
                                                    @Override
                                                    public Object then(Task task) throws Exception {
                                                        User author = (User) task.getResult();
                                                        final Bundle bundle = new Bundle();
                                                        bundle.putSerializable("nugget", nugget);
                                                        bundle.putSerializable("author", author);
                                                        openFeedNugget(nugget, author, bundle, position, item);
                                                        return null;
                                                    }
                                                });
                                    }
                                    return null;
                                }
                            });
                }
            } else if (item.getNotification().getType().contentEquals("new_lms_shared")) {
                // Here only the course classification leads anywhere; any other classification
                // makes the tap do nothing after the read mark.
                if (item.getNotification().getNuggetPayload().getClassificationType().equalsIgnoreCase("courses")) {
                    nuggetstatus.NuggetStatusApi.openLmsCourse(getContext(), item.getNotification().getNuggetPayload().getNuggetId());
                }
            } else if (item.getNotification().getType().contentEquals("new_bites_shared")) {
                // Bites are opened by nugget id through a launcher instance, with no spinner or
                // timeout from this view.
                new com.renrirel.knownuggetssdk.sdkhelper.NuggetAliasLauncher().openNuggetById(getContext(),
                        item.getNotification().getNuggetPayload().getNuggetId());
            } else if (item.getNotification().getType().contentEquals("new_lms_library_shared")) {
                // Posts a MoveToLMS event on the EventBus default bus, then closes the host activity.
                // This cast requires the view's context to be an Activity.
                EventBus.getDefault().post(new MoveToLMS());
                ((Activity) getContext()).finish();
            } else if (item.getNotification().getType().contentEquals("new_form_shared")) {
                // Form taps arm the page-load timeout once. Which lookup follows depends on
                // whether the payload carries a latest response id: a non-empty id reopens that
                // response, and a null or empty id opens the form as new.
                cancelPageLoadTimeout();
                startPageLoadTimeout();
                showProgress();
                if (item.getNotification().getNuggetPayload().getResponseIdLatest() != null
                        && !item.getNotification().getNuggetPayload().getResponseIdLatest().isEmpty()) {
                    // Response exists — fetch form status then open it
                    NuggetStatusApi.getFormStatus(getContext(), item.getNotification().getNuggetPayload().getNodePath())
                            .continueWith(new Continuation() {
                                @Override
                                public Object then(Task networkStatusTask) throws Exception {
                                    // A non-null status string is kept and later forwarded under
                                    // formStatus. The form itself is fetched by nugget id, not by
                                    // node path.
                                    if (networkStatusTask.getResult() != null) {
                                        String formStatus = (String) networkStatusTask.getResult();
                                        nuggetstatus.NuggetStatusApi.getUserForm(getContext(), item.getNotification().getNuggetPayload().getNuggetId())
                                                .continueWith(new Continuation() {
                                                    @Override
                                                    public Object then(Task task) throws Exception {
                                                        // The spinner and timeout are cleared before the
                                                        // null check, so both the toast outcome and the open
                                                        // outcome leave the view idle.
                                                        hideProgress();
                                                        cancelPageLoadTimeout();
                                                        UserForm form = (UserForm) task.getResult();
                                                        if (form == null) {
                                                            showToast(getContext().getString(ResourceIds3.j1));
                                                        } else {
                                                            if (listener != null) {
                                                                final Bundle bundle = new Bundle();

                                                                // These flags open an existing received response in
                                                                // edit mode. The same latest response id is written
                                                                // under four keys: form_timestamp, form_response_id,
                                                                // editedFormResponseKey and formResponseId.
                                                                bundle.putBoolean("is_edit", true);
                                                                bundle.putBoolean("is_my_responses", true);
                                                                bundle.putBoolean("isReceivedForm", true);
                                                                bundle.putBoolean("is_from_notification", true);
                                                                bundle.putString("formStatus", formStatus);
                                                                bundle.putString("form_id", form.getKey());
                                                                bundle.putString("form_timestamp", item.getNotification().getNuggetPayload().getResponseIdLatest());
                                                                bundle.putString("form_name", form.getName());
                                                                bundle.putString("form_response_id", item.getNotification().getNuggetPayload().getResponseIdLatest());
                                                                bundle.putString("editedFormResponseKey", item.getNotification().getNuggetPayload().getResponseIdLatest());
                                                                bundle.putString("formResponseId", item.getNotification().getNuggetPayload().getResponseIdLatest());

                                                                // The payload's author id fills both userId and
                                                                // senderId. isSent is computed from the payload's
                                                                // form tab by isSentTab.
                                                                bundle.putString("userId", item.getNotification().getNuggetPayload().getAuthorId());
                                                                bundle.putString("senderId", item.getNotification().getNuggetPayload().getAuthorId());
                                                                // Whether the notification belongs to the sent tab
                                                                bundle.putBoolean("isSent", isSentTab(item.getNotification().getNuggetPayload().getFormTab()));

                                                                listener.openFormPage(bundle);
                                                            }
                                                        }
                                                        return null;
                                                    }
                                                });
                                    } else {
                                        // A null status ends this branch with a toast and no
                                        // second lookup.
                                        hideProgress();
                                        showToast(getContext().getString(ResourceIds3.j1));
                                    }
                                    return null;
                                }
                            });
                } else {
                    // No response yet — load the form and open it as a new one
                    NuggetStatusApi.getFormByPath(getContext(), item.getNotification().getNuggetPayload().getNodePath())
                            .continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) throws Exception {
                                    // Cleared before any branch below, because the location check
                                    // that may follow runs without a spinner.
                                    hideProgress();
                                    cancelPageLoadTimeout();
                                    UserForm form = (UserForm) task.getResult();
                                    // With no form at the node path, a bare UserForm keyed by the
                                    // nugget id is built. It opens only when the nugget settings
                                    // carry isLocation set to true.
                                    if (form == null) {
                                        UserForm emptyForm = new UserForm();
                                        emptyForm.setKey(item.getNotification().getNuggetPayload().getNuggetId());
                                        FormViewHelper.getNugget(getContext(), emptyForm.getKey()).continueWith(new Continuation() {
                                            @Override
                                            public Object then(Task settingsTask) throws Exception {
                                                if (settingsTask.getResult() != null) {
                                                    HashMap map = (HashMap) settingsTask.getResult();
                                                    // isLocation must be present and be a Boolean. When
                                                    // it is missing or of another type, this
                                                    // continuation ends without opening anything and
                                                    // without a toast.
                                                    if (map != null && map.get("isLocation") != null && map.get("isLocation") instanceof Boolean) {
                                                        if ((Boolean) map.get("isLocation")) {
                                                            emptyForm.setFromLocation(true);
                                                            openForm(emptyForm);
                                                        } else {
                                                            showToast(getContext().getString(ResourceIds3.j1));
                                                        }
                                                    }
                                                } else {
                                                    showToast(getContext().getString(ResourceIds3.j1));
                                                }
                                                return null;
                                            }
                                        });
                                    } else {
                                        // An existing form opens straight away when
                                        // isFormAvailable returns true. Otherwise it falls back to
                                        // the same isLocation check used for the bare form above.
                                        nuggetstatus.NuggetStatusApi.isFormAvailable(getContext(), form.getKey()).continueWith(new Continuation() {
                                            @Override
                                            public Object then(Task assignedTask) throws Exception {
                                                if ((Boolean) assignedTask.getResult()) {
                                                    openForm(form);
                                                } else {
                                                    FormViewHelper.getNugget(getContext(), form.getKey()).continueWith(new Continuation() {
                                                        @Override
                                                        public Object then(Task settingsTask) throws Exception {
                                                            if (settingsTask.getResult() != null) {
                                                                HashMap map = (HashMap) settingsTask.getResult();
                                                                if (map != null && map.get("isLocation") != null && map.get("isLocation") instanceof Boolean) {
                                                                    if ((Boolean) map.get("isLocation")) {
                                                                        // setFromLocation(true) is set on the form before
                                                                        // opening it, for both the fallback path and the
                                                                        // bare-form path.
                                                                        form.setFromLocation(true);
                                                                        openForm(form);
                                                                    } else {
                                                                        showToast(getContext().getString(ResourceIds3.j1));
                                                                    }
                                                                }
                                                            } else {
                                                                showToast(getContext().getString(ResourceIds3.j1));
                                                            }
                                                            return null;
                                                        }
                                                    });
                                                }
                                                return null;
                                            }
                                        });
                                    }
                                    return null;
                                }
                            });
                }
            }


            else if (item.getNotification().getType().equalsIgnoreCase("new_shift")) {
                // Shift notifications start the page-load timeout before the lookup. If the day or
                // id is empty, fetchShiftAndOpenDetail returns without doing anything, so the spinner
                // stays up until the timeout toast.
                cancelPageLoadTimeout();
                startPageLoadTimeout();
                showProgress();

                // The catch covers exceptions thrown while the Firebase query is being built.
                // Exceptions inside the listener callback are handled in fetchShiftAndOpenDetail
                // itself.
                try {
                    fetchShiftAndOpenDetail(
                            item.getNotification().getNuggetPayload().getShiftDay(),
                            item.getNotification().getNuggetPayload().getShiftId()
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                }

            }


            else if (item.getNotification().getType().equalsIgnoreCase("leave_update")) {
                    // A pending request asks the approval lookups for a status and opens in
                    // manager mode; any other status reads the response record and opens in
                    // requester mode. Both lookups take the current user's uid.
                    if(item.getNotification().getStatus().equalsIgnoreCase("pending")) {
                        // Pending request: status comes from the approval lookups.
                        showProgress();
                        // A non-empty result becomes the notification's new status and sets the
                        // launched and manager flags before openLeaveRequest reads them. A null
                        // result only hides the spinner.
                        LeaveRequestDetailDBHelper.getStatusFromLookUps(getContext(), item.getNotification().getRequestId(), item.getNotification().getFrom(), Helper.getUserUid(getContext())).continueWith(new Continuation() {
                            @Override
                            public Object then(Task task) throws Exception {
                                hideProgress();
                                if (task.getResult() != null) {
                                    if (!((String) task.getResult()).isEmpty()) {
                                        item.getNotification().setNewStatus((String) task.getResult());
                                        item.getNotification().setLaunched(true);
                                        item.getNotification().setManager(true);
                                        openLeaveRequest(item, true);
                                    } else {
                                        hideProgress();
                                        cancelPageLoadTimeout();
                                        showToast(getContext().getString(ResourceIds3.j1));
                                    }
                                }
                                return null;
                            }
                        });
                    }else{
                        // Decided request: status comes from the leave response.
                        showProgress();
                        // Decided requests are looked up by request id and current uid alone,
                        // without the sender that the pending branch passes.
                        LeaveRequestDetailDBHelper.getStatusFromResponse(getContext(), item.getNotification().getRequestId() , Helper.getUserUid(getContext())).continueWith(new Continuation() {
                            @Override
                            public Object then(Task task) throws Exception {
                                hideProgress();
                                if (task.getResult() != null) {
                                    if (!((String) task.getResult()).isEmpty()) {
                                        item.getNotification().setNewStatus((String) task.getResult());
                                        item.getNotification().setLaunched(true);
                                        // Manager is false here, which makes openLeaveRequest fill
                                        // in the requester-side keys as long as the status is not
                                        // pending.
                                        item.getNotification().setManager(false);
                                        openLeaveRequest(item, false);
                                    } else {
                                        hideProgress();
                                        cancelPageLoadTimeout();
                                        showToast(getContext().getString(ResourceIds3.j1));
                                    }
                                }
                                return null;
                            }
                        });
                    }


            }
    }

    /**
     * Called by the adapter to retry. It reuses the adapter's next key and does nothing when that
     * key is null, so a failed first page is not retried from here.
     */
    @Override
    public void retryPageLoad() {
        if (adapter != null) {
            nextPageKey = adapter.getNextKey();
            if (nextPageKey != null) {
                loadFirstPage(nextPageKey);
            }
        }
    }

    /**
     * Asks whether the nugget is in the user's feed. If it is, feed timestamps are copied onto the
     * nugget and it opens by type; if not, it is routed by classification to a course, task or
     * tasklist opener, or a toast.
     */
    private void openFeedNugget(final Nugget nugget, final User user, final Bundle bundle, final int position, final NotificationListItem item) {
        Helper.isNuggetPresentInFeed(getContext(), nugget).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                FeedItemData feedItemData = (FeedItemData) task.getResult();
                if (feedItemData.isAvailableInFeed()) {
                    if (feedItemData != null) {
                        nugget.setFeedAgreedAt(feedItemData.getAgreedAt());
                        nugget.setFeedCreatedAt(feedItemData.getCreatedAt());
                        nugget.setFeedConsumedAt(feedItemData.getConsumedAt());
                    }
                    // Quiz and tasklist types get a fresh bundle and go to the host's detail-panel
                    // callback. All other in-feed nuggets use the bundle built at the tap and go
                    // through NuggetNavigator.
                    if(nugget.getType().equals("quiz") || nugget.getType().equals("tasklist") || nugget.getType().equals("tasklist_shared")){
                        // quiz and task nuggets open in the overlapping detail panel
                        if(nugget.getType().equals("quiz")) {
                            try {
                                // Per-feed quiz overrides and the attempt count are copied onto
                                // the nugget. Any exception is only printed, so the quiz still
                                // opens with its own settings.
                                applyQuizSettings(feedItemData.getOverrides(), feedItemData.getAttempted(), nugget);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        final Bundle bundleUpdated = new Bundle();
                        bundleUpdated.putSerializable("nugget", nugget);
                        bundleUpdated.putSerializable("author", user);
                        bundleUpdated.putBoolean("isFav", false);
                        bundleUpdated.putBoolean("isLiked", false);
                        bundleUpdated.putBoolean("isFromFeed", true);
                        bundleUpdated.putString("classificationType", nugget.getClassificationType());
                        bundleUpdated.putBoolean("shouldShowMicroNot", true);
                        // consumedAt is a timestamp-like long, so 0 gives isConsumed false and any
                        // positive value gives true.
                        bundleUpdated.putBoolean("isConsumed", feedItemData.getConsumedAt() > 0);
                        listener.onFeedQuizTaskNuggetSelected(bundleUpdated);
                    }else{
                        // An in-feed course opens from the myCourses tab; the not-in-feed branch
                        // below uses the completed tab.
                        if (nugget.getClassificationType().equalsIgnoreCase("course")) {
                            openCourseFromUserFeed(nugget.getKey(), "myCourses", position, item);
                        } else {
                            // For the general case, feed data is copied through NuggetNavigator
                            // before the extra flags are added to the tap's bundle.
                            NuggetNavigator.copyFeedItemDataToNugget(feedItemData, nugget);
                            bundle.putBoolean("isFromFeed", true);
                            bundle.putString("classificationType", nugget.getClassificationType());
                            bundle.putBoolean("shouldShowMicroNot", true);
                            bundle.putBoolean("isConsumed", feedItemData.getConsumedAt() > 0);
                            NuggetNavigator.openNugget(getContext(), nugget.getType(), bundle);
                        }
                    }
                } else {
                    // Not in the feed: both course spellings open from the completed tab,
                    // tasklists go through fetchNuggetAndOpen, tasks through openNuggetAfterCheck,
                    // and any other classification shows a toast.
                    if (nugget.getClassificationType().equalsIgnoreCase("course")) {
                        openCourseFromUserFeed(nugget.getKey(), "completed", position, item);
                    } else if (nugget.getClassificationType().equalsIgnoreCase("courses")) {
                        openCourseFromUserFeed(nugget.getKey(), "completed", position, item);
                    } else if (nugget.getClassificationType().equalsIgnoreCase("tasklist") || nugget.getClassificationType().equalsIgnoreCase("tasklist_shared")) {
                        fetchNuggetAndOpen(item, nugget, bundle);
                    } else if (nugget.getClassificationType().equalsIgnoreCase("tasks")) {
                        openNuggetAfterCheck(item, nugget, bundle);
                    } else {
                        showToast(getContext().getString(ResourceIds3.j1));
                    }
                }
                return null;
            }
        });
    }

    /**
     * Guards an empty or null key with a toast. Otherwise it arms the page-load timeout and
     * fetches the course under the user's feed for the given tab, using the shared cancellation
     * token.
     */
    private void openCourseFromUserFeed(String key, String tab, int position, final NotificationListItem item) {
        if (key == null || key.isEmpty()) {
            showToast(getContext().getString(ResourceIds3.Z2));
        } else {

            startPageLoadTimeout();
            showProgress();

            Helper.getCourseUnderUserFeedWithCancellationToken(getContext(), key, "course", cancellationSource.getToken(), tab).continueWith(new Continuation() {
                @Override
                public Object then(Task task) throws Exception {
                    // The timeout runnable is dropped before the outcome is handled, so it cannot
                    // add a second toast after the result has been dealt with.
                    if (pageLoadHandler != null) {
                        pageLoadHandler.removeCallbacksAndMessages(null);
                    }
                    if (task.isCancelled()) {
                        hideProgress();
                        showToast(getContext().getString(ResourceIds3.Z2));
                    } else if (task.isFaulted()) {
                        // Task failed with an exception
                        hideProgress();
                        showToast(getContext().getString(ResourceIds3.Z2));
                    } else {
                        // Task completed successfully
                        if (task.getResult() != null) {
                            hideProgress();
                            // A non-null MyCourses result moves on to openCourseDetail, which
                            // restarts the timeout for the second lookup.
                            openCourseDetail((MyCourses) task.getResult(), tab);
                        } else {
                            hideProgress();
                            showToast(getContext().getString(ResourceIds3.j1));
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Second stage of opening a course. It loads the Course for the given MyCourses, maps it into
     * a CourseDetail and starts CourseDetailActivity, with courseType passed through as the tab
     * name.
     */
    private void openCourseDetail(MyCourses myCourses, final String courseType) {
        if (pageLoadHandler != null) {
            pageLoadHandler.removeCallbacksAndMessages(null);
            startPageLoadTimeout();
        }

        showProgress();

        Helper.getCoursesFromNugget(getContext(), myCourses, cancellationSource.getToken()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                if (pageLoadHandler != null) {
                    pageLoadHandler.removeCallbacksAndMessages(null);
                }

                // A cancelled task only hides the spinner here, whereas a faulted one also shows
                // the Z2 toast.
                if (task.isCancelled()) {
                    hideProgress();
                } else if (task.isFaulted()) {
                    // Task failed with an exception
                    hideProgress();
                    showToast(getContext().getString(ResourceIds3.Z2));
                } else {
                    // Task completed successfully
                    if (task.getResult() != null) {

                        CourseDetail courseDetail = new CourseDetail();

                        // Only one image is set: the mini thumbnail when it is non-empty,
                        // otherwise the full thumbnail when that is non-empty, and neither when
                        // both are empty.
                        if (((Course) task.getResult()).getMiniThumbnail() != null && !((Course) task.getResult()).getMiniThumbnail().isEmpty()) {
                            courseDetail.setMiniThumbnail(((Course) task.getResult()).getMiniThumbnail());
                        } else if (((Course) task.getResult()).getThumbnail() != null && !((Course) task.getResult()).getThumbnail().isEmpty()) {
                            courseDetail.setThumbnail(((Course) task.getResult()).getThumbnail());
                        }
                        courseDetail.setTitle(((Course) task.getResult()).getName());
                        courseDetail.setDescription(((Course) task.getResult()).getDescription());
                        // Total comes from the size of the course's nuggets map; completed and
                        // progress both come from the user's MyCourses progress map.
                        courseDetail.setTotalSubCourse(countNuggets((Course) task.getResult()));
                        courseDetail.setCompletedSubCourse(countCompletedCourses(((Course) task.getResult()).getMyCourses()));
                        courseDetail.setProgressList(buildProgressList(((Course) task.getResult()).getMyCourses()));
                        courseDetail.setNuggets(toCourseDetailNuggets((Course) task.getResult()));
                        courseDetail.setCourseId(((Course) task.getResult()).getKey());
                        courseDetail.setCreatedAt(((Course) task.getResult()).getMyCourses().getCreatedAt());

                        courseDetail.setIsScorm(((Course) task.getResult()).isIsScorm());
                        courseDetail.setLanguageEnabled(((Course) task.getResult()).isLanguageEnabled());
                        courseDetail.setLanguages(((Course) task.getResult()).getLanguages());
                        courseDetail.setShouldConsumeInSequence(((Course) task.getResult()).getShouldConsumeInSequence());

                        // The detail screen is told that it was opened from a notification and
                        // that its classification type is training.
                        Intent intent = new Intent(getContext(), CourseDetailActivity.class);
                        intent.putExtra("courseDetail", courseDetail);
                        intent.putExtra("courseType", courseType);
                        intent.putExtra("isFromNotification", true);
                        intent.putExtra("classificationType", "training");
                        hideProgress();
                        getContext().startActivity(intent);


                    } else {
                        hideProgress();
                        showToast(getContext().getString(ResourceIds3.j1));
                    }
                }
                return null;
            }
        });
    }

    /**
     * The count is the number of entries in the nuggets map; a null map throws
     * NullPointerException here.
     */
    private int countNuggets(Course course) {
        return course.getNuggets().size();
    }

    /**
     * Counts progress entries whose status is completed. An entry that also has shouldAgree set to
     * true counts only when agreedAt is above 0. Example: A completed with no shouldAgree counts,
     * B completed with shouldAgree true and agreedAt 0 does not, C in progress does not, so the
     * result is 1.
     */
    private int countCompletedCourses(MyCourses myCourses) {
        int completedCount = 0;

        Iterator iterator = myCourses.getProgress().keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (myCourses.getProgress() != null
                    && myCourses.getProgress().get(key) != null
                    && ((HashMap) myCourses.getProgress().get(key)).get("status") != null
                    && ((HashMap) myCourses.getProgress().get(key)).get("status").equals("completed")) {
                // The (boolean) and (long) casts unbox the stored values, so shouldAgree must be a
                // Boolean and agreedAt a Long; any other type throws ClassCastException.
                if (myCourses.getProgress() != null
                        && myCourses.getProgress().get(key) != null
                        && ((HashMap) myCourses.getProgress().get(key)).get("shouldAgree") != null
                        && (boolean) ((HashMap) myCourses.getProgress().get(key)).get("shouldAgree")) {
                    if (myCourses.getProgress() != null
                            && myCourses.getProgress().get(key) != null
                            && ((HashMap) myCourses.getProgress().get(key)).get("agreedAt") != null
                            && (long) ((HashMap) myCourses.getProgress().get(key)).get("agreedAt") > 0) {
                        completedCount++;
                    }
                } else {
                    completedCount++;
                }
            }
        }

        return completedCount;
    }

    /**
     * Builds one Progress per key in the progress map. Each field is set inside its own try, so a
     * value of the wrong type is printed and skipped while the entry's other fields are still
     * filled.
     */
    private ArrayList<Progress> buildProgressList(MyCourses myCourses) {
        ArrayList<Progress> progressArrayList = new ArrayList<>();
        for (String key : myCourses.getProgress().keySet()) {
            Progress progress = new Progress();

            progress.setKey(key);
            try {
                progress.setStatus((String) ((HashMap) myCourses.getProgress().get(key)).get("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progress.setStartedAt((Long) ((HashMap) myCourses.getProgress().get(key)).get("startedAt"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progress.setSkipped((Boolean) ((HashMap) myCourses.getProgress().get(key)).get("skipped"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                progress.setAgreedAt((Long) ((HashMap) myCourses.getProgress().get(key)).get("agreedAt"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            progressArrayList.add(progress);
        }

        return progressArrayList;
    }

    /**
     * Mirrors buildProgressList for the course's nuggets map. Each key becomes a
     * CourseDetailNugget, and classificationType, createdAt, mandatory and order are each read in
     * their own try.
     */
    private ArrayList<CourseDetailNugget> toCourseDetailNuggets(Course course) {
        ArrayList<CourseDetailNugget> courseDetailNuggetArrayList = new ArrayList<>();

        for (String key : course.getNuggets().keySet()) {
            CourseDetailNugget courseDetailNugget = new CourseDetailNugget();
            courseDetailNugget.setKey(key);
            try {
                courseDetailNugget.setClassificationType((String) ((HashMap) course.getNuggets().get(key)).get("classificationType"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                courseDetailNugget.setCreatedAt((Long) ((HashMap) course.getNuggets().get(key)).get("createdAt"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                courseDetailNugget.setMandatory((Boolean) ((HashMap) course.getNuggets().get(key)).get("mandatory"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                courseDetailNugget.setOrder((Long) ((HashMap) course.getNuggets().get(key)).get("order"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            courseDetailNuggetArrayList.add(courseDetailNugget);
        }


        return courseDetailNuggetArrayList;
    }

    /**
     * Opens a form as a new submission: the whole UserForm is passed under user_form with is_new
     * set, unlike the edit bundle built in the response branch.
     */
    private void openForm(UserForm form) {
        if (listener != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("user_form", form);
            bundle.putBoolean("is_new", true);
            bundle.putBoolean("is_from_notification", true);
            listener.openFormPage(bundle);
        }
    }

    private void openLeaveRequest(NotificationListItem item, boolean isManager) {   // open the leave request screen with data from the notification
        Intent intent = new Intent(getContext(), LeaveRequestWebViewActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("is_edit", true);
        bundle.putString("form_id", item.getNotification().getRequestId());
        bundle.putBoolean("is_from_notification", true);
        bundle.putString("requestedUserId", item.getNotification().getRequestedBy());
        bundle.putString("leaveRequestId",  item.getNotification().getRequestId());
        bundle.putString("leaveStatus",  item.getNotification().getNewStatus());

        // requestedUserId written above is always overwritten here. Example: status approved with
        // isManager false takes the requester side (current uid, submittedTo); a pending status or
        // a manager tap takes the manager side (sender uid, submitterName, manager flag).
        if (!item.getNotification().getStatus().equalsIgnoreCase("pending") && !isManager) {
            bundle.putString("requestedUserId", Helper.getUserUid(getContext()));
            bundle.putString("submittedTo", item.getNotification().getSenderName());
        } else {
            bundle.putBoolean("isMangerReceivedApplication", true);
            bundle.putString("requestedUserId", item.getNotification().getFrom());
            bundle.putString("submitterName", item.getNotification().getSenderName());
        }
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * Shows a toast only when the nugget is unavailable and the notification has no role. A
     * non-empty role reloads and opens the nugget even when isNuggetAvailable returned false.
     */
    private void openNuggetAfterCheck(final NotificationListItem item, final Nugget nugget, final Bundle bundle) {
        NuggetStatusApi.isNuggetAvailable(getContext(),nugget.getKey()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                if(!(Boolean) task.getResult() && (item.getNotification().getRole() == null  || item.getNotification().getRole().isEmpty())){
                    showToast(getContext().getString(ResourceIds3.j1));
                }else{

                    Helper.getNugget(getContext(), nugget.getKey(), nugget.getClassificationType()).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) throws Exception {
                            // The spinner and timeout are cleared once the nugget reload finishes,
                            // before its result is checked.
                            hideProgress();
                            cancelPageLoadTimeout();
                            Nugget newNugget = (Nugget) task.getResult();
                            if (newNugget == null) {
                                showToast(getContext().getString(ResourceIds3.j1));
                            } else {
                                // isFromCompletedTask is added to the tap's bundle, which still
                                // holds the nugget and author, before navigating by the reloaded
                                // nugget's type.
                                bundle.putBoolean("isFromCompletedTask", true);
                                NuggetNavigator.openNugget(getContext(), newNugget.getType(), bundle);
                            }
                            return null;
                        }
                    });
                }
                return null;
            }
        });

    }

    /**
     * Reloads the nugget only when isTaskAvailable returns true. Incident types open through
     * NuggetNavigator; other tasks go to the host's detail callback in view-only mode.
     */
    private void fetchNuggetAndOpen(final NotificationListItem item,  final Nugget nugget, final Bundle bundle) {
        NuggetStatusApi.isTaskAvailable(getContext(), nugget.getKey() ).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                if ((Boolean) task.getResult()) {
                    Helper.getNugget(getContext(), nugget.getKey(), nugget.getClassificationType()).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) throws Exception {
                            hideProgress();
                            cancelPageLoadTimeout();
                            Nugget newNugget = (Nugget) task.getResult();
                            if (newNugget == null) {
                                showToast(getContext().getString(ResourceIds3.j1));
                            } else {
                                // Config.isIncidentType decides between full navigation and the
                                // view-only panel, based on the reloaded nugget's type.
                                if (Config.isIncidentType(newNugget.getType())) {
                                    bundle.putBoolean("isFromCompletedTask", true);
                                    NuggetNavigator.openNugget(getContext(), newNugget.getType(), bundle);
                                } else {
                                    if(listener != null){
                                        bundle.putBoolean("isTaskViewOnly", true);
                                        listener.onFeedQuizTaskNuggetSelected(bundle);
                                    }
                                }
                            }
                            return null;
                        }
                    });
                } else {
                    showToast(getContext().getString(ResourceIds3.j1));
                }
                return null;
            }
        });
    }


    /**
     * Reads one shift at org/shifts/days/day/id through a single-value listener, which fires once
     * and detaches. The snapshot map becomes a ShiftListItem that is passed to openShiftDetail. A
     * missing day or id returns before any read.
     */
    private void fetchShiftAndOpenDetail(final String shiftDay, final String shiftId) {
        if (shiftDay == null || shiftDay.isEmpty() || shiftId == null || shiftId.isEmpty()) {
            return;
        } else {
            String organizationKey = DataUtils.getOrganization(getContext());

            Helper.clientOrgRef(getContext())
                    .child(organizationKey)
                    .child("shifts")
                    .child("days")
                    .child(shiftDay)
                    .child(shiftId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        try {
                            // getValue returns a Map for a Firebase object node; the cast relies
                            // on the shift being stored as an object.
                            HashMap shiftDayData = (HashMap) dataSnapshot.getValue();

                            LogInstrumentation.d("shiftDayData", shiftDayData.get("userId") + " Date" + shiftDayData.get("shiftDay"));

                            ShiftListItem shiftListItemSelected = new ShiftListItem();

                            shiftListItemSelected.setKey(dataSnapshot.getKey());
                            shiftListItemSelected.setAuthorId((String) shiftDayData.get("authorId"));
                            shiftListItemSelected.setAuthorName((String) shiftDayData.get("authorName"));
                            // Missing numeric fields default to 0 and missing strings to empty.
                            // The (long) casts need Long values, which Firebase returns for whole
                            // numbers, while a decimal comes back as Double and the outer catch
                            // handles the failed cast.
                            shiftListItemSelected.setCreatedAt(shiftDayData.get("createdAt") == null ? 0 : (long) shiftDayData.get("createdAt"));
                            shiftListItemSelected.setDate(shiftDayData.get("date") == null ? 0 : (long) shiftDayData.get("date"));
                            shiftListItemSelected.setDurationMin(shiftDayData.get("durationMin") == null ? 0 : (long) shiftDayData.get("durationMin"));
                            shiftListItemSelected.setEndTime(shiftDayData.get("endTime") == null ? 0 : (long) shiftDayData.get("endTime"));
                            shiftListItemSelected.setLocation(shiftDayData.get("location") == null ? "" : (String) shiftDayData.get("location"));
                            shiftListItemSelected.setLocationId(shiftDayData.get("locationId") == null ? "" : (String) shiftDayData.get("locationId"));
                            shiftListItemSelected.setNotes(shiftDayData.get("notes") == null ? "" : (String) shiftDayData.get("notes"));
                            shiftListItemSelected.setRole(shiftDayData.get("role") == null ? "" : (String) shiftDayData.get("role"));
                            shiftListItemSelected.setStartTime(shiftDayData.get("startTime") == null ? 0 : (long) shiftDayData.get("startTime"));
                            shiftListItemSelected.setUserId(shiftDayData.get("userId") == null ? "" : (String) shiftDayData.get("userId"));
                            shiftListItemSelected.setAvailableSlots(shiftDayData.get("availableSlots") == null ? 0 : (long) shiftDayData.get("availableSlots"));

                            try {
                                shiftListItemSelected.setEvents((HashMap) shiftDayData.get("events"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // availableSlots is set a second time inside its own try, after
                                // the defaulted assignment above.
                                shiftListItemSelected.setAvailableSlots((Long) shiftDayData.get("availableSlots"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                shiftListItemSelected.setShiftMap(shiftDayData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // shiftDay may be stored either as a string or as a number, so the
                            // matching setter is chosen by its runtime type.
                            if (shiftDayData.get("shiftDay") instanceof String) {
                                shiftListItemSelected.setShiftDay((String) shiftDayData.get("shiftDay"));
                            }
                            if (shiftDayData.get("shiftDay") instanceof Long) {
                                shiftListItemSelected.setShiftDayLong((Long) shiftDayData.get("shiftDay"));
                            }
                            // A Boolean isCheckedIn is copied. When the field is missing or of
                            // another type, the item is flagged as a first clock-in.
                            if (shiftDayData.get("isCheckedIn") instanceof Boolean) {
                                shiftListItemSelected.setCheckedIn((Boolean) shiftDayData.get("isCheckedIn"));
                            } else {
                                shiftListItemSelected.setFirstClockin(true);
                            }

                            Bundle bundle = new Bundle();
                            String user_id = Helper.getUserUid(getContext());
                            bundle.putString("userId", user_id);
                            bundle.putSerializable("shiftListItem", shiftListItemSelected);

                            // Timeout and spinner are cleared before the host callback, so the
                            // timeout toast cannot appear over the opened shift detail.
                            cancelPageLoadTimeout();
                            /* call openShiftDetail interface method to open shift-detail fragment */
                            hideProgress();
                            OnFeedInteractionListener onFeedInteractionListener = listener;
                            if (onFeedInteractionListener != null) {
                                onFeedInteractionListener.openShiftDetail(bundle);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // An empty node means the shift no longer exists at that path: the spinner
                        // and timeout are cleared and a toast is shown.
                        hideProgress();
                        cancelPageLoadTimeout();
                        showToast(getContext().getString(ResourceIds3.j1));
                    }
                }

                // onCancelled does nothing, so a cancelled read is reported only by the page-load
                // timeout toast if that timeout is still armed.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * attempted is always copied. Each override is applied only when its key is present with the
     * expected type, for example attempts stored as 3L sets 3, while attempts stored as a string
     * is ignored and the nugget keeps its own value.
     */
    private void applyQuizSettings(HashMap nodeSetting, long attempted, Nugget nugget) {
        nugget.setAttempted(attempted);

        if (nodeSetting != null) {
            if (nodeSetting.containsKey("attempts")) {
                if(nodeSetting.get("attempts") instanceof Long){
                    nugget.setAttempts((Long) nodeSetting.get("attempts"));
                }
            }
            if (nodeSetting.containsKey("isTimer")) {
                if(nodeSetting.get("isTimer") instanceof Boolean){
                    nugget.setIsTimer((Boolean) nodeSetting.get("isTimer"));
                }
            }
            if (nodeSetting.containsKey("passMark")) {
                if(nodeSetting.get("passMark") instanceof Long){
                    nugget.setPassMark((Long) nodeSetting.get("passMark"));
                }
            }
            if (nodeSetting.containsKey("showAnswer")) {
                if(nodeSetting.get("showAnswer") instanceof Boolean){
                    nugget.setShowAnswer((Boolean) nodeSetting.get("showAnswer"));
                }
            }
            if (nodeSetting.containsKey("deadline")) {
                if(nodeSetting.get("deadline") instanceof Long){
                    nugget.setDeadline((Long) nodeSetting.get("deadline"));
                }
            }
            if (nodeSetting.containsKey("instruction")) {
                if(nodeSetting.get("instruction") instanceof String){
                    nugget.setInstruction((String) nodeSetting.get("instruction"));
                }
            }
        }
    }

    /* true when the form tab key is "sent" */
    private boolean isSentTab(String tabKey) {
        // The fixed English locale keeps the lowercase comparison independent of the device
        // locale. Sent, SENT and sent all match, and null returns false.
        return tabKey != null && tabKey.toLowerCase(java.util.Locale.ENGLISH).equals("sent");
    }

    /**
     * The contract the host context must fulfil, checked in init. Form, quiz or task and shift
     * navigation leave this view through these callbacks.
     */
    public interface OnFeedInteractionListener {
        void nuggetLoaded();
        void openFormPage(Bundle bundle);
        void onFeedQuizTaskNuggetSelected(Bundle bundle);
        void openShiftDetail(Bundle b);
    }

    public interface BellConstants {
    }
}

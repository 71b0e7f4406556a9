/*
 * A scrolling history of one user's attendance events, read from a Firebase query and shown in a
 * ListView with a load-more footer. initialize reads the user and display flags from the hosting
 * activity's intent extras, inflates the layout, starts a ten-second timeout and attaches
 * valueListener to a query for the last ten events by key. Each snapshot rebuilds events with the
 * highest key first and drops entries whose createdAt is zero. The list is then either bound
 * directly or, in multi-checkin mode, bound once the presenter returns cached events that mark
 * rows with a checkout button. The footer appends the ten events preceding lastEvent, and
 * detaching from the window stops the listener, both timers and the presenter.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import adapters.TimeHistoryAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.views.attendance.presenter.TimeHistoryPresenter;
import com.renrirel.knownuggetssdk.views.attendance.presenter.TimeHistoryPresenterContract;

import app.attendance.AttendanceHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class TimeHistoryView extends RelativeLayout implements TimeHistoryViewContract, TimeHistoryAdapter.AdapterListener {
    private ListView listView;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button footerButton;
    /**
     * Read from the intent extras and passed unchanged to every adapter and to item clicks.
     */
    private boolean hideAttendanceAddress;

    /**
     * Shared by the snapshot listener, the load-more path and checkout marking; after reversal it
     * runs from highest key to lowest.
     */
    private ArrayList<AttendanceEvent> events = new ArrayList<>();
    /**
     * Lowest-keyed event loaded so far; its key is the anchor from which the footer loads the
     * preceding page.
     */
    private AttendanceEvent lastEvent = new AttendanceEvent();

    /**
     * Guards the first snapshot for ten seconds, while fallbackHandler guards each load-more
     * request for seven.
     */
    private Handler timeoutHandler = new Handler();
    private Handler fallbackHandler = new Handler();
    private User user;

    private String specialField;

    private TimeHistoryViewListener listener;
    private TimeHistoryPresenterContract presenter;
    private boolean isMultiCheckin;

    /**
     * Events whose keys, when matched in events, get a checkout button and the cached queryEvent.
     */
    private ArrayList<AttendanceEvent> cacheEvents = new ArrayList<>();
    /**
     * Kept so the listener can be removed on detach; it stays null when initialize returned early.
     */
    private Query eventQuery;

    /**
     * Registered with addValueEventListener, so it runs on every change under the query, not just
     * once.
     */
    private ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Any response, even an empty one, stops the pending timeout so its failure text
            // cannot overwrite this result.
            cancelTimeout();
            if (snapshot.getValue() == null) {
                //No data
                hideProgress();
                statusText.setVisibility(View.VISIBLE);
                return;
            }

            long size = snapshot.getChildrenCount();

            if (size > 0) {
                statusText.setVisibility(View.GONE);
                // The snapshot holds the whole current window of ten children, so the list is
                // replaced, not appended to.
                events.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    AttendanceEvent attendanceEvent = child.getValue(AttendanceEvent.class);
                    if (attendanceEvent != null) {
                        attendanceEvent.setKey(child.getKey());
                        events.add(attendanceEvent);
                    }
                }
                // Children arrive in ascending key order; reversing puts the highest key first and
                // the lowest last.
                Collections.reverse(events);
                // A window of eight or fewer events removes the load-more footer; for example five
                // events remove it, while nine or ten keep it.
                if (events.size() < 9)
                    listView.removeFooterView(footerButton);
                if (events.size() >= 10)
                    listView.setVisibility(View.VISIBLE);
                if (events.size() > 0)
                    lastEvent = events.get(events.size() - 1);
                hideProgress();

                removeIncomplete(events);

                // If every event was incomplete, no adapter is set and the list keeps its previous
                // content.
                if (events.size() > 0) {
                    loadEvents();
                }
            } else {
                statusText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            cancelTimeout();
            hideProgress();
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.loading_data_failed);
        }
    };

    /**
     * Implemented by the hosting activity, which initialize casts to this type.
     */
    public interface TimeHistoryViewListener {
        void onItemClicked(AttendanceEvent event, boolean hideAttendanceAddress, String specialField);

        void onCheckOutClicked(AttendanceEvent event);
    }

    public TimeHistoryView(Context context) {
        super(context);
        initialize(context, null);
    }

    public TimeHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public TimeHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Must run after the layout is inflated, because every lookup here searches the inflated
     * children.
     */
    private void initViews() {
        listView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.status_text);
        footerButton = new Button(getContext());
        TypefaceProvider typefaceProvider = TypefaceProvider.getInstance();
        Typeface typeface = typefaceProvider.getRegular(getContext());
        footerButton.setTypeface(typeface);
        footerButton.setText(R.string.load_more_data);
        footerButton.setBackgroundColor(getResources().getColor(R.color.load_more_background));
        listView.addFooterView(footerButton);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer added without data gives a null item from the wrapping adapter, so
                // footer clicks are skipped here.
                try {
                    if (parent.getAdapter() != null) {
                        if (parent.getAdapter().getItem(position) != null) {
                            AttendanceEvent attendanceEvent = (AttendanceEvent) parent.getAdapter().getItem(position);
                            if (listener != null)
                                listener.onItemClicked(attendanceEvent, hideAttendanceAddress, specialField);

                        }


                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private void removeValueListener() {
        if (eventQuery != null)
            eventQuery.removeEventListener(valueListener);
    }

    private void cancelTimeout() {
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);
    }

    private void cancelFallback() {
        if (fallbackHandler != null)
            fallbackHandler.removeCallbacksAndMessages(null);
    }

    /**
     * In multi-checkin mode binding is left to onCacheDataReceived, and nothing is bound if the
     * presenter is already gone.
     */
    private void loadEvents() {
        if (isMultiCheckin) {
            if (getPresenter() != null)
                getPresenter().getCacheData(getContext(), user);
        } else {
            removeIncomplete(events);

            TimeHistoryAdapter timeHistoryAdapter = new TimeHistoryAdapter(events, hideAttendanceAddress, TimeHistoryView.this, specialField);
            listView.setAdapter(timeHistoryAdapter);
        }
    }

    /**
     * Posts a failure message after 10 * 1000 ms, which shows only if neither listener callback
     * cancels it first.
     */
    private void startTimeout() {
        if (timeoutHandler != null)
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelTimeout();
                    hideProgress();
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.loading_data_failed);
                }
            }, 10 * 1000);
    }

    /**
     * Unlike the timeout, a late load-more shows only a toast and leaves the current list and
     * status text as they are.
     */
    private void startFallback() {
        if (fallbackHandler != null)
            fallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelFallback();
                    hideProgress();
                    showToast(getContext().getString(R.string.loading_data_failed));
                }
            }, 7 * 1000);
    }

    /**
     * Compares every loaded event with every cached one by key; with events A, B, C and cache B,
     * only B is flagged and receives B's cached queryEvent.
     */
    private void markCheckOutEvents() {
        if (!cacheEvents.isEmpty()) {
            for (int i = 0; i < events.size(); i++) {
                for (int j = 0; j < cacheEvents.size(); j++) {
                    if (events.get(i).getKey().equals(cacheEvents.get(j).getKey())) {
                        events.get(i).setShowCheckOutBtn(true);
                        events.get(i).setQueryEvent(cacheEvents.get(j).getQueryEvent());
                    }
                }
            }
        }
    }

    /**
     * Both dialog callbacks are empty, so the dialog only informs the user that a network is
     * needed.
     */
    private void showInfoDialog() {
        try {
            AlertDialogHelper.showTitleMessageDialog(getContext(), R.string.no_internet, R.string.check_network_checkout, false, false, new AlertDialogHelper.OkCancelListener() {
                @Override
                public void onOkClicked() {
                }

                @Override
                public void onCancelClicked() {
                }
            });
        } catch (Exception e) {

        }
    }

    private TimeHistoryPresenterContract getPresenter() {
        return presenter;
    }

    /**
     * Static accessors let the nested continuation EventListReplacer read and replace this
     * view's private state.
     */
    static ListView getListView(TimeHistoryView view) {
        return view.listView;
    }

    static Button getFooterButton(TimeHistoryView view) {
        return view.footerButton;
    }

    static ArrayList<AttendanceEvent> getEvents(TimeHistoryView view) {
        return view.events;
    }

    static boolean isHideAttendanceAddress(TimeHistoryView view) {
        return view.hideAttendanceAddress;
    }

    static String getSpecialField(TimeHistoryView view) {
        return view.specialField;
    }

    static void setEvents(TimeHistoryView view, ArrayList<AttendanceEvent> events) {
        view.events = events;
    }

    static void setLastEvent(TimeHistoryView view, AttendanceEvent event) {
        view.lastEvent = event;
    }

    static void hideProgressOf(TimeHistoryView view) {
        view.hideProgress();
    }

    /**
     * Binds the current events after marking; the adapter is created with the view as its listener
     * so row checkout taps reach onCheckOutClicked.
     */
    @Override
    public void onCacheDataReceived(ArrayList<AttendanceEvent> cacheEvents) {
        this.cacheEvents = cacheEvents;
        markCheckOutEvents();
        TimeHistoryAdapter timeHistoryAdapter = new TimeHistoryAdapter(events, hideAttendanceAddress, TimeHistoryView.this, specialField);
        listView.setAdapter(timeHistoryAdapter);
    }

    @Override
    public void onCacheDataRetrievingFailed() {
    }

    /**
     * Only the event is forwarded; clickedFromAdapter and the adapter's specialField are not
     * passed on.
     */
    @Override
    public void onCheckOutClicked(AttendanceEvent event, boolean clickedFromAdapter, String specialField) {
        if (listener != null && event != null)
            listener.onCheckOutClicked(event);
    }

    private void createPresenter() {
        presenter = new TimeHistoryPresenter(TimeHistoryView.this);
    }

    /**
     * The context must be an Activity; without intent extras this returns before inflating,
     * leaving no views, listener or query.
     */
    private void initialize(Context context, AttributeSet attrs) {
        Bundle bundle = ((Activity) getContext()).getIntent().getExtras();

        if (bundle == null)
            return;

        // A host that does not implement TimeHistoryViewListener throws ClassCastException here.
        this.listener = (TimeHistoryViewListener) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.time_history, this, true);
        initViews();

        if (((AppCompatActivity) context).getIntent() != null) {

            User user = (User) bundle.getSerializable("user");

            if (user != null) {
                // Captured for the footer click handler, which passes it as the userId of the
                // load-more request.
                String key = user.getKey();

                hideAttendanceAddress = bundle.getBoolean("hideAttendanceAddress", false);
                isMultiCheckin = bundle.getBoolean("isMultiCheckin", false);
                specialField = bundle.getString("specialField");


                createPresenter();

                showProgress();

                // The timer starts before the query is attached, so it covers the wait for the
                // first snapshot.
                startTimeout();
                this.user = user;
                loadQuery(user);

                footerButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When offline, the dialog is shown and no request is made.
                        if (!NetworkUtils.isNetworkConnected(getContext())) {
                            hideProgress();
                            showInfoDialog();

                        } else
                            performCheckOut(key, TimeHistoryView.this.user);

                    }
                });
            }
        }
    }

    /**
     * Reads the ten highest-keyed children under the organization's attendanceEvents node for this
     * user.
     */
    private void loadQuery(User user) {
        eventQuery = Helper.clientOrgRef(getContext())
                .child(user.getOrganization())
                .child("attendanceEvents")
                .child(user.getKey()).orderByKey().limitToLast(10);

        // keepSynced keeps a local copy of this query up to date, so later reads can be answered
        // from it.
        eventQuery.keepSynced(true);
        eventQuery.addValueEventListener(valueListener);
    }

    private void showToast(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the ten events preceding lastEvent's key and appends them; a seven-second fallback
     * toast covers a slow reply.
     */
    private void performCheckOut(String userId, final User user) {
        if (lastEvent != null) {
            startFallback();
            showProgress();
            AttendanceHistory.queryPreviousEvents(getContext(), 10, lastEvent.getKey(), userId, user)
                    .continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            cancelFallback();
                            hideProgress();
                            if (!task.isFaulted() && !task.isCancelled()) {
                                statusText.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                ArrayList<AttendanceEvent> eventList = (ArrayList<AttendanceEvent>) task.getResult();
                                Collections.reverse(eventList);
                                if (eventList.size() < 9)
                                    listView.removeFooterView(footerButton);
                                removeIncomplete(eventList);
                                // Appending the reversed page after existing entries keeps the
                                // whole list ordered from highest key to lowest.
                                events.addAll(eventList);
                                // Moves the anchor to the new lowest key so the next footer click
                                // continues further back.
                                lastEvent = events.get(events.size() - 1);

                                // Checkout buttons are marked here only when the user's app ACL
                                // allows multi-checkin.
                                if (user.getAppAcl() != null && user.getAppAcl().isAllowMultiCheckin())
                                    markCheckOutEvents();

                                TimeHistoryAdapter timeHistoryAdapter = new TimeHistoryAdapter(events, hideAttendanceAddress, TimeHistoryView.this, specialField);
                                listView.setAdapter(timeHistoryAdapter);
                                // Scrolls to the start of the new page; for example ten loaded
                                // plus ten appended gives size 20 and selects row 10.
                                listView.setSelection(events.size() - 10);

                            } else {
                                Toast.makeText(getContext(), R.string.YOUR_CONNECTION_IS_TOO_SLOW, Toast.LENGTH_SHORT).show();
                            }
                            return null;
                        }
                    });
        }
    }


    /**
     * Removes events whose createdAt is zero in place; the iterator's remove avoids a
     * ConcurrentModificationException during the loop.
     */
    private void removeIncomplete(ArrayList<AttendanceEvent> eventList) {
        Iterator<AttendanceEvent> iterator = eventList.iterator();
        while (iterator.hasNext()) {
            AttendanceEvent event = iterator.next();
            if (event.getCreatedAt() == 0) {
                iterator.remove();
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Removing the listener and both handler callbacks stops later updates from touching this
     * detached view; clearing presenter makes loadEvents skip the cache request.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeValueListener();
        cancelTimeout();
        cancelFallback();
        if (getPresenter() != null) {
            getPresenter().destroy();
            presenter = null;
        }
    }

    /**
     * Continuation that replaces the whole list with a task's result, applying the same reversal,
     * footer and visibility rules as valueListener but without dropping incomplete events or
     * marking checkouts.
     */
    static class EventListReplacer implements Continuation {
        TimeHistoryView view;

        EventListReplacer(TimeHistoryView view) {
            this.view = view;
        }

        @Override
        public Object then(Task task) {
            TimeHistoryView.hideProgressOf(view);
            if (task.isFaulted() || task.isCancelled()) {
                Toast.makeText(view.getContext(), R.string.YOUR_CONNECTION_IS_TOO_SLOW, Toast.LENGTH_SHORT).show();
            } else {
                // The old list object is emptied before the reference is replaced by the task's
                // list.
                TimeHistoryView.getEvents(view).clear();
                TimeHistoryView.setEvents(view, (ArrayList<AttendanceEvent>) task.getResult());
                Collections.reverse(TimeHistoryView.getEvents(view));
                if (TimeHistoryView.getEvents(view).size() < 9)
                    TimeHistoryView.getListView(view).removeFooterView(TimeHistoryView.getFooterButton(view));
                if (TimeHistoryView.getEvents(view).size() >= 10)
                    TimeHistoryView.getListView(view).setVisibility(View.VISIBLE);
                if (TimeHistoryView.getEvents(view).size() > 0)
                    TimeHistoryView.setLastEvent(view, TimeHistoryView.getEvents(view).get(TimeHistoryView.getEvents(view).size() - 1));
                TimeHistoryAdapter timeHistoryAdapter =
                        new TimeHistoryAdapter(TimeHistoryView.getEvents(view), TimeHistoryView.isHideAttendanceAddress(view), view, TimeHistoryView.getSpecialField(view));
                TimeHistoryView.getListView(view).setAdapter(timeHistoryAdapter);
            }
            return null;
        }
    }
}

/*
 * Shows a paged list of notifications inside a LinearLayout. The attribute constructor inflates
 * the layout and requests the first page of 10 from NuggetStatusApi. Each page is added to
 * notifications, and the key of its last entry becomes the cursor for the next request.
 * fetchNuggetDetails then turns the page into list rows, appends them to listItems and rebuilds
 * the ListView through showListItems. Scrolling to the bottom requests the next page while more
 * may exist and no request is running. Tapping a shared-nugget row loads the nugget and then its
 * author, and either passes the nugget to the host context or starts a viewer activity chosen by
 * nugget type.
 */
package com.renrirel.knownuggetssdk.views.notification;

import bolts.Continuation;
import bolts.Task;

import api.NuggetStatusApi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import adapters.NotificationListAdapter;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.MediaNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.PDFNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.YoutubePlayerActivity;
import com.renrirel.knownuggetssdk.modelClasses.Notification;
import com.renrirel.knownuggetssdk.modelClasses.NotificationListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.List;

public class NotificationView extends LinearLayout {

    /**
     * The Context given to the attribute constructor; it receives quiz and tasklist selections
     * from the click handler.
     */
    private OnFeedInteractionListener listener;
    private NotificationListAdapter adapter = new NotificationListAdapter();
    /**
     * Every Notification fetched so far, across all pages; its size decides whether emptyView is
     * shown.
     */
    private ArrayList notifications = new ArrayList<Notification>();
    /**
     * Adapter rows built from each page; the click handler indexes this list by ListView position.
     */
    private ArrayList listItems = new ArrayList<NotificationListItem>();
    private ArrayList nuggetIds = new ArrayList<String>();
    private TextView emptyView;
    private ListView listView;
    /**
     * Paging cursor: null before the first request, then the key of the last notification in the
     * most recent non-empty page.
     */
    private String lastNotificationKey;
    /**
     * First visible position and pixel offset, saved before a new page loads or a nugget opens,
     * and restored after showListItems resets the adapter.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;
    /**
     * Guards addFooterView so showListItems, which runs once per loaded page, adds only one empty
     * footer.
     */
    private boolean footerAdded = false;
    /**
     * Becomes false for good once a page returns fewer than 10 notifications.
     */
    private boolean hasMore = true;
    /**
     * True from the start of a request until its callback runs; the scroll listener checks it to
     * avoid overlapping requests.
     */
    private boolean loading = false;
    private RelativeLayout progressView;

    /**
     * Only calls super: no layout is inflated, no listener is set and nothing is fetched, so the
     * view fields stay null.
     */
    public NotificationView(Context context) {
        super(context);
    }

    public NotificationView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // The host Context must implement the listener; otherwise construction fails before
        // anything is inflated.
        if (context instanceof OnFeedInteractionListener) {
            listener = (OnFeedInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFeedInteractionListener");
        }
        NuggetStatusApi.initialize(getContext());
        // Attaching to this view lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(LayoutIds.y6, this, true);

        progressView = (RelativeLayout) findViewById(ResourceIds.we);

        emptyView = (TextView) findViewById(ResourceIds.G4);
        listView = (ListView) findViewById(ResourceIds.F9);
        // The first request runs last because its callback uses progressView and emptyView, which
        // must already be bound.
        getNotification();
    }


    /**
     * Starts one page request of 10 after lastNotificationKey and handles the result in a
     * continuation.
     */
    private void getNotification() {
        loading = true;
        progressView.setVisibility(VISIBLE);
        Task task = NuggetStatusApi.getNotifications(getContext(), lastNotificationKey, 10);
        task.continueWith(new Continuation() {
            @Override
            public Object then(@NonNull Task task) throws Exception {
                // Cleared for success and failure alike, so the scroll listener may start another
                // request afterwards.
                loading = false;
                if (!task.isFaulted() && !task.isCancelled()) {
                    List list = (List) task.getResult();

                    notifications.addAll(list);

                    // Tests the accumulated list, so an empty later page keeps the rows already
                    // shown and emptyView stays hidden.
                    if (notifications.size() > 0) {
                        emptyView.setVisibility(GONE);
                        progressView.setVisibility(GONE);
                    } else {
                        emptyView.setVisibility(VISIBLE);
                        progressView.setVisibility(GONE);
                    }

                    // Only the last element's key survives the loop; an empty page leaves the
                    // cursor unchanged.
                    for (int i = 0; i < list.size(); i++) {
                        Notification notification = (Notification) list.get(i);
                        lastNotificationKey = notification.getKey();
                    }

                    // An empty page skips the row load, so showListItems does not run and the list
                    // stays as it was.
                    if (list.size() > 0) {
                        loadListItems((ArrayList) list);
                    }

                    // A page of 7 stops paging; a page of exactly 10 leaves hasMore true, so the
                    // next bottom scroll makes one more request, which may return nothing.
                    if (list.size() < 10) {
                        hasMore = false;
                    }

                    // Walks all accumulated notifications, not just the new page, so two full
                    // pages leave 30 entries in nuggetIds.
                    for (Notification notification : (ArrayList<Notification>) notifications) {
                        nuggetIds.add(notification.getNuggetPayload().getNuggetId());
                    }

                } else {
                    progressView.setVisibility(GONE);
                    Log.e("NotificationView", "Notification fetch failed", task.getError());
                    // The error is logged and rethrown, which faults the task returned by
                    // continueWith.
                    throw task.getError();
                }
                return null;
            }
        });
    }

    /**
     * Delegates straight to fetchNuggetDetails with the new page.
     */
    private void loadListItems(ArrayList notificationArrayList) {
        fetchNuggetDetails(notificationArrayList);
    }

    /**
     * Hands the adapter the whole listItems list and sets the adapter again, which moves the list
     * to the top; the saved position and offset are applied right after.
     */
    private void showListItems() {
        adapter.setNotifications(listItems);
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(scrollPosition, scrollOffset);
        progressView.setVisibility(GONE);
        if (footerAdded == false) {
            listView.addFooterView(new View(getContext()));
            footerAdded = true;
        }

        // Replaced on every call; the new listener reads the same fields, so behaviour does not
        // change between pages.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // End of the list reached: keep the scroll position and load the next page
                if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != 0) {
                    scrollPosition = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    // The offset keeps a partly scrolled first row in place; for example, a child
                    // top of -40 with padding 0 gives -40.
                    scrollOffset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
                    // A scroll event at the bottom starts a request only while hasMore is true
                    // and no request is in flight.
                    if (hasMore && !loading) {
                        getNotification();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes listItems directly, so rows must stay in the same
                // order as the adapter data.
                final Notification notification = ((NotificationListItem) listItems.get(position)).getNotification();
                // Only "new_nugget_shared" notifications respond to a tap; other types are
                // ignored.
                if (notification.getType().contentEquals("new_nugget_shared")) {
                    Task<Nugget> getNuggetTask = Helper.getNugget(getContext(), notification.getNuggetPayload().getNuggetId(), "general");
                    // onSuccess runs the continuation only when the nugget task succeeds; a failed
                    // or cancelled lookup opens nothing.
                    getNuggetTask.onSuccess(new Continuation<Nugget, Object>() {
                        @Override
                        public Object then(@NonNull Task<Nugget> task) throws Exception {
                            final Nugget nugget = task.getResult();
                            // The author is requested only after the nugget arrives, because both
                            // go into the same bundle.
                            Task<User> getUserTask = Helper.getUser(getContext(), notification.getNuggetPayload().getAuthorId());
                            getUserTask.onSuccess(new Continuation<User, Object>() {
                                @Override
                                public Object then(@NonNull Task<User> task) throws Exception {
                                    User author = task.getResult();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("nugget", nugget);
                                    bundle.putSerializable("author", author);

                                    // Quiz and tasklist nuggets go to the host listener, with
                                    // bookmarked and liked both false; every other type opens an
                                    // activity with the nugget and author bundle.
                                    if(nugget.getType().equals("quiz") || nugget.getType().equals("tasklist")){
                                        listener.nuggetSelected(nugget, author, false, false);
                                    }else {
                                        OnItemSelected(nugget.getType(), bundle);
                                    }
                                    // Stored so that the next showListItems call puts the list
                                    // back at this row.
                                    scrollPosition = listView.getFirstVisiblePosition();
                                    View v = listView.getChildAt(0);
                                    scrollOffset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
                                    return null;
                                }
                            });
                            return null;
                        }
                    });
                }


            }
        });
    }

    /**
     * Converts one page of notifications into rows through NuggetStatusApi, appends them to
     * listItems and redraws; a failure rethrows and shows nothing new.
     */
    private void fetchNuggetDetails(ArrayList notificationArrayList) {
        Task task = NuggetStatusApi.getNotificationListItems(getContext(), notificationArrayList);
        task.continueWith(new Continuation() {
            @Override
            public Object then(@NonNull Task task) throws Exception {
                if (!task.isFaulted() && !task.isCancelled()) {
                    List list = (List) task.getResult();
                    listItems.addAll(list);
                    showListItems();
                } else {
                    throw task.getError();
                }
                return null;
            }
        });
    }

    /**
     * Maps a nugget type string to an activity. The five media types share MediaNuggetActivity and
     * differ only in the "type" extra, for example "audio-only" sends "AUD". A type not listed
     * starts no activity.
     */
    public void OnItemSelected(String nuggetType, Bundle bundleExtra) {
        switch (nuggetType) {
            case "image-text": {
                bundleExtra.putString("type", "IMGTXT");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundleExtra));
                break;
            }
            case "youtube": {
                getContext().startActivity(new Intent(getContext(), YoutubePlayerActivity.class).putExtras(bundleExtra));
                break;
            }
            case "image-audio": {
                bundleExtra.putString("type", "AI");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundleExtra));
                break;
            }
            case "video-only": {
                bundleExtra.putString("type", "VID");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundleExtra));
                break;
            }
            case "audio-only": {
                bundleExtra.putString("type", "AUD");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundleExtra));
                break;
            }
            case "text-only": {
                bundleExtra.putString("type", "TXT");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundleExtra));
                break;
            }
            case "pdf-only": {
                getContext().startActivity(new Intent(getContext(), PDFNuggetActivity.class).putExtras(bundleExtra));
                break;
            }


            case "playlist": {
                getContext().startActivity(new Intent(getContext(), PlaylistActivity.class).putExtras(bundleExtra));
                break;
            }
        }
    }

    /**
     * Contract the host Context must implement; in this view only nuggetSelected is called.
     */
    public interface OnFeedInteractionListener {
        void nuggetLoaded();

        void nuggetSelected(Nugget item, User author, boolean bookmarked, boolean liked);
    }
}

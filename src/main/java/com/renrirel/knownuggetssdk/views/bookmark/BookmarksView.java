/*
 * Shows the signed-in user's bookmarked nuggets as a list, keeps it in sync with Firebase, and
 * opens the matching detail screen when an item is tapped. A value listener on the bookmarks query
 * calls renderFeed, which runs a Bolts task chain: bookmarked feed items, then their nuggets, then
 * the nuggets' authors, and finally initList. initList builds the list rows from three parallel
 * lists, pairing each index across nuggets, authors and feed items, and calls observeChanges.
 * observeChanges puts a Firebase listener on every nugget, author and feed item, so a remote
 * change either patches one entry or triggers a full reload. Window attach and detach add and
 * remove these listeners.
 */
package com.renrirel.knownuggetssdk.views.bookmark;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import adapters.FeedListAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.MediaNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.PDFNuggetActivity;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.FeedProvider;
import com.renrirel.knownuggetssdk.modelClasses.Hit;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksView extends LinearLayout {
    /**
     * Guards addFooterView, because initList runs again on every refresh and each call would
     * otherwise add another footer to the same ListView.
     */
    private boolean footerAdded = false;
    private ArrayList<FeedItem> feedItems = new ArrayList<>();
    /**
     * Parallel to listeners: the query at index k was registered with the listener at index k, and
     * detaching relies on that pairing.
     */
    private ArrayList<DatabaseReference> queries = new ArrayList<>();
    private ArrayList<ValueEventListener> listeners = new ArrayList<>();
    private ListView listView;
    /**
     * First visible row and its pixel offset, saved when a row is opened or removed.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;
    private FeedProvider feedProvider;
    private ArrayList<FeedListItem> listItems;
    private FeedListAdapter adapter;
    private OnFeedInteractionListener listener;
    private ArrayList<Hit> hits;
    private RelativeLayout loadingView;
    private TextView emptyText;
    private Query bookmarksQuery;
    private ValueEventListener bookmarksListener;
    /**
     * True only between a detach and the next attach, so the bookmarks listener is added or
     * removed once per transition and is never registered twice.
     */
    private boolean bookmarksDetached = false;
    /**
     * Incremented by each renderFeed call; async steps compare it with the value they captured, so
     * results from a superseded call are dropped.
     */
    private int renderGeneration = 0;

    public BookmarksView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout and shows the loading spinner. When the user is authenticated, it
     * registers the bookmarks listener at once, without waiting for attach. An unauthenticated
     * user keeps the spinner and has no query, so the attach and detach hooks do nothing.
     */
    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        feedProvider = new FeedProvider();
        listItems = new ArrayList<>();
        hits = new ArrayList<>();
        LayoutInflater.from(getContext()).inflate(LayoutIds.bookmarks_view, this, true);
        loadingView = findViewById(ResourceIds.loading_layout);
        emptyText = findViewById(ResourceIds.empty_text);
        loadingView.setVisibility(View.VISIBLE);
        if (Helper.isAuthenticated(getContext())) {

            Query query = Helper.getBookmarksQuery(getContext());
            bookmarksQuery = query;

            bookmarksListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Shows the failure toast only while the user is still signed in, so a cancel
                    // caused by signing out stays silent.
                    if (Helper.isAuthenticated(getContext())) {
                        loadingView.setVisibility(GONE);
                        Toast.makeText(getContext(), StringIds.load_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Any change to the bookmarks set reloads the whole feed rather than patching
                    // it.
                    LogInstrumentation.d("BookmarksView", "Updating feed");
                    FileLogger.writeLog("BookmarksView,Updating feed");
                    renderFeed();
                }
            };
            query.addValueEventListener(bookmarksListener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers only after an earlier detach; the first attach is covered by the
        // registration in the constructor.
        if (bookmarksDetached && bookmarksQuery != null) {
            bookmarksQuery.addValueEventListener(bookmarksListener);
            bookmarksDetached = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (bookmarksQuery != null && !bookmarksDetached) {
            bookmarksQuery.removeEventListener(bookmarksListener);
            bookmarksDetached = true;
        }
        // Per-item listeners are dropped here and are only recreated when initList next runs
        // observeChanges.
        for (int k = 0; k < queries.size(); k++) {
            queries.get(k).removeEventListener(listeners.get(k));
        }
        queries.clear();
        listeners.clear();
        super.onDetachedFromWindow();
    }

    /**
     * Replaces the nugget at index i and rebuilds the rows from cached data. If no feed items are
     * cached yet, it reloads everything instead. An out-of-range index is ignored.
     */
    public void refreshFeed(List<Nugget> list, Nugget nugget, int i) {
        if (i >= 0 && i < list.size()) {
            list.set(i, nugget);
            feedProvider.setNuggets(list);
            if (feedItems.size() > 0) {
                initList();
            } else {
                renderFeed();
            }
        }
    }

    public void refreshFeed(List<User> list, User user, int i) {
        if (i >= 0 && i < list.size()) {
            list.set(i, user);
            feedProvider.setAuthors(list);
            if (feedItems.size() > 0) {
                initList();
            } else {
                renderFeed();
            }
        }
    }

    /**
     * Maps a nugget type to the type code expected by MediaNuggetActivity, or to the PDF or
     * playlist screens. Any other type string starts no activity.
     */
    public void OnItemSelected(String type, Bundle bundle) {
        switch (type) {
            case "text-only":
                bundle.putString("type", "TXT");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundle));
                break;
            case "audio-only":
                bundle.putString("type", "AUD");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundle));
                break;
            case "video-only":
                bundle.putString("type", "VID");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundle));
                break;
            case "image-text":
                bundle.putString("type", "IMGTXT");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundle));
                break;
            case "image-audio":
                bundle.putString("type", "AI");
                getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(bundle));
                break;
            case "pdf-only":
                getContext().startActivity(new Intent(getContext(), PDFNuggetActivity.class).putExtras(bundle));
                break;
            case "playlist":
                getContext().startActivity(new Intent(getContext(), PlaylistActivity.class).putExtras(bundle));
                break;
        }
    }

    /**
     * Rebuilds every row from the cached provider data and feedItems, then rebinds the adapter and
     * the click handlers. The author and feed item lists must be at least as long as the nugget
     * list, because index i is read from all three.
     */
    public void initList() {

        List<Nugget> nuggetList = feedProvider.getNuggets();
        List<User> authorList = feedProvider.getAuthors();
        int size = nuggetList.size();

        listItems.clear();
        // Runs before the rows are built, so the listeners always track the lists currently shown.
        // Each call replaces all previously registered listeners.
        observeChanges(feedProvider.getNuggets(), feedProvider.getAuthors(), feedItems);

        //add all FeedListItems to listItems
        for (int i = 0; i < size; i++) {
            Nugget nugget = nuggetList.get(i);
            User author = authorList.get(i);
            FeedItem feedItem = feedItems.get(i);
            boolean isConsumed = false;
            // A positive consumedAt timestamp marks the nugget as consumed; zero or a negative
            // value means it has not been consumed.
            if (feedItem.getConsumedAt() > 0) {
                isConsumed = true;
            }
            listItems.add(new FeedListItem(nugget, author, isConsumed, true, feedItem.isLiked(), feedItem.getConsumedAt()));
        }


        // The hosting context must implement the listener. Otherwise this throws, and the rest of
        // initList is skipped.
        if (getContext() instanceof OnFeedInteractionListener) {
            listener = (OnFeedInteractionListener) getContext();
        } else {
            throw new RuntimeException(getContext().toString() + " must implement OnFeedInteractionListener");
        }

        listView = findViewById(ResourceIds.bookmarks_list);
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row is captured when the dialog opens, so Remove acts on the item that was
                // long-pressed.
                final FeedListItem selected = listItems.get(position);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(StringIds.remove_bookmark_title);
                alertDialog.setMessage(StringIds.remove_bookmark_message);
                alertDialog.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.setPositiveButton(StringIds.remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the row locally first, then deletes the bookmark remotely. The
                        // remote change then reaches the bookmarks listener, which reloads the
                        // feed.
                        FeedListItem feedListItem = adapter.getItem(position);
                        adapter.remove(feedListItem);
                        Helper.removeNuggetFromFeed(getContext(), selected.getNugget());
                        scrollPosition = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        // The offset is the first child's top minus the top padding. For example,
                        // a top of 40 with padding 16 gives 24. With no visible child it is 0.
                        scrollOffset = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
                    }
                });

                alertDialog.create().show();
                return true;
            }
        });

        if (listItems.size() > 0) {
            listView.setVisibility(VISIBLE);
            emptyText.setVisibility(GONE);
        } else {
            emptyText.setText(StringIds.no_bookmarks);
            emptyText.setVisibility(VISIBLE);
            listView.setVisibility(GONE);
        }

        adapter = new FeedListAdapter(getContext(), 0, listItems);
        listView.setAdapter(adapter);

        // Only the first initList call adds a footer.
        if (!footerAdded) {
            listView.addFooterView(new View(getContext()));
            footerAdded = true;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedListItem listItem = (FeedListItem) listView.getItemAtPosition(position);
                Helper.recordNuggetOpenEvent(getContext(), listItem.getNugget().getKey(), "Bookmarks");
                Bundle bundle = new Bundle();
                bundle.putSerializable("nugget", listItem.getNugget());
                bundle.putSerializable("author", listItem.getAuthor());
                bundle.putBoolean("isFav", listItem.isBookmarked());
                bundle.putBoolean("isLiked", listItem.isLiked());
                // Quiz and tasklist nuggets are handed to the host through the listener; every
                // other type is opened here.
                if (listItem.getNugget().getType().equals("quiz") || listItem.getNugget().getType().equals("tasklist")) {
                    listener.nuggetSelected(listItem.getNugget(), listItem.getAuthor());
                } else {
                    OnItemSelected(listItem.getNugget().getType(), bundle);
                }
                scrollPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                scrollOffset = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
            }
        });
    }

    /**
     * Detaches the listeners from the previous call, then adds one listener per nugget, author and
     * feed item at the matching Firebase path. Each listener captures its list index. When a
     * snapshot differs from the cached object, only that entry is patched. When the node is
     * missing, the whole feed is reloaded.
     */
    public void observeChanges(List<Nugget> nuggetList, List<User> authorList, List<FeedItem> feedItemList) {
        int i = 0;
        int j = 0;
        int counter = 0;
        // detach the listeners registered by the previous call
        for (Query query : queries) {
            query.removeEventListener(listeners.get(j));
            j++;
        }
        queries.clear();
        listeners.clear();
        for (final Nugget nugget : nuggetList) {
            DatabaseReference query = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference().child("nuggets").child(nugget.getKey());
            // Captured per iteration so the callback patches the same index it was created for.
            final int position = i;
            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Nugget nuggetInfo = dataSnapshot.getValue(Nugget.class);
                        final String nuggetKey = dataSnapshot.getKey();
                        nuggetInfo.setKey(nuggetKey);
                        // Firebase sends the current value as soon as a listener is added, so this
                        // comparison keeps an unchanged nugget from rebuilding the list. Each
                        // rebuild registers the listeners again.
                        if (!nuggetInfo.equals(nugget))
                            refreshFeed(nuggetList, nuggetInfo, position);
                    } else {
                        // A deleted or empty nugget node cannot be patched in place, so the whole
                        // list is fetched again.
                        renderFeed();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            query.addValueEventListener(valueEventListener);
            queries.add(query);
            listeners.add(valueEventListener);
            i++;

        }

        i = 0;
        for (final User user : authorList) {
            DatabaseReference query = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference().child("users").child(user.getKey());
            final int position = i;
            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        User userInfo = dataSnapshot.getValue(User.class);
                        final String userKey = dataSnapshot.getKey();
                        userInfo.setKey(userKey);
                        if (!userInfo.equals(user)) {
                            // Author changes follow the same path as nugget changes: the entry at
                            // position is replaced and the rows are rebuilt.
                            refreshFeed(authorList, userInfo, position);
                        }
                    } else {
                        renderFeed();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            query.addValueEventListener(valueEventListener);
            queries.add(query);
            listeners.add(valueEventListener);
            i++;
        }

        for (final FeedItem item : feedItemList) {
            // Feed items are read under the current user's uid, at the same keys the bookmarks
            // returned.
            DatabaseReference query = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference().child("feed").child(Helper.getUserUid()).child(item.getKey());
            final int position = counter;
            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        FeedItem feedItem = dataSnapshot.getValue(FeedItem.class);
                        // The key is copied from the cached item so the equality check compares
                        // content rather than keys.
                        feedItem.setKey(item.getKey());
                        if (!feedItem.equals(item)) {
                            refreshFeedItem(position, feedItem);
                            LogInstrumentation.d("FeedView", "Refresh feed item");
                            FileLogger.writeLog("\"FeedView\", \"Refresh feed item\"");
                        }

                    } else {
                        renderFeed();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            query.addValueEventListener(valueEventListener);
            queries.add(query);
            listeners.add(valueEventListener);
            counter++;
        }

    }

    /**
     * Replaces one feed item, for example to update its liked or consumed state, and rebuilds the
     * rows. An index outside feedItems is ignored.
     */
    public void refreshFeedItem(int i, FeedItem feedItem) {
        if (i >= 0 && i < feedItems.size()) {
            feedItems.set(i, feedItem);
            initList();
        }
    }

    /**
     * Reloads the feed from scratch through a Bolts chain. Because onSuccessTask and onSuccess run
     * the next step only when the previous task succeeded, a failure at any step leaves the list
     * as it was.
     */
    public void renderFeed() {

        ArrayList<Hit> hits = new ArrayList<>();
        // For example, call A gets generation 1 and a later call B gets 2. When A's last step
        // runs, renderGeneration is 2, so A returns without touching the view.
        final int generation = ++renderGeneration;
        feedItems.clear();
        Helper.getBookmarkedItems(getContext()).onSuccessTask(new Continuation<ArrayList<FeedItem>, Task<List<Nugget>>>() {
            @Override
            public Task<List<Nugget>> then(Task<ArrayList<FeedItem>> task) {
                ArrayList<FeedItem> bookmarkedItems = task.getResult();
                // The order is reversed in place before hits are built, so both the nugget request
                // and feedItems follow the reversed order.
                Collections.reverse(bookmarkedItems);
                for (FeedItem feed : bookmarkedItems) {
                    Hit hit = new Hit();
                    hit.set_id(feed.getKey());
                    hit.setClassificationType(feed.getClassificationType());
                    hits.add(hit);
                    // A superseded call still builds its hits but stops filling the shared
                    // feedItems list, which the newer call has already cleared.
                    if (generation == renderGeneration) {
                        feedItems.add(feed);
                    }
                }
                return Helper.getNuggets(getContext(), hits);
            }
        }).onSuccessTask(new Continuation<List<Nugget>, Task<List<User>>>() {
            @Override
            public Task<List<User>> then(Task<List<Nugget>> task) {
                List<Nugget> nuggetList = task.getResult();
                if (generation == renderGeneration) {
                    feedProvider.setNuggets(nuggetList);
                }
                ArrayList<String> userIds = new ArrayList<>();
                for (Nugget nug : nuggetList) {
                    // Author ids are collected in nugget order, so initList can pair author i with
                    // nugget i.
                    userIds.add(nug.getAuthor());
                }
                return Helper.getUsers(getContext(), userIds);
            }
        }).onSuccess(new Continuation<List<User>, Void>() {
            @Override
            public Void then(Task<List<User>> task) {
                List<User> authorList = task.getResult();
                // Only the newest call hides the spinner, rebuilds the list and notifies the host.
                if (generation != renderGeneration) {
                    return null;
                }
                feedProvider.setAuthors(authorList);
                loadingView.setVisibility(GONE);
                initList();
                listener.nuggetLoaded();
                return null;
            }
        });

    }

    /**
     * Must be implemented by the hosting context: initList requires it, and renderFeed reports
     * completion through it.
     */
    public interface OnFeedInteractionListener {
        void nuggetLoaded();

        void nuggetSelected(Nugget nugget, User author);
    }
}

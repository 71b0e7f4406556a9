/*
 * Shows the user's saved-offline nuggets in a list and keeps it current. renderFeed loads the
 * saved feed items, fetches their nuggets, drops invalid ones and fetches the authors, then
 * initList builds rows from three index-aligned lists: feedProvider's nuggets and authors, and
 * feedItems. observeChanges attaches realtime database listeners per nugget, author and feed item;
 * a changed value replaces one entry and rebuilds the rows, while a missing value reloads
 * everything. Listener registrations are kept in two parallel lists so window detach and reattach
 * can remove and re-add them. Long-pressing a row offers removal, and tapping a row forwards the
 * selection to the hosting context.
 */
package com.renrirel.knownuggetssdk.views.saved;

import bolts.Continuation;
import bolts.Task;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.nuggets.NuggetFirebaseHelper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.FeedProvider;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.OfflineDbHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import feed2.FeedListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SavedOfflineView extends LinearLayout {

    /**
     * Taken from the context in initList; renderFeed's last step calls it right after initList has
     * set it.
     */
    private OnFeedInteractionListener interactionListener;
    /**
     * Guards addFooterView so repeated initList calls add the blank footer only once.
     */
    private boolean footerAdded = false;
    /**
     * Saved feed items, kept index-aligned with feedProvider's nuggets and authors; initList reads
     * all three with the same index.
     */
    private ArrayList<FeedItem> feedItems = new ArrayList<>();

    /**
     * listenerRefs.get(i) was registered with valueListeners.get(i); every add and remove walks
     * both lists by the same index, so they must grow and shrink together.
     */
    private ArrayList<Query> listenerRefs = new ArrayList<>();
    private ArrayList<ValueEventListener> valueListeners = new ArrayList<>();
    /**
     * True only between a window detach and the next attach, so onAttachedToWindow re-adds the
     * listeners once rather than registering duplicates.
     */
    private boolean listenersDetached = false;

    private RelativeLayout loadingLayout;

    private FeedListAdapter adapter;
    private FeedProvider feedProvider;

    /**
     * First visible row and its pixel offset, saved before a tap or a removal and restored by
     * initList after the adapter is replaced.
     */
    private int scrollPosition = 0;
    private int scrollTop = 0;

    private ArrayList<FeedListItem> listItems;
    private ArrayList pendingItems;
    OfflineDbHelper offlineDbHelper;

    TextView emptyText;

    public interface OnFeedRefInteractionListener {

        void onNuggetChanged();

        void nuggetLoaded();

        void nuggetSelected(Nugget nugget, User author, boolean bookmarked, boolean liked);
    }

    public interface OnFeedInteractionListener {

        void nuggetLoaded();

        void nuggetSelected(Nugget nugget, User author, boolean bookmarked, boolean liked);
    }

    private ListView listView;

    public SavedOfflineView(Context context) {
        this(context, null);
    }

    public SavedOfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        feedProvider = new FeedProvider();
        listItems = new ArrayList<>();
        pendingItems = new ArrayList<>();
        offlineDbHelper = new OfflineDbHelper(context);
        LayoutInflater.from(getContext()).inflate(ResourceIds2.viewSavedOffline, this, true);
        loadingLayout = findViewById(ResourceIds.loadingLayout);
        emptyText = findViewById(ResourceIds.emptyText);
        listView = (ListView) findViewById(ResourceIds.savedListView);
        // Stays visible until renderFeed's final step; when the user is not authenticated nothing
        // is loaded here, so it stays up unless renderFeed is called later.
        loadingLayout.setVisibility(VISIBLE);

        if (Helper.isAuthenticated(getContext())) {
            renderFeed();
        }
    }

    /**
     * Replaces one nugget at position and redraws; positions outside 0..size-1 are ignored. When
     * feedItems is empty, initList would have no feed items to index, so a full reload runs
     * instead.
     */
    public void refreshFeed(List<Nugget> nuggets, Nugget changedNugget, int position) {
        if (position >= 0 && position < nuggets.size()) {
            nuggets.set(position, changedNugget);
            feedProvider.setNuggets(nuggets);
            if (feedItems.size() > 0) { //redraw
                initList();
            } else {
                renderFeed();
            }
        }
    }

    /**
     * Same as the nugget overload but for an author; with three users, position 3 or -1 changes
     * nothing.
     */
    public void refreshFeed(List<User> users, User changedUser, int position) {
        if (position >= 0 && position < users.size()) {
            users.set(position, changedUser);
            feedProvider.setAuthors(users);
            if (feedItems.size() > 0) { //redraw
                initList();
            } else {
                renderFeed();
            }
        }
    }

    /**
     * The loop bound is the nugget count, so authors and feedItems need at least that many entries
     * or get(i) throws. A nonzero consumedAt marks the row as consumed: consumedAt 0 gives false,
     * any positive time gives true.
     */
    public void initList() {
        int size = feedProvider.getNuggets().size();
        listItems.clear();

        for (int i = 0; i < size; i++) {
            Nugget nugget = feedProvider.getNuggets().get(i);
            User user = feedProvider.getAuthors().get(i);
            FeedItem feedItem = feedItems.get(i);

            boolean consumedAtFlag = false;
            if (feedItem.getConsumedAt() > 0) {
                consumedAtFlag = true;
            }

            listItems.add(new FeedListItem(nugget, user, consumedAtFlag, feedItem.isBookmarked(), feedItem.isLiked(), feedItem.getConsumedAt()));
        }

        // The hosting context must implement OnFeedInteractionListener; otherwise this throws
        // before any click listener or adapter is installed.
        if (!(getContext() instanceof OnFeedInteractionListener)) {
            throw new RuntimeException(getContext().toString() + " must implement OnFeedInteractionListener");
        }
        interactionListener = (OnFeedInteractionListener) getContext();
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // position and model are captured now, so the remove button acts on the row that
                // was long-pressed.
                final FeedListItem model = listItems.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(ResourceIds3.savedOfflineRemoveLabel)
                        .setMessage(ResourceIds3.savedOfflineRemoveText);
                builder.setNegativeButton(ResourceIds3.dismissLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(ResourceIds3.removeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the row from the adapter, then the nugget from the saved feed,
                        // and records the scroll state the same way the tap handler does.
                        FeedListItem feedListItem = adapter.getItem(position);
                        adapter.remove(feedListItem);
                        Helper.removeNuggetFromFeed(getContext(), model.getNugget());
                        scrollPosition = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        // Offset of the first child relative to the padded top: a child at top -40
                        // with 8 px top padding gives -48; with no children it is 0.
                        scrollTop = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();

                        // The cached image is removed only for a nugget with a non-empty key.
                        if (offlineDbHelper != null && model != null && model.getNugget() != null && model.getNugget().getKey() != null && !model.getNugget().getKey().isEmpty()) {
                            offlineDbHelper.removeImage(model.getNugget().getKey());
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });
        // A new adapter is built on every call, which resets the list's scroll, so the saved
        // position is reapplied just after.
        adapter = new FeedListAdapter(getContext(), 0, listItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setSelectionFromTop(scrollPosition, scrollTop);

        if (!footerAdded) {
            listView.addFooterView(new View(getContext()));
            footerAdded = true;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The scroll state is saved after forwarding the selection so the next redraw
                // returns to the same row.
                FeedListItem model = (FeedListItem) listView.getItemAtPosition(position);
                Helper.recordNuggetOpenEvent(getContext(), model.getNugget().getKey(), "SavedOffline");
                interactionListener.nuggetSelected(model.getNugget(), model.getAuthor(), model.isBookmarked(), model.isLiked());

                scrollPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                scrollTop = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
            }
        });
    }

    /**
     * Drops every listener from a previous call before registering new ones, so repeated calls
     * don't stack callbacks. Each callback captures its index, so an update for the nugget at
     * index 2 replaces element 2 of the nuggets list passed in here.
     */
    public void observeChanges(final List<Nugget> nuggets, final List<User> users, List<FeedItem> items) {

        for (int i = 0; i < listenerRefs.size(); i++) {
            Query ref = listenerRefs.get(i);
            ref.removeEventListener(valueListeners.get(i));
        }

        listenerRefs.clear();
        valueListeners.clear();
        listenersDetached = false;

        DatabaseReference ref;
        ValueEventListener UsersNuggetsListener;

        for (int i = 0; i < nuggets.size(); i++) {
            final int index = i;
            final Nugget nugget = nuggets.get(i);
            ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference().child("nuggets").child(nugget.getKey());

            UsersNuggetsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A snapshot with no value means the record is gone, which cannot be patched
                    // at one index, so the whole feed is reloaded.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Nugget changedNugget = dataSnapshot.getValue(Nugget.class);

                        if (changedNugget != null) {
                            // The deserialized nugget carries no key, so it is copied from the
                            // snapshot before comparing with the cached nugget; an equal value
                            // skips the redraw.
                            changedNugget.setKey(dataSnapshot.getKey());

                            if (!(changedNugget.equals(nugget))) {
                                refreshFeed(nuggets, changedNugget, index);
                            }
                        }
                    } else {
                        renderFeed();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            ref.addValueEventListener(UsersNuggetsListener);
            listenerRefs.add(ref);
            valueListeners.add(UsersNuggetsListener);
        }

        ValueEventListener UsersListener;

        for (int i = 0; i < users.size(); i++) {
            final int index = i;
            final User user = users.get(i);
            ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference().child("users").child(user.getKey());
            UsersListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        User changedUser = dataSnapshot.getValue(User.class);

                        if (changedUser != null) {
                            changedUser.setKey(dataSnapshot.getKey());

                            if (!(changedUser.equals(user))) {
                                refreshFeed(users, changedUser, index);
                            }
                        }
                    } else {
                        renderFeed();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            ref.addValueEventListener(UsersListener);
            listenerRefs.add(ref);
            valueListeners.add(UsersListener);
        }

        ValueEventListener fe;

        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            final FeedItem item = items.get(i);
            // Feed items are read under the signed-in user's uid.
            ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference().child("feed").child(Helper.getUserUid()).child(item.getKey());
            fe = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        FeedItem changedItem = dataSnapshot.getValue(FeedItem.class);

                        if (changedItem != null) {
                            // The key comes from the cached item, which is the same child key used
                            // to build this path.
                            changedItem.setKey(item.getKey());
                            if (!(changedItem.equals(item))) {
                                // Only the feed item list changes here; nuggets and authors stay
                                // as they were.
                                refreshFeedItem(index, changedItem);
                                LogInstrumentation.d("FeedView", "Refresh feed item");
                            }
                        }

                    } else {
                        renderFeed();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            ref.addValueEventListener(fe);
            listenerRefs.add(ref);
            valueListeners.add(fe);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are removed but kept in both lists so onAttachedToWindow can re-add the same
        // pairs.
        super.onDetachedFromWindow();
        for (int i = 0; i < listenerRefs.size(); i++) {
            listenerRefs.get(i).removeEventListener(valueListeners.get(i));
        }
        listenersDetached = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-adding only after a detach avoids registering the same listener twice on the first
        // attach.
        if (listenersDetached) {
            for (int i = 0; i < listenerRefs.size(); i++) {
                listenerRefs.get(i).addValueEventListener(valueListeners.get(i));
            }
            listenersDetached = false;
        }
    }

    public void refreshFeedItem(int position, FeedItem feedItem) {
        // Positions outside the current feedItems are ignored.
        if (position >= 0 && position < feedItems.size()) {
            feedItems.set(position, feedItem);
            initList();
        }
    }

    /**
     * Runs three chained asynchronous steps; feedItems is cleared at once and refilled by the
     * chain, and initList only runs at its end.
     */
    public void renderFeed() {
        final ArrayList<String> feedItemKeys = new ArrayList<>();
        feedItems.clear();

        Helper.getSavedOfflineItems(getContext()).continueWithTask(new Continuation<List<FeedItem>, Task<List<Nugget>>>() {
            @Override
            public Task<List<Nugget>> then(Task<List<FeedItem>> task) throws Exception {

                List<FeedItem> items = task.getResult();
                // A null result is treated as no saved items, which shows the empty text and hides
                // the list.
                if (items == null) {
                    items = new ArrayList<>();
                }
                if (items.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    listView.setVisibility(GONE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    listView.setVisibility(VISIBLE);
                }
                // feedItemKeys keeps the same order as feedItems; the next step pairs
                // nuggets.get(i) with feedItems.get(i), relying on the nuggets coming back in key
                // order.
                for (FeedItem item : items) {
                    feedItemKeys.add(item.getKey());
                    feedItems.add(item);
                }

                ArrayList<Nugget> saveOfflineItems = new ArrayList<>();
                offlineDbHelper.getAllNuggetIds();

                return ((NuggetFirebaseHelper) null).getNuggets(getContext(), feedItemKeys, "general");
            }
        }).continueWithTask(new Continuation<List<Nugget>, Task<List<User>>>() {
            @Override
            public Task<List<User>> then(Task<List<Nugget>> task) throws Exception {
                List<Nugget> nuggets = task.getResult();

                ArrayList<Nugget> validNuggets = new ArrayList<>();
                ArrayList<FeedItem> validItems = new ArrayList<>();

                ArrayList<String> userIds = new ArrayList<>();

                // Only valid nuggets are kept, together with their feed items and author ids, so
                // all three stay in step.
                for (int i = 0; i < nuggets.size(); i++) {
                    Nugget nugget = nuggets.get(i);
                    if (EntityValidators.isValidNugget(nugget)) {
                        validNuggets.add(nugget);
                        // For nuggets A, B, C where only B is invalid, feedItems 0 and 2 are kept
                        // and userIds holds the authors of A and C.
                        validItems.add(feedItems.get(i));
                        String authorId = nugget.getAuthor();
                        userIds.add(authorId);
                    }
                }
                // feedItems is replaced by the filtered list so its indexes match validNuggets
                // when initList runs.
                feedItems.clear();
                feedItems.addAll(validItems);
                feedProvider.setNuggets(validNuggets);
                return Helper.getUsers(getContext(), userIds);

            }
        }).continueWith(new Continuation<List<User>, Void>() {
            @Override
            public Void then(Task<List<User>> task) throws Exception {
                List<User> users = task.getResult();

                // initList reads authors by the nugget index, so users are expected in the same
                // order as userIds.
                feedProvider.setAuthors(users);

                // Loading is hidden before rows are built; initList sets interactionListener,
                // which nuggetLoaded then uses.
                loadingLayout.setVisibility(GONE);
                initList();
                interactionListener.nuggetLoaded();
                return null;
            }
        });
    }

}

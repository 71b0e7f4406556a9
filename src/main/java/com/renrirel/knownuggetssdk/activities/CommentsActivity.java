/*
 * Lists a nugget's comments newest first, loads older pages while scrolling, posts new comments
 * and adds live ones. loadComments fetches 10 comments after a createdAt cursor and drops the one
 * already shown at the boundary. It then fetches their authors, merges both into CommentListItems
 * and sorts them by createdAt descending. displayComments fills the adapter and updates the paging
 * flags that PaginationScrollListener reads, then attaches one Firebase listener through the
 * CommentsListenerManager singleton. Comments arriving as NewCommentEvent on EventBus are joined
 * with their user and inserted at the top. The activity depends on the "nugget" extra; without it
 * no views are bound.
 */
package com.renrirel.knownuggetssdk.activities;

import bolts.Continuation;
import bolts.Task;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import comments.CommentsAdapter;
import listeners.CommentsListenerManager;
import pagination.PaginationScrollListener;

import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.bus.events.NewCommentEvent;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class CommentsActivity extends BaseActivity implements View.OnClickListener {
    private EditText commentInput;
    private ImageView sendButton;
    private Nugget nugget;
    private RecyclerView commentsList;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Holds the elapsedRealtime of the last accepted send, used for the two-second debounce in
     * postComment.
     */
    private long lastClickTime = 0;
    private CommentsAdapter adapter;
    /**
     * Stays 0 until the first onLoadMore; after that it holds the createdAt of the last shown
     * comment, and displayComments branches on it.
     */
    private long pageCursor;
    /**
     * Once true, the scroll listener stops requesting pages; nothing resets it.
     */
    private boolean lastPageReached;
    /**
     * Set by onLoadMore and cleared when a page is handled or fails, so scrolling cannot start
     * overlapping loads.
     */
    private boolean isLoading;
    /**
     * Set when a fetched page yields fewer than 10 items; it is never cleared.
     */
    private boolean fetchedPartialPage;
    /**
     * Ensures only one realtime listener is attached for the activity's lifetime.
     */
    private boolean isListenerAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow(this.getWindow());
        setContentView(ResourceIds2.activity_comments);
        // Registration happens even when extras are missing; addCommentToList then does nothing
        // because the adapter stays null.
        EventBus.getDefault().register(this);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            nugget = (Nugget) b.getSerializable("nugget");
            bindViews();
            setupRecyclerView();
            progressBar.setVisibility(View.VISIBLE);
            // Offline, only the spinner is hidden; the first-page load is still attempted.
            if (!NetworkUtils.isNetworkConnected(this.getApplicationContext())) {
                progressBar.setVisibility(View.GONE);
            }
            loadComments(0L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Detaches the realtime query held by the shared manager so it stops delivering events
        // after this screen is gone.
        CommentsListenerManager.getInstance().removeListener();
    }

    private void addCommentToList(final CommentListItem commentListItem) {
        if (adapter != null) {

            // The first live comment on an empty screen switches the view from the empty text to
            // the list.
            if (emptyView.getVisibility() == View.VISIBLE && commentsList.getVisibility() == View.GONE)
                showCommentsList();
            // Scrolling to position 0 brings the top into view, where the descending order keeps
            // the newest comments.
            adapter.addComment(commentListItem);
            //to scroll
            commentsList.scrollToPosition(0);
        }
    }

    private void displayComments(final ArrayList<Comment> commentList, final List<CommentListItem> commentListItems) {
        progressBar.setVisibility(View.GONE);
        // Branches on the field pageCursor, not on the cursor argument of loadComments.
        if (pageCursor == 0) {
            //first page
            if (commentListItems.isEmpty()) {
                showEmptyState();
            } else {
                showCommentsList();
                adapter.setItems(commentListItems);
                // The loading footer goes after a first page so that scrolling can fetch more; it
                // is removed again at once if the page was partial.
                adapter.addLoadingItem();
                adapter.notifyDataSetChanged();

                // For example, a first page of 7 items sets fetchedPartialPage, so the footer is
                // dropped and paging ends.
                if (fetchedPartialPage) {
                    adapter.removeLoadingItem();
                    isLoading = false;
                    lastPageReached = true;
                }
            }
        } else {
            //nth page
            adapter.removeLoadingItem();

            // The footer was removed above, so it is re-added only when new items arrived and more
            // may follow.
            if (!commentListItems.isEmpty()) {
                isLoading = false;
                adapter.addItems(commentListItems);
                adapter.addLoadingItem();

                if (fetchedPartialPage) {
                    adapter.removeLoadingItem();
                    isLoading = false;
                    lastPageReached = true;
                }
            } else {
                //no more comments found
                isLoading = false;
                // An empty later page means there is nothing older, and paging stops for good.
                lastPageReached = true;
            }
        }

        // Runs after every page; only the first call attaches, because of isListenerAttached.
        attachRealtimeListener(commentList);
    }

    private void loadComments(final long cursor) {
        // A one-element array lets the anonymous continuations replace the list reference, since
        // captured locals must be effectively final.
        final ArrayList<Comment>[] commentList = new ArrayList[]{new ArrayList<>()};
        // Page size 10 matches the size check on items below and the limitToLast(10) query.
        Helper.getComments(this, nugget.getKey(), 10, cursor)
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task commentsTask) {
                        // A null result counts as a failed load. A first page shows the empty
                        // state and a later page drops its footer. isLoading is cleared so
                        // scrolling can retry, and lastPageReached is left unchanged.
                        if (commentsTask.getResult() == null) {
                            progressBar.setVisibility(View.GONE);
                            if (cursor == 0) {
                                showEmptyState();
                            } else {
                                adapter.removeLoadingItem();
                            }
                            isLoading = false;
                            Toast.makeText(CommentsActivity.this, "Could not load comments", Toast.LENGTH_SHORT).show();
                            return null;
                        }
                        commentList[0] = (ArrayList) commentsTask.getResult();

                        // An empty first page still attaches the listener, with an empty seed
                        // list, so comments posted later appear.
                        if (cursor == 0 && commentList[0].isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            showEmptyState();

                            attachRealtimeListener(new ArrayList<Comment>());
                            return null;
                        } else if (cursor > 0) {
                            //load more in progress, make sure its not duplicated
                            for (int i = 0; i < commentList[0].size(); i++) {
                                // Removes at most one comment whose createdAt equals the last
                                // shown one. For example, with last shown 1000 and a page of 1000,
                                // 990 and so on, the 1000 entry is dropped.
                                if (commentList[0].get(i).getCreatedAt() == adapter.getLastCreatedAt()) {
                                    commentList[0].remove(i);
                                    break;
                                }
                            }
                        }


                        //get users for the above comments
                        Helper.getCommentedUsers(CommentsActivity.this.getApplicationContext(), commentList[0]).continueWith(new Continuation() {
                            @Override
                            public Object then(Task usersTask) {
                                //combine users and comments into CommentListItems
                                ArrayList<CommentListItem> items = Helper.getCommentListItems(commentList[0], (ArrayList<User>) usersTask.getResult());

                                //check if it is a partially filled page
                                if (items.size() < 10) {
                                    // The count is taken after duplicate removal, so a later page
                                    // of 10 that lost its boundary comment counts as 9 and ends
                                    // paging.
                                    fetchedPartialPage = true;
                                }

                                // Sorts newest first, returning 1 when o1 is older; equal
                                // timestamps return 0, and Collections.sort keeps their order
                                // because it is stable.
                                Collections.sort(items, new Comparator<CommentListItem>() {
                                    @Override
                                    public int compare(CommentListItem o1, CommentListItem o2) {
                                        if (o1.getComment().getCreatedAt() == o2.getComment().getCreatedAt()) {
                                            return 0;
                                        }
                                        if (o1.getComment().getCreatedAt() < o2.getComment().getCreatedAt()) {
                                            return 1;
                                        }
                                        return -1;
                                    }
                                });
                                // The raw comments go along so the realtime listener can be seeded
                                // with them.
                                displayComments(commentList[0], items);
                                return null;
                            }
                        });
                        return null;
                    }
                });

    }

    private void attachRealtimeListener(ArrayList<Comment> comments) {
        if (!isListenerAttached) {
            String org = DataUtils.getOrganization((this.getApplicationContext()));
            // Watches org/comments/<nugget key>, ordered by createdAt and limited to the newest 10
            // entries.
            Query comments2 = Helper.clientOrgRef(this.getApplicationContext()).child(org).child("comments")
                    .child(nugget.getKey()).orderByChild("createdAt")
                    .limitToLast(10);
            CommentsListenerManager.getInstance().setComments(comments);
            CommentsListenerManager.getInstance().attachListener(comments2);
            isListenerAttached = true;
        }
    }

    private void bindViews() {
        commentInput = ((EditText) findViewById(ResourceIds.comment_input));
        sendButton = ((ImageView) findViewById(ResourceIds.send_button));
        commentsList = ((RecyclerView) findViewById(ResourceIds.comments_recycler_view));
        progressBar = ((ProgressBar) findViewById(ResourceIds.progress_bar));
        emptyView = findViewById(ResourceIds.empty_text);
        sendButton.setOnClickListener(this);
    }

    private void postComment() {
        // Only a truly empty field is rejected, so whitespace-only text is sent.
        if (commentInput.getText().toString().isEmpty()) {
            Toast.makeText(CommentsActivity.this, "Enter Comment", Toast.LENGTH_SHORT).show();
        } else {
            // Taps within 2000 ms of the last accepted send are ignored without resetting the
            // timer; elapsedRealtime is unaffected by wall-clock changes.
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
            }
            if (!commentInput.getText().toString().equals("")) {
                // The field is cleared right after the request starts and again when the post task
                // completes.
                Helper.postComment(CommentsActivity.this.getApplicationContext(), nugget, commentInput.getText().toString())
                        .continueWith(new Continuation() {
                            @Override
                            public Object then(Task postTask) {
                                commentInput.setText("");
                                return null;
                            }
                        });
                commentInput.setText("");

            }
        }
    }

    private void showCommentsList() {
        commentsList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        commentsList.setVisibility(View.GONE);
        emptyView.setText(ResourceIds3.no_comments);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void setupRecyclerView() {
        adapter = new CommentsAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commentsList.setLayoutManager(layoutManager);
        commentsList.setAdapter(adapter);

        // The listener asks isLastPage and isLoading before each onLoadMore, so those two flags
        // gate pagination.
        commentsList.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public boolean isLastPage() {
                return lastPageReached;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public void onLoadMore() {
                // isLoading is set first so that further scrolling does not trigger a second
                // request while this one runs.
                isLoading = true;
                pageCursor = adapter.getLastCreatedAt();
                loadComments(pageCursor);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds.send_button) {
            postComment();
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread; the author is fetched before the item
     * is added to the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewCommentEvent(final NewCommentEvent event) {
        Helper.getUser(CommentsActivity.this.getApplicationContext(), event.getComment().getUserId()).continueWith(new Continuation() {
            @Override
            public Object then(Task userTask) {
                CommentListItem commentListItem = new CommentListItem(event.getComment(), (User) userTask.getResult());
                addCommentToList(commentListItem);
                return null;
            }
        });
    }
}

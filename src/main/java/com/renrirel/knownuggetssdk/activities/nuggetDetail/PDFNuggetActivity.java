/*
 * Shows a nugget whose payload holds PDF attachments. It reads the nugget and related values from
 * the launching intent's extras, renders the first attachment, and lets the user pick others from
 * a bottom sheet. It also shows a download row, or marks the window secure when downloads are
 * disabled for the nugget. Comments open in a full-screen dialog that fetches a first page of ten,
 * then the users who wrote them, then attaches a realtime database child listener; scrolling to
 * the end fetches older pages until a short page arrives. The comment list, adapter,
 * end-of-comments flag and listener references are fields shared by these async callbacks, and the
 * listener is removed when the dialog is dismissed or the activity is destroyed.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.CommentListAdapter;
import attachments.PdfAttachmentAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.customViews.PdfRenderView;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;

import comments.CommentCounter;
import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Supplies the displayed nugget, its parent nugget and this context to NuggetDetailBase through
 * the overridden getters; its click handler serves only the attachments row.
 */
public class PDFNuggetActivity extends NuggetDetailBase implements View.OnClickListener, NuggetLikeTracker.LikeCountListener, NuggetDetailBase.ProgressListener {

    /**
     * nugget is the one displayed; playlistNugget comes from the "pl_nugget" extra, is returned as
     * the parent nugget and gives the course id when the screen is opened from a course.
     */
    private Nugget nugget, playlistNugget;
    private Bundle intentExtras;
    private Toolbar toolbar;
    PdfRenderView pdfView;
    ProgressBar progressBar;
    private boolean consumed2, fromFeed2, fromCourse2;
    private User author;
    /**
     * Elapsed-realtime milliseconds of the last accepted send tap, used for the two-second
     * throttle in the comments dialog.
     */
    private long lastClickTime2 = 0;
    private boolean showMicroNot;
    /**
     * Created only when the "classificationType" extra and the nugget key are both non-empty;
     * otherwise it stays null.
     */
    private NuggetLikeTracker classifier;
    private String classificationType;
    private ListView commentsList;
    /**
     * commentsRef is this nugget's comments node, and commentsQuery is the query the listener is
     * attached to and kept synced on; removeCommentsListener clears both.
     */
    private DatabaseReference commentsRef;
    private ChildEventListener commentsListener;
    private Query commentsQuery;
    private TextView commentCountView;
    private RelativeLayout attachmentsLayout;
    private TextView attachmentCountView;
    private RelativeLayout downloadLayout;

    /**
     * Does nothing if the layout has no render view; the flag is true for the first attachment at
     * startup and false for attachments picked from the sheet.
     */
    private void loadPdf(String pdf_url, Boolean in_pdf){
        if(pdfView !=null){
            pdfView.loadPdf(pdf_url, in_pdf);
        }
    }

    /**
     * Set once a page yields fewer than ten items, which stops further loadMoreComments calls
     * until showCommentsDialog resets it.
     */
    private boolean commentsExhausted = false;

    /**
     * Backing list for the comments adapter, re-sorted newest first after every addition;
     * loadComments clears it before the first page.
     */
    private ArrayList<CommentListItem> commentItems = new ArrayList<>();
    private CommentListAdapter commentsAdapter;

    /**
     * The sheet is shown before its list is wired; each entry must be a HashMap whose "url" key
     * holds a String, because the click handler casts it.
     */
    private void showAttachmentPicker(List attachments){
        BottomSheetDialog dialog = new BottomSheetDialog(this, StringResourceIds.bottomSheetTheme);
        View view = getLayoutInflater().inflate(ResourceIds2.attachmentsSheet, null);
        dialog.setContentView(view);
        dialog.show();

        RecyclerView attachments_selector = (RecyclerView) view.findViewById(ResourceIds.rvAttachments);
        TextView close = (TextView) view.findViewById(ResourceIds.tvClose);

        PdfAttachmentAdapter adapter = new PdfAttachmentAdapter();
        adapter.setItems(attachments);
        adapter.setOnItemClickListener(new PdfAttachmentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(HashMap selection) {
                // The sheet is dismissed first, so it closes as soon as a choice is made and the
                // chosen PDF then replaces the one in the render view.
                dialog.dismiss();
                loadPdf((String) selection.get("url"), false);
            }
        });

        attachments_selector.setAdapter(adapter);
        attachments_selector.setLayoutManager(new LinearLayoutManager(this));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Only runs when the layout contains a toolbar; it installs a custom up arrow and hides the
     * title.
     */
    private void setupToolbar(){
        if(toolbar !=null) {
            setSupportActionBar(toolbar);
            final Drawable upArrow = getResources().getDrawable(DrawableIds.upArrow);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    @Override
    protected Nugget getNugget() {
        return nugget;
    }

    @Override
    protected Nugget getParentNugget() {
        return playlistNugget;
    }

    @Override
    protected NuggetDetailBase.ProgressListener getProgressListener() {
        // Returns null, so the base class gets no progress listener from this activity even though
        // it implements the interface.
        return null;
    }

    @Override
    protected Context getHostContext() {
        return PDFNuggetActivity.this;
    }

    /**
     * Passing FLAG_SECURE as both value and mask changes only that bit, which blocks screenshots
     * and screen recording of this window; any exception is printed and ignored.
     */
    protected void preventScreenshots(Window window) {
        try {
            if (window != null) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressComplete(){}

    /**
     * Bound to the download row; asks the render view to download the current PDF and does nothing
     * if there is no view.
     */
    private void releasePdfView(){
        if(pdfView !=null){
            pdfView.downloadPdf();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the attachments row registers this activity as its click listener, in bindViews.
        if(v.getId() == ResourceIds.rlAttachments){
            showAttachmentPicker(nugget.getPayload().getPdfAttachment());
        }
    }

    /**
     * Must run after setContentView; attachmentsLayout is used without a null check, so the layout
     * must contain that row.
     */
    private void bindViews() {
        pdfView = (PdfRenderView) findViewById(ResourceIds.pdfRenderView);
        progressBar = (ProgressBar) findViewById(ResourceIds.progressBar);
        commentCountView = (TextView) findViewById(ResourceIds.tvCommentCount);
        attachmentsLayout = (RelativeLayout) findViewById(ResourceIds.rlAttachments);
        attachmentCountView = (TextView) findViewById(ResourceIds.tvAttachmentCount);
        downloadLayout = (RelativeLayout) findViewById(ResourceIds.rlDownload);

        attachmentsLayout.setOnClickListener(this);
    }

    @Override
    public void onCommentClicked() {
        showCommentsDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before binding views, because bindViews and setupToolbar look
        // the views up in it.
        setContentView(ResourceIds2.activityPdfNugget);
        applyTheme();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        configureWindow(getWindow());
        bindViews();
        setupToolbar();
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            nugget = (Nugget) intentExtras.getSerializable("nugget");
            author = (User) intentExtras.getSerializable("author");
            playlistNugget = (Nugget) intentExtras.getSerializable("pl_nugget");
            fromFeed2 = intentExtras.getBoolean("isFromFeed", false);
            showMicroNot = intentExtras.getBoolean("shouldShowMicroNot", false);
            consumed2 = intentExtras.getBoolean("isConsumed", false);
            fromCourse2 = intentExtras.getBoolean("is_from_course", false);

            // Without a nugget the screen closes and none of the setup below runs.
            if (nugget == null) {
                finish();
            } else {
                // The course id is taken from the playlist nugget's key before the base-class
                // setup calls that follow.
                if (fromCourse2) {
                    nugget.setCourseId(playlistNugget.getKey());
                }

                // These base-class steps reach the nugget through getNugget, so the nugget must
                // already be assigned.
                bindViewsFromActivity();
                completeNugget();
                refreshLikes();
                setupNavigation();
                setLikeUnLikeListenerNew();
                initClassifier();
                setAttributeClickListener();
                updateAckState();

                if(nugget !=null){
                    if(nugget.getPayload()!=null){
                        // Only a non-empty attachment list is loaded, and its first entry is
                        // shown. Example: with three attachments the first is rendered, the
                        // attachments row becomes visible and the label reads "PDF Attachments
                        // (3)".
                        if(nugget.getPayload().getPdfAttachment()!=null && nugget.getPayload().getPdfAttachment().size() > 0) {
                            loadPdf((String) ((HashMap) nugget.getPayload().getPdfAttachment().get(0)).get("url"), true);

                            if(nugget.getPayload().getPdfAttachment().size() > 1) {
                                if(attachmentsLayout!=null) {
                                    attachmentsLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            // A nugget that allows downloads gets a visible download row;
                            // otherwise the window is marked secure instead.
                            if(!nugget.isDisableDownload()){
                                if(downloadLayout !=null) {
                                    downloadLayout.setVisibility(View.VISIBLE);
                                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            releasePdfView();
                                        }
                                    });
                                }
                            }else{
                                preventScreenshots(getWindow());
                            }

                            if(attachmentCountView !=null){
                                attachmentCountView.setText("PDF Attachments ("+nugget.getPayload().getPdfAttachment().size()+")");
                            }
                        }
                    }
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Chains three steps: fetch up to ten comments with a start value of 0, look up the users who
     * wrote them, then merge both into list items. If the user lookup returns no users, the list
     * and adapter are left untouched, but the realtime listener still starts. A new adapter over
     * the shared list is created on each load.
     */
    public void loadComments() {
        commentItems.clear();
        Helper.getComments(PDFNuggetActivity.this, nugget.getKey(), 10, 0L).continueWith(new Continuation<ArrayList<Comment>, Object>() {

            @Override
            public Object then(Task<ArrayList<Comment>> task) {
                final ArrayList<Comment> comments = task.getResult();
                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task1) {
                        if (task1.getResult().size() != 0) {
                            ArrayList<User> users = task1.getResult();
                            // A first page of fewer than ten merged items means there is nothing
                            // older to fetch.
                            if(Helper.getCommentListItems(comments, users).size() < 10){
                                commentsExhausted = true;
                            }
                            for (CommentListItem commentListItem : Helper.getCommentListItems(comments, users)) {
                                commentItems.add(commentListItem);
                            }
                            commentsAdapter = new CommentListAdapter(PDFNuggetActivity.this, 0, commentItems);

                            sortCommentItems();
                            commentsList.setAdapter(commentsAdapter);
                        }
                        startCommentsListener();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    public void loadMoreComments() {
        // The next page starts at the createdAt of the last list item, which is the oldest because
        // the list is sorted newest first; the list must not be empty, which the scroll listener
        // checks.
        Helper.getComments(PDFNuggetActivity.this, nugget.getKey(), 10, commentItems.get(commentItems.size() -1).getComment().getCreatedAt()).continueWith(new Continuation<ArrayList<Comment>, Object>() {

            @Override
            public Object then(Task<ArrayList<Comment>> task) {
                final ArrayList<Comment> comments = task.getResult();
                // A fetched comment whose createdAt equals that of the current last item is
                // treated as already shown and removed. Example: if the last item has createdAt
                // 500 and the page holds 500, 480, 470, the 500 entry is dropped.
                for(int n = 0; n < comments.size(); n++){
                    long createdAt = comments.get(n).getCreatedAt();
                    long startAt = commentItems.get(commentItems.size() - 1).getComment().getCreatedAt();
                    if(createdAt == startAt){
                        comments.remove(n);
                    }
                }

                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task1) {
                        ArrayList<User> users = task1.getResult();
                        // The count is taken after that removal; a page of ten containing the
                        // boundary comment leaves nine items and sets the flag.
                        if(Helper.getCommentListItems(comments, users).size() < 10){
                            commentsExhausted = true;
                        }
                        for (CommentListItem commentListItem : Helper.getCommentListItems(comments, users)) {
                            commentItems.add(commentListItem);
                        }
                        sortCommentItems();
                        // Reuses the adapter created in loadComments, so only a refresh is needed
                        // here.
                        commentsAdapter.notifyDataSetChanged();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * Can be called when nothing is registered, since each step checks for null; it also turns off
     * syncing for the previous query.
     */
    private void removeCommentsListener(){
        if(commentsRef !=null && commentsListener !=null){
            commentsRef.removeEventListener(commentsListener);
        }
        if(commentsQuery !=null){
            commentsQuery.keepSynced(false);
            commentsQuery = null;
        }
    }

    private void startCommentsListener(){
        // Any earlier registration is cleared first, before a new listener and query replace the
        // fields.
        removeCommentsListener();

        commentsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Firebase delivers every existing child that matches the query when the listener
                // is attached, then each new one; each is resolved to its user on its own.
                final Comment comment = dataSnapshot.getValue(Comment.class);
                final ArrayList<Comment> comments = new ArrayList<>();
                comments.add(comment);

                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task1) {
                        ArrayList<User> users = task1.getResult();
                        for (CommentListItem commentListItem : Helper.getCommentListItems(comments, users)) {
                            commentItems.add(commentListItem);
                        }
                        // Each added comment builds a new adapter and re-sorts the whole list
                        // before it is set on the list view.
                        commentsAdapter = new CommentListAdapter(PDFNuggetActivity.this, 0, commentItems);
                        sortCommentItems();
                        commentsList.setAdapter(commentsAdapter);
                        return null;
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        String orgName = DataUtils.getOrganization(this);
        commentsRef = Helper.clientOrgRef(this).child(orgName).child("comments").child(nugget.getKey());
        // The start key is the key of the first item, which is the newest after sorting; it is the
        // empty string when no comment is loaded.
        String commentStartKey = commentItems.size() > 0 ? commentItems.get(0).getComment().getKey() : "";
        Query keyAt;

        // With no start key the whole node is watched. Otherwise keys are ordered and start at the
        // key plus "1", which sorts after the key itself, so that comment is not delivered again.
        // Example: key "abc" gives start "abc1", and "abc" sorts before it.
        if (commentStartKey != null && commentStartKey.isEmpty()) {
            keyAt = commentsRef;
        } else {
            keyAt = commentsRef.orderByKey().startAt(commentItems.get(0).getComment().getKey() + "1");
        }
        commentsQuery = keyAt;
        // keepSynced keeps this query's data fresh locally while the listener is active;
        // removeCommentsListener turns it off.
        keyAt.keepSynced(true);
        keyAt.addChildEventListener(commentsListener);
    }

    @Override
    protected void onDestroy() {
        // The listener is detached before the base class tears down.
        removeCommentsListener();
        super.onDestroy();
    }

    private void initClassifier() {
        // Defaults to the empty string, so a missing extra leaves the tracker unset.
        classificationType = intentExtras.getString("classificationType", "");
        if (!classificationType.isEmpty()) {
            if (nugget.getKey() != null && !nugget.getKey().isEmpty()) {
                classifier = new NuggetLikeTracker();
                classifier.setListener(this);
                classifier.startListening(PDFNuggetActivity.this, classificationType, nugget.getKey());
            }
        }
    }

    /**
     * Opens a full-screen dialog and reloads comments each time. The commentsList field is
     * replaced with this dialog's list, which the async callbacks then fill.
     */
    void showCommentsDialog() {
        final Dialog dialog = new Dialog(PDFNuggetActivity.this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(ResourceIds2.commentsDialog);
        setupCommentsHeader(dialog.findViewById(ResourceIds.commentsLayout));
        final EditText commentInput = (EditText) dialog.findViewById(ResourceIds.etComment);
        ImageView sendButton = (ImageView) dialog.findViewById(ResourceIds.ivSend);
        commentsList = (ListView) dialog.findViewById(ResourceIds.lvComments);
        commentInput.setTypeface(Typefaces.get(PDFNuggetActivity.this, Config.FONT_LIGHT));
        loadComments();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = commentInput.getText().toString();
                // Taps within 2000 ms of the last accepted tap are ignored. Example: an accepted
                // tap at 10,000 ms followed by one at 11,500 ms gives 1,500 < 2000, so the second
                // is dropped. The check runs before the empty-text test, so an empty tap also
                // restarts the window.
                if ((SystemClock.elapsedRealtime() - lastClickTime2) < 2000) {
                    return;
                }
                lastClickTime2 = SystemClock.elapsedRealtime();

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                }

                // Whitespace-only input is rejected with a message; accepted text is trimmed
                // before posting.
                if (!content.trim().equals("")) {
                    commentInput.setText("");
                    //These three lines will ensure that the count displayed on the comment icon increases each time a new comment is taken
                    elapsedTime = elapsedTime + 1;
                    if (commentCountView != null) {
                        commentCountView.setText(Long.toString(elapsedTime));
                    }
                    nugget.setComments(elapsedTime);

                    // The updated count is saved before the comment itself is posted.
                    CommentCounter.INSTANCE.saveCommentCount(nugget);
                    Helper.postComment(getApplicationContext(), nugget, content.trim());
                } else {
                    showMessage(ResourceIds3.commentEmpty);
                }
            }
        });
        commentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // total is the index of the last row, so comparing it with the last visible
                // position tells whether the end is on screen.
                int total = commentsList.getCount() - 1;
                int position = commentsList.getLastVisiblePosition();

                // More comments are loaded only once scrolling stops with the last row visible,
                // and not after a short page or while no comment is loaded.
                if (i == SCROLL_STATE_IDLE && position >= total) {
                    if(!commentsExhausted && !commentItems.isEmpty()){
                        loadMoreComments();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        // Clears the end-of-comments flag left by an earlier dialog, so paging works again in this
        // one.
        commentsExhausted = false;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Closing the dialog detaches the realtime listener, so later comments no longer
                // reach the list.
                removeCommentsListener();
            }
        });
        dialog.show();
    }

    /**
     * Sorts the shared list in place; callers then refresh or reset the adapter.
     */
    public void sortCommentItems() {
        Collections.sort(commentItems, new Comparator<CommentListItem>() {
            @Override
            public int compare(final CommentListItem object1, final CommentListItem object2) {
                return compareCommentItems(object1, object2);
            }
        });
    }

    // Newest comments first
    private int compareCommentItems(final CommentListItem item1, final CommentListItem item2) {
        // Orders by descending createdAt. Example: createdAt 100 against 200 returns 1, so the
        // comment at 200 comes first; equal times keep their relative order because the sort is
        // stable.
        if (item1.getComment().getCreatedAt() == item2.getComment().getCreatedAt()) {
            return 0;
        } else if (item1.getComment().getCreatedAt() < item2.getComment().getCreatedAt()) {
            return 1;
        } else {
            return -1;
        }
    }
}

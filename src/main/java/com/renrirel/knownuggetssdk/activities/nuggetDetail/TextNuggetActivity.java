/*
 * Shows the detail screen for a single text nugget. onCreate reads the nugget and author from the
 * intent extras and finishes the activity if either the extras or the nugget is missing. It then
 * runs a fixed chain of setup steps that bind views, load like, bookmark and comment state, and
 * show tags, notes and the thumbnail. Clicks go through one onClick to the like, bookmark,
 * offline-save, comment and acknowledge handlers. Comments open in a full-screen dialog that loads
 * a first page of ten, attaches a live Firebase listener for newer ones and pages older ones on
 * scroll, all in one shared list kept newest first.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import adapters.CommentListAdapter;

import bookmarks.BookmarkManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.customViews.ReadMoreTextView;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.utils.OfflineDbHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import comments.CommentCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;

import me.gujun.android.taggroup.TagGroup;


/**
 * Acts as its own progress listener, host context and like-count listener for NuggetDetailBase and
 * NuggetLikeTracker, so base-class callbacks land back on this activity's views.
 */
public class TextNuggetActivity extends NuggetDetailBase implements View.OnClickListener, NuggetLikeTracker.LikeCountListener, NuggetDetailBase.ProgressListener {

    private Toolbar toolbar;

    private TextView extraView;
    private TextView authorView;
    private TextView dateView;
    private TextView notesView;

    private ReadMoreTextView descriptionView;
    private SimpleDraweeView thumbnailView;

    private ImageView shareIcon3, bookmarkIcon3, likeIcon3, commentIcon3, offlineIcon;
    private TextView likeCountView, commentCountView, countView;
    /**
     * Count shown on the comment badge. setupComments seeds it from the nugget or CommentCounter,
     * and each accepted send adds one to it.
     */
    private long commentCount;

    private RelativeLayout offlineLayout;
    private RelativeLayout scormLayout;
    private RelativeLayout shareLayout3, bookmarkLayout3, likeLayout3, commentLayout3;

    private Nugget nugget;
    private Button acknowledgeButton;
    private User author;

    /**
     * elapsedRealtime of the last send tap that passed the two-second debounce in the comment
     * dialog.
     */
    private long lastCommentTime = 0;
    private ListView commentList;
    /**
     * Kept in a field so the dialog's own OK callback can cancel it.
     */
    private AlertDialog permissionDialog;

    private String classificationType;
    /**
     * Created only when the classificationType extra is non-empty and the nugget has a key. It
     * pushes like-count changes to onLikeCountChanged until releaseClassifier clears it.
     */
    private NuggetLikeTracker classifier;
    private LinearLayout tagsLayout;
    private TagGroup tagGroup;

    /**
     * Stays empty unless createImagesDirectory runs for a TXT nugget with mounted storage.
     * saveOffline puts it in front of each image path it records.
     */
    private String imagesPath = "";
    private boolean isBookmarked;
    /**
     * Set true once a page comes back with fewer than ten items, which stops the scroll handler
     * from asking for more. showCommentDialog resets it to false each time the dialog opens.
     */
    private boolean isLoadingComments;
    private boolean isFromFeed;
    private CommentListAdapter commentAdapter;
    /**
     * Raw list of CommentListItem shared by loadComments, loadMoreComments, the live listener and
     * the adapter. sortCommentsByDate keeps it newest first, so index 0 is the newest comment and
     * the last index is the oldest.
     */
    private ArrayList commentItems = new ArrayList();

    /**
     * Stays 0 in this class. It becomes part of the saved image file name, giving names like
     * key_0img.jpg.
     */
    private int imageIndex = 0;
    /**
     * -1 until readExtrasState runs, then 1 or 0 from the isFav extra. likeState below follows the
     * same rule with the isLiked extra.
     */
    private int bookmarkState = -1;
    private int likeState = -1;
    private Bundle extras;

    /**
     * Debounce clocks. Likes are ignored within 500 ms of the last accepted like, and acknowledges
     * within 1000 ms of the last accepted acknowledge.
     */
    private long lastLikeTime = 0;
    private long lastAcknowledgeTime = 0;

    private OfflineDbHelper dbHelper;

    /**
     * Set by acknowledgeNugget. addBookmark reads it when the nugget has no feed agreed time.
     */
    private boolean isAcknowledged = false;

    private boolean isLiked;

    /**
     * Bound to the thread that builds the activity. Only removeHandlerCallbacks touches it; the
     * scroll listener posts through a separate Handler of its own.
     */
    private Handler handler = new Handler();

    private boolean shouldShowMicroNot = false;
    private boolean isConsumed = false;
    private boolean isScorm = false;

    /**
     * The reference and listener are kept together so detachCommentsListener can remove the
     * listener before a new one is attached and again on destroy.
     */
    private DatabaseReference commentsRef;
    private ChildEventListener commentsListener;

    private void checkStoragePermission() {
        // Without the permission a notice is shown, and the save toggle still runs once OK is
        // pressed. This code never asks for the permission itself.
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The dialog can't be cancelled, so OK is the only way out, and OK always goes on to
            // toggleOfflineSave.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(StringIds.storage_permission_message);
            builder.setPositiveButton(StringIds.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is closed before the save toggle runs, so the icon change
                            // shows on the screen underneath.
                            permissionDialog.cancel();
                            toggleOfflineSave();
                        }
                    });
            permissionDialog = builder.create();
            permissionDialog.show();
        } else {

            toggleOfflineSave();
        }
    }

    /**
     * Acknowledges the nugget once per second at most. The flag is set even when nugget is null,
     * but the button change, the record call and the dialog happen only when a nugget is loaded.
     */
    private void acknowledgeNugget() {

        // Example: a tap at 5000 ms followed by one at 5600 ms gives a gap of 600, which is under
        // 1000, so the second tap does nothing.
        if (SystemClock.elapsedRealtime() - lastAcknowledgeTime < 1000) {
            return;
        }
        lastAcknowledgeTime = SystemClock.elapsedRealtime();

        isAcknowledged = true;

        if (nugget != null) {

            // The button stays visible but faded to 30% and stops taking taps, so the acknowledged
            // state shows without a second record.
            if (acknowledgeButton != null) {
                acknowledgeButton.setVisibility(View.VISIBLE);
                acknowledgeButton.setAlpha(0.3f);
                acknowledgeButton.setEnabled(false);
                acknowledgeButton.setClickable(false);
            }

            Helper.recordAcknowledge(this, nugget);

            try {
                // The dialog is skipped while the activity is finishing. Any exception from
                // showing it is caught and ignored, so the acknowledge already recorded still
                // stands.
                if (!isFinishing()) {
                    AlertDialogHelper.showTitleMessageDialog(this, StringIds.acknowledge_title,
                            StringIds.acknowledge_message, false, false,
                            new AlertDialogHelper.OkCancelListener() {
                                @Override
                                public void onOkClicked() {
                                }

                                @Override
                                public void onCancelClicked() {
                                }
                            });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Updates the screen before the server confirms. isLiked flips, the matching request goes out,
     * and the count label is changed by parsing its current text and adding or removing one.
     */
    private void toggleLike() {
        if (SystemClock.elapsedRealtime() - lastLikeTime < 500) {
            return;
        }
        lastLikeTime = SystemClock.elapsedRealtime();

        if (isLiked) {
            isLiked = false;
            NuggetLikeTracker.requestUnlike(this, nugget);
            likeIcon3.setImageResource(DrawableIds.ic_like);
            // Math.max keeps the count from going negative. A label of "0" becomes max(1,0)=1 and
            // then shows 0, while "5" shows 4.
            int count = Math.max(1, Integer.parseInt(likeCountView.getText().
                    toString()));
            likeCountView
                    .setText(Integer.toString(count - 1));
        } else {
            isLiked = true;
            NuggetLikeTracker.requestLike(this, nugget);
            likeIcon3.setImageResource(DrawableIds.ic_liked);
            // parseInt relies on the label holding a plain integer, which is the form
            // onLikeCountChanged writes. For example, "7" becomes 8.
            int count = Integer.parseInt(likeCountView.getText().
                    toString());
            likeCountView
                    .setText(Integer.toString(count + 1));
        }
    }

    /**
     * Nulls the tracker after removing its listeners, so a second call does nothing.
     */
    private void releaseClassifier() {
        if (classifier != null) {
            classifier.removeListeners();
            classifier = null;
        }
    }

    private void detachCommentsListener() {
        if (commentsRef != null) {
            if (commentsListener != null) {
                commentsRef.removeEventListener(commentsListener);
            }
        }
    }

    /**
     * Passing null removes every pending callback and message on this handler.
     */
    private void removeHandlerCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Hands this activity to the base class as its progress listener. Completion needs no extra
     * work here, so onProgressComplete is empty.
     */
    @Override
    protected ProgressListener getProgressListener() {
        return this;
    }

    @Override
    public void onProgressComplete() {
    }

    @Override
    protected Context getHostContext() {
        return this;
    }

    @Override
    protected Nugget getNugget() {
        return nugget;
    }

    /**
     * Always null: this screen gives the base class no parent nugget.
     */
    @Override
    protected Nugget getParentNugget() {
        return null;
    }

    /**
     * After the base class refreshes likes, this wires the like button and loads this user's liked
     * state, which sets the icon and isLiked.
     */
    @Override
    public void refreshLikes() {
        super.refreshLikes();
        likeLayout3.setOnClickListener(this);
        loadLikeState();
    }

    /**
     * Listens live for comments newer than the ones already loaded. Any earlier listener is
     * detached first, so opening the dialog again does not stack duplicate listeners.
     */
    private void attachCommentsListener() {

        detachCommentsListener();

        commentsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                LogInstrumentation.d("commentChildAdd", dataSnapshot.getValue() + "");
                // Each added child becomes a single-item batch. It goes through the same user
                // lookup as a paged load, is appended, and the adapter is rebuilt and re-sorted.
                Comment comment = dataSnapshot.getValue(Comment.class);
                final ArrayList<Comment> comments = new ArrayList<Comment>();
                comments.add(comment);
                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task) {

                        ArrayList<User> commentedUsers = task.getResult();

                        ArrayList<CommentListItem> listItems = Helper.getCommentListItems(comments, commentedUsers);
                        for (CommentListItem commentListItem : listItems) {
                            commentItems.add(commentListItem);
                        }

                        // A new adapter is set on whichever commentList the latest dialog
                        // assigned, and the list is sorted newest first before it is shown.
                        commentAdapter = new CommentListAdapter(TextNuggetActivity.this, 0, commentItems);
                        sortCommentsByDate();
                        commentList.setAdapter(commentAdapter);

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

        // The path runs client org root, then organization, then comments, then nugget key, so
        // each nugget's comments sit under its own key.
        String clientOrg = DataUtils.getOrganization(this);
        commentsRef = Helper.clientOrgRef(this);
        commentsRef = commentsRef.child(clientOrg);
        commentsRef = commentsRef.child("comments");
        commentsRef = commentsRef.child(nugget.getKey());

        Query query = commentsRef;

        // With no comments loaded the key stays empty and the whole node is watched, so Firebase
        // replays every existing child through onChildAdded.
        String lastlyAddedComment = "";
        if (commentItems.size() > 0) {
            lastlyAddedComment = ((CommentListItem) commentItems.get(0)).getComment().getKey();
        }

        if (lastlyAddedComment != null && lastlyAddedComment.isEmpty()) {
            query = commentsRef;
        } else {
            // Otherwise the query starts just after the newest loaded key. For example, a newest
            // key "abc" gives startAt("abc1"), which sorts after "abc", so that comment is not
            // delivered a second time.
            query = commentsRef
                    .orderByKey()
                    .startAt(((CommentListItem) commentItems.get(0)).getComment().getKey() + "1");
        }

        // keepSynced keeps Firebase's local copy of this query up to date while the listener is
        // attached.
        query.keepSynced(true);
        query.addChildEventListener(commentsListener);
    }

    /**
     * Must run before updateBookmarkIcon and any offline toggle, because both read dbHelper.
     */
    private void initDbHelper() {
        dbHelper = new OfflineDbHelper(this);
    }

    /**
     * Looks up every view this screen uses. Only the acknowledge button and the offline layout get
     * click listeners here; like, bookmark and comment listeners are added in refreshLikes,
     * setBookMark and setupComments.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(ResourceIds.toolbar2);
        tagsLayout = (LinearLayout) findViewById(ResourceIds.tags_layout);
        tagGroup = (TagGroup) findViewById(ResourceIds.nugget_tags);
        thumbnailView = (SimpleDraweeView) findViewById(ResourceIds.thumbnail);

        bookmarkLayout3 = (RelativeLayout) findViewById(ResourceIds.bookmark_layout3);
        bookmarkIcon3 = (ImageView) findViewById(ResourceIds.bookmarkicon3);
        offlineIcon = (ImageView) findViewById(ResourceIds.offlineicon3);

        scormLayout = (RelativeLayout) findViewById(ResourceIds.scorm_layout);
        scormLayout.setVisibility(View.GONE);

        commentLayout3 = (RelativeLayout) findViewById(ResourceIds.comment_layout3);
        likeLayout3 = (RelativeLayout) findViewById(ResourceIds.like_layout3);
        commentIcon3 = (ImageView) findViewById(ResourceIds.commenticon3);
        notesView = (TextView) findViewById(ResourceIds.notes_tv);
        authorView = (TextView) findViewById(ResourceIds.text_author);
        dateView = (TextView) findViewById(ResourceIds.text_date);
        descriptionView = (ReadMoreTextView) findViewById(ResourceIds.text_desc);

        likeLayout3 = (RelativeLayout) findViewById(ResourceIds.like_layout3);
        likeIcon3 = (ImageView) findViewById(ResourceIds.likeicon3);
        extraView = (TextView) findViewById(ResourceIds.text_extra);

        likeCountView = (TextView) findViewById(ResourceIds.likecount);
        commentCountView = (TextView) findViewById(ResourceIds.text_commentcount);
        likeCountView = (TextView) findViewById(ResourceIds.likecount);
        countView = (TextView) findViewById(ResourceIds.text_count);

        shareIcon3 = (ImageView) findViewById(ResourceIds.shareicon3);

        offlineLayout = (RelativeLayout) findViewById(ResourceIds.offline_layout3);
        shareLayout3 = (RelativeLayout) findViewById(ResourceIds.share_layout3);
        acknowledgeButton = (Button) findViewById(ResourceIds.acknowledge_button);
        acknowledgeButton.setOnClickListener(this);

        offlineLayout.setOnClickListener(this);
    }

    /**
     * Uses the nugget's thumbnail, falls back to the author's avatar when the thumbnail is empty,
     * and shows the default drawable when neither gives a URL. saveOffline picks its image by the
     * same rule.
     */
    public void loadThumbnail() {
        String imageUrl = nugget.getThumbnail();
        if (imageUrl.equals("")) {

            if (author != null) {
                imageUrl = author.getAvatar();
            }
        }

        if (imageUrl != null && !imageUrl.isEmpty()) {
            ImageLoaderUtils.loadImage(thumbnailView, imageUrl);
        } else {
            ImageLoaderUtils.setDefaultDrawable(thumbnailView);
        }
    }

    public void bindNuggetText() {
        // The description collapses to three lines with a Show More/Show Less toggle.
        descriptionView.setShowingLine(3);
        descriptionView.setShowMoreText("Show More");
        descriptionView.setShowLessText("Show Less");
        descriptionView.setText(nugget.getName());
        if (nugget.getAuthorName() != null && !nugget.getAuthorName().isEmpty()) {
            authorView.setText(nugget.getAuthorName());
        } else {
            authorView.setText(StringIds.default_author);
        }

        // set date
        if (nugget.getFeedCreatedAt() > 0) {
            dateView.setText(TimeAgo.getTimeAgo(this, nugget.getFeedCreatedAt()));
        } else {
            dateView.setText(TimeAgo.getTimeAgo(this, nugget.getCreatedAt()));
        }
    }

    /**
     * Refreshes the offline icon whether or not a network is connected.
     */
    private void updateBookmarkIcon() {
        if (NetworkUtils.isNetworkConnected(this)) {
            updateOfflineIcon();
        } else {
            updateOfflineIcon();
        }
    }

    /**
     * A nugget counts as saved offline when dbHelper holds an image row for its key. The icon
     * shows that state.
     */
    private void updateOfflineIcon() {
        if (dbHelper != null) {
            if (dbHelper.hasImage(nugget.getKey())) {
                offlineIcon.setImageResource(DrawableIds.ic_offline_saved);
            } else {
                offlineIcon.setImageResource(DrawableIds.ic_offline);
            }
        } else {
            LogHelper.logError("TextNuggetActivity", "dbHelper is null");
        }
    }

    /**
     * The comment button shows only when both the SDK and the nugget allow comments. When it is
     * hidden the click listener is still set, but the view is gone.
     */
    public void setupComments() {
        if (KnowNuggetsSDK.getInstance().isCommentingAllowed() && nugget.getPreferences().isAllowComments()) {
            commentCountView.setText(Long.toString(Math.round(nugget.getComments())));

            // A non-zero stored count from CommentCounter wins over the nugget's own count. For
            // example, nugget 3 and counter 0 show 3, while counter 5 shows 5. The icon below is
            // chosen from the nugget's count alone.
            commentCount = Math.round(nugget.getComments());
            commentCount = CommentCounter.INSTANCE.getCommentCount(nugget) == 0 ? commentCount :
                    Math.round(CommentCounter.INSTANCE.getCommentCount(nugget));
            commentCountView.setText(Long.toString(commentCount));
            if (Math.round(nugget.getComments()) > 0) {
                commentIcon3.setImageResource(DrawableIds.ic_commented);
            }
        } else {
            commentLayout3.setVisibility(View.GONE);
        }

        commentLayout3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });
    }

    private void hideOfflineLayoutIfAllowed() {
        // The offline button is hidden when the SDK reports saving offline as not allowed.
        if (!KnowNuggetsSDK.getInstance().isSavingOfflineAllowed()) {
            offlineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the image folder under external storage at Android/data/<package>/Know/Images, only
     * for TXT nuggets. mkdirs creates any missing parent folders, and an existing folder is left
     * as it is.
     */
    private void createImagesDirectory() {
        if (isExternalStorageMounted()) {
            File externalStorageDirectory = Environment
                    .getExternalStorageDirectory();
            String type = extras.getString("type");
            if (type != null && !type.isEmpty()) {
                if (type.equalsIgnoreCase("TXT")) {
                    imagesPath = externalStorageDirectory
                            .getAbsolutePath()
                            + "/Android/data/"
                            + getPackageName()
                            + "/Know/Images";
                    File imageFile = new File(imagesPath);
                    imageFile.mkdirs();
                }
            }
        }
    }

    /**
     * A missing isFav or isLiked extra counts as false, giving state 0. setBookMark later replaces
     * isBookmarked with the value BookmarkManager reports.
     */
    private void readExtrasState() {

        if (extras.containsKey("isFav")) {
            if (extras.getBoolean("isFav")) {
                isBookmarked = true;
                bookmarkState = 1;
            } else {
                isBookmarked = false;
                bookmarkState = 0;
            }

        } else {
            isBookmarked = false;
            bookmarkState = 0;
        }

        if (extras.containsKey("isLiked")) {
            if (extras.getBoolean("isLiked")) {
                likeState = 1;
            } else {
                likeState = 0;
            }

        } else {
            likeState = 0;
        }
    }

    /**
     * Runs asynchronously. onSuccess runs only when the check succeeds, so after a failure isLiked
     * keeps its previous value, which is false on first load.
     */
    private void loadLikeState() {
        NuggetLikeTracker.checkIfLiked(this, nugget).onSuccess(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) {
                if (task.getResult()) {
                    isLiked = true;
                    likeIcon3.setImageResource(DrawableIds.ic_liked);
                } else {
                    isLiked = false;
                    likeIcon3.setImageResource(DrawableIds.ic_like);

                }
                return null;
            }
        });
    }

    /**
     * Notes are always made visible here. The base class's setTextNotes fills in the text.
     */
    private void showNotes() {
        notesView.setVisibility(View.VISIBLE);
        setTextNotes(notesView);
    }

    private void startClassification() {

        // An empty classificationType extra, or a nugget without a key, means no tracker is
        // created and live like counts never arrive.
        classificationType = extras.getString("classificationType", "");
        if (!classificationType.isEmpty() && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            classifier = new NuggetLikeTracker();
            classifier.setListener(this);
            classifier.startListening(this, classificationType, nugget.getKey());
        }
    }

    /**
     * SCORM nuggets lose every action button. This runs late in onCreate, so it overrides
     * visibility set earlier by setupComments and hideOfflineLayoutIfAllowed.
     */
    private void hideScormViews() {
        if (nugget != null) {
            isScorm = nugget.isIsScorm();
            if (isScorm) {
                scormLayout.setVisibility(View.GONE);
                commentLayout3.setVisibility(View.GONE);
                likeLayout3.setVisibility(View.GONE);
                bookmarkLayout3.setVisibility(View.GONE);
                offlineLayout.setVisibility(View.GONE);
                if (findViewById(ResourceIds.actions_layout) != null) {
                    findViewById(ResourceIds.actions_layout).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the notes full-screen in a WebView. Newlines become <br> because the text is loaded as
     * HTML, where plain newlines would collapse.
     */
    private void showNoteDialog() {
        final Dialog dialog = new Dialog(
                this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(LayoutIds.dialog_notes);

        TextView tv = (TextView) dialog.findViewById(ResourceIds.title_tv);
        WebView web = (WebView) dialog.findViewById(ResourceIds.webview);
        tv.setTypeface(Typefaces.get(this, Config.FONT_REGULAR));
        tv.setText(nugget.getName());

        String dataString = nugget.getNotes().replace("\n", "<br>");

        web.loadDataWithBaseURL(null, dataString, "text/html", "utf-8", null);

        dialog.show();
    }

    /**
     * The whole tags row is hidden when the list is null or empty.
     */
    private void showTags() {
        if (nugget.getTags() != null && nugget.getTags().size() > 0) {
            tagsLayout.setVisibility(View.VISIBLE);
            tagGroup.setVisibility(View.VISIBLE);
            tagGroup.setTags(nugget.getTags());
        } else {
            tagsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One click handler for every action view, matched by view id.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.offline_layout3) {
            checkStoragePermission();
        } else if (view.getId() == ResourceIds.comment_layout3) {
            showCommentDialog();
        } else if (view.getId() == ResourceIds.scorm_layout) {
            showNoteDialog();
        } else if (view.getId() == ResourceIds.like_layout3) {
            toggleLike();
        } else if (view.getId() == ResourceIds.bookmark_layout3) {
            onBookmarkLayoutClicked();
        } else if (view.getId() == ResourceIds.acknowledge_button) {
            acknowledgeNugget();
        }
    }

    /**
     * Logs a SELECT_CONTENT event with the nugget's type and name and sets the nugget key as the
     * analytics user id. The session timeout is given in milliseconds, so 1000000 is about 16.7
     * minutes.
     */
    private void logSelectContent() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, nugget.getType());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, nugget.getName());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setSessionTimeoutDuration(1000000);
        firebaseAnalytics.setUserId(nugget.getKey());
    }

    /**
     * The saved-offline count is adjusted before saveOffline flips the state, because both steps
     * test hasImage. A saved nugget is decremented and then removed; an unsaved one is incremented
     * and then inserted.
     */
    public void toggleOfflineSave() {
        if (dbHelper.hasImage(nugget.getKey())) {

            Helper.decrementSavedOfflineCount(getApplicationContext(), nugget.getKey());
        } else {

            Helper.incrementSavedOfflineCount(getApplicationContext(), nugget.getKey());
        }

        saveOffline();
    }

    /**
     * Puts the back arrow on the toolbar as the up indicator and hides the title.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            Drawable upArrow = getResources().getDrawable(DrawableIds.ic_back);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the first page of up to ten comments starting at offset 0, looks up their authors and
     * fills the list. The live listener is attached only after this, so its start key comes from
     * the newest comment on that page.
     */
    public void loadComments() {
        commentItems.clear();
        Helper.getComments(this, nugget.getKey(), 10, 0).continueWith(new Continuation<ArrayList<Comment>, Object>() {
            @Override
            public Object then(Task<ArrayList<Comment>> task) {
                final ArrayList<Comment> comments = task.getResult();
                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task) {

                        // When the lookup returns no users, the list stays empty and no adapter is
                        // set, but the listener below is still attached and then watches every
                        // comment.
                        if (task.getResult().size() != 0) {
                            ArrayList<User> commentedUsers = task.getResult();

                            // A page shorter than ten means nothing older is left, so scrolling
                            // stops paging.
                            if (Helper.getCommentListItems(comments, commentedUsers).size() < 10) {
                                isLoadingComments = true;
                            }

                            ArrayList<CommentListItem> listItems = Helper.getCommentListItems(comments, commentedUsers);
                            for (CommentListItem commentListItem : listItems) {
                                commentItems.add(commentListItem);
                            }

                            commentAdapter = new CommentListAdapter(TextNuggetActivity.this, 0, commentItems);
                            sortCommentsByDate();
                            commentList.setAdapter(commentAdapter);
                        }

                        attachCommentsListener();
                        return null;
                    }
                });

                return null;
            }
        });
    }

    public void loadMoreComments() {
        String key = nugget.getKey();
        // The oldest loaded comment is the last one, because the list is sorted newest first. Its
        // creation time is where the next page starts. Nothing is loaded while the list is empty.
        if (commentItems.isEmpty()) {
            return;
        }
        long afterTime = ((CommentListItem) commentItems.get((commentItems.size() - 1))).getComment().getCreatedAt();
        // Asks for up to ten comments after the oldest loaded time, so each page continues where
        // the last one ended.
        Helper.getComments(this, key, 10, afterTime).continueWith(new Continuation<ArrayList<Comment>, Object>() {
            @Override
            public Object then(Task<ArrayList<Comment>> task) {
                final ArrayList<Comment> comments = task.getResult();
                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task) {
                        ArrayList<User> commentedUsers = task.getResult();

                        if (Helper.getCommentListItems(comments, commentedUsers).size() < 10) {
                            isLoadingComments = true;
                        }

                        ArrayList<CommentListItem> listItems = Helper.getCommentListItems(comments, commentedUsers);
                        for (CommentListItem commentListItem : listItems) {
                            // Items already in the list are skipped, so a comment that also came
                            // through the live listener is not shown twice.
                            if (!commentItems.contains(commentListItem)) {
                                commentItems.add(commentListItem);
                            }
                        }

                        sortCommentsByDate();
                        // The adapter is already set at this point: every path that adds to
                        // commentItems also builds the adapter, and this method returns early
                        // while the list is empty.
                        commentAdapter.notifyDataSetChanged();
                        return null;
                    }
                });

                return null;
            }
        });
    }

    /**
     * Opens the full-screen comment dialog. commentList is assigned before loadComments because
     * that method's async callbacks set the adapter on it.
     */
    void showCommentDialog() {
        final Dialog dialog = new Dialog(
                this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(LayoutIds.dialog_comments);

        setupCommentsHeader(dialog.findViewById(ResourceIds.comments_layout));

        final EditText input = (EditText) dialog.findViewById(ResourceIds.edittext_comment);
        final ImageView sendButton = (ImageView) dialog.findViewById(ResourceIds.send_button);
        commentList = (ListView) dialog.findViewById(ResourceIds.comment_list);

        input.setTypeface(Typefaces.get(this, Config.FONT_LIGHT));

        loadComments();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String text = input.getText().toString();

                // The two-second window is checked and reset before the empty-text test. A tap at
                // 1000 ms blocks taps until 3000 ms, even when that tap only showed the
                // empty-comment toast.
                if (SystemClock.elapsedRealtime() - lastCommentTime < 2000) {
                    return;
                }

                lastCommentTime = SystemClock.elapsedRealtime();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }

                if (!text.trim().equals("")) {
                    input.setText("");

                    // Counts the new comment at once and stores the count in CommentCounter, so
                    // setupComments shows it the next time the screen opens.
                    long count = ++commentCount;
                    commentCountView.setText(Long.toString(count));
                    nugget.setComments(commentCount);

                    CommentCounter.INSTANCE.saveCommentCount(nugget);

                    // The trimmed text is posted. The comment itself appears in the list only when
                    // the live listener reports it.
                    Helper.postComment(getApplicationContext(), nugget, text.trim());
                } else {
                    showToast(StringIds.empty_comment);
                }
            }
        });

        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                LogInstrumentation.d("onScrollStateChanged", "scrollState: " + scrollState);
                // The item count is captured when the scroll state changes and checked 500 ms
                // later. Example: with 10 items and the last visible position at 9, 9 >= 9, so the
                // next page loads.
                final int count = commentList.getCount();
                // load the next page once the end of the list is visible
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (commentList.getLastVisiblePosition() >= count - 1) {
                            if (!isLoadingComments) {
                                loadMoreComments();
                            }
                        }
                    }
                }, 500);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // Each opening of the dialog allows paging again.
        isLoadingComments = false;
        dialog.show();
    }

    /**
     * Sorts newest first by creation time, and equal times compare as 0. Example: lhs 200 and rhs
     * 100 give 200 < 100, which is false, so the result is -1 and 200 comes first.
     */
    public void sortCommentsByDate() {

        Collections.sort(commentItems, new Comparator<CommentListItem>() {
            @Override
            public int compare(CommentListItem lhs, CommentListItem rhs) {
                return lhs.getComment().getCreatedAt() == rhs.getComment().getCreatedAt() ? 0 :
                        lhs.getComment().getCreatedAt() < rhs.getComment().getCreatedAt() ? 1 : -1;
            }
        });
    }

    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When an image row exists, this deletes each recorded local file and removes the row.
     * Otherwise, for TXT nuggets with a thumbnail or avatar URL, it records a path such as
     * imagesPath/k1_0img.jpg. This method writes no image file itself.
     */
    public void saveOffline() {
        if (dbHelper != null) {
            if (nugget != null) {
                if (dbHelper.hasImage(nugget.getKey())) {
                    offlineIcon.setImageResource(DrawableIds.ic_offline);

                    List<String> downloads = (List<String>) dbHelper.getImageLocalUrls(nugget
                            .getKey());
                    for (String url : downloads) {
                        File file = new File(url);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    dbHelper.removeImage(nugget.getKey());
                } else {
                    String type = extras.getString("type");
                    if (type != null && !type.isEmpty()) {
                        if (type.equalsIgnoreCase("TXT")) {
                            String imageUrl = nugget.getThumbnail();
                            if (imageUrl.equals("")) {
                                if (author != null) {
                                    imageUrl = author.getAvatar();
                                }
                            }
                            if (imageUrl != null && !imageUrl.isEmpty()) {
                                offlineIcon.setImageResource(DrawableIds.ic_offline_saved);
                                dbHelper.insertImage(nugget.getKey(), imagesPath + File.separator + nugget.getKey() + "_" + String.valueOf(imageIndex) + "img.jpg");
                            }
                        }
                    }
                }
            } else {
                LogHelper.logError("TextNuggetActivity", "nugget is null");
            }
        } else {
            LogHelper.logError("TextNuggetActivity", "dbHelper is null");
        }
    }

    @Override
    public void setTextNotes(TextView textView) {
        super.setTextNotes(textView);
    }

    /**
     * The bookmark button stays disabled until BookmarkManager answers, so a tap can't act on a
     * stale isBookmarked.
     */
    @Override
    public void setBookMark() {
        bookmarkLayout3.setEnabled(false);
        bookmarkLayout3.setOnClickListener(TextNuggetActivity.this);
        BookmarkManager.isBookmarked(this, nugget).onSuccess(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) {
                bookmarkLayout3.setEnabled(true);
                if (task.getResult()) {
                    bookmarkIcon3.setImageResource(DrawableIds.ic_bookmarked);
                    isBookmarked = true;
                } else {
                    bookmarkIcon3.setImageResource(DrawableIds.ic_bookmark);
                    isBookmarked = false;
                }
                return null;
            }
        });
    }

    /**
     * Adds or removes the bookmark based on the state last loaded or set on this screen.
     */
    @Override
    public void onBookmarkLayoutClicked() {
        if (!isBookmarked) {
            addBookmark();
        } else {
            removeBookmark();
        }
    }

    /**
     * The icon and flag change right after the request, without waiting for a result.
     */
    @Override
    public void removeBookmark() {
        BookmarkManager.removeBookmark(this, nugget);
        bookmarkIcon3.setImageResource(DrawableIds.ic_bookmark);
        isBookmarked = false;
    }

    /**
     * A positive feed agreed time is passed with the acknowledge flag false. Otherwise the time is
     * 0 and the flag is isAcknowledged, so both inner branches pass the same values.
     */
    @Override
    public void addBookmark() {

        if (nugget.getFeedAgreedAt() > 0) {
            BookmarkManager.addBookmark(this, nugget, nugget.getFeedAgreedAt(), false);
        } else {
            if (isAcknowledged) {

                BookmarkManager.addBookmark(this, nugget, 0, isAcknowledged);
            } else {
                BookmarkManager.addBookmark(this, nugget, 0, false);
            }
        }

        bookmarkIcon3.setImageResource(DrawableIds.ic_bookmarked);
        isBookmarked = true;
    }

    /**
     * A positive count shows the filled comment icon. The value is rounded for display, so 2.6
     * shows "3".
     */
    @Override
    public void onCommentCountChanged(Double value) {

        if (value > 0) {
            commentIcon3.setImageResource(DrawableIds.ic_commented);
        } else {
            commentIcon3.setImageResource(DrawableIds.ic_comment);
        }
        try {
            String formatted = String.valueOf(Math.round(value));
            commentCountView.setText(formatted);
        } catch (Exception e) {

        }
    }

    /**
     * The order of steps matters. Views are bound before extras are read, and the early returns
     * stop every later step from using a null nugget. dbHelper is set before updateBookmarkIcon,
     * readExtrasState runs before setBookMark overwrites isBookmarked, and hideScormViews comes
     * after the steps whose visibility it overrides.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applyWindowStyle(this.getWindow());
        setContentView(LayoutIds.activity_text_nugget);
        bindViews();
        setupToolbar();

        extras = getIntent().getExtras();
        if (extras != null) {
            nugget = (Nugget) extras.getSerializable("nugget");
            author = (User) extras.getSerializable("author");
            isFromFeed = extras.getBoolean("isFromFeed", false);
            shouldShowMicroNot = extras.getBoolean("shouldShowMicroNot", false);
            isConsumed = extras.getBoolean("isConsumed", false);
        } else {
            finish();
            return;
        }

        if (nugget == null) {
            finish();
            return;
        }
        bindViewsFromActivity();
        completeNugget();
        refreshLikes();
        startClassification();
        logSelectContent();
        updateAckState();
        readExtrasState();
        initDbHelper();
        loadThumbnail();
        showTags();
        showNotes();
        hideOfflineLayoutIfAllowed();
        createImagesDirectory();
        updateBookmarkIcon();
        bindNuggetText();
        setupComments();
        setBookMark();
        setPdfAttachment();
        hideScormViews();
        courseRedirect();
    }

    /**
     * Drops the tracker, the comments listener and pending handler work, so no callback reaches
     * this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseClassifier();
        detachCommentsListener();
        removeHandlerCallbacks();

    }

    /**
     * A zero count always shows the empty like icon. Otherwise the icon follows isLiked, and the
     * rounded value replaces the count label.
     */
    @Override
    public void onLikeCountChanged(Double value) {
        if (value == 0) {
            likeIcon3.setImageResource(DrawableIds.ic_like);
        } else if (isLiked) {
            likeIcon3.setImageResource(DrawableIds.ic_liked);
        } else {
            likeIcon3.setImageResource(DrawableIds.ic_like);
        }
        try {
            String formatted = String.valueOf(Math.round(value));
            likeCountView.setText(formatted);
        } catch (Exception e) {

        }
    }
}

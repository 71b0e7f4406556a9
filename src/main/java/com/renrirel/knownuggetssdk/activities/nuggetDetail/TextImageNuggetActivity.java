/*
 * Shows one text-and-image nugget passed in the launching Intent and lets the user like, bookmark,
 * comment on, acknowledge and save its images for offline use. onCreate reads the nugget from the
 * extras and finishes if it is absent. It then runs a fixed sequence of setup steps that fill the
 * views, start the count tracker and query bookmark and like state asynchronously. Clicks arrive
 * through onClick and are dispatched by view id to toggle methods; these update icons and counts
 * on screen at once and send the change through helper classes. Comments load ten at a time into a
 * shared list kept sorted newest first, which grows by scroll paging and by a database child
 * listener. onDestroy detaches that listener and the count tracker.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import adapters.CommentListAdapter;
import bookmarks.BookmarkManager;
import comments.CommentCounter;
import bolts.Continuation;
import bolts.Task;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.customViews.ReadMoreTextView;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.GifImageView;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.utils.OfflineDbHelper;
import com.renrirel.knownuggetssdk.views.carouselView.ImageCarousel;
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

public class TextImageNuggetActivity extends NuggetDetailBase implements View.OnClickListener, NuggetLikeTracker.LikeCountListener, NuggetDetailBase.ProgressListener {
    private Toolbar toolbar;

    private ImageView thumbnailView;
    private TextView authorView;
    private TextView dateView;
    public TextView notesView;
    private ReadMoreTextView descriptionView;

    private TextView headerView;

    private RelativeLayout notesLayout;
    private RelativeLayout commentLayout;
    private RelativeLayout likeLayout;
    private RelativeLayout bookmarkLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout offlineLayout;
    private TextView likeCountView;
    private TextView commentCountView;
    private TextView shareCountView;
    private ImageCarousel imageCarousel;
    private GifImageView gifView;

    private Button acknowledgeButton;

    private ImageView bookmarkIcon;
    private ImageView commentIcon;
    private ImageView likeIcon;
    private ImageView shareIcon;
    private ImageView offlineIcon;
    private AlertDialog permissionDialog;
    private OfflineDbHelper dbHelper;

    private ListView commentList;
    private CommentListAdapter commentAdapter;
    private DatabaseReference commentsRef;
    private ChildEventListener commentListener;
    /**
     * Elapsed-realtime timestamp of the last accepted send tap; the comment send button ignores
     * taps within 2000 ms of it.
     */
    private long lastCommentClickTime = 0;
    /**
     * Set by createImagesDirectory for IMGTXT nuggets on mounted storage; saveImagesOffline builds
     * the stored image paths from it.
     */
    private String imagesDir = "";
    /**
     * Shared by the page loaders, the child listener and the adapter; after each change
     * sortComments keeps it newest first, so index 0 is the newest comment and the last index the
     * oldest.
     */
    private ArrayList<CommentListItem> comments = new ArrayList<>();
    private boolean isBookmarked;
    private boolean isFromFeed;
    private Nugget nugget;
    private User author;
    private Bundle intentExtras;
    /**
     * favState and likeState stay -1 until readExtras sets them to 1 or 0 from the Intent.
     */
    private int favState = -1;
    private int likeState = -1;
    /**
     * Like state as currently shown; set from checkIfLiked in loadBookmarkState and flipped by
     * toggleLike.
     */
    private boolean isLiked;
    private long lastLikeClickTime2 = 0;
    private long lastAcknowledgeClickTime = 0;
    /**
     * Set by acknowledge and passed on by addBookmark when the nugget has no positive feed agreed
     * time.
     */
    private boolean acknowledged = false;
    /**
     * Becomes true when a page yields fewer than ten items, which stops scroll paging; reset each
     * time the comment dialog opens.
     */
    private boolean commentsExhausted;
    /**
     * cancelHandler clears every callback queued on this handler in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * Created by loadClassification only when a classification type and a nugget key are both
     * present; released in onDestroy.
     */
    private NuggetLikeTracker classifierHelper;
    private String classificationType;
    private boolean shouldShowMicroNot = false;
    private boolean isConsumed = false;
    private boolean isScorm = false;
    private TagGroup tagGroup;
    private LinearLayout tagsLayout;

    /**
     * Must run after setContentView and before any other setup, since every later method reads
     * these fields. Only the acknowledge button and the offline toggle get this activity as click
     * listener here; the like and bookmark layouts are wired later in refreshLikes and
     * setBookMark.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(ResourceIds.toolbar);
        thumbnailView = (ImageView) findViewById(ResourceIds.thumbnailImage);
        tagsLayout = findViewById(ResourceIds.tagsLayout);
        tagGroup = findViewById(ResourceIds.tagGroup);
        offlineIcon = (ImageView) findViewById(ResourceIds.offlineIcon);
        offlineLayout = findViewById(ResourceIds.offlineLayout);
        imageCarousel = findViewById(ResourceIds.imageCarousel);
        headerView = (TextView) findViewById(ResourceIds.headerText);

        notesLayout = findViewById(ResourceIds.notesLayout);
        notesLayout.setVisibility(View.GONE);
        bookmarkLayout = findViewById(ResourceIds.bookmarkLayout);
        bookmarkIcon = (ImageView) findViewById(ResourceIds.bookmarkIcon);
        commentLayout = findViewById(ResourceIds.commentLayout);
        commentIcon = (ImageView) findViewById(ResourceIds.commentIcon);
        notesView = findViewById(ResourceIds.notesText);
        descriptionView = (ReadMoreTextView) findViewById(ResourceIds.descriptionText);
        authorView = (TextView) findViewById(ResourceIds.authorText);
        dateView = (TextView) findViewById(ResourceIds.dateText);
        likeLayout = findViewById(ResourceIds.likeLayout);
        likeIcon = (ImageView) findViewById(ResourceIds.likeIcon);
        likeCountView = (TextView) findViewById(ResourceIds.likeCountText);
        commentCountView = (TextView) findViewById(ResourceIds.commentCountText);
        shareCountView = (TextView) findViewById(ResourceIds.shareCountText);
        gifView = (GifImageView) findViewById(ResourceIds.gifView);
        acknowledgeButton = (Button) findViewById(ResourceIds.acknowledgeButton);
        acknowledgeButton.setOnClickListener(this);
        shareIcon = (ImageView) findViewById(ResourceIds.shareIcon);
        shareLayout = findViewById(ResourceIds.shareLayout);

        offlineLayout.setOnClickListener(this);
    }

    /**
     * When writing to external storage is not granted, shows a non-cancelable notice whose single
     * button closes it and continues with syncOfflineState; when granted it continues directly, so
     * the offline toggle proceeds in both cases.
     */
    private void checkStoragePermission()

    {
        if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(ResourceIds3.storagePermissionMessage);
            builder.setPositiveButton(ResourceIds3.storagePermissionOk,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // permissionDialog is assigned before show, so the field is set by the
                            // time this button can be pressed.
                            permissionDialog.cancel();
                            syncOfflineState();
                        }
                    });
            permissionDialog = builder.create();
            permissionDialog.show();
        } else {
            syncOfflineState();
        }
    }

    private void acknowledge() {
        // Ignores taps within 1000 ms of the last accepted one: a tap at 5000 ms after one at 4300
        // ms is dropped because 700 < 1000.
        if (SystemClock.elapsedRealtime() - lastAcknowledgeClickTime < 1000) {
            return;
        }
        lastAcknowledgeClickTime = SystemClock.elapsedRealtime();
        acknowledged = true;
        if (nugget != null) {
            // The button stays visible but dimmed and disabled, so it cannot be pressed again from
            // this screen.
            if (acknowledgeButton != null) {
                acknowledgeButton.setVisibility(View.VISIBLE);
                acknowledgeButton.setAlpha(0.3f);
                acknowledgeButton.setEnabled(false);
                acknowledgeButton.setClickable(false);
            }
            Helper.recordAcknowledge(this, nugget);
            try {
                // The confirmation dialog is skipped while the activity is finishing, and any
                // exception from showing it is caught and ignored after the acknowledgement has
                // already been recorded.
                if (!TextImageNuggetActivity.this.isFinishing()) {
                    AlertDialogHelper.showTitleMessageDialog(this, ResourceIds3.acknowledgeTitle, ResourceIds3.acknowledgeMessage,false, false, new AlertDialogHelper.OkCancelListener() {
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

    private void toggleLike() {
        // A 500 ms debounce: taps at 1000 ms and 1300 ms count as one.
        if (SystemClock.elapsedRealtime() - lastLikeClickTime2 < 500) {
            return;
        }
        lastLikeClickTime2 = SystemClock.elapsedRealtime();
        // Updates the icon and count at once from the number currently shown; onLikeCountChanged
        // later replaces the text with the tracker's count.
        if (isLiked) {
            isLiked = false;
            NuggetLikeTracker.requestUnlike(this, nugget);
            likeIcon.setImageResource(DrawableIds.likeInactive);
            int likes = Integer.parseInt(likeCountView.getText().toString());
            // Math.max keeps the shown count from going below zero: text 0 gives max(1, 0) - 1 =
            // 0, while text 5 gives 4.
            likeCountView.setText(Integer.toString(Math.max(1, likes) - 1));
        } else {
            isLiked = true;
            NuggetLikeTracker.requestLike(this, nugget);
            likeIcon.setImageResource(DrawableIds.likeActive);
            int likes = Integer.parseInt(likeCountView.getText().toString());
            likeCountView.setText(Integer.toString(likes + 1));
        }
    }

    /**
     * Detaches the current child listener from its reference; called before a new one is attached
     * and in onDestroy, so a single listener feeds the list.
     */
    private void removeCommentListener() {
        if (commentsRef != null && commentListener != null) {
            commentsRef.removeEventListener(commentListener);
        }
    }

    private void cancelHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Removes this activity's tracker listeners and clears the field; the null check makes
     * repeated calls harmless.
     */
    private void releaseClassifier() {
        if (classifierHelper != null) {
            classifierHelper.removeListeners();
            classifierHelper = null;
        }
    }

    /**
     * Listens for comments posted after the newest one already loaded and adds each to the shared
     * list. loadComments calls it only after the first page is in, so the start bound is known.
     */
    private void addCommentListener() {
        removeCommentListener();
        commentListener = new ChildEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each added child is wrapped in a one-element list so the same user lookup and
                // item conversion used for pages can be reused.
                Comment tempComment = dataSnapshot.getValue(Comment.class);
                final ArrayList<Comment> newComments = new ArrayList<>();
                newComments.add(tempComment);
                Helper.getCommentedUsers(getApplicationContext(), newComments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task) {
                        ArrayList<User> users = task.getResult();
                        for (CommentListItem item : Helper.getCommentListItems(newComments, users)) {
                            comments.add(item);
                        }
                        // A fresh adapter over the shared list is set on each arrival, and the
                        // list is sorted before setAdapter so the new comment appears at the top.
                        commentAdapter = new CommentListAdapter(TextImageNuggetActivity.this, 0, comments);
                        sortComments();
                        commentList.setAdapter(commentAdapter);
                        return null;
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
        };
        String orgKey = DataUtils.getOrganization(this);
        commentsRef = Helper.clientOrgRef(this)
                .child(orgKey)
                .child("comments")
                .child(nugget.getKey());
        // The start bound comes from index 0, which is the newest comment because the list is kept
        // sorted newest first.
        String lastKey = "";
        if (comments.size() > 0) {
            lastKey = comments.get(0).getComment().getKey();
        }
        Query query;
        // With no key the whole comments node is listened to. Otherwise, appending "1" puts the
        // start bound just after the newest key itself, so that comment is not delivered a second
        // time.
        if (lastKey != null && lastKey.isEmpty()) {
            query = commentsRef;
        } else {
            // Only listen for comments whose keys come after the newest one already loaded
            query = commentsRef
                    .orderByKey()
                    .startAt(comments.get(0).getComment().getKey() + "1");
        }

        // keepSynced asks the Firebase client to keep this query's data synced locally,
        // independent of attached listeners.
        query.keepSynced(true);
        query.addChildEventListener(commentListener);
    }

    /**
     * Shows a message dialog only for non-empty text and only while the activity is not finishing;
     * exceptions from showing it are caught and ignored.
     */
    protected void showMessage(String message) {
        try {
            if (!TextImageNuggetActivity.this.isFinishing()) {
                if (message != null && !message.isEmpty()) {
                    AlertDialogHelper.showMessageDialog(this, message);
                }
            }
        } catch (Exception e) {

        }
    }

    private void updateBookmarkState() {
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(this);
        if (isNetworkConnected) {
            refreshBookmarkIcon();
        } else {
            refreshBookmarkIcon();
        }
    }

    /**
     * Sets the offline icon, not the bookmark icon: saved when dbHelper holds image rows for this
     * nugget key, not saved otherwise.
     */
    private void refreshBookmarkIcon() {
        if (dbHelper != null) {
            if (dbHelper.hasImage(nugget.getKey())) {
                offlineIcon.setImageResource(DrawableIds.offlineSaved);
            } else {
                offlineIcon.setImageResource(DrawableIds.offlineNotSaved);
            }
        } else {
            // Requires initDbHelper to have run; without it the icon is left unchanged and only an
            // error is logged.
            LogHelper.logError("TextImageNuggetActivity", "dbHelper is null");
        }
    }

    /**
     * Hides the offline toggle when offline saving is reported as not allowed.
     */
    private void hideOfflineIfAllowed() {
        boolean isOffLineDownloadAllowed = KnowNuggetsSDK.getInstance().isSavingOfflineAllowed();
        if (!isOffLineDownloadAllowed) {
            offlineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the per-app image folder under external storage only for IMGTXT nuggets when storage
     * is mounted; in every other case imagesDir keeps its initial value.
     */
    private void createImagesDirectory() {
        if (isExternalStorageMounted()) {
            File mediaStorage = Environment.getExternalStorageDirectory();
            String nuggetType = intentExtras.getString("type");
            if (nuggetType != null && !nuggetType.isEmpty() && nuggetType.equalsIgnoreCase("IMGTXT")) {
                imagesDir = mediaStorage.getAbsolutePath()
                        + "/Android/data/" + getPackageName()
                        + "/Know/Images";
                // mkdirs creates any missing parent folders; its boolean result is ignored.
                new File(imagesDir).mkdirs();
            }
        }
    }

    /**
     * Turns the optional isFav and isLiked extras into flags: a missing key counts as false and
     * gives 0, true gives 1. The isBookmarked value set here is later replaced by the lookup in
     * setBookMark.
     */
    private void readExtras() {

        if (intentExtras.containsKey("isFav")) {
            if (intentExtras.getBoolean("isFav")) {
                isBookmarked = true;
                favState = 1;
            } else {
                isBookmarked = false;
                favState = 0;
            }
        } else {
            isBookmarked = false;
            favState = 0;
        }

        if (intentExtras.containsKey("isLiked")) {
            if (intentExtras.getBoolean("isLiked")) {
                likeState = 1;
            } else {
                likeState = 0;
            }
        } else {
            likeState = 0;
        }

    }

    /**
     * Loads the like state, not the bookmark state. onSuccess runs the continuation only when
     * checkIfLiked succeeds, then sets isLiked and the like icon; the local isLiked shadows the
     * field, hence the qualified assignment.
     */
    private void loadBookmarkState() {
        NuggetLikeTracker.checkIfLiked(this, nugget).onSuccess(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                Boolean isLiked = task.getResult();
                if (isLiked) {
                    TextImageNuggetActivity.this.isLiked = true;
                    likeIcon.setImageResource(DrawableIds.likeActive);
                } else {
                    TextImageNuggetActivity.this.isLiked = false;
                    likeIcon.setImageResource(DrawableIds.likeInactive);
                }
                return null;
            }
        });
    }

    /**
     * Makes the notes text visible and fills it through setTextNotes, which hands this.notesView
     * to the base class.
     */
    private void showNotes() {
        notesView.setVisibility(View.VISIBLE);
        setTextNotes(notesView);
    }

    /**
     * A missing classificationType extra defaults to empty, which skips the tracker. With a type
     * and a non-empty key, the tracker reports back through this activity's LikeCountListener
     * callbacks.
     */
    private void loadClassification() {
        classificationType = intentExtras.getString("classificationType", "");
        if (!classificationType.isEmpty() && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            classifierHelper = new NuggetLikeTracker();
            classifierHelper.setListener(this);
            classifierHelper.startListening(this, classificationType, nugget.getKey());
        }

    }

    /**
     * For SCORM nuggets, hides the notes, comment, like, bookmark and offline controls and the
     * scorm tab when the layout has one. onCreate runs this after the show methods, so these
     * hidden states override visibility set earlier.
     */
    private void hideForScorm() {
        if (nugget != null && nugget.isIsScorm()) {
            isScorm = nugget.isIsScorm();
            notesLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            likeLayout.setVisibility(View.GONE);
            bookmarkLayout.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.GONE);
            if (findViewById(ResourceIds.scormTab) != null) {
                findViewById(ResourceIds.scormTab).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the tag group only for a non-null, non-empty tag list; otherwise the whole tags
     * section is hidden.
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
     * When the thumbnail URL is empty and an author was passed, the author's avatar is used
     * instead; if no usable URL remains, the default image is shown.
     */
    private void showThumbnail() {
        thumbnailView.setVisibility(View.VISIBLE);
        String imageUrl = nugget.getThumbnail();
        if (imageUrl.equals("") && author != null) {
            imageUrl = author.getAvatar();
        }
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The cast relies on the layout's thumbnail view being a SimpleDraweeView.
            ImageLoaderUtils.loadImage((SimpleDraweeView) thumbnailView, imageUrl);
        } else {
            ImageLoaderUtils.setDefaultResourceImage(thumbnailView);
        }

    }

    /**
     * Installs the toolbar as the action bar with a custom back arrow and no title; skipped when
     * the layout has no toolbar.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            Drawable upArrow = getResources().getDrawable(DrawableIds.backArrow);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    /**
     * Logs a SELECT_CONTENT event with the nugget type as category and its name as item name. It
     * then enables collection, sets the session timeout to 1000000 ms and uses the nugget key as
     * the analytics user id.
     */
    private void logSelectContent() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, nugget.getType());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, nugget.getName());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setSessionTimeoutDuration(1000000);
        firebaseAnalytics.setUserId(nugget.getKey());
    }

    private void initDbHelper() {
        dbHelper = new OfflineDbHelper(this);
    }

    /**
     * This screen has no parent nugget, so the base class receives null.
     */
    @Override
    protected Nugget getParentNugget() {
        return null;
    }

    /**
     * After the base work, wires the like layout to onClick and loads whether the user already
     * likes the nugget.
     */
    @Override
    public void refreshLikes() {
        super.refreshLikes();
        likeLayout.setOnClickListener(this);
        loadBookmarkState();
    }

    @Override
    public void onProgressComplete() {

    }

    /**
     * Picks the display by the first image alone. If its content type does not contain gif
     * (case-insensitive), every image goes to the carousel; otherwise only the first image is
     * shown in the GIF view. For example, image/jpeg first gives a carousel of all images, while
     * image/GIF first gives a single GIF even if later ones are JPEGs.
     */
    public void showImages() {
        if (nugget.getPayload().getImages() != null && !nugget.getPayload()
                .getImages().isEmpty() && !nugget
                .getPayload()
                .getImages()
                .get(0)
                .getContentType().toLowerCase().contains("gif")) {
            imageCarousel.setVisibility(View.VISIBLE);
            ImageListener imageListener = new ImageListener() {
                @Override
                public void setImageForPosition(final int position, ImageView imageView, FrameLayout layout) {
                    try {
                        ImageLoaderUtils.loadImage(
                                (SimpleDraweeView) imageView,
                                nugget.getPayload().getImages().get(position).getUrl());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setAdjustViewBounds(true);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opening the full-screen viewer records a slideshow event with index
                            // 0, then passes every image URL, the tapped position as POS and the
                            // download flag.
                            Helper.recordSlideshowOpenEvent(getApplicationContext(),
                                    nugget.getKey(), 0);
                            Intent i = new Intent(TextImageNuggetActivity.this, CarouselActivity.class);
                            i.putExtra("nuggetId", nugget.getKey());
                            ArrayList<String> urls = new ArrayList<>();
                            for (ImageItem imageItem : nugget.getPayload().getImages()) {
                                urls.add(imageItem.getUrl());
                            }
                            i.putExtra("POS", position);
                            i.putStringArrayListExtra("urls", urls);
                            i.putExtra("disableDownload", nugget.isDisableDownload());
                            startActivity(i);
                        }
                    });
                }

                @Override
                public void rotateImage(int position, float rotation, ImageView imageView) {

                }

                @Override
                public void downloadImage(int position, ImageView imageView) {

                }
            };
            imageCarousel.setHideRotateTool(true);
            imageCarousel.setImageListener(imageListener);
            imageCarousel.hideDownLoad(nugget.isDisableDownload());
            // The page count equals the number of images, starting at page 0.
            imageCarousel.setPageCount(nugget.getPayload().getImages().size(), 0);
        } else {
            imageCarousel.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            String url = nugget.getPayload().getImages().get(0).getUrl();
            if (url != null && !url.isEmpty()) {
                gifView.loadGif(nugget
                        .getPayload()
                        .getImages()
                        .get(0)
                        .getUrl(), this);
            }
        }
    }

    /**
     * Shows the count only when both the SDK and the nugget allow comments; otherwise the comment
     * layout is hidden. The count starts from the nugget's own value and is replaced by
     * CommentCounter's value when that is nonzero: nugget 4.0 with counter 6.0 shows 6, with
     * counter 0 it shows 4. The icon turns active from the nugget's own count only.
     */
    public void showCommentCount() {
        if (KnowNuggetsSDK.getInstance().isCommentingAllowed() && nugget.getPreferences().isAllowComments()) {
            // elapsedTime holds the displayed comment count; the send handler in showCommentDialog
            // increments it.
            elapsedTime = Math.round(nugget.getComments());

            double finalNuggetCommentCount = CommentCounter.INSTANCE.getCommentCount(nugget);
            if (!(finalNuggetCommentCount == 0)) {
                elapsedTime = Math.round(CommentCounter.INSTANCE.getCommentCount(nugget));
            }
            commentCountView.setText(Long.toString(elapsedTime));
            if (Math.round(nugget.getComments()) > 0) {
                commentIcon.setImageResource(DrawableIds.commentActive);
            }
        } else {
            commentLayout.setVisibility(View.GONE);
        }
        // The click listener is attached even when the layout has just been hidden.
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });
    }

    @Override
    protected Context getHostContext() {
        return this;
    }

    /**
     * Takes the image path only when the payload has a non-empty image list, hiding the thumbnail
     * for it; each null or empty step falls back to showThumbnail.
     */
    public void showMedia() {
        if (nugget != null){
            if (nugget.getPayload() != null){
                if (nugget.getPayload().getImages() != null){
                    if (!nugget.getPayload().getImages().isEmpty()){
                        thumbnailView.setVisibility(View.GONE);
                        showImages();
                    }else{
                        showThumbnail();
                    }
                }else{
                    showThumbnail();
                }
            }else{
                showThumbnail();
            }
        }else{
            showThumbnail();
        }
    }

    /**
     * Collapses the name to three lines with Show More and Show Less toggles, and a tap opens it
     * in full in a dialog. The date shows time since the feed creation time when that is positive,
     * otherwise since the nugget's creation time.
     */
    public void showHeader() {
        descriptionView.setShowingLine(3);
        descriptionView.setShowMoreText("Show More");
        descriptionView.setShowLessText("Show Less");
        descriptionView.setText(nugget.getName());

        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(nugget.getName());
            }
        });

        if (nugget.getAuthorName() != null && !nugget.getAuthorName().isEmpty()) {
            authorView.setText(nugget.getAuthorName());
        } else {

            authorView.setText(ResourceIds3.defaultAuthorName);
        }
        if (nugget.getFeedCreatedAt() > 0) {
            dateView.setText(TimeAgo.getTimeAgo(this, nugget.getFeedCreatedAt()));
        } else {
            dateView.setText(TimeAgo.getTimeAgo(this, nugget.getCreatedAt()));
        }
    }

    /**
     * Each opening builds a new full-screen dialog, points commentList at its list and reloads
     * comments from the start, so the field refers to the most recently opened dialog.
     */
    void showCommentDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(ResourceIds2.commentDialog);
        View root2 = dialog.findViewById(ResourceIds.commentDialogRoot);
        setupCommentsHeader(root2);
        final EditText commentInput = (EditText) dialog.findViewById(ResourceIds.commentInput);
        ImageView sendButton = (ImageView) dialog.findViewById(ResourceIds.commentSendButton);
        commentList = (ListView) dialog.findViewById(ResourceIds.commentList);
        loadComments();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 2000 ms debounce is checked before the empty-text check, so even an empty
                // tap starts a new window.
                final String commentText = commentInput.getText().toString();
                if (SystemClock.elapsedRealtime() - lastCommentClickTime < 2000) {
                    return;
                }
                lastCommentClickTime = SystemClock.elapsedRealtime();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                }
                // Only trimmed, non-empty text is posted. The count is raised locally at once and
                // handed to CommentCounter, whose value showCommentCount prefers when it is
                // nonzero.
                if (!commentText.trim().equals("")) {
                    commentInput.setText("");
                    elapsedTime++;
                    commentCountView.setText(Long.toString(elapsedTime));
                    nugget.setComments(elapsedTime);
                    CommentCounter.INSTANCE.saveCommentCount(nugget);

                    Helper.postComment(getApplicationContext(),
                            nugget, commentText.trim());

                } else {
                    showToast(ResourceIds3.emptyCommentMessage);
                }

            }
        });
        // On every scroll-state change, the total count is captured and checked 500 ms later.
        // Paging happens only if the last row is visible by then and the list is non-empty and
        // not exhausted.
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                final int totalItemCount = commentList.getCount();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (commentList.getLastVisiblePosition() >= totalItemCount - 1 && !commentsExhausted && !comments.isEmpty()) {
                            loadMoreComments();
                        }
                    }
                }, 500);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Paging is re-enabled for each newly opened dialog.
        commentsExhausted = false;
        dialog.show();

    }


    /**
     * Shows the notes as HTML in a full-screen dialog, turning each newline into a line break,
     * under the nugget name as title.
     */
    void showNotesDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(ResourceIds2.notesDialog);
        TextView title = (TextView) dialog.findViewById(ResourceIds.notesDialogTitle);
        WebView notesWeb = (WebView) dialog.findViewById(ResourceIds.notesWebView);
        title.setText(nugget.getName());
        notesWeb.loadDataWithBaseURL(null, nugget.getNotes().replace("\n", "<br>"),
                "text/html", "utf-8", null);
        dialog.show();

    }

    /**
     * A positive feed agreed time is passed along with false; otherwise 0 is passed together with
     * the acknowledged flag. The icon and isBookmarked change without waiting for BookmarkManager.
     */
    @Override
    public void addBookmark() {
        if (this.nugget.getFeedAgreedAt() > 0) {
            BookmarkManager.addBookmark(this, nugget, nugget.getFeedAgreedAt(), false);
        } else {
            if (acknowledged){
                BookmarkManager.addBookmark(this, nugget, 0, acknowledged);
            }else {
                BookmarkManager.addBookmark(this, nugget, 0, false);
            }
        }
        bookmarkIcon.setImageResource(DrawableIds.bookmarkActive);
        isBookmarked = true;
    }

    /**
     * Equal creation times compare as 0, and Collections.sort is stable, so such comments keep
     * their insertion order. Example: times 5, 9, 7 sort to 9, 7, 5.
     */
    public void sortComments() {

        // Newest comments first
        Collections.sort(comments, new Comparator<CommentListItem>() {
            @Override
            public int compare(final CommentListItem object1, final CommentListItem object2) {
                if (object1.getComment().getCreatedAt() == object2.getComment().getCreatedAt()) {
                    return 0;
                } else if (object1.getComment().getCreatedAt() < object2.getComment().getCreatedAt()) {
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * Acts as a toggle keyed by the nugget key. If rows exist, the icon switches to not saved,
     * each stored local file that exists is deleted and the rows are removed. If none exist and
     * the type extra is IMGTXT with images, the icon switches to saved and one path under
     * imagesDir, named by the image filename, is inserted per image with a non-empty URL.
     */
    public void saveImagesOffline() {
        if (dbHelper != null && nugget != null) {
            if (dbHelper.hasImage(nugget.getKey())) {
                offlineIcon.setImageResource(DrawableIds.offlineNotSaved);
                List<String> paths = dbHelper.getImageLocalUrls(nugget.getKey());
                for (String span : paths) {
                    File file = new File(span);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                dbHelper.removeImage(nugget.getKey());
            } else {
                String type = intentExtras.getString("type");
                if (type != null && !type.isEmpty() && type.equalsIgnoreCase("IMGTXT")) {
                    if (nugget.getPayload() != null && nugget.getPayload().getImages() != null && !nugget.getPayload().getImages().isEmpty()) {
                        offlineIcon.setImageResource(DrawableIds.offlineSaved);
                        for (ImageItem imageItem : nugget.getPayload().getImages()) {
                            if (imageItem != null && imageItem.getUrl() != null && !imageItem.getUrl().isEmpty()) {
                                dbHelper.insertImage(nugget.getKey(), imagesDir + File.separator + imageItem.getFilename());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles on isBookmarked, which setBookMark fills from the stored state before enabling the
     * layout.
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
     * Routes clicks by view id; only views registered with this activity as listener reach it, and
     * other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.offlineLayout) {
            checkStoragePermission();
        } else if (v.getId() == ResourceIds.commentIcon) {
            showCommentDialog();
        } else if (v.getId() == ResourceIds.notesLayout) {
            showNotesDialog();
        } else if (v.getId() == ResourceIds.likeLayout) {
            toggleLike();
        } else if (v.getId() == ResourceIds.bookmarkLayout) {
            onBookmarkLayoutClicked();
        } else if (v.getId() == ResourceIds.acknowledgeButton) {
            acknowledge();
        }

    }

    /**
     * Called by the tracker. The icon reflects whether the count is positive, and the value is
     * rounded before display, so 2.6 shows as 3.
     */
    @Override
    public void onCommentCountChanged(Double commentCount) {
        if (commentCount > 0) {
            commentIcon.setImageResource(DrawableIds.commentActive);
        } else {
            commentIcon.setImageResource(DrawableIds.commentInactive);
        }
        try {
            String s = String.valueOf(Math.round(commentCount));
            commentCountView.setText(s);
        } catch (Exception e) {

        }
    }

    /**
     * Order matters. Views are bound right after setContentView, and the activity finishes early
     * when there are no extras or no nugget, so later steps can read nugget. initDbHelper precedes
     * updateBookmarkState and any offline toggle, and hideForScorm runs after the show methods so
     * its hidden states are final.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applyWindowStyle(getWindow());
        setContentView(ResourceIds2.textImageNuggetActivity);
        initViews();
        setupToolbar();
        Bundle extras = getIntent().getExtras();
        intentExtras = extras;

        if (extras != null) {
            nugget = (Nugget) extras.getSerializable("nugget");
            // author may be absent; showThumbnail then keeps the nugget thumbnail or falls back to
            // the default image.
            author = (User) intentExtras.getSerializable("author");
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
        refreshLikes();
        bindViewsFromActivity();
        completeNugget();
        loadClassification();
        logSelectContent();
        updateAckState();
        readExtras();
        initDbHelper();
        showMedia();
        showTags();
        showNotes();
        hideOfflineIfAllowed();
        createImagesDirectory();
        updateBookmarkState();
        showHeader();
        showCommentCount();
        setBookMark();
        setPdfAttachment();
        hideForScorm();
        courseRedirect();

    }

    /**
     * Releases what onCreate and the comment dialog started: the count tracker, the comments child
     * listener and the callbacks queued on handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseClassifier();
        removeCommentListener();
        cancelHandler();
    }


    /**
     * A zero count forces the inactive icon even when isLiked is true; otherwise the icon follows
     * isLiked. The count is rounded for display, so 3.0 shows as 3.
     */
    @Override
    public void onLikeCountChanged(Double likeCount) {

        if (likeCount == 0) {
            likeIcon.setImageResource(DrawableIds.likeInactive);
        } else if (isLiked) {
            likeIcon.setImageResource(DrawableIds.likeActive);
        } else {
            likeIcon.setImageResource(DrawableIds.likeInactive);
        }
        try {
            String s = String.valueOf(Math.round(likeCount));
            likeCountView.setText(s);
        } catch (Exception e) {

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors addBookmark: the icon and flag change right after BookmarkManager is asked to remove
     * the bookmark.
     */
    @Override
    public void removeBookmark() {
        BookmarkManager.removeBookmark(this, nugget);
        bookmarkIcon.setImageResource(DrawableIds.bookmarkInactive);
        isBookmarked = false;
    }

    /**
     * The layout stays disabled until the stored bookmark state arrives, so
     * onBookmarkLayoutClicked does not toggle from an unknown state; the continuation runs only
     * when the lookup succeeds.
     */
    @Override
    public void setBookMark() {
        bookmarkLayout.setEnabled(false);
        bookmarkLayout.setOnClickListener(this);
        BookmarkManager.isBookmarked(this, nugget).onSuccess(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                bookmarkLayout.setEnabled(true);
                if (task.getResult()) {
                    bookmarkIcon.setImageResource(DrawableIds.bookmarkActive);
                    isBookmarked = true;
                } else {
                    bookmarkIcon.setImageResource(DrawableIds.bookmarkInactive);
                    isBookmarked = false;
                }
                return null;
            }
        });
    }

    /**
     * Passes this activity's notesView to the base method, whatever view the caller gives.
     */
    @Override
    public void setTextNotes(TextView notesView) {
        super.setTextNotes(this.notesView);
    }

    @Override
    protected Nugget getNugget() {
        return nugget;
    }

    /**
     * True only for the MEDIA_MOUNTED state, so read-only or removed storage returns false.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Clears the shared list, fetches a first page of up to ten comments with cursor 0 and looks
     * up their authors. Only then does it attach the live listener, so the listener can start
     * after the newest loaded key.
     */
    public void loadComments() {
        comments.clear();
        Helper.getComments(this, nugget.getKey(), 10, 0).continueWith(new Continuation<ArrayList<Comment>, Object>() {
            @Override
            public Object then(Task<ArrayList<Comment>> task) {
                // This local comments shadows the field; the field is reached through
                // TextImageNuggetActivity.this.
                final ArrayList<Comment> comments = task.getResult();
                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task) {
                        // With no users returned nothing is added, but the live listener is still
                        // attached below.
                        if (task.getResult().size() != 0) {
                            ArrayList<User> users = task.getResult();
                            // A page shorter than ten items means no older comments remain to page
                            // in.
                            if (Helper.getCommentListItems(comments, users).size() < 10) {
                                commentsExhausted = true;
                            }
                            for (CommentListItem item : Helper.getCommentListItems(comments, users)) {
                                // contains skips items already in the list, relying on
                                // CommentListItem's equals.
                                if (!TextImageNuggetActivity.this.comments.contains(item)) {
                                    TextImageNuggetActivity.this.comments.add(item);
                                }
                            }
                            commentAdapter = new CommentListAdapter(TextImageNuggetActivity.this, 0, TextImageNuggetActivity.this.comments);
                            sortComments();
                            commentList.setAdapter(commentAdapter);

                        }
                        addCommentListener();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * Requests the next ten comments, using the creation time of the last item (the oldest after
     * sorting) as the cursor. The scroll check ensures the list is non-empty, and a non-empty list
     * means loadComments or the listener has already created the adapter.
     */
    public void loadMoreComments() {
        String key = nugget.getKey();
        Helper.getComments(this, key, 10, comments.get(comments.size() - 1).getComment().getCreatedAt())
                .continueWith(new Continuation<ArrayList<Comment>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<Comment>> task) {
                        final ArrayList<Comment> comments = task.getResult();
                        // Drops fetched comments whose creation time equals that of the oldest
                        // loaded one, so a comment matching the cursor time is not added twice.
                        for (int i = 0; i < comments.size(); i++) {
                            if (comments.get(i).getCreatedAt() == TextImageNuggetActivity.this.comments.get(TextImageNuggetActivity.this.comments.size() - 1).getComment().getCreatedAt()) {
                                comments.remove(i);
                            }
                        }

                        Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                            @Override
                            public Object then(Task<ArrayList<User>> task) {
                                ArrayList<User> users = task.getResult();
                                if (Helper.getCommentListItems(comments, users).size() < 10) {
                                    commentsExhausted = true;
                                }
                                for (CommentListItem item : Helper.getCommentListItems(comments, users)) {
                                    TextImageNuggetActivity.this.comments.add(item);
                                }
                                // Reuses the existing adapter; notifyDataSetChanged refreshes it
                                // after the shared list grows and is resorted.
                                sortComments();
                                commentAdapter.notifyDataSetChanged();
                                return null;
                            }
                        });
                        return null;
                    }
                });
    }

    @Override
    protected ProgressListener getProgressListener() {
        return this;
    }

    /**
     * hasImage is read before saveImagesOffline flips the stored state, so the saved-offline count
     * is decremented when un-saving and incremented when saving; swapping the two steps would
     * invert them.
     */
    public void syncOfflineState() {
        if (dbHelper.hasImage(nugget.getKey())) {
            Helper.decrementSavedOfflineCount(getApplicationContext(), nugget.getKey());
        } else {
            Helper.incrementSavedOfflineCount(getApplicationContext(), nugget.getKey());
        }
        saveImagesOffline();
    }

}

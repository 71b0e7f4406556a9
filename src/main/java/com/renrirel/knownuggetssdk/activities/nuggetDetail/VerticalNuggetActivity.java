/*
 * Shows a nugget as an image carousel with like, comment and download controls, per-image audio
 * and, for SCORM nuggets, tappable hot spots. initViews reads the intent extras; images load in
 * onCreate for non-SCORM nuggets and also from onProgressComplete. loadNuggetImages builds
 * index-aligned image, audio and hot spot lists for setupCarousel, whose page callback loads each
 * image, plays its audio and records it for saving. SCORM pages go through ImageLoadCallback,
 * HotSpotLayoutTask and HotSpotClickListener, which share fields through the static accessors. The
 * comment dialog loads a first page, listens for newer comments and pages in older ones, all into
 * commentItems.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import listeners.HotSpotListener;

import com.google.android.exoplayer2.util.Util;

import com.facebook.drawee.drawable.ScalingUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import adapters.CommentListAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.AttrIds;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.customViews.HotSpotView;
import com.renrirel.knownuggetssdk.customViews.fresco.FrescoImageView;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.HotSpot;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.utils.VideoCacheManager;
import com.renrirel.knownuggetssdk.utils.MediaSaver;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.carouselView.ImageCarousel;
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import comments.CommentCounter;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.google.android.exoplayer2.DefaultRenderersFactory;

@Instrumented
public class VerticalNuggetActivity extends NuggetDetailBase implements NuggetLikeTracker.LikeCountListener, View.OnClickListener, NuggetDetailBase.ProgressListener {

    RelativeLayout commentLayout;
    TextView likeCountView;
    TextView likeLabel;
    TextView commentCountView;
    TextView titleView;
    ImageCarousel imageCarousel;
    ImageView likeIcon;
    ImageView commentIcon;
    RelativeLayout downloadLayout;
    RelativeLayout containerLayout;
    private String classificationType;

    Bundle intentExtras;
    Nugget nugget;
    Nugget playlistNugget;
    /**
     * Stays -1 until initViews sets it: 1 when the "isLiked" extra is true, otherwise 0, including
     * when the extra is absent. Like toggling itself works on isLiked.
     */
    int likeState = -1;
    boolean wasLiked = false;
    /**
     * Seeded in onCreate from the nugget's rounded comment count and possibly replaced by the
     * stored CommentCounter value in setupCommentCount. The send button writes it back to the
     * nugget.
     */
    private long commentCount = 0;
    private NuggetLikeTracker likeTracker;
    private boolean isFromFeed;
    private ListView commentsListView;
    CommentListAdapter commentAdapter;
    private long lastLikeClickTime = 0;
    /**
     * CommentListItem list shared by the dialog loaders and kept newest first by sortComments.
     * Index 0 anchors the listenForComments query, and the last item is the paging cursor for
     * loadMoreComments.
     */
    ArrayList commentItems = new ArrayList();

    private View bookmarkIcon;
    private TextView commentIconView;
    /**
     * Set when the "Count" extra is present; onBackPressed then also finishes the playlist screen.
     */
    boolean hasCommentCount = false;
    private boolean isConsumed = false;
    boolean isFromCourse;
    private TextView progressSeekBar;
    LinearLayout footerLayout;
    /**
     * Number of images, set by loadNuggetImages; HotSpotClickListener completes the nugget when
     * the carousel's swipe count reaches it.
     */
    private int totalImageCount = -1;
    private boolean isScorm = false;
    private com.google.firebase.database.ChildEventListener commentListener;

    LinearLayout headerLayout;

    private boolean isActive = true;
    private String pendingText = "";
    private boolean isLoading = false;
    private Handler handler = new Handler();
    private boolean showMicroNotification = false;
    private boolean isCompleted = false;
    /**
     * Carousel looked up in setupCarousel; it is null before then, and HotSpotClickListener checks
     * for that.
     */
    private ImageCarousel carouselView;
    /**
     * Current hot spot overlay and its listener, replaced through the static setters on every
     * HotSpotLayoutTask run.
     */
    private HotSpotView hotSpotView;
    private HotSpotListener hotSpotListener;
    /**
     * Player for the current page's audio. playAudio releases the old player before building a new
     * one, and onDestroy releases the last one.
     */
    private SimpleExoPlayer audioPlayer;
    /**
     * elapsedRealtime of the last accepted send, used for the 2 second throttle in the comment
     * dialog.
     */
    private long lastCommentTime = 0L;
    /**
     * Counts every send tap, including throttled and empty ones, because it is incremented before
     * those checks. On dismiss it is added to the nugget's comment count; for example, 3 comments
     * and 2 taps show 5.
     */
    int commentAttempts = 0;

    /**
     * Passing null removes every pending callback and message on this handler.
     */
    private void removeHandlerCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Nulling the tracker after removing its listeners makes any later call do nothing.
     */
    private void releaseLikeTracker() {
        if (likeTracker != null) {
            likeTracker.removeListeners();
            likeTracker = null;
        }
    }

    /**
     * Picks the enter and exit animations from the playlist's navigation direction. With no
     * playlist instance, or neither direction set, the default transition stays, and any exception
     * is ignored. onCreate calls it right after super.onCreate.
     */
    private void applyTransition() {
        try {
            if (PlaylistActivity.instance != null) {
                if (PlaylistActivity.instance.isMovingForward()) {
                    overridePendingTransition(AttrIds.forwardEnter, AttrIds.forwardExit);

                } else if (PlaylistActivity.instance.isMovingBackward()) {
                    overridePendingTransition(AttrIds.backwardEnter, AttrIds.backwardExit);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds three lists with one entry per image, so index i in each list refers to the same
     * page. Missing audio becomes an empty string and missing hot spots an empty list. For images
     * A (with audio a) and B (without), the URL list is [A, B] and the audio list is [a, empty].
     * With no images, the screen shows a toast and finishes.
     */
    private void loadNuggetImages() {
        if (nugget != null && nugget.getPayload() != null
                && nugget.getPayload().getImages() != null
                && !nugget.getPayload().getImages().isEmpty()) {
            ArrayList urlList = new ArrayList();
            ArrayList audioUrlList = new ArrayList();
            ArrayList hotSpotList = new ArrayList();
            for (ImageItem imageItem : nugget.getPayload().getImages()) {
                urlList.add(imageItem.getUrl());
                if (imageItem.getAudioUrl() != null && !imageItem.getAudioUrl().isEmpty()) {
                    audioUrlList.add(imageItem.getAudioUrl());
                    // Audio is prefetched as soon as it is found, before the carousel asks for
                    // that page.
                    VideoCacheManager.prefetchVideo(imageItem.getAudioUrl(), getApplicationContext(), "courseScormData");
                } else {
                    audioUrlList.add("");
                }
                if (imageItem.getHotspots() != null) {
                    hotSpotList.add(imageItem.getHotspots());
                } else {
                    hotSpotList.add(new ArrayList());
                }
            }
            totalImageCount = urlList.size();
            setupCarousel(urlList, hotSpotList, audioUrlList);
        } else {
            showToast(StringIds.noImagesFound);
            finish();
        }
    }

    /**
     * Sets both listeners: the comment layout opens the dialog, and the download layout calls
     * onSaveClicked through onDownloadClicked. When the nugget disables downloads, the download
     * layout is hidden, but its listener is still set.
     */
    private void setupDownloadButton() {
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });

        if (getNugget() != null && getNugget().isDisableDownload()) {
            if (downloadLayout != null)
                downloadLayout.setVisibility(View.GONE);
        } else {
            if (downloadLayout != null)
                downloadLayout.setVisibility(View.VISIBLE);
        }
        final VerticalNuggetActivity activity = VerticalNuggetActivity.this;
        downloadLayout.setOnClickListener(view -> activity.onDownloadClicked(view));


    }

    /**
     * Needs the content view already set. The views used by refreshLikes, initLikeTracker and
     * setupDownloadButton are looked up before those calls. When "is_from_course" is true, both
     * the "nugget" and "pl_nugget" extras must be present, since both are used directly.
     */
    private void initViews() {
        imageCarousel = findViewById(ResourceIds.imageCarousel);

        // The activity must be started with extras, because they are read without a null check.
        intentExtras = getIntent().getExtras();
        nugget = (Nugget) intentExtras.getSerializable("nugget");
        playlistNugget = (Nugget) intentExtras.getSerializable("pl_nugget");
        isFromFeed = intentExtras.getBoolean("isFromFeed", false);
        wasLiked = intentExtras.getBoolean("isLiked");
        showMicroNotification = intentExtras.getBoolean("shouldShowMicroNot", false);
        isConsumed = intentExtras.getBoolean("isConsumed", false);
        isFromCourse = intentExtras.getBoolean("is_from_course", false);

        headerLayout = findViewById(ResourceIds.headerLayout);
        containerLayout = findViewById(ResourceIds.containerLayout);
        likeCountView = findViewById(ResourceIds.likeCount);
        likeLabel = findViewById(ResourceIds.likeLabel);
        commentCountView = findViewById(ResourceIds.commentCount);
        titleView = findViewById(ResourceIds.title);
        likeIcon = findViewById(ResourceIds.likeIcon);
        findViewById(ResourceIds.likeButton).setOnClickListener(this);
        commentLayout = findViewById(ResourceIds.commentLayout);
        commentIcon = findViewById(ResourceIds.commentIcon);
        downloadLayout = findViewById(ResourceIds.downloadLayout);
        footerLayout = findViewById(ResourceIds.footerLayout);
        if (nugget != null) {
            isScorm = nugget.isIsScorm();
        }

        if (isFromCourse) {
            nugget.setCourseId(playlistNugget.getKey());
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

        refreshLikes();
        initLikeTracker();
        setupDownloadButton();
        imageCarousel.hideRotationDonwloadController();


        bookmarkIcon = findViewById(ResourceIds.bookmarkIcon);
        commentIconView = findViewById(ResourceIds.commentIconView);
        progressSeekBar = findViewById(ResourceIds.progressSeekBar);

        if (intentExtras.containsKey("Count")) {
            hasCommentCount = true;

        }

        if (isScorm) {
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Course nuggets keep the comment button but disable and dim it. Otherwise, both the SDK and
     * the nugget must allow comments, or the button is removed. When the rounded nugget count is
     * positive, a nonzero stored CommentCounter value takes precedence: nugget 4.0 and stored 6.0
     * show 6. A rounded count of 0 hides the number without checking the stored value.
     */
    private void setupCommentCount() {
        if (isFromCourse) {
            if (commentLayout != null) {
                commentLayout.setEnabled(false);
                commentLayout.setAlpha(0.5f);
            }
        } else if (KnowNuggetsSDK.getInstance().isCommentingAllowed() &&
                nugget.getPreferences().isAllowComments()) {
            if (Math.round(nugget.getComments()) > 0) {
                commentCount = Math.round(nugget.getComments());
                if (CommentCounter.INSTANCE.getCommentCount(nugget) != 0d) {
                    commentCount = Math.round(CommentCounter.INSTANCE.getCommentCount(nugget));
                }

                commentCountView.setText(Long.toString(commentCount));
                commentIcon.setImageResource(DrawableIds.commentIcon);
            } else {
                commentCountView.setVisibility(View.INVISIBLE);
            }
        } else {
            commentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * URL of the page last bound by the carousel; onSaveClicked saves this one.
     */
    private String savedImageUrl;

    /**
     * Without storage permission, only the permission dialog is shown and nothing is saved. URLs
     * containing "base64" are treated as inline data. Everything after the first comma is decoded
     * and written as a timestamped .jpg under the external Downloads/Know folder; with no comma,
     * indexOf gives -1, so the whole string is decoded. Failures are only printed. Other URLs go
     * to MediaSaver, and a null URL does nothing.
     */
    private void saveImage(Context context, String imageUrl) {
        if (PermissionDialogHelper.checkStoragePermission(context)) {
            if (imageUrl != null && imageUrl.contains("base64")) {
                String fileName = "/" + Environment.DIRECTORY_DOWNLOADS + "/Know/image" + System.currentTimeMillis() + ".jpg";
                try {
                    // If a file with the same timestamped name exists, it is deleted first, and
                    // mkdirs creates the Know folder when it is missing.
                    File directory = new File(Environment.getExternalStorageDirectory() + fileName);
                    if (directory.exists()) {
                        directory.delete();
                    }
                    directory.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(directory);
                    byte[] decodedString = Base64.decode(imageUrl.substring(imageUrl.indexOf(",") + 1), Base64.DEFAULT);
                    out.write(decodedString);
                    out.close();
                    Toast.makeText(context, StringIds.imageSaved, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (imageUrl != null) {
                MediaSaver.downloadImage(context, imageUrl);

                Toast.makeText(context, StringIds.downloadStarted, Toast.LENGTH_SHORT).show();
            }
        } else {
            new PermissionDialogHelper.Builder(context).setStoragePermission(true).build()
                    .showPermissionAlertDialog(context, context.getString(StringIds.storagePermissionRequired));
        }
    }

    /**
     * FIT_CENTER matches the fit-and-center math in HotSpotLayoutTask, which assumes the image is
     * scaled to fit inside the view, so the two must change together. The view must be a
     * SimpleDraweeView. The ImageLoadCallback starts the hot spot layout once the final image is
     * set.
     */
    private void loadCarouselImage(String imageUrl, ArrayList hotSpots, final ImageView view, final FrameLayout container) {

        // Fresh HotSpot objects are built on each page load, so the in-place scaling in
        // HotSpotLayoutTask starts from raw coordinates.
        ArrayList hotSpotModalList = buildHotSpots(hotSpots);

        SimpleDraweeView draweeView=(SimpleDraweeView) view;
        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();

        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        Uri uri = Uri.parse(imageUrl);
        ImageLoadCallback controllerListener=new ImageLoadCallback(VerticalNuggetActivity.this, view, hotSpotModalList, container);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        draweeView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri).setControllerListener(controllerListener)
                .setImageRequest(request).build());

    }

    /**
     * Removes any earlier listener first, so only one listener is live for the dialog. Each added
     * child is wrapped in a one-item list and its user is resolved. The item is added only if
     * commentItems does not already contain it, and then the adapter is rebuilt on the sorted
     * list. Changes, removals, moves and cancellation are ignored.
     */
    private void listenForComments() {
        removeCommentListener();
        commentListener = new com.google.firebase.database.ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Comment comment = dataSnapshot.getValue(Comment.class);
                ArrayList comments = new ArrayList();
                comments.add(comment);
                Helper.getCommentedUsers(getApplicationContext(), comments).onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        ArrayList users = (ArrayList) task.getResult();
                        ArrayList items = Helper.getCommentListItems(comments, users);
                        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                            CommentListItem item = (CommentListItem) iterator.next();
                            if (!commentItems.contains(item)) {
                                commentItems.add(item);
                            }
                        }
                        commentAdapter = new CommentListAdapter(VerticalNuggetActivity.this, 0, commentItems);
                        sortComments();
                        commentsListView.setAdapter(commentAdapter);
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
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            }
        };
        String organization = DataUtils.getOrganization(this);
        // The query below relies on commentItems being newest first. With loaded items, it starts
        // at the newest key with "1" appended: key k5 gives startAt("k51"), which sorts after k5,
        // so that comment is not delivered again. An empty newest key, or no items, listens to the
        // whole node, and the contains check filters out repeats.
        commentsRef = Helper.clientOrgRef(this).child(organization).child("comments").child(nugget.getKey());
        // Only listen for comments newer than the latest one already loaded
        Query query = (commentItems.size() > 0 ?
                (((CommentListItem) commentItems.get(0)).getComment().getKey() != null && ((CommentListItem) commentItems.get(0)).getComment().getKey().isEmpty() ?
                        commentsRef : commentsRef.orderByKey().startAt(((CommentListItem) commentItems.get(0)).getComment().getKey() + "1")) : commentsRef);
        // keepSynced(true) keeps this query's data synced in the local Firebase cache.
        query.keepSynced(true);
        query.addChildEventListener(commentListener);
    }

    /**
     * Set by listenForComments; while it is null, removeCommentListener does nothing.
     */
    private DatabaseReference commentsRef;

    private void onDownloadClicked(View v) {
        onSaveClicked();
    }

    /**
     * Asks NuggetLikeTracker asynchronously whether the nugget is liked, then sets isLiked and the
     * icon from the result. It changes neither the count text nor likeState.
     */
    private void loadLikeState() {
        NuggetLikeTracker.checkIfLiked(this, nugget).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if ((Boolean) task.getResult()) {
                    isLiked = true;
                    likeIcon.setImageResource(DrawableIds.likedIcon);
                } else {
                    isLiked = false;
                    likeIcon.setImageResource(DrawableIds.likeIcon);
                }
                return null;
            }
        });
    }


    /**
     * Starts live like tracking only when both the "classificationType" extra and the nugget key
     * are non-empty. Updates then reach this activity as its LikeCountListener. onDestroy releases
     * the tracker.
     */
    private void initLikeTracker() {
        classificationType = intentExtras.getString("classificationType", "");
        if (!classificationType.isEmpty() && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            likeTracker = new NuggetLikeTracker();
            likeTracker.setListener(this);
            likeTracker.startListening(this, classificationType, nugget.getKey());
        }
    }

    /**
     * Current like state; onLikeClicked toggles it and loadLikeState sets it from the server.
     */
    private boolean isLiked;


    /**
     * Turns raw hot spot data, a list of lists of maps, into a list of lists of HotSpot. Each
     * outer entry yields exactly one inner list, empty when the entry is not an ArrayList, so page
     * indices stay aligned. Only HashMap entries with both "x" and "y" are kept, and those values
     * must be Long. For example, [[{x:10,y:20},{x:5}], "a"] becomes [[(10,20)], []]. Null input
     * gives an empty list.
     */
    private ArrayList buildHotSpots(ArrayList hotSpots) {
        ArrayList hotSpotModal = new ArrayList();
        if (hotSpots != null) {
            for (int i = 0; i < hotSpots.size(); i++) {
                ArrayList innerL = new ArrayList();
                if (hotSpots.get(i) instanceof ArrayList) {

                    ArrayList list = (ArrayList) hotSpots.get(i);
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j) instanceof HashMap && ((HashMap) list.get(j)).containsKey("x") && ((HashMap) list.get(j)).containsKey("y")) {
                            HotSpot hotSpot = new HotSpot(((Long) ((HashMap) list.get(j)).get("x")).longValue(), ((Long) ((HashMap) list.get(j)).get("y")).longValue());
                            LogInstrumentation.d("hotspot x", "" + hotSpot.x);
                            LogInstrumentation.d("hotspot y", "" + hotSpot.y);
                            innerL.add(hotSpot);

                        }
                    }
                }
                hotSpotModal.add(innerL);
            }
        }
        return hotSpotModal;
    }

    /**
     * A null or empty URL returns early without touching the current player, so audio from an
     * earlier page keeps playing. Otherwise the old player is released, and a new one streams the
     * URL through a cache-backed source that reads from the network when the cache errors.
     */
    private void playAudio(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

        audioPlayer = new SimpleExoPlayer.Builder(VerticalNuggetActivity.this, new DefaultRenderersFactory(VerticalNuggetActivity.this)).setTrackSelector(new DefaultTrackSelector(VerticalNuggetActivity.this)).build();
        audioPlayer.setSeekParameters(null);

        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this, Util.getUserAgent(this, "KnowNuggetsSDK"));
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        //Cache the audio using exo player
        com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory cacheDataSourceFactory = new com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory()
                .setCache(VideoCacheManager.getSimpleCache(this,"bannerAudio"))
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setFlags(com.google.android.exoplayer2.upstream.cache.CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        ProgressiveMediaSource factory = new ProgressiveMediaSource.Factory(cacheDataSourceFactory).createMediaSource(mediaItem);
        audioPlayer.setMediaSource(factory);
        audioPlayer.prepare();

        //restart from the beginning if playback has completed
        if ((int) audioPlayer.getCurrentPosition() / 100 == audioPlayer.getDuration() / 100L) {
            // The check compares whole 100 ms units, with the position cast to int before
            // dividing. For example, 5430 and 5499 ms both give 54, which counts as the end, so
            // playback seeks to 0.
            audioPlayer.seekTo(0L);
        }
        // Playback starts as soon as the player is ready; player errors reach an empty listener
        // and are dropped.
        audioPlayer.setPlayWhenReady(true);
        audioPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }
        });
    }

    // Accessors used by the hotspot helpers in this package
    static ImageCarousel carouselViewOf(VerticalNuggetActivity activity) {
        return activity.carouselView;
    }

    static HotSpotView hotSpotViewOf(VerticalNuggetActivity activity) {
        return activity.hotSpotView;
    }

    static HotSpotListener hotSpotListenerOf(VerticalNuggetActivity activity) {
        return activity.hotSpotListener;
    }

    static SimpleExoPlayer audioPlayerOf(VerticalNuggetActivity activity) {
        return activity.audioPlayer;
    }

    static int totalImageCountOf(VerticalNuggetActivity activity) {
        return activity.totalImageCount;
    }

    /**
     * Used by HotSpotLayoutTask to replace the single overlay and listener this activity holds.
     */
    static void setHotSpotView(VerticalNuggetActivity activity, HotSpotView view) {
        activity.hotSpotView = view;
    }

    static void setHotSpotListener(VerticalNuggetActivity activity, HotSpotListener listener) {
        activity.hotSpotListener = listener;
    }

    /**
     * The playlist nugget from the "pl_nugget" extra, which may be null.
     */
    @Override
    protected Nugget getParentNugget() {
        return playlistNugget;
    }

    /**
     * Re-registers the container click handler and re-queries the liked state. onClick acts only
     * on the like button's id, so container taps reach it but change nothing.
     */
    @Override
    public void refreshLikes() {
        containerLayout.setOnClickListener(VerticalNuggetActivity.this);
        loadLikeState();
    }

    /**
     * Loads the images on the UI thread, where the carousel views must be touched. onCreate skips
     * SCORM nuggets, so this is where their images load.
     */
    @Override
    public void onProgressComplete() {
        VerticalNuggetActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadNuggetImages();
            }
        });
    }

    /**
     * Page binding relies on imageUrls, hotSpots and audioUrls having the same length and the same
     * index order, as loadNuggetImages builds them. SCORM pages load through loadCarouselImage to
     * get hot spots and are completed by HotSpotClickListener. Other pages complete the nugget
     * when the last position is bound. Every page starts its own audio and becomes the image the
     * download button saves.
     */
    public void setupCarousel(final ArrayList imageUrls, final ArrayList hotSpots, final ArrayList audioUrls) {
        if (imageUrls != null) {
            carouselView = (ImageCarousel) findViewById(ResourceIds.imageCarousel);

            ImageListener imageListener = new ImageListener() {
                @Override
                public void setImageForPosition(int position, ImageView imageView, final FrameLayout container) {
                    // Load the image here.

                    if (isScorm && hotSpots != null) {
                        ImageLoaderUtils.loadWithQualityLog((SimpleDraweeView) imageView, (String) imageUrls.get(position));
                        loadCarouselImage((String) imageUrls.get(position), (ArrayList) hotSpots.get(position), imageView, container);
                    } else {
                        ImageLoaderUtils.loadFrescoWithLogging((FrescoImageView) imageView, (String) imageUrls.get(position));
                        try {
                            // Binding the last index, for example position 4 of 5 images, counts
                            // as finishing the nugget.
                            if ((imageUrls.size() - 1) == position) {
                                completeNugget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                    if (audioUrls != null) {
                        playAudio((String) audioUrls.get(position));
                    }
                    if (imageUrls != null && imageUrls.size() > position) {
                        savedImageUrl = (String) imageUrls.get(position);
                    }

                }

                @Override
                public void downloadImage(int pos, ImageView imageView) {
                }

                @Override
                public void rotateImage(int position, float rotation, ImageView imageView) {
                }
            };

            // The second argument is false for SCORM nuggets, and the starting page comes from the
            // "POS" extra, default 0.
            carouselView.setImageListener(imageListener, !isScorm);
            carouselView.isScorm(isScorm);
            carouselView.setPageCount(imageUrls.size(), getIntent().getIntExtra("POS", 0));
        }
    }

    /**
     * Opens a full-screen comments dialog and fills it through loadComments, which also starts the
     * live listener. The paging flags are reset before show, so each dialog pages from the start.
     */
    void showCommentDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(LayoutIds.dialogComments);
        setupCommentsHeader(dialog.findViewById(ResourceIds.commentDialogHeader));
        final EditText input = dialog.findViewById(ResourceIds.commentInput);
        ImageView send = dialog.findViewById(ResourceIds.sendComment);

        commentsListView = dialog.findViewById(ResourceIds.commentList);
        input.setTypeface(Typefaces.get(this, Config.FONT_LIGHT));
        loadComments();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentAttempts++;
                String inputText = input.getText().toString();
                // Sends less than 2000 ms apart are ignored: taps at 10 000 and 11 500 ms send
                // only the first.
                if (SystemClock.elapsedRealtime() - lastCommentTime < 2000) {
                    return;
                }
                lastCommentTime = SystemClock.elapsedRealtime();
                InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (iMM != null) {
                    iMM.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
                // A non-blank comment is posted trimmed. The count view and the saved
                // CommentCounter value are set from the current commentCount.
                if (!inputText.trim().equals("")) {
                    input.setText("");
                    commentCountView.setText(Long.toString(commentCount));
                    nugget.setComments(commentCount);

                   CommentCounter.INSTANCE.saveCommentCount(nugget);

                    Helper.postComment(getApplicationContext(), nugget, inputText.trim());
                } else {
                    showToast(StringIds.emptyComment);
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only after at least one send tap, and not for SCORM nuggets, the shown count
                // becomes the nugget count plus the taps, and the live listener is detached.
                if (commentAttempts > 0 && !VerticalNuggetActivity.this.isScorm) {
                    commentCountView.setVisibility(View.VISIBLE);
                    commentCountView.setText(Long.toString(Math.round(nugget.getComments() + commentAttempts)));
                    removeCommentListener();
                }
            }
        });

        // On any scroll state change, waits 500 ms and then loads older comments if the last row
        // is visible, the end has not been reached, no load is running and the list is not empty.
        // The row count is taken when the state changes, not after the delay.
        commentsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = commentsListView.getCount();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // load more comments once the end of the list is reached
                        if (commentsListView.getLastVisiblePosition() >= count - 1) {
                            // reached end of list
                            if (!hasReachedEnd && !isLoading && !commentItems.isEmpty()) {
                                loadMoreComments();
                            }
                        }
                    }
                }, 500);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        hasReachedEnd = false;
        isLoading = false;
        dialog.show();
    }

    /**
     * Sorts commentItems in place, newest first. Collections.sort is stable, so equal timestamps
     * keep their order.
     */
    public void sortComments() {
        Collections.sort(commentItems, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareByCreatedAt((CommentListItem) a, (CommentListItem) b);
            }
        });
    }

    // Orders newest comments first
    private int compareByCreatedAt(CommentListItem item1, CommentListItem item2) {
        if (item1.getComment().getCreatedAt() == item2.getComment().getCreatedAt()) {
            return 0;
        } else {
            // Returning 1 when item1 is older puts it later: times 100 and 200 give 1, so 200
            // sorts first.
            if (item1.getComment().getCreatedAt() < item2.getComment().getCreatedAt()) {
                return 1;
            }
            return -1;
        }

    }

    @Override
    protected Context getHostContext() {
        return this;
    }

    /**
     * Besides closing this screen, also finishes the playlist screen when the screen was opened
     * with the "Count" extra or from a course.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (hasCommentCount || isFromCourse)
            if (PlaylistActivity.instance != null) {
                PlaylistActivity.instance.finish();
            }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.likeButton) {
            onLikeClicked();
        }
    }

    @Override
    public void onCommentClicked() {
        showCommentDialog();
    }

    /**
     * Shows the rounded count, so 2.6 becomes 3; errors while setting the text are ignored.
     */
    @Override
    public void onCommentCountChanged(Double commentCount) {
        if (commentCount > 0) {
            commentIcon.setImageResource(DrawableIds.commentIcon);
        } else {
            commentIcon.setImageResource(DrawableIds.commentIcon);
        }

        try {
            String value = String.valueOf(Math.round(commentCount));
            commentCountView.setText(value);
        } catch (Exception ignored) {
        }
    }


    /**
     * initViews needs the content view, so it runs after setContentView. setupCommentCount runs
     * last because it may replace the commentCount seeded here. Non-SCORM nuggets load their
     * images right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTransition();
        applyWindowStyle(getWindow());
        setContentView(LayoutIds.activityVerticalNugget);
        initViews();
        bindViewsFromActivity();
        updateAckState();
        setupNavigation();
        if (nugget != null) {
            commentCount = Math.round(nugget.getComments());
            if (!nugget.isIsScorm()) {
                loadNuggetImages();
            }
        }
        setupCommentCount();

    }


    /**
     * Releases everything this screen started: the like tracker, the comment listener, pending
     * handler work and the audio player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseLikeTracker();
        removeCommentListener();
        removeHandlerCallbacks();
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * The fields are kept after removal, so repeated calls just remove the listener again.
     */
    private void removeCommentListener() {
        if (commentsRef != null && commentListener != null) {
            commentsRef.removeEventListener(commentListener);

        }
    }

    /**
     * Ignores taps within 500 ms of the previous accepted one. Then it toggles isLiked, sends the
     * like or unlike request and updates the count text at once instead of waiting for the
     * tracker. The count view must hold an integer, because its text is parsed.
     */
    @Override
    public void onLikeClicked() {
        final int minTimeToAllowThumb = 500;
        if (SystemClock.elapsedRealtime() - lastLikeClickTime < minTimeToAllowThumb) {
            // too soon
            return;
        } else {
            lastLikeClickTime = SystemClock.elapsedRealtime();
        }

        if (isLiked) {
            isLiked = false;
            NuggetLikeTracker.requestUnlike(this, nugget);
            likeIcon.setImageResource(DrawableIds.likeIcon);

            int current = Integer.parseInt(likeCountView.getText().toString());
            // Unliking never shows a negative count: 3 becomes 2, and 0 stays 0 through max(1, 0)
            // - 1.
            likeCountView.setText(Integer.toString(Math.max(1, current) - 1));
            likeCountView.setTextColor(Color.parseColor("#222C2A"));
            likeLabel.setTextColor(Color.parseColor("#222C2A"));
        } else {
            isLiked = true;
            NuggetLikeTracker.requestLike(this, nugget);
            likeIcon.setImageResource(DrawableIds.likedIcon);

            int current = Integer.parseInt(likeCountView.getText().toString());
            likeCountView.setText(Integer.toString(current + 1));
            likeCountView.setTextColor(getResources().getColor(ColorIds.likedText));
            likeLabel.setTextColor(getResources().getColor(ColorIds.likedText));
        }

    }

    /**
     * A zero count shows the plain icon and leaves the colors unchanged; otherwise the icon and
     * colors follow isLiked. The text becomes the rounded count.
     */
    @Override
    public void onLikeCountChanged(Double likeCount) {
        if (likeCount == 0) {
            likeIcon.setImageResource(DrawableIds.likeIcon);
        } else {
            if (isLiked) {
                likeIcon.setImageResource(DrawableIds.likedIcon);
                likeCountView.setTextColor(getResources().getColor(ColorIds.likedText));
                likeLabel.setTextColor(getResources().getColor(ColorIds.likedText));
            } else {
                likeIcon.setImageResource(DrawableIds.likeIcon);
                likeCountView.setTextColor(Color.parseColor("#222C2A"));
                likeLabel.setTextColor(Color.parseColor("#222C2A"));
            }
        }

        try {
            String value = String.valueOf(Math.round(likeCount));
            likeCountView.setText(value);
        } catch (Exception ignored) {
        }

    }

    /**
     * Saving needs a network connection and a page URL recorded by the carousel; otherwise a toast
     * is shown and nothing is saved.
     */
    @Override
    public void onSaveClicked() {
        if (NetworkUtils.isNetworkConnected(this)) {
            if (savedImageUrl != null && !savedImageUrl.isEmpty()) {
                saveImage(VerticalNuggetActivity.this, savedImageUrl);
            } else {
                Toast.makeText(this, StringIds.noImageToSave, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, StringIds.noInternetConnection, Toast.LENGTH_SHORT).show();

        }


    }

    @Override
    protected Nugget getNugget() {
        return nugget;
    }

    /**
     * Clears the list, fetches up to 10 comments with 0 as the starting value (loadMoreComments
     * passes a createdAt there) and resolves their users. Only when users come back are items
     * added, and only those not already present. Fewer than 10 items sets hasReachedEnd, so 7
     * comments stop paging. listenForComments runs afterwards, so its query can start after the
     * newest loaded key.
     */
    public void loadComments() {
        commentItems.clear();
        Helper.getComments(this, nugget.getKey(), 10, 0).onSuccess(new Continuation() {
            @Override
            public Object then(Task task) {
                final ArrayList comments = (ArrayList) task.getResult();
                Helper.getCommentedUsers(getApplicationContext(), comments).onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (((List) task.getResult()).size() != 0) {
                            ArrayList users = (ArrayList) task.getResult();
                            if (Helper.getCommentListItems(comments, users).size() < 10) {
                                hasReachedEnd = true;
                            }
                            ArrayList items = Helper.getCommentListItems(comments, users);
                            for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                                CommentListItem item = (CommentListItem) iterator.next();
                                if (!commentItems.contains(item)) {
                                    commentItems.add(item);
                                }
                            }
                            commentAdapter = new CommentListAdapter(VerticalNuggetActivity.this, 0, commentItems);
                            sortComments();
                            commentsListView.setAdapter(commentAdapter);

                        }

                        listenForComments();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    @Override
    protected NuggetDetailBase.ProgressListener getProgressListener() {
        return this;
    }

    /**
     * True once a page returns fewer than 10 items; it blocks further paging until the next dialog
     * resets it.
     */
    boolean hasReachedEnd = false;

    /**
     * Fetches the next 10 comments starting from the createdAt of the last, oldest item, and drops
     * fetched comments with that same createdAt because they are already listed. The remaining
     * items are appended without a duplicate check, re-sorted and shown through the existing
     * adapter. isLoading stays true until the users are resolved, so the scroll listener does not
     * start a second load meanwhile.
     */
    public void loadMoreComments() {
        isLoading = true;
        Helper.getComments(this, nugget.getKey(), 10, ((CommentListItem) commentItems.get(commentItems.size() - 1)).getComment().getCreatedAt()).onSuccess(new Continuation() {
            @Override
            public Object then(Task task) {
                final ArrayList comments = (ArrayList) task.getResult();
                //remove duplicates
                for (int i = 0; i < comments.size(); i++) {
                    if (((Comment) comments.get(i)).getCreatedAt() == ((CommentListItem) commentItems.get(commentItems.size() - 1)).getComment().getCreatedAt()) {
                        comments.remove(i);
                    }
                }
                Helper.getCommentedUsers(getApplicationContext(), comments).onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task) {

                        ArrayList users = (ArrayList) task.getResult();
                        if (Helper.getCommentListItems(comments, users).size() < 10) {
                            hasReachedEnd = true;

                        }
                        ArrayList items = Helper.getCommentListItems(comments, users);
                        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                            CommentListItem item = (CommentListItem) iterator.next();
                            commentItems.add(item);
                        }
                        sortComments();
                        if (commentAdapter != null) {
                            commentAdapter.notifyDataSetChanged();
                        }
                        isLoading = false;
                        return null;
                    }
                });
                return null;
            }
        });
    }

}

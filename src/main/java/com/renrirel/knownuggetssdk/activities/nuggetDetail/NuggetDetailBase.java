/*
 * Shows one nugget's detail screen and runs its shared action bar: like, comment, bookmark, PDF,
 * the acknowledge buttons and the previous and next navigation. A subclass supplies the context,
 * the nugget, the parent nugget and a progress listener through abstract getters, then calls
 * bindViews or bindViewsFromActivity once; that call reads the launch flags from the extras, wires
 * the listeners, starts media prefetch, loads the bookmark state and registers on EventBus.
 * Completion runs through completeNugget, completeNuggetNoPdf or openPdf, which record
 * consumption, mark the nugget done and then let updateAckState and enableNextButton unlock what
 * comes next. While acknowledgement is pending, ackEnabled routes back presses, tapped links and
 * course launches through an exit dialog.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.util.Util;
import com.renrirel.knownuggetssdk.ColorIds;
import app.theme.ColorUtils;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.activities.PdfRenderActivity;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.bus.events.CourseDoneEvent;
import com.renrirel.knownuggetssdk.bus.events.LinkMovementEvent;
import com.renrirel.knownuggetssdk.customViews.UrlLinkMovementMethod;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.PdfItem;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.utils.VideoCacheManager;
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import app.feed.NotesRenderer;
import app.redirect.NuggetRedirector;

import base.BaseActivity;

import bookmarks.BookmarkManager;

import comments.CommentCounter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Like and comment count updates arrive through the overridden count callbacks below, which
 * overwrite the numbers and styling shown in the action bar.
 */
public abstract class NuggetDetailBase extends BaseActivity implements NuggetLikeTracker.LikeCountListener {

    private static final HashMap nuggetCache = new HashMap();
    protected long elapsedTime = 0;
    /**
     * Mirrors the stored bookmark state; setBookMark's callback, addBookmark and removeBookmark
     * keep it in step, and onBookmarkLayoutClicked branches on it.
     */
    private boolean bookmarked;
    private RelativeLayout likeLayout;
    private RelativeLayout commentLayout;
    private RelativeLayout saveLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout pdfLayout;
    private RelativeLayout bookmarkLayout;
    private Button leftAckButton;
    private Button rightAckButton;
    private LinearLayout navigationLayout;
    private TextView prevButton;
    private TextView nextButton;
    private Bundle extras;
    /**
     * True only when the extras carry "Count"; onBackPressed then also finishes the playlist
     * activity.
     */
    private boolean hasCount;
    /**
     * Number of nuggets in the playlist, read from "Count", compared with position to pick button
     * labels and guard navigation.
     */
    private int count;
    /**
     * Zero-based index of this nugget in the playlist, read from "Pos" with a default of 0.
     */
    private int position;
    /**
     * Chooses the "finish course" label over "done" for the last nugget.
     */
    private boolean fromCourse;
    /**
     * When true, the next button starts dimmed and disabled, and only enableNextButton or
     * setupNavigation's completion check turns it on.
     */
    private boolean sequenced;
    /**
     * Set by setupNavigation for the last or only nugget; showConsumedToast uses it together with
     * fromPlaylist to show the reward.
     */
    private boolean courseCompleted;
    /**
     * Non-null only while a progress dialog exists; showProgressDialog uses null to choose between
     * building a dialog and updating the current one.
     */
    private ProgressBar progressBar;
    /**
     * The dialog built around progressBar; it is dismissed when progress reaches 100.
     */
    private AlertDialog progressDialog;
    private ImageView pdfIcon;
    private ImageView bookmarkIcon;
    private ImageView likeIcon;
    private ImageView commentIcon;
    private ImageView shareIcon;
    private ImageView saveIcon;
    private TextView bookmarkLabel;
    private TextView likeCount;
    private TextView commentCount;
    private TextView likeLabel;
    private TextView commentLabel;
    private TextView shareLabel;
    private TextView saveLabel;
    /**
     * Time of the last accepted acknowledge tap, in elapsedRealtime milliseconds, used for the
     * one-second debounce.
     */
    private long lastClickTime = 0;
    private String courseType = "";
    /**
     * Set from courseType "completed" or by a CourseDoneEvent; once true, course nuggets skip
     * start analytics and consumption recording.
     */
    private boolean completedCourse = false;
    private boolean showMicroNotification = false;
    /**
     * Read from the "isConsumed" extra; when true, the consumed reward toast is never shown.
     */
    private boolean consumed = false;
    private boolean fromFeed = false;
    private boolean fromPlaylist = false;
    /**
     * True while an acknowledge button is active; back presses, tapped links and the course launch
     * button are then held behind the exit dialog.
     */
    private boolean ackEnabled = false;
    /**
     * Current like state, seeded by setLikeUnLikeListenerNew and flipped by onLikeClicked.
     */
    private boolean liked;
    /**
     * Cache name handed to VideoCacheManager.getSimpleCache when SCORM media is prefetched.
     */
    private String scormDataKey = "courseScormData";
    private int progressBarRefreshCount = 0;
    /**
     * Lets recordStart send start analytics at most once per activity instance.
     */
    private boolean firstLaunch = true;
    private boolean bookmarkPending = false;
    /**
     * Time of the last accepted like tap, used for the 500 ms debounce.
     */
    private long lastLikeClickTime = 0;


    /**
     * Any exception from the two-argument form is printed and swallowed.
     */
    public void showProgressDialog(int currentProgress) {
        try {
            showProgressDialog(currentProgress, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call below 100 builds and shows a non-cancellable dialog; later calls move its
     * bar, and a call with 100 notifies the listener and dismisses it. Example: calls with 0, 40
     * and 100 show the dialog at 0, move it to 40, then fire onProgressComplete, dismiss it and
     * clear progressBar.
     */
    public void showProgressDialog(int currentProgress, String title) {
        if (progressBar != null) {
            setProgressValue(currentProgress);
            if (currentProgress == 100) {
                // The listener and dismissal run only when a dialog was actually built; clearing
                // progressBar afterwards means the next call below 100 builds a fresh dialog.
                if (progressDialog != null) {
                    if (getProgressListener() != null) {
                        getProgressListener().onProgressComplete();
                    }
                    progressDialog.dismiss();
                    progressBar = null;
                }
            }
        } else {
            // Work that is already finished before any dialog exists only notifies the listener,
            // so no dialog flashes up and is closed again.
            if (currentProgress == 100) {
                if (getProgressListener() != null) {
                    getProgressListener().onProgressComplete();
                }
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostContext());
            LayoutInflater inflater = LayoutInflater.from(getHostContext());
            View view = inflater.inflate(LayoutIds.progressDialog, null);
            TextView t = (TextView) view.findViewById(ResourceIds.progressTitle);
            Button closeButton = (Button) view.findViewById(ResourceIds.progressCloseButton);
            if (title != null && !title.isEmpty()) {
                t.setText(title);
            }
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button goes through onBackPressed, so a pending
                        // acknowledgement still raises the exit dialog instead of closing at once.
                        onBackPressed();
                    }
                });
            }
            progressBar = (ProgressBar) view.findViewById(ResourceIds.progressBar);
            progressBar.setProgress(currentProgress);
            dialogBuilder.setView(view);
            progressDialog = dialogBuilder.create();
            // Not cancellable, so only the close button or reaching 100 removes the dialog.
            progressDialog.setCancelable(false);
            // Showing is skipped without a window, and any exception from show is printed rather
            // than thrown.
            if (progressDialog != null && progressDialog.getWindow() != null) {
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Each view is optional and a missing one is skipped; both acknowledge buttons lead to
     * acknowledge, and both the PDF icon and the PDF layout lead to openPdfIfOnline.
     */
    private void bindClickListeners() {
        if (bookmarkLayout != null) {
            bookmarkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBookmarkLayoutClicked();
                }
            });
        }

        if (leftAckButton != null) {
            leftAckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acknowledge(getHostContext());
                }
            });
        }

        if (rightAckButton != null) {
            rightAckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acknowledge(getHostContext());
                }
            });
        }

        if (pdfIcon != null) {
            pdfIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPdfIfOnline();
                }
            });
        }

        if (pdfLayout != null) {
            pdfLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPdfIfOnline();
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNext();
                }
            });
        }

        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goPrevious();
                }
            });
        }
    }

    /**
     * Only changes the text; callers pair it with disableAck so the button also stops taking taps.
     */
    private void setAckLabels() {
        if (rightAckButton != null) {
            rightAckButton.setText(StringIds.acknowledged);
        }

        if (leftAckButton != null) {
            leftAckButton.setText(StringIds.acknowledged);
        }
    }

    /**
     * True when at least one PDF is attached; the completion methods then leave completion to
     * openPdf.
     */
    private boolean hasPdfAttachments() {
        return getNugget().getPdfAttachment().size() > 0;
    }

    /**
     * Start analytics go out once per instance, and only when a nugget is present.
     */
    private void recordStart() {
        if (firstLaunch) {
            firstLaunch = false;
            if (getNugget() != null) {
                Helper.recordStartAnalytics(getHostContext(), getNugget());
            }
        }
    }

    /**
     * Feed nuggets opened from the feed record consumption on every call, while course nuggets
     * record only while neither the nugget nor the course is done. Example: a nugget with course
     * id "c1", not completed and completedCourse false, shows the toast, records the event with
     * "c1", drops its blocking entry and marks the playlist item completed; a feed nugget opened
     * with fromFeed false records nothing.
     */
    private void recordConsumption() {
        if (getNugget() == null) return;

        if (getNugget().getCourseId().isEmpty() && fromFeed) {
            showConsumedToast();
            Helper.recordConsumptionEvent(getHostContext(), getNugget());
            BlockingNuggetFbHelper.Companion.removeConsumedBlockingNuggets(getHostContext(), getNugget().getKey());
        } else if (!getNugget().getCourseId().isEmpty() && !isNuggetCompleted() && !completedCourse) {
            showConsumedToast();
            Helper.recordConsumptionEvent(getHostContext(),
                    getNugget(), getNugget().getCourseId());
            BlockingNuggetFbHelper.Companion.removeConsumedBlockingNuggets(getHostContext(), getNugget().getKey());
            if (PlaylistActivity.instance != null) {
                PlaylistActivity.instance.markNuggetCompleted();
            }
        }
    }


    /**
     * The reward shows when the extras asked for a micro notification or when the last playlist
     * nugget is reached, never when the nugget arrived already consumed, and only for nuggets with
     * a classification type.
     */
    private void showConsumedToast() {
        if ((showMicroNotification || (fromPlaylist && courseCompleted)) && !consumed) {
            try {
                // A finishing activity gets no reward popup, and any failure while showing it is
                // printed.
                if (!isFinishing()) {
                    if (getNugget().getClassificationType() != null && !getNugget().getClassificationType().isEmpty()) {
                        GamificationNotifier.showGamificationReward(getHostContext(), getNugget(), "toast", getHostContext().getString(StringIds.nuggetConsumed), "consumed", new GamificationNotifier.OkCallback() {
                            @Override
                            public void onOkClicked() {
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no Wi-Fi or mobile connection, only a no-internet toast appears and no list opens.
     */
    private void openPdfIfOnline() {
        if (NetworkUtils.isOnWifiOrMobile(getHostContext())) {
            showPdfList(getNugget().getPdfAttachment());
        } else {
            Toast.makeText(getHostContext(), StringIds.noInternet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opening any attachment counts as completing the nugget. Consumption is recorded before the
     * completion flags are set, so recordConsumption still sees the nugget as unfinished. Then the
     * next button is unlocked for course nuggets that need no agreement, the acknowledge state is
     * refreshed, and PdfRenderActivity is launched with the URL and the download-disable flag.
     */
    private void openPdf(PdfItem pdfItem) {
        recordConsumption();
        if (getNugget().getCourseId().isEmpty()) {
            getNugget().setFeedConsumedAt(new Date().getTime());
        } else {
            getNugget().setNuggetInCourseCompleted(true);
        }
        if (!getNugget().getCourseId().isEmpty() && !getNugget().isShouldAgree()) {
            enableNextButton();
        }
        updateAckState();
        Intent pdfIntent = new Intent(getHostContext(), PdfRenderActivity.class);
        pdfIntent.putExtra("url", pdfItem.getUrl());
        pdfIntent.putExtra("isDisableDownload", getNugget().isDisableDownload());
        getHostContext().startActivity(pdfIntent);
    }

    private void showPdfList(List<PdfItem> pdfList) {
        // A single attachment with a non-empty URL opens directly; any other size, or a single
        // entry without a URL, goes to the selection dialog.
        if (pdfList.size() == 1 && pdfList.get(0) != null && pdfList.get(0).getUrl() != null && !pdfList.get(0).getUrl().isEmpty()) {
            openPdf(pdfList.get(0));
        } else {
            AlertDialogHelper.showPdfListDialog(getHostContext(), pdfList, new AlertDialogHelper.PdfItemSelectListener() {
                @Override
                public void onPdfItemSelected(PdfItem selectdPdfItem) {
                    // Picks with a null or empty URL are ignored.
                    if (selectdPdfItem != null && selectdPdfItem.getUrl() != null && !selectdPdfItem.getUrl().isEmpty()) {
                        openPdf(selectdPdfItem);
                    }
                }
            });
        }
    }

    /**
     * Downloads the whole resource through a CacheDataSource into the named SimpleCache from
     * VideoCacheManager. The returned task resolves true after cache() returns and false if any
     * exception is thrown.
     */
    private Task<Boolean> cacheAudioUrl(String url, Context context, String cacheName) {
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(getHostContext(), Util.getUserAgent(getHostContext(), "KnowNuggetsSDK"));
        DataSpec dataSpec = new DataSpec(Uri.parse(url));
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        // Task.callInBackground runs the callable on Bolts' background executor, so the blocking
        // CacheWriter.cache() call stays off the main thread.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    DataSpec dataSpec = new DataSpec(Uri.parse(url));

                    // Connect and read each time out after 10 seconds, and redirects between http
                    // and https are followed.
                    DefaultHttpDataSource.Factory httpdataSourceFactory = new DefaultHttpDataSource.Factory()
                            .setUserAgent(Util.getUserAgent(context, "KnowNuggetsSDK"))
                            .setConnectTimeoutMs(10000)
                            .setReadTimeoutMs(10000)
                            .setAllowCrossProtocolRedirects(true);

                    // Create a cache data source factory with the cache set
                    CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                            .setCache(VideoCacheManager.getSimpleCache(context, cacheName))
                            .setUpstreamDataSourceFactory(httpdataSourceFactory)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

                    // No temporary buffer and no progress listener are passed; cache() blocks
                    // until the full DataSpec range is stored.
                    CacheWriter cacheWriter = new CacheWriter(cacheDataSourceFactory.createDataSource(), dataSpec, null, null);

                    cacheWriter.cache();
                    source.setResult(true);
                } catch (Exception e) {
                    // TaskCompletionSource.setResult throws if the task is already complete, so
                    // the result is set only once.
                    if (!source.getTask().isCompleted()) {
                        source.setResult(false);
                    }
                    e.printStackTrace();
                }
                return null;
            }
        });

        return source.getTask();
    }

    /**
     * Taps less than a second apart are ignored: two taps 400 ms apart record one acknowledgement.
     * With a parent nugget, course nuggets mark the playlist and record with their course id, and
     * other nuggets record against the parent; then the buttons are dimmed, relabelled, the next
     * button unlocked and a confirmation shown. Without a parent, the nugget records against
     * itself and the next button is left alone.
     */
    private void acknowledge(Context context) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // The agreed timestamp is set before anything else, so a later updateAckState sees the
        // nugget as agreed and keeps the buttons disabled and labelled.
        getNugget().setFeedAgreedAt(new Date().getTime());
        if (getParentNugget() != null) {
            if (!getNugget().getCourseId().isEmpty()) {
                if (PlaylistActivity.instance != null) {
                    PlaylistActivity.instance.markFeedAgreed();
                }
                Helper.recordAcknowledge(context, getNugget(), getNugget().getCourseId());
            } else {
                Helper.recordAcknowledge(context, getParentNugget());

            }
            disableAck();
            setAckLabels();

            enableNextButton();
            try {
                if (!isFinishing()) {
                    // Both dialog callbacks are empty; the dialog only informs.
                    AlertDialogHelper.showTitleMessageDialog(context, StringIds.acknowledgeTitle, StringIds.acknowledgeMessage, false, false,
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
                e.printStackTrace();
            }

        } else if (getNugget() != null) {
            Helper.recordAcknowledge(context, getNugget());
            setAckLabels();
            disableAck();
            try {
                if (!isFinishing()) {
                    AlertDialogHelper.showTitleMessageDialog(context, StringIds.acknowledgeTitle, StringIds.acknowledgeMessage, false, false,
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
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown while acknowledgement is pending. The cancel callback is the one that proceeds: it
     * opens the link, or leaves the screen for a back press; the OK callback does nothing.
     */
    private void showExitDialog(Context context, boolean isLink, String linkUrl) {
        AlertDialogHelper.showTitleMessageDialog(context, StringIds.exitTitle, isLink ? StringIds.exitLinkMessage : StringIds.exitBackMessage, "Do you want to exit?",
                "This message requires you to click CONFIRM.", true, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onOkClicked() {
                    }

                    @Override
                    public void onCancelClicked() {
                        if (isLink) {
                            openUrl(linkUrl);
                        } else {
                            // ackEnabled is cleared first so that onBackPressed falls through to
                            // the normal back instead of raising this dialog again.
                            ackEnabled = false;
                            onBackPressed();
                        }
                    }
                });

    }

    /**
     * Downloads one URL at a time: the loop starts caching the first entry and returns, and the
     * continuation removes that entry and recurses. Example: ["a","b"] caches "a", shrinks to
     * ["b"], caches "b", then stops on the empty list. The list passed in is emptied, and a failed
     * download still moves on to the next one.
     */
    private void cacheAudioUrls(final ArrayList<String> audioUrls) {
        if (audioUrls != null && audioUrls.size() > 0) {
            LogInstrumentation.d("AudioUrls", "inside size" + audioUrls.size());
            for (final Iterator<String> iterator = audioUrls.iterator(); iterator.hasNext(); ) {
                final String audioUrl = iterator.next();
                cacheAudioUrl(audioUrl, getHostContext(), scormDataKey).continueWith(new Continuation<Boolean, Object>() {
                    @Override
                    public Object then(Task<Boolean> task) {
                        Boolean result = task.getResult();
                        iterator.remove();
                        cacheAudioUrls(audioUrls);
                        return null;
                    }
                });
                // Returning here means the loop body runs at most once per call.
                return;
            }
        }
    }

    /**
     * Same one-at-a-time pattern as cacheAudioUrls, using Fresco disk prefetch; each finished
     * image also calls showProgressDialog(100).
     */
    private void cacheImageUrls(final ArrayList<String> imageUrls) {
        if (imageUrls != null && imageUrls.size() > 0) {
            LogInstrumentation.d("ImageUrls", "inside size" + imageUrls.size());
            for (final Iterator<String> iterator = imageUrls.iterator(); iterator.hasNext(); ) {
                final String imageUrl = iterator.next();
                cacheImageUrl(imageUrl, getHostContext()).continueWith(new Continuation<Boolean, Object>() {
                    @Override
                    public Object then(Task<Boolean> task) {
                        Boolean result = task.getResult();
                        iterator.remove();
                        cacheImageUrls(imageUrls);
                        return null;
                    }
                });
                return;
            }
        }
    }


    /**
     * Links tapped in the notes go through the exit dialog while acknowledgement is pending;
     * otherwise they open directly.
     */
    private void handleLinkUrl(String url) {
        if (ackEnabled) {
            showExitDialog(getHostContext(), true, url);
        } else {
            openUrl(url);
        }
    }

    private void setProgressValue(int value) {
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }

    /**
     * NuggetRedirector gets the URL first; only when it does not handle it is an ACTION_VIEW
     * intent started, and any exception from that start is ignored.
     */
    private void openUrl(String url) {

        NuggetRedirector redirector = new NuggetRedirector(getHostContext(), getWindow().getDecorView());
        boolean alreadyProcessed = redirector.processNotes(url, true);
        if (!alreadyProcessed) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Only SCORM nuggets prefetch anything: video-only nuggets cache their first video through the
     * ExoPlayer cache path, and banner-image nuggets prefetch their image URLs through Fresco.
     */
    private void prefetchScormMedia() {
        if (getNugget() == null) return;

        if (getNugget().isIsScorm()) {
            if (getNugget().getType().equalsIgnoreCase("video-only")) {
                ArrayList<String> videoList = new ArrayList<>();
                // Only the first video entry is considered, and only when its URL is non-empty.
                if (getNugget().getPayload().getVideo() != null && getNugget().getPayload().getVideo().get(0) != null &&
                        getNugget().getPayload().getVideo().get(0).getUrl() != null && !getNugget().getPayload().getVideo().get(0).getUrl().isEmpty()) {
                    videoList.add(getNugget().getPayload().getVideo().get(0).getUrl());
                    cacheAudioUrls(videoList);
                }
            } else if (getNugget().getType().equalsIgnoreCase("banner-image")) {
                ArrayList<String> imageUrls = new ArrayList<>();
                if (getNugget().getPayload().getImages() != null) {
                    for (int i = 0; i < getNugget().getPayload().getImages().size(); i++) {
                        // Null entries and entries with empty URLs are skipped, so the list holds
                        // only downloadable URLs.
                        if (getNugget().getPayload().getImages().get(i) != null && getNugget().getPayload().getImages().get(i).getUrl() != null && !getNugget().getPayload().getImages().get(i).getUrl().isEmpty()) {
                            imageUrls.add(getNugget().getPayload().getImages().get(i).getUrl());
                        }
                    }
                    cacheImageUrls(imageUrls);
                }
                ArrayList<String> audioLIst = new ArrayList<>();
                if (getNugget().getPayload().getImages() != null) {
                    for (int i = 0; i < getNugget().getPayload().getImages().size(); i++) {
                        if (getNugget().getPayload().getImages().get(i) != null && getNugget().getPayload().getImages().get(i).getAudioUrl() != null && !getNugget().getPayload().getImages().get(i).getAudioUrl().isEmpty()) {
                            audioLIst.add(getNugget().getPayload().getImages().get(i).getAudioUrl());
                            LogInstrumentation.d("AudioUrls", i + " " + getNugget().getPayload().getImages().get(i).getAudioUrl());
                        }
                    }
                }
            }
        }
    }

    /**
     * The vertical right-hand button takes precedence, and the left one is touched only when the
     * right one is null. The button stays visible but dims to 0.3 alpha; ackEnabled is cleared
     * only if a button exists.
     */
    private void disableAck() {
        if (rightAckButton != null) {
            rightAckButton.setVisibility(View.VISIBLE);
            rightAckButton.setAlpha(0.3f);
            rightAckButton.setEnabled(false);
            rightAckButton.setClickable(false);
            ackEnabled = false;
        } else {

            if (leftAckButton != null) {
                leftAckButton.setVisibility(View.VISIBLE);
                leftAckButton.setAlpha(0.3f);
                leftAckButton.setEnabled(false);
                leftAckButton.setClickable(false);
                ackEnabled = false;
            }
        }
    }

    /**
     * Same precedence as disableAck; setting ackEnabled here turns on the exit-dialog guard for
     * back presses, links and the course launch button.
     */
    private void enableAck() {
        if (rightAckButton != null) {
            rightAckButton.setVisibility(View.VISIBLE);
            rightAckButton.setAlpha(1.0f);
            rightAckButton.setEnabled(true);
            rightAckButton.setClickable(true);
            ackEnabled = true;
        } else {
            if (leftAckButton != null) {
                leftAckButton.setVisibility(View.VISIBLE);
                leftAckButton.setAlpha(1.0f);
                leftAckButton.setEnabled(true);
                leftAckButton.setClickable(true);
                ackEnabled = true;
            }
        }
    }

    /**
     * Has no effect outside sequenced mode; inside it, it also tells the playlist that this nugget
     * is completed.
     */
    private void enableNextButton() {
        if (sequenced && getNugget() != null) {
            if (PlaylistActivity.instance != null) {
                PlaylistActivity.instance.markNuggetCompleted();
            }
            if (nextButton != null) {
                nextButton.setEnabled(true);
                nextButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * Course nuggets use their in-course completion flag, feed nuggets count as completed once
     * feedConsumedAt is positive, and a missing nugget is never completed.
     */
    private boolean isNuggetCompleted() {
        if (getNugget() != null && !getNugget().getCourseId().isEmpty()) {
            return getNugget().isNuggetInCourseCompleted();
        } else if (getNugget() != null) {
            return getNugget().getFeedConsumedAt() > 0;
        }
        return false;
    }

    /**
     * Hides only the acknowledge buttons, for nuggets that need no agreement; the previous and
     * next buttons stay as they are.
     */
    private void hideNavButtons() {
        if (leftAckButton != null) leftAckButton.setVisibility(View.GONE);
        if (rightAckButton != null) rightAckButton.setVisibility(View.GONE);
    }

    /**
     * Context used for dialogs, analytics, toasts and intents throughout.
     */
    protected abstract Context getHostContext();

    /**
     * May return null, in which case progress completion notifies nobody.
     */
    protected abstract ProgressListener getProgressListener();

    /**
     * Read before most actions; the binding methods already use it, so it must be available before
     * they run.
     */
    protected abstract Nugget getNugget();

    /**
     * A null parent makes acknowledge record against the nugget itself and leave the next button
     * alone.
     */
    protected abstract Nugget getParentNugget();

    /**
     * Updates the screen optimistically: it flips liked, sends the request and changes the shown
     * count by one from its current text, which must hold a plain integer. Unliking clamps to at
     * least 1 before subtracting, so "0" stays "0" and "5" becomes "4"; liking turns "5" into "6".
     * Taps within 500 ms of the last accepted one are dropped.
     */
    public void onLikeClicked() {
        if (SystemClock.elapsedRealtime() - lastLikeClickTime < 500) {
            return;
        }

        lastLikeClickTime = SystemClock.elapsedRealtime();
        if (liked) {
            liked = false;
            NuggetLikeTracker.requestUnlike(this, getNugget());
            if (likeIcon != null) {
                likeIcon.setImageResource(DrawableIds.likeOutline);
            }
            int count = Math.max(1, Integer.parseInt(likeCount.getText().toString()));
            if (likeCount != null) {
                likeCount.setText(Integer.toString(count - 1));
                likeCount.setTextColor(Color.parseColor("#222C2A"));
            }
            if (likeLabel != null) {
                likeLabel.setTextColor(Color.parseColor("#222C2A"));
            }
        } else {
            liked = true;
            NuggetLikeTracker.requestLike(this, getNugget());
            if (likeIcon != null) {
                likeIcon.setImageResource(DrawableIds.likeFilled);
            }
            int count;
            count = Integer.parseInt(likeCount.getText().toString());
            if (likeCount != null) {
                likeCount.setText(Integer.toString(count + 1));
                likeCount.setTextColor(getResources().getColor(ColorIds.highlight));
            }
            if (likeLabel != null) {
                likeLabel.setTextColor(getResources().getColor(ColorIds.highlight));
            }
        }
    }

    /**
     * Empty hook; commentLayout calls it only when commenting is allowed.
     */
    public void onCommentClicked() {
    }

    /**
     * The count is rounded to the nearest whole number before display, so 2.4 shows as "2" and 2.6
     * as "3".
     */
    @Override
    public void onCommentCountChanged(Double tcount) {
        if (tcount > 0) {
            if (commentIcon != null) {
                commentIcon.setImageResource(DrawableIds.comment);
            }
        } else {
            if (commentIcon != null) {
                commentIcon.setImageResource(DrawableIds.comment);
            }
        }
        try {
            String st = String.valueOf(Math.round(tcount));
            if (commentCount != null) {
                commentCount.setText(st);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Delivered on the main thread; from then on, course consumption and start analytics are no
     * longer recorded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCourseDoneEventTriggered(CourseDoneEvent event) {
        completedCourse = true;
    }

    /**
     * Bus registration ends when the window detaches; bindViews and bindViewsFromActivity register
     * without checking, and EventBus rejects a second registration of the same subscriber, so only
     * one of them should run per instance.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A zero count always shows the outline icon and leaves the colours untouched; a non-zero
     * count styles the icon and text from liked. The shown number is then replaced with the
     * rounded value, overriding onLikeClicked's local estimate.
     */
    @Override
    public void onLikeCountChanged(Double tcount) {
        if (tcount == 0) {
            if (likeIcon != null) {
                likeIcon.setImageResource(DrawableIds.likeOutline);
            }
        } else {
            if (liked) {
                if (likeIcon != null) {
                    likeIcon.setImageResource(DrawableIds.likeFilled);
                }
                if (likeCount != null) {
                    likeCount.setTextColor(getResources().getColor(ColorIds.highlight));
                }
                if (likeLabel != null) {
                    likeLabel.setTextColor(getResources().getColor(ColorIds.highlight));
                }

            } else {
                if (likeIcon != null) {
                    likeIcon.setImageResource(DrawableIds.likeOutline);
                }
                if (likeCount != null) {
                    likeCount.setTextColor(Color.parseColor("#222C2A"));
                }
                if (likeLabel != null) {
                    likeLabel.setTextColor(Color.parseColor("#222C2A"));
                }

            }
        }
        try {
            String st = String.valueOf(Math.round(tcount));
            if (likeCount != null) {
                likeCount.setText(st);
            }

        } catch (Exception ex) {
        }

    }

    /**
     * Bus route for tapped links, with the same acknowledgement gate as handleLinkUrl; a null URL
     * is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkClicked(LinkMovementEvent event) {
        String url = event.url;
        if (url != null) {
            if (ackEnabled) {
                showExitDialog(getHostContext(), true, event.url);
            } else {
                openUrl(url);
            }
        }
    }

    /**
     * Empty hook called by saveLayout's listener.
     */
    public void onSaveClicked() {
    }

    /**
     * Empty hook called by shareLayout's listener.
     */
    public void onShareClicked() {
    }

    /**
     * Checks isRegistered first, so repeated calls register only once.
     */
    public void registerScormEvent() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The icon and label change at once, without waiting for the store, and both views must
     * already be bound.
     */
    public void removeBookmark() {
        BookmarkManager.removeBookmark(this, getNugget());
        bookmarkIcon.setImageResource(DrawableIds.bookmarkOutline);
        bookmarkLabel.setTextColor(Color.parseColor("#222C2A"));
        bookmarked = false;
    }

    /**
     * Until setBookMark's lookup answers, bookmarked is false, so a tap in that window adds a
     * bookmark.
     */
    public void onBookmarkLayoutClicked() {
        if (!bookmarked) {
            addBookmark();
        } else {
            removeBookmark();
        }
    }

    /**
     * An acknowledged nugget is stored with its agreed time; otherwise the time is 0 and
     * bookmarkPending is passed as the last argument.
     */
    public void addBookmark() {
        if (getNugget().getFeedAgreedAt() > 0) {
            BookmarkManager.addBookmark(this, getNugget(), getNugget().getFeedAgreedAt(), false);
        } else if (bookmarkPending) {
            BookmarkManager.addBookmark(this, getNugget(), 0, bookmarkPending);
        } else {
            BookmarkManager.addBookmark(this, getNugget(), 0, false);
        }
        bookmarkIcon.setImageResource(DrawableIds.bookmarkFilled);
        bookmarkLabel.setTextColor(getResources().getColor(ColorIds.highlight));
        bookmarked = true;
    }

    /**
     * Nuggets that need agreement get an enabled button only when completed and not yet agreed;
     * before completion it stays disabled with its default label, and after agreement it stays
     * disabled and reads "acknowledged". Nuggets that need no agreement have their acknowledge
     * buttons hidden.
     */
    protected void updateAckState() {
        if (getNugget() != null && getNugget().isShouldAgree()) {
            if (isNuggetCompleted() && getNugget().getFeedAgreedAt() == 0) {
                enableAck();
            } else {
                disableAck();
                if (getNugget().getFeedAgreedAt() != 0) {
                    setAckLabels();
                }
            }
        } else {
            hideNavButtons();
        }
    }

    /**
     * Skipped for nuggets with PDFs, which complete in openPdf.
     */
    protected void completeNugget() {
        if (getNugget() == null) return;

        if (!hasPdfAttachments()) {
            // Consumption is recorded before the completion flags are set; in the other order,
            // isNuggetCompleted would already be true and course nuggets would record nothing.
            recordConsumption();
            if (!getNugget().isShouldAgree()) {
                enableNextButton();
            }

            if (!getNugget().getCourseId().isEmpty()) {
                getNugget().setNuggetInCourseCompleted(true);
            } else {
                getNugget().setFeedConsumedAt(new Date().getTime());
            }

            // Runs after the completion flag is set, so an agreement-required nugget can now get
            // an enabled acknowledge button.
            updateAckState();
        }
    }

    /**
     * For hosts that inflate their own root view. The extras must be non-null, since they are read
     * directly, and getNugget must already answer, because the button choice and analytics read
     * it.
     */
    protected void bindViews(View rootView, Bundle extras) {
        pdfIcon = (ImageView) rootView.findViewById(ResourceIds.pdfIcon);
        pdfLayout = (RelativeLayout) rootView.findViewById(ResourceIds.pdfLayout);
        likeLayout = (RelativeLayout) rootView.findViewById(ResourceIds.likeLayout);
        commentLayout = (RelativeLayout) rootView.findViewById(ResourceIds.commentLayout);
        saveLayout = (RelativeLayout) rootView.findViewById(ResourceIds.saveLayout);
        shareLayout = (RelativeLayout) rootView.findViewById(ResourceIds.shareLayout);
        bookmarkLayout = (RelativeLayout) rootView.findViewById(ResourceIds.bookmarkLayout);
        likeIcon = (ImageView) rootView.findViewById(ResourceIds.likeIcon);
        commentIcon = (ImageView) rootView.findViewById(ResourceIds.commentIcon);
        saveIcon = (ImageView) rootView.findViewById(ResourceIds.saveIcon);
        shareIcon = (ImageView) rootView.findViewById(ResourceIds.shareIcon);
        bookmarkIcon = (ImageView) rootView.findViewById(ResourceIds.bookmarkIcon);
        likeCount = (TextView) rootView.findViewById(ResourceIds.likeCount);
        commentCount = (TextView) rootView.findViewById(ResourceIds.commentCount);
        likeLabel = (TextView) rootView.findViewById(ResourceIds.likeLabel);
        commentLabel = (TextView) rootView.findViewById(ResourceIds.commentLabel);
        shareLabel = (TextView) rootView.findViewById(ResourceIds.shareLabel);
        saveLabel = (TextView) rootView.findViewById(ResourceIds.saveLabel);
        bookmarkLabel = (TextView) rootView.findViewById(ResourceIds.bookmarkLabel);

        // When both buttons survive, disableAck and enableAck act only on the right-hand vertical
        // one.
        leftAckButton = (Button) rootView.findViewById(ResourceIds.ackButton);
        rightAckButton = (Button) rootView.findViewById(ResourceIds.ackButtonVertical);
        // Video nuggets keep only the acknowledge button matching the video orientation
        if (getNugget() != null && getNugget().getType() != null && getNugget().getType().equals("video-only")) {
            if (getNugget().isIsVerticalVideo()) {
                leftAckButton = null;
            } else {
                rightAckButton = null;
            }
        }

        navigationLayout = (LinearLayout) rootView.findViewById(ResourceIds.navigationLayout);
        prevButton = (TextView) rootView.findViewById(ResourceIds.prevButton);
        nextButton = (TextView) rootView.findViewById(ResourceIds.nextButton);

        this.extras = extras;
        fromCourse = extras.getBoolean("is_from_course", false);
        sequenced = extras.getBoolean("sequence", false);
        courseType = extras.getString("courseType", "");
        fromFeed = extras.getBoolean("isFromFeed", false);
        showMicroNotification = extras.getBoolean("shouldShowMicroNot", false);
        fromPlaylist = extras.getBoolean("is_from_playlist", false);
        consumed = extras.getBoolean("isConsumed", false);
        // A course type of "completed", in any letter case, marks the course done before any
        // completion is recorded.
        if (courseType.equalsIgnoreCase("completed")) {
            completedCourse = true;
        }
        // Start analytics are skipped for nuggets or courses that are already finished.
        if (!completedCourse && !isNuggetCompleted()) {
            recordStart();
        }

        setAttributeClickListener();
        bindClickListeners();

        // Listeners are wired before prefetch and the bookmark lookup start, and bus registration
        // comes last.
        prefetchScormMedia();
        setBookMark();
        EventBus.getDefault().register(this);
    }

    /**
     * Rendering is left to NotesRenderer, with this activity passed as its host.
     */
    public void setTextNotes(TextView textNotes) {
        NotesRenderer.INSTANCE.render(getNugget(), textNotes, this, true);
    }

    /**
     * URL taps in the text go through handleLinkUrl, so the acknowledgement gate also applies to
     * them.
     */
    public void setLinkMovementMethod(TextView textNotes) {
        UrlLinkMovementMethod linkMovementMethod = UrlLinkMovementMethod.INSTANCE;
        textNotes.setMovementMethod(linkMovementMethod);
        linkMovementMethod.setOnUrlClickListener(url -> {
            handleLinkUrl(url);
        });
    }


    /**
     * Prefetches the image into Fresco's disk cache with progressive rendering off. Subscriber
     * callbacks run on whichever thread delivers them, so the progress dialog updates are posted
     * to the UI thread. The task resolves true on a result and false on failure, and is completed
     * only once.
     */
    public Task<Boolean> cacheImageUrl(String url, Context context) {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(false)
                .build();

        DataSource<Void> prefetchSource =
                Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, context);
        prefetchSource.subscribe(
                new BaseDataSubscriber<Void>() {
                    @Override
                    protected void onNewResultImpl(DataSource<Void> bitmap) {
                        LogInstrumentation.d("imageCache", "NEW progress f" + bitmap.isFinished() + "progress c" + bitmap.isClosed());
                        // A finished prefetch reports 100, which dismisses any progress dialog and
                        // notifies the listener.
                        showProgressDialog(100);
                        if (!source.getTask().isCompleted()) {
                            source.setResult(true);
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<Void> dataSource) {
                        // The failed source is closed before the task is resolved false.
                        dataSource.close();
                        LogInstrumentation.d("imageFailure", "" + dataSource);
                        if (!source.getTask().isCompleted()) {
                            source.setResult(false);
                        }
                    }

                    @Override
                    public void onProgressUpdate(final DataSource<Void> dataSource) {
                        LogInstrumentation.d("imageCache", "" + dataSource.getProgress());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dataSource != null) {
                                    LogInstrumentation.d("imageCache", "progress " + (int) dataSource.getProgress() * 100);

                                    if (dataSource.getProgress() == 1) {
                                        dataSource.hasResult();
                                    }
                                    // Progress below 1 moves the dialog, while exactly 1 counts
                                    // only once the source is finished. Example: 0.35 shows 35,
                                    // and 1.0 while not finished shows nothing, leaving the close
                                    // to onNewResultImpl.
                                    if (dataSource.getProgress() < 1 || (dataSource.getProgress() == 1 && dataSource.isFinished())) {
                                        showProgressDialog((int) (100 * dataSource.getProgress()));
                                    }


                                    LogInstrumentation.d("imageCache", "progress f" + dataSource.isFinished() + "progress c" + dataSource.isClosed());

                                }
                            }
                        });
                        super.onProgressUpdate(dataSource);
                    }
                },
                CallerThreadExecutor.getInstance());
        return source.getTask();
    }

    /**
     * Same setup as bindViews, except that views are found in the activity's content and the
     * extras come from the launch intent; setContentView must already have run and the intent must
     * carry extras.
     */
    protected void bindViewsFromActivity() {
        pdfIcon = (ImageView) findViewById(ResourceIds.pdfIcon);
        pdfLayout = (RelativeLayout) findViewById(ResourceIds.pdfLayout);
        likeLayout = (RelativeLayout) findViewById(ResourceIds.likeLayout);
        commentLayout = (RelativeLayout) findViewById(ResourceIds.commentLayout);
        saveLayout = (RelativeLayout) findViewById(ResourceIds.saveLayout);
        shareLayout = (RelativeLayout) findViewById(ResourceIds.shareLayout);
        bookmarkLayout = (RelativeLayout) findViewById(ResourceIds.bookmarkLayout);
        likeIcon = (ImageView) findViewById(ResourceIds.likeIcon);
        commentIcon = (ImageView) findViewById(ResourceIds.commentIcon);
        saveIcon = (ImageView) findViewById(ResourceIds.saveIcon);
        shareIcon = (ImageView) findViewById(ResourceIds.shareIcon);

        likeCount = (TextView) findViewById(ResourceIds.likeCount);
        commentCount = (TextView) findViewById(ResourceIds.commentCount);

        likeLabel = (TextView) findViewById(ResourceIds.likeLabel);
        commentLabel = (TextView) findViewById(ResourceIds.commentLabel);
        shareLabel = (TextView) findViewById(ResourceIds.shareLabel);
        saveLabel = (TextView) findViewById(ResourceIds.saveLabel);

        bookmarkIcon = (ImageView) findViewById(ResourceIds.bookmarkIcon);
        bookmarkLabel = (TextView) findViewById(ResourceIds.bookmarkLabel);

        leftAckButton = (Button) findViewById(ResourceIds.ackButton);
        rightAckButton = (Button) findViewById(ResourceIds.ackButtonVertical);
        // Video nuggets keep only the acknowledge button matching the video orientation
        if (getNugget() != null && getNugget().getType() != null && getNugget().getType().equals("video-only")) {
            if (getNugget().isIsVerticalVideo()) {
                leftAckButton = null;
            } else {
                rightAckButton = null;
            }
        }

        navigationLayout = (LinearLayout) findViewById(ResourceIds.navigationLayout);
        prevButton = (TextView) findViewById(ResourceIds.prevButton);
        nextButton = (TextView) findViewById(ResourceIds.nextButton);
        extras = getIntent().getExtras();
        fromCourse = extras.getBoolean("is_from_course", false);
        sequenced = extras.getBoolean("sequence", false);
        courseType = extras.getString("courseType", "");
        fromFeed = extras.getBoolean("isFromFeed", false);
        showMicroNotification = extras.getBoolean("shouldShowMicroNot", false);
        consumed = extras.getBoolean("isConsumed", false);
        fromPlaylist = extras.getBoolean("is_from_playlist", false);
        if (courseType.equalsIgnoreCase("completed")) {
            completedCourse = true;
        }
        if (!completedCourse && !isNuggetCompleted()) {
            recordStart();
        }

        setAttributeClickListener();
        bindClickListeners();

        prefetchScormMedia();
        setBookMark();
        EventBus.getDefault().register(this);
    }

    /**
     * The launch button is bound with a guard that refuses to launch while acknowledgement is
     * pending.
     */
    public void courseRedirect() {
        NuggetRedirector redirector = new NuggetRedirector(getHostContext(), getWindow().getDecorView());
        redirector.bindLaunchButton(getNugget(), new NuggetRedirector.LaunchGuard() {
            @Override
            public boolean canLaunch() {
                return !ackEnabled;
            }
        });
    }

    /**
     * A pending acknowledgement turns back into the exit dialog; otherwise the screen closes, and
     * when it was opened with a playlist count, the playlist activity is finished too.
     */
    @Override
    public void onBackPressed() {
        if (ackEnabled) {
            showExitDialog(this, false, "");
        } else {
            super.onBackPressed();
            if (hasCount) {
                if (PlaylistActivity.instance != null) {
                    PlaylistActivity.instance.finish();
                }
            }
        }
    }

    /**
     * Only a non-zero cached like count is copied into the nugget, so a zero from the counter
     * never replaces the nugget's own count.
     */
    protected void refreshLikes() {
        CommentCounter counter = CommentCounter.INSTANCE;
        if (counter.getLikeCount(getNugget()) != 0) {
            getNugget().setLikes(counter.getLikeCount(getNugget()));
        }
    }

    /**
     * Needs bindViews first, since it reads extras and the navigation views. Example with Count 3:
     * position 0 shows Close and Next, position 1 shows Previous and Next, and position 2 shows
     * Previous and Done, or Finish course when opened from a course, and sets courseCompleted.
     * With Count 1, only the next button shows, with the done or finish label.
     */
    protected void setupNavigation() {
        if (extras != null && extras.containsKey("Count")) {
            hasCount = true;
            count = extras.getInt("Count");
            position = extras.getInt("Pos", 0);
            if (count == 1) {
                navigationLayout.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                if (fromCourse) {
                    nextButton.setText(StringIds.finishCourse);
                } else {
                    nextButton.setText(StringIds.done);
                }
                courseCompleted = true;
            } else if (position == 0 && count > 1) {
                navigationLayout.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(StringIds.next);
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setText(StringIds.close);
            } else if (position == (count - 1)) {
                navigationLayout.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                if (fromCourse) {
                    nextButton.setText(StringIds.finishCourse);
                } else {
                    nextButton.setText(StringIds.done);
                }
                prevButton.setText(StringIds.previous);
                courseCompleted = true;
            } else {
                navigationLayout.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText(StringIds.next);
                prevButton.setText(StringIds.previous);
            }
            // In sequenced mode, next is enabled only for a completed nugget that either needs no
            // agreement or is already agreed; otherwise it is disabled and dimmed to 0.4.
            if (sequenced) {
                if (getNugget().isNuggetInCourseCompleted()) {
                    if (getNugget().isShouldAgree() && getNugget().getFeedAgreedAt() > 0) {
                        nextButton.setEnabled(true);
                        nextButton.setAlpha(1.0f);
                    } else if (!getNugget().isShouldAgree()) {
                        nextButton.setEnabled(true);
                        nextButton.setAlpha(1.0f);
                    } else {
                        nextButton.setEnabled(false);
                        nextButton.setAlpha(0.4f);
                    }
                } else {
                    nextButton.setEnabled(false);
                    nextButton.setAlpha(0.4f);
                }
            }
        } else {
            if (navigationLayout != null) {
                navigationLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons are disabled at once to block repeated taps, then the playlist moves to
     * position + 1 and this screen finishes.
     */
    protected void goNext() {
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        if (position <= count) {
            if (PlaylistActivity.instance != null) {
                PlaylistActivity.instance.navigateTo(position + 1, true, false);
            }
            finish();
        }
    }

    protected void goPrevious() {
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        // At position 0 the previous button acts as Close: the screen finishes with RESULT_OK and
        // the playlist is not moved.
        if (position == 0) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (position <= count) {
            if (PlaylistActivity.instance != null) {
                PlaylistActivity.instance.navigateTo(position - 1, false, true);
            }
            finish();
        }
    }

    /**
     * The stored state is looked up asynchronously; when it answers, the layout is enabled and the
     * icon, label and bookmarked flag are set only if both views exist.
     */
    public void setBookMark() {
        if (bookmarkLayout != null) {
            BookmarkManager.isBookmarked(this, getNugget()).continueWith(new Continuation<Boolean, Object>() {
                @Override
                public Object then(Task<Boolean> task) {
                    bookmarkLayout.setEnabled(true);
                    if (bookmarkIcon != null && bookmarkLabel != null) {
                        if (task.getResult()) {
                            bookmarkIcon.setImageResource(DrawableIds.bookmarkFilled);
                            bookmarkLabel.setTextColor(getResources().getColor(ColorIds.highlight));
                            bookmarked = true;
                        } else {
                            bookmarkIcon.setImageResource(DrawableIds.bookmarkOutline);
                            bookmarkLabel.setTextColor(Color.parseColor("#222C2A"));
                            bookmarked = false;
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * The comment entry stays visible only when both the SDK-wide switch and the nugget's own
     * preference allow comments; otherwise it is hidden and gets no listener.
     */
    public void setAttributeClickListener() {
        if (likeLayout != null) {
            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLikeClicked();
                }
            });
        }
        if (commentLayout != null) {
            if (KnowNuggetsSDK.getInstance().isCommentingAllowed() && getNugget().getPreferences().isAllowComments()) {
                commentLayout.setVisibility(View.VISIBLE);
                commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCommentClicked();
                    }
                });
            } else {
                commentLayout.setVisibility(View.GONE);
            }
        }
        if (saveLayout != null) {
            saveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSaveClicked();
                }
            });
        }

        if (shareLayout != null) {
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareClicked();
                }
            });
        }

    }

    /**
     * Seeds liked and the like styling from the tracker's asynchronous check; the like icon, count
     * and label must all be bound, since none is null-checked here.
     */
    public void setLikeUnLikeListenerNew() {
        NuggetLikeTracker.checkIfLiked(this, getNugget()).continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                if (task.getResult()) {
                    liked = true;
                    likeIcon.setImageResource(DrawableIds.likeFilled);
                    likeCount.setTextColor(getResources().getColor(ColorIds.highlight));
                    likeLabel.setTextColor(getResources().getColor(ColorIds.highlight));
                } else {
                    liked = false;
                    likeIcon.setImageResource(DrawableIds.likeOutline);
                    likeCount.setTextColor(Color.parseColor("#222C2A"));
                    likeLabel.setTextColor(Color.parseColor("#222C2A"));
                }
                return null;
            }
        });
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    /** Colours the header bar of a comments dialog with the organisation's colour. */
    protected void setupCommentsHeader(View header) {
        // The hex colour string from ColorUtils is parsed with Color.parseColor.
        if (header != null) {
            header.setBackgroundColor(Color.parseColor(ColorUtils.getOrgColor(this)));
        }
    }

    /**
     * With attachments, only the icon changes; without them, the icon and its layout are hidden.
     * Both views must be bound.
     */
    protected void setPdfAttachment() {
        if (getNugget().getPdfAttachment() != null && getNugget().getPdfAttachment().size() > 0) {
            pdfIcon.setImageResource(DrawableIds.pdfAttached);
            return;
        }
        pdfIcon.setImageResource(DrawableIds.pdfNone);
        pdfIcon.setVisibility(View.GONE);
        pdfLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike completeNugget, it branches once the nugget is marked done: agreement-required
     * nuggets get only the acknowledge refresh, and others get only the next-button unlock, so
     * hideNavButtons is never reached from here.
     */
    protected void completeNuggetNoPdf() {
        if (!hasPdfAttachments()) {
            recordConsumption();
            if (getNugget().getCourseId().isEmpty()) {
                getNugget().setFeedConsumedAt(new Date().getTime());
            } else {
                getNugget().setNuggetInCourseCompleted(true);
            }

            if (getNugget().isShouldAgree()) {
                updateAckState();
            } else {
                enableNextButton();
            }
        }
    }

    /**
     * Checks isRegistered first, so it can be called more than once.
     */
    public void unRegisterScormEvent() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Notified when progress reaches 100, whether or not a dialog was ever shown.
     */
    public interface ProgressListener {
        void onProgressComplete();
    }

}

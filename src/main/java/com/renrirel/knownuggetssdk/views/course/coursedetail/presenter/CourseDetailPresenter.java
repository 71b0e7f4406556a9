/*
 * Manages a course's nugget list. getNuggets joins each CourseDetailNugget to its Progress by key
 * and asks the model to fetch the nuggets, and results come back through onNuggetFetchSuccess or
 * onNuggetFailed. On success, each fetched Nugget is attached to its entry by key and given that
 * entry's progress overrides. Entries with no nugget are dropped, and the rest are appended to the
 * shared nuggets list, sorted by order and passed to the view. When caching is on, video, image
 * and audio media are prefetched and SCORM packages are downloaded into app storage. attachView
 * must run first because it creates the model and sets the context; after detachView, the null
 * checks make later callbacks skip their work.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail.presenter;

import bolts.Task;

import com.google.android.exoplayer2.util.Util;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.google.android.exoplayer2.upstream.cache.CacheWriter;

import android.content.Context;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.VideoCacheManager;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.CourseDetailModel;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.CourseDetailModelContract;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.coursedetail.view.CourseDetailView;
import com.renrirel.knownuggetssdk.views.course.coursedetail.view.CourseDetailViewContract;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import downloads.FileDownloader;

@Instrumented
public class CourseDetailPresenter implements CourseDetailPresenterContract {

    CourseDetailViewContract view;
    CourseDetailModelContract model;
    Context context;
    /**
     * Accumulated sorted list shown by the view; onNuggetFetchSuccess appends to it and never
     * clears it, so each fetch adds its entries after those already present.
     */
    ArrayList<CourseDetailNugget> nuggets = new ArrayList<>();
    String courseId = "";
    String status = "";
    /**
     * Both flags come from the latest getNuggets call; scormEnabled only chooses how a SCORM entry
     * is resolved, not whether it is downloaded.
     */
    boolean cacheEnabled = false;
    boolean scormEnabled = false;
    HashMap<String, HashMap<String, Object>> overrides = new HashMap<>();
    /**
     * Cache name passed to VideoCacheManager.getSimpleCache for every video and audio download
     * started here.
     */
    private String scormDataKey = "courseScormData";

    /**
     * Linear search on entry keys that returns the first matching index; a null key, a null or
     * empty list, or no match gives -1. Example: for keys [a, b, b], key b gives 1.
     */
    private int indexOfNugget(ArrayList<CourseDetailNugget> nuggets, String key) {
        if (key != null && nuggets != null && nuggets.size() > 0) {
            for (int i = 0; i < nuggets.size(); i++) {
                if (nuggets.get(i).getKey().equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Walks the shared list and branches on nugget type, ignoring case. Video entries cache their
     * first video URL, banner images prefetch each image and cache each image's audio, and SCORM
     * entries are resolved and downloaded. Entries missing a nugget, type or payload are skipped,
     * and so are all other types.
     */
    private void cacheNuggetMedia() {
        for (int i = 0; i < nuggets.size(); i++) {
            if (nuggets.get(i) != null && nuggets.get(i).getNugget() != null && nuggets.get(i).getNugget().getType() != null && nuggets.get(i).getNugget().getPayload() != null) {
                if (nuggets.get(i).getNugget().getType().equalsIgnoreCase("video-only")) {
                    // Only the first entry of the video list is cached, and only when its URL is
                    // non-empty.
                    if (nuggets.get(i).getNugget().getPayload().getVideo() != null && nuggets.get(i).getNugget().getPayload().getVideo().get(0) != null && nuggets.get(i).getNugget().getPayload().getVideo().get(0).getUrl() != null && !nuggets.get(i).getNugget().getPayload().getVideo().get(0).getUrl().isEmpty()) {
                        cacheMedia(nuggets.get(i).getNugget().getPayload().getVideo().get(0).getUrl(), context, scormDataKey);
                    }
                } else if (nuggets.get(i).getNugget().getType().equalsIgnoreCase("banner-image")) {
                    if (nuggets.get(i).getNugget().getPayload().getImages() != null) {
                        for (int j = 0; j < nuggets.get(i).getNugget().getPayload().getImages().size(); j++) {
                            if (nuggets.get(i).getNugget().getPayload().getImages().get(j) != null && nuggets.get(i).getNugget().getPayload().getImages().get(j).getUrl() != null && !nuggets.get(i).getNugget().getPayload().getImages().get(j).getUrl().isEmpty()) {
                                cacheImageUrl(nuggets.get(i).getNugget().getPayload().getImages().get(j).getUrl(), context);
                            }
                        }
                    }

                    // A second pass over the same images handles audio, so an image's picture and
                    // its audio are cached independently of each other.
                    if (nuggets.get(i).getNugget().getPayload().getImages() != null) {
                        for (int j = 0; j < nuggets.get(i).getNugget().getPayload().getImages().size(); j++) {
                            if (nuggets.get(i).getNugget().getPayload().getImages().get(j) != null && nuggets.get(i).getNugget().getPayload().getImages().get(j).getAudioUrl() != null && !nuggets.get(i).getNugget().getPayload().getImages().get(j).getAudioUrl().isEmpty()) {
                                cacheMedia(nuggets.get(i).getNugget().getPayload().getImages().get(j).getAudioUrl(), context, scormDataKey);
                            }
                        }
                    }
                } else if (nuggets.get(i).getNugget().getType().equalsIgnoreCase("scorm")) {
                    // The map-based path needs three things together: a non-empty string stored
                    // for this course id, a payload map and the scorm flag. That path rewrites the
                    // payload from the map entry stored under that string and then downloads.
                    // Otherwise a download starts only if the payload already has a file path.
                    if (!PrefsStore.getStringPref(context, "", courseId, "").equals("")
                            && nuggets.get(i).getNugget().getPayload().getPayloadMap() != null && scormEnabled) {
                        applyScormPayload(nuggets.get(i).getNugget().getPayload().getPayloadMap(), nuggets.get(i).getNugget(), PrefsStore.getStringPref(context, "", courseId, ""), i);
                    } else if (nuggets.get(i).getNugget().getPayload().getFilePath() != null && !nuggets.get(i).getNugget().getPayload().getFilePath().isEmpty()) {
                        downloadScormPackage(i);
                    }
                }
            }
        }
    }

    /**
     * Asks Fresco's image pipeline to prefetch the URL into its disk cache, with progressive
     * rendering off for the request.
     */
    public static void cacheImageUrl(String url, Context context) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setProgressiveRenderingEnabled(false)
                .build();
        com.facebook.datasource.DataSource dataSource = Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, context);
        // The subscriber is created but never subscribed to the data source
        new BaseDataSubscriber() {
            @Override
            protected void onFailureImpl(com.facebook.datasource.DataSource failedDataSource) {
                failedDataSource.close();
                LogInstrumentation.d("imageFailure", "" + failedDataSource);
            }

            @Override
            protected void onNewResultImpl(com.facebook.datasource.DataSource resultDataSource) {
                CloseableReference newResult = (CloseableReference) resultDataSource.getResult();
                if (newResult != null) {
                    CloseableReference.closeSafely(newResult);
                }
                dataSource.close();
            }
        };
    }

    /**
     * Caches the URL through ExoPlayer's CacheWriter on a Bolts background task, so the call
     * returns at once. Data lands in the cache named by cacheKey, and any exception is printed and
     * swallowed, so the caller never learns whether caching worked.
     */
    public static void cacheMedia(final String url, final Context context, final String cacheKey) {
        LogInstrumentation.d("cacheProgress", "cacheCalled");
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {

                try {
                    com.google.android.exoplayer2.upstream.DataSpec dataSpec =
                            new com.google.android.exoplayer2.upstream.DataSpec(Uri.parse(url));

                    // Network source with 10-second connect and read timeouts that follows
                    // redirects between http and https.
                    final DefaultHttpDataSource.Factory baseDataSourceFactory = new DefaultHttpDataSource.Factory()
                            .setUserAgent(Util.getUserAgent(context, "KnowNuggetsSDK")).setConnectTimeoutMs(10000)
                            .setReadTimeoutMs(10000)
                            .setAllowCrossProtocolRedirects(true);

                    // Reads go through the cache and fall back to the HTTP source;
                    // FLAG_IGNORE_CACHE_ON_ERROR makes a cache error bypass the cache for the rest
                    // of that request.
                    com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory cacheDataSourceFactory = new com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory().setCache(VideoCacheManager.getSimpleCache(context, cacheKey)).setUpstreamDataSourceFactory(baseDataSourceFactory).setFlags(com.google.android.exoplayer2.upstream.cache.CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                    // No temporary buffer or progress listener is supplied, so no progress is
                    // reported while writing.
                    CacheWriter cacheWriter = new CacheWriter(cacheDataSourceFactory.createDataSource(), dataSpec, null, null);
                    // Perform caching
                    cacheWriter.cache();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                return null;
            }
        });


    }

    /**
     * Copies learner settings from the entry's Progress onto a freshly fetched Nugget: first the
     * attempted status, then each override key whose value has the expected type. A value of
     * another type, such as an Integer under attempts, is ignored, and the nugget keeps its own
     * value.
     */
    private void applyProgressOverrides(Nugget nugget, CourseDetailNugget nugget1) {
        // Kept in a try because the progress may be null at this point; the exception is printed,
        // and the override step below does its own null check.
        try {
            nugget.setAttempted(nugget1.getProgress().getAttempted());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (nugget1.getProgress() != null) {
            HashMap<String, Object> overrides = nugget1.getProgress().getOverrides();
            if (overrides != null) {
                if (overrides.containsKey("attempts") && overrides.get("attempts") instanceof Long)
                    nugget.setAttempts((Long) overrides.get("attempts"));
                if (overrides.containsKey("isTimer") && overrides.get("isTimer") instanceof Boolean)
                    nugget.setIsTimer((Boolean) overrides.get("isTimer"));
                if (overrides.containsKey("passMark") && overrides.get("passMark") instanceof Long)
                    nugget.setPassMark((Long) overrides.get("passMark"));
                if (overrides.containsKey("showAnswer") && overrides.get("showAnswer") instanceof Boolean)
                    nugget.setShowAnswer((Boolean) overrides.get("showAnswer"));
                if (overrides.containsKey("deadline") && overrides.get("deadline") instanceof Long)
                    nugget.setDeadline((Long) overrides.get("deadline"));
                if (overrides.containsKey("instruction") && overrides.get("instruction") instanceof String)
                    nugget.setInstruction((String) overrides.get("instruction"));

            }
        }
    }

    /**
     * Registers the nugget key with the model as needing agreement, unless the course status is
     * completed in any letter case.
     */
    private void addShouldAgreeStatusIfNeeded(CourseDetailNugget courseDetailNugget) {
        if (courseDetailNugget.getNugget().isShouldAgree() && !status.equalsIgnoreCase("completed"))
            getModel().addShouldAgreeStatus(context, courseId, courseDetailNugget.getNugget().getKey());
    }

    /**
     * Drops entries whose fetch produced no Nugget, so later loops can call getNugget() on every
     * entry that remains in this list.
     */
    private void removeNullNuggets(ArrayList<CourseDetailNugget> courseDetailNuggets) {
        if (courseDetailNuggets != null && courseDetailNuggets.size() > 0) {
            Iterator<CourseDetailNugget> iterator = courseDetailNuggets.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getNugget() == null)
                    iterator.remove();
            }
        }
    }

    /**
     * Performs the same override copy as applyProgressOverrides, but by position: progress i is
     * applied to the nugget at index j of the shared list, which onProgressChanged has already
     * matched by key.
     */
    private void applyProgressToNugget(ArrayList<Progress> progresses, int i, int j) {
        if (nuggets != null && nuggets.get(j) != null && nuggets.get(j).getNugget() != null) {
            try {
                nuggets.get(j).getNugget().setAttempted(progresses.get(i).getAttempted());
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, Object> overrides = progresses.get(i).getOverrides();
            if (overrides != null) {
                if (overrides.containsKey("attempts") && overrides.get("attempts") instanceof Long)
                    nuggets.get(j).getNugget().setAttempts((Long) overrides.get("attempts"));
                if (overrides.containsKey("isTimer") && overrides.get("isTimer") instanceof Boolean)
                    nuggets.get(j).getNugget().setIsTimer((Boolean) overrides.get("isTimer"));
                if (overrides.containsKey("passMark") && overrides.get("passMark") instanceof Long)
                    nuggets.get(j).getNugget().setPassMark((Long) overrides.get("passMark"));
                if (overrides.containsKey("showAnswer") && overrides.get("showAnswer") instanceof Boolean)
                    nuggets.get(j).getNugget().setShowAnswer((Boolean) overrides.get("showAnswer"));
                if (overrides.containsKey("deadline") && overrides.get("deadline") instanceof Long)
                    nuggets.get(j).getNugget().setDeadline((Long) overrides.get("deadline"));
                if (overrides.containsKey("instruction") && overrides.get("instruction") instanceof String)
                    nuggets.get(j).getNugget().setInstruction((String) overrides.get("instruction"));
            }
        }
    }

    /**
     * Looks up the entry stored under key and, when that entry is itself a map, copies filePath
     * onto the payload. launchFile is copied only alongside filePath, and url is copied
     * independently. The download at index runs whether or not anything was copied.
     */
    private void applyScormPayload(HashMap<String, Object> payloadObject, Nugget nugget
            , String key, int index) {
        if (payloadObject != null && nugget != null && nugget.getPayload() != null && nugget.getPayload().getPayloadMap() != null && key != null && !key.isEmpty()) {
            if (payloadObject.get(key) != null && payloadObject.get(key) instanceof HashMap) {
                HashMap<String, Object> scormObject = (HashMap<String, Object>) payloadObject.get(key);
                if (scormObject.containsKey("filePath") && scormObject.get("filePath") instanceof String) {
                    nugget.getPayload().setFilePath((String) scormObject.get("filePath"));
                    if (scormObject.containsKey("launchFile") && scormObject.get("launchFile") instanceof String)
                        nugget.getPayload().setLaunchFile((String) scormObject.get("launchFile"));
                }
                if (scormObject.containsKey("url") && scormObject.get("url") instanceof String)
                    nugget.getPayload().setUrl((String) scormObject.get("url"));
            }
        }

        downloadScormPackage(index);
    }


    /**
     * Derives a folder id from the last path segment of the payload's file path, cut at its first
     * dot; for example, /pkg/abc.zip gives abc. It then looks for the launch file in that folder
     * under filesDir/knowScorm, and only when the file is absent hands the package URL to
     * FileDownloader with scorm.zip in the same folder as the target. An unparsable URI returns
     * early.
     */
    private void downloadScormPackage(int i) {
        URI uri = null;
        try {
            uri = new URI(nuggets.get(i).getNugget().getPayload()
                    .getFilePath());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (uri == null) {
            return;
        }
        String[] pathParts = uri.getPath().split("/");
        String idStr = pathParts[pathParts.length - 1];
        if (idStr.contains(".")) {
            idStr = idStr.split("\\.")[0];
        }
        LogInstrumentation.d("idStr", "" + idStr);
        // The key and id are joined with no separator, so key n1, id abc and launch file
        // index.html give knowScorm/n1abc/index.html.
        File file = new File(context.getFilesDir() + "/knowScorm/" + nuggets.get(i).getNugget().getKey() +
                idStr + "/" + nuggets.get(i).getNugget().getPayload().getLaunchFile());
        LogInstrumentation.d("idStr", "" + file.getPath());
        if (!file.exists()) {
            if (nuggets.get(i).getNugget().getPayload() != null && nuggets.get(i).getNugget().getPayload()
                    .getFilePath() != null) {
                if (!nuggets.get(i).getNugget().getPayload()
                        .getFilePath().isEmpty()) {
                    FileDownloader.downloadFile(nuggets.get(i).getNugget().getPayload()
                                    .getFilePath(),
                            context.getFilesDir() + "/knowScorm/" + nuggets.get(i).getNugget().getKey() +
                                    idStr + "/scorm.zip", null);
                }
            }
        }
    }

    private CourseDetailModelContract getModel() {
        return model;
    }

    private CourseDetailViewContract getView() {
        return this.view;
    }

    @Override
    public void addProgressListener(Context context, String key) {
        if (getModel() != null)
            getModel().addCourseProgressListener(context, key);
    }

    /**
     * Must run before getNuggets and addProgressListener, because it stores the context used by
     * caching and creates a new model linked back to this presenter.
     */
    @Override
    public void attachView(CourseDetailView courseDetailView, Context context) {
        this.context = context;
        this.view = courseDetailView;
        this.model = new CourseDetailModel();
        model.attachPresenter(this);
    }

    /**
     * Clears the view and unhooks the model, so any callback that still arrives finds a null view
     * and returns without effect.
     */
    @Override
    public void detachView() {
        this.view = null;
        if (this.model != null) {
            this.model.detachPresenter();
            this.model = null;
        }
    }

    /**
     * Saves the call's settings in fields for the later callbacks, then gives each entry the last
     * Progress whose key equals the entry's key, since later matches overwrite earlier ones. The
     * list is then handed to the model to fetch. With no model attached, the fields are still set
     * but nothing is fetched.
     */
    @Override
    public void getNuggets(ArrayList<Progress> progressList, ArrayList<CourseDetailNugget> courseDetailNuggets, String status, String courseId, boolean cacheEnabled, boolean scormEnabled, HashMap<String, HashMap<String, Object>> overrides, Context context) {
        this.courseId = courseId;
        this.status = status;
        this.cacheEnabled = cacheEnabled;
        this.scormEnabled = scormEnabled;
        this.overrides = overrides;
        if (getModel() != null) {
            for (int i = 0; i < courseDetailNuggets.size(); i++) {
                for (int j = 0; j < progressList.size(); j++) {
                    if (progressList.get(j).getKey().equals(courseDetailNuggets.get(i).getKey())) {
                        courseDetailNuggets.get(i).setProgress(progressList.get(j));
                    }
                }
            }
            getModel().getNuggets(courseDetailNuggets, context);
        }
    }

    /**
     * Reports failure to the view only while the shared list is empty, so a failure after an
     * earlier successful load leaves the shown list in place.
     */
    @Override
    public void onNuggetFailed() {
        if (getView() != null && nuggets != null && nuggets.isEmpty()) {
            getView().onNuggetListFailed();
        }
    }

    /**
     * Merges a model result. Each non-null fetched Nugget is matched to its entry by key, given
     * that entry's overrides and stored on it; nuggets with no matching entry are ignored. An
     * error on one nugget is printed, and the loop continues with the next.
     */
    @Override
    public void onNuggetFetchSuccess(List<Nugget> presenterNuggets, ArrayList<CourseDetailNugget> courseDetailNuggets) {
        if (getView() != null && presenterNuggets != null && nuggets != null) {
            for (Nugget presenterNugget : presenterNuggets) {
                if (presenterNugget != null) {
                    try {
                        if (indexOfNugget(courseDetailNuggets, presenterNugget.getKey()) != -1) {
                            applyProgressOverrides(presenterNugget, courseDetailNuggets.get(indexOfNugget(courseDetailNuggets, presenterNugget.getKey())));
                            courseDetailNuggets.get(indexOfNugget(courseDetailNuggets, presenterNugget.getKey())).setNugget(presenterNugget);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            removeNullNuggets(courseDetailNuggets);
            nuggets.addAll(courseDetailNuggets);
            // Sorts in ascending order; the difference is cast to int, so orders 3 and 5 compare
            // as -2.
            Collections.sort(nuggets, new Comparator<CourseDetailNugget>() {
                @Override
                public int compare(CourseDetailNugget n1, CourseDetailNugget n2) {
                    return (int) (n1.getOrder() - n2.getOrder());
                }
            });
            // Only the entries from this fetch are checked for agreement, not entries added by
            // earlier fetches.
            for (CourseDetailNugget courseDetailNugget : courseDetailNuggets) {
                addShouldAgreeStatusIfNeeded(courseDetailNugget);
            }
            // The view receives the full accumulated list before any media caching starts.
            getView().onNuggetListSuccess(nuggets);
            if (cacheEnabled) {
                cacheNuggetMedia();
            }
        }
    }

    /**
     * Does nothing; this presenter does not use single-nugget results.
     */
    @Override
    public void onNuggetSuccess(CourseDetailNugget courseDetailNugget) {

    }

    /**
     * For each progress record, updates the first nugget in the list whose key matches while
     * ignoring case: it copies the attempted status and overrides and replaces the entry's
     * Progress. Entries with no nugget are skipped. The view then receives the whole list and the
     * raw progress list.
     */
    @Override
    public void onProgressChanged(ArrayList<Progress> progressList) {
        if (getView() != null) {
            for (int i = 0; i < progressList.size(); i++) {
                for (int j = 0; j < nuggets.size(); j++) {
                    if (nuggets.get(j).getNugget() != null) {
                        if (nuggets.get(j).getNugget().getKey().equalsIgnoreCase(progressList.get(i).getKey())) {
                            applyProgressToNugget(progressList, i, j);
                            nuggets.get(j).setProgress(progressList.get(i));
                            break;
                        }
                    }
                }
            }
            getView().onNuggetListSuccess(nuggets);
            getView().onProgressChanged(progressList, nuggets);
        }
    }
}

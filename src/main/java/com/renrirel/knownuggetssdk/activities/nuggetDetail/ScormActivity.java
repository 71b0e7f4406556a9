/*
 * Shows a SCORM course nugget in a WebView. onCreate reads the nugget from the intent and makes
 * sure its zip is downloaded and unpacked under files/knowScorm/<key><id>/; loadNuggetOnUi then
 * hands the WebView to PageLoader. When the page finishes, ScormWebViewClient fetches the user's
 * saved progress from Firebase, and PlayScormCallback calls the page's playSCORM. If no answer
 * arrives within 10 seconds, playRunnable cancels the shared token and plays without progress. The
 * page reports progress and completion through JsBridge, and updateProgress writes them to the
 * same database path fetchProgress reads, plus a request record under RPC.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import bolts.CancellationTokenSource;
import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.LayoutResources;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringResources;
import com.renrirel.knownuggetssdk.bus.events.ScormFileDownloadEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import downloader.ScormDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.greenrobot.eventbus.ThreadMode;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ScormActivity extends NuggetDetailBase implements NuggetDetailBase.ProgressListener, ScormDownloader.DownloadListener {


    private Nugget parentNugget;
    private Nugget nugget;
    private String courseId;
    /**
     * Package-visible so PageLoader, LaunchUrlCallback and the callbacks can load URLs and run
     * script in it. It is destroyed in onDestroy.
     */
    WebView webView;
    private boolean isFromCourse;
    private Bundle extras;
    /**
     * Epoch milliseconds, taken in onCreate only for nuggets with a launch file. Otherwise it
     * stays 0 and is sent as 0 in progress records.
     */
    private long sessionStart;
    /**
     * Created with the activity on the main thread, so playRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * One token source for the whole activity. Once playRunnable cancels it, it stays cancelled,
     * so any later progress lookup started with its token never completes.
     */
    private CancellationTokenSource taskSource = new CancellationTokenSource();

    @Override
    protected Nugget getParentNugget() {
        return parentNugget;
    }

    @Override
    public void onProgressComplete() {
    }

    @Override
    protected Context getHostContext() {
        return this;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onDownloadProgress(int progress) {
        showProgressDialog(progress);
    }

    @Override
    public void onExtractProgress(final int progress) {
        showProgressDialog(progress,getString(StringResources.extracting));
        // Loading waits for extraction to reach 100; the end of the download alone does not load
        // the page.
        if (progress == 100) {
            LogInstrumentation.d("scroSet","onExtracting");
            loadNuggetOnUi(getNugget());
        }

    }

    @Override
    public void onDownloadStarted() {
        LogInstrumentation.d("downloadZipFile","ON DONWLOAD CALLED");

    }

    /**
     * Requests whose path starts with /assets/ on the loader's domain are answered from the app's
     * bundled assets via ScormWebViewClient. Any other request gets null and loads normally.
     */
    final androidx.webkit.WebViewAssetLoader assetLoader = new androidx.webkit.WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new androidx.webkit.WebViewAssetLoader.AssetsPathHandler(this))
            .build();

    // Starts the player without saved progress when the saved progress does not arrive in time.
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancelling first makes fetchProgress drop a late answer, so PlayScormCallback cannot
            // start the player a second time.
            getTaskSource(ScormActivity.this).cancel();
            LogInstrumentation.d("scorm runnable","playscormcalled");
            User user = DataUtils.getUser(ScormActivity.this);
            String userPayload = "";

            HashMap<String, Object> map = new HashMap<>();

            // Same payload ScormWebViewClient builds: the user's fields as JSON, Base64-encoded
            // with newlines removed so it fits a single-quoted script argument. With no stored
            // user, the fixed value is used.
            if (user != null) {
                map.put("userId", user.getKey());
                map.put("userName", user.getFirstName() + " " + user.getLastName());
                map.put("avatar", user.getAvatar());
                map.put("designation", user.getDesignation());
                map.put("department", user.getDepartment());
                map.put("identifier", user.getIdentifier());

                userPayload = Base64.encodeToString(serializeMap(ScormActivity.this,map).getBytes(), android.util.Base64.DEFAULT);
                userPayload = userPayload.replaceAll("[\\n]", "");
            }

            if (userPayload != null && userPayload.isEmpty()) {
                userPayload = "e30=";
            }

            callPlayScorm(ScormActivity.this, userPayload);
            if (getHandler(ScormActivity.this) != null && getPlayRunnable(ScormActivity.this) != null) {
                getHandler(ScormActivity.this).removeCallbacks(getPlayRunnable(ScormActivity.this));
            }
        }
    };

    /**
     * Package-level accessors that let PageLoader, ScormWebViewClient and the callbacks reach this
     * activity's private state and methods.
     */
    static Nugget getNugget(ScormActivity s){
        return s.nugget;
    }
    static String getCourseId(ScormActivity s){
        return s.courseId;
    }
    static CancellationTokenSource getTaskSource(ScormActivity s){
        return s.taskSource;
    }
    static Handler getHandler(ScormActivity s){
        return s.handler;
    }
    static Runnable getPlayRunnable(ScormActivity s){
        return s.playRunnable;
    }
    static Task loadManifestTask(ScormActivity s){
        return s.parseManifest();
    }
    static Task fetchProgressTask(ScormActivity s,Context context, CancellationToken l){
        return s.fetchProgress(context, l);
    }
    static String serializeMap(ScormActivity s,HashMap<String,Object>  o){
        return s.toJson(o);
    }
    static void saveProgress(ScormActivity s, String format, String courseId, Nugget lastAccessedNugget, HashMap<String, Object> data, Context context){
        s.updateProgress(format, courseId, lastAccessedNugget, data, context);
    }
    static void callPlayScorm(ScormActivity s,String data){
        s.playScorm(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(LayoutResources.activity_scorm);
            webView=findViewById(ResourceIds.scorm_web_view);
            extras = getIntent().getExtras();
            // The parent of knowScorm is the files directory; both are created if missing before
            // anything is downloaded into them.
            File f = new File(getFilesDir() + "/knowScorm");
            if (!f.getParentFile().exists())
                f.getParentFile().mkdirs();

            if (!f.exists()) {
                f.mkdirs();
            }
            if (extras != null) {
                nugget = (Nugget) extras.getSerializable("nugget");
                parentNugget = (Nugget) extras.getSerializable("pl_nugget");
                isFromCourse = extras.getBoolean("is_from_course", false);
                // Inside a course, the parent nugget's key becomes the course id. The next step
                // reads it, and it is used as a database path segment.
                if (isFromCourse && parentNugget != null) {
                    nugget.setCourseId(parentNugget.getKey());
                }

                courseId = nugget.getCourseId();
                bindViewsFromActivity();
                setupNavigation();
                try {
                    LogInstrumentation.d("scormFilePath", "" + nugget.getPayload().getFilePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (nugget != null && nugget.getPayload() != null && nugget.getPayload().getLaunchFile() != null && !nugget.getPayload().getLaunchFile().isEmpty()) {

                    URI uri = null;

                    try {
                        uri = new URI(nugget.getPayload().getFilePath());
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // Folder id example: a file path ending in /x/abc.zip splits into '', x and
                    // abc.zip, giving idStr abc and folder knowScorm/<key>abc. The archive is
                    // saved there as scorm.zip.
                    String[] pathParts = uri.getPath().split("/");
                    String idStr = pathParts[pathParts.length - 1];
                    if (idStr.contains(".")) {
                        idStr = idStr.split("\\.")[0];
                    }
                    LogInstrumentation.d("idStr", "" + idStr);
                    File f1 = new File(getFilesDir() + "/knowScorm/" + nugget.getKey() + idStr + "/" + nugget.getPayload().getLaunchFile());

                    LogInstrumentation.d("idStr", "" + f1.getPath());

                    // Launch file not yet unpacked: the archive is downloaded when online, and the
                    // page loads once extraction reports 100. Offline, the screen closes with a
                    // toast.
                    if (!f1.exists() && nugget.getPayload() != null && nugget.getPayload().getFilePath() != null && !nugget.getPayload().getFilePath().isEmpty()) {
                        if (NetworkUtils.isOnWifiOrMobile(ScormActivity.this)) {
                            showProgressDialog(0);

                            ScormDownloader.download(nugget.getPayload().getFilePath(), getFilesDir() + "/knowScorm/" + nugget.getKey() + idStr + "/scorm.zip", ScormActivity.this);
                        } else {
                            setResult(RESULT_OK);
                            onBackPressed();
                            showToast(StringResources.no_internet_connection);
                        }

                    } else {
                        // Already unpacked: the page loads straight away. If only scorm.zip is
                        // present, it is unpacked first, and extract progress 100 loads the page.
                        // With neither file, nothing is loaded.
                        if (f1.exists()) {
                            LogInstrumentation.d("scroSet","132");
                            loadNuggetOnUi(nugget);
                        } else {
                            File f2 = new File(getFilesDir() + "/knowScorm/" + nugget.getKey() + idStr + "/scorm.zip");
                            if (f2.exists()) {
                                showMessage("Unzipping.. Please wait");
                                ScormDownloader.extract(getFilesDir() + "/knowScorm/" + nugget.getKey() + idStr + "/scorm.zip", ScormActivity.this);
                            }
                        }
                    }

                    Calendar cal = Calendar.getInstance();
                    sessionStart = cal.getTimeInMillis();

                }else if(nugget!=null){
                    LogInstrumentation.d("scroSet","146");
                    loadNuggetOnUi(nugget);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        unRegisterScormEvent();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onScormDownloadProgressEvent(ScormFileDownloadEvent event) {
        LogInstrumentation.d("scormDownloadEvent", "" + event.getProgress());
        // Events for other downloads are ignored by comparing URLs. At 100 this only logs, since
        // the page is loaded after extraction.
        if (nugget.getPayload().getFilePath().equals(event.getUrl())) {
            showProgressDialog(event.getProgress());
            if (event.getProgress() == 100) {
                LogInstrumentation.d("scroSet","onScormDownloadProgressEvent");
            } else if (event.isFailed()) {
                showToast(StringResources.download_failed);
                onBackPressed();
                setResult(RESULT_OK);
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onScormExtract(ScormFileDownloadEvent event) {

        // Receives the same event type as onScormDownloadProgressEvent and loads the page when
        // that event's extract progress reaches 100.
        if (event.getExtractProgress() == 100) {
            LogInstrumentation.d("scroSet","onExtracting");
            loadNuggetOnUi(getNugget());
        }
    }


    @Override
    protected Nugget getNugget() {
        return nugget;
    }

    @Override
    protected ProgressListener getProgressListener() {
        return this;
    }

    // Resolves the launch file from the href of the first resource in imsmanifest.xml.
    private Task parseManifest() {
        // The task's result is the href of the first resource element. It is null if that element
        // has no href, and an empty string when the manifest ends without a resource or anything
        // fails.
        final TaskCompletionSource manifestSource = new TaskCompletionSource();

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // External general and parameter entities are turned off. If the factory rejects
                // either feature, the error is logged and parsing goes on.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SAXParser saxParser = factory.newSAXParser();

            DefaultHandler handler = new DefaultHandler() {
                @Override
                public void startElement(String uri,
                                         String localName, String qName, Attributes attributes) {
                    if (qName.equalsIgnoreCase("resource")) {
                        LogInstrumentation.d("fIndex uri", "" + uri);
                        LogInstrumentation.d("fIndex localName", "" + localName);
                        LogInstrumentation.d("fIndex qName", "" + qName);
                        LogInstrumentation.d("fIndex attr", "" + attributes.getValue("href"));

                        if (attributes.getValue("href") != null) {
                            // Only the first resource counts. The check is needed because a
                            // completed task source cannot take a second result, and parsing
                            // continues past this element.
                            if (!manifestSource.getTask().isCompleted()) {
                                manifestSource.setResult(attributes.getValue("href"));
                            }
                        } else {
                            if (!manifestSource.getTask().isCompleted()) {
                                manifestSource.setResult(null);
                            }
                        }
                    }
                }

                @Override
                public void endElement(String uri,
                                       String localName, String qName) {
                    LogInstrumentation.d("fIndex end", "" + qName);
                    // Reaching the closing manifest tag with no resource yet gives an empty
                    // result. A document with neither element parses to its end without completing
                    // the task.
                    if (qName.equalsIgnoreCase("manifest")) {
                        if (!manifestSource.getTask().isCompleted()) {
                            manifestSource.setResult("");
                        }
                    }
                }

                @Override
                public void characters(char ch[],
                                       int start, int length) {

                }
            };

            String[] pathParts = new URI(nugget.getPayload().getFilePath()).getPath().split("/");
            // Splitting at the dot without a contains check gives the same id, since a name
            // without a dot splits to itself.
            String idStr = pathParts[pathParts.length - 1].split("\\.")[0];
            FileInputStream fIndex = new FileInputStream(getFilesDir() + "/knowScorm/" + nugget.getKey() + idStr + "/imsmanifest.xml");

            // Parsing is synchronous, so the returned task is normally already completed when
            // LaunchUrlCallback is attached to it.
            saxParser.parse(fIndex, handler);
        } catch (Exception e) {
            // A missing manifest file, a bad file path or a parse error all yield an empty result,
            // which LaunchUrlCallback treats as no launch file.
            if (!manifestSource.getTask().isCompleted()) {
                manifestSource.setResult("");
            }
            e.printStackTrace();
        }

        return manifestSource.getTask();
    }

    // Loads the stored progress of the user for this nugget as JSON.
    private Task fetchProgress(Context context, final CancellationToken cancellationToken) {
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        String orgKey = DataUtils.getOrganization(context);
        // Same path updateProgress writes to: organization, distinctScormResponses, the course id
        // (or other when it is null or empty), the nugget key, then the user id.
        final DatabaseReference db =  Helper.clientOrgRef(context).child(orgKey).child("distinctScormResponses")
                .child(courseId != null && !courseId.isEmpty() ? courseId : "other").child(nugget.getKey()).child(Helper.getUserUid(context));
        db.keepSynced(true);
        db.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing the listener on the first snapshot makes this a one-shot read. A
                // cancelled token returns before completing the task, so the continuation never
                // runs.
                db.removeEventListener(this);
                if (cancellationToken.isCancellationRequested()) {
                    return;
                }

                try {

                    // Only a map value becomes JSON. No value, another type or a conversion error
                    // completes with null, and PlayScormCallback then plays without progress.
                    if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {
                        HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                        String response = serializeMap(ScormActivity.this,data);

                        if(!taskSource.getTask().isCompleted()) {
                            taskSource.setResult(response);
                        }
                    } else {
                        if(!taskSource.getTask().isCompleted()) {
                            taskSource.setResult(null);
                        }
                    }
                } catch (Exception e) {
                    if(!taskSource.getTask().isCompleted()) {
                        taskSource.setResult(null);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        return taskSource.getTask();
    }

    private String toJson(HashMap<String, Object> object) {
        return GsonInstrumentation.toJson(new Gson(), object);
    }

    private void loadNuggetOnUi(Nugget nugget) {
        // PageLoader touches the WebView, so it is run on the UI thread.
        runOnUiThread(new PageLoader(this, nugget));
    }

    private void updateProgress(String format, String courseId, Nugget lastAccessedNugget, HashMap<String, Object> objectJson, Context context) {
        LogInstrumentation.d("setScorm", "updateProgress " + format);

        LogInstrumentation.d("setScorm", "nuggetId " + lastAccessedNugget.getKey());
        LogInstrumentation.d("setScorm", "courseId " + courseId);

        String orgKey = DataUtils.getOrganization(context);

        // Nothing is written without an organization key.
        if (orgKey != null && !orgKey.isEmpty()) {
            HashMap<String, Object> popMap = new HashMap<>();
            popMap.put("event", format);
            popMap.put("nuggetId", lastAccessedNugget.getKey());
            popMap.put("nuggetType", lastAccessedNugget.getClassificationType());
            popMap.put("organization", orgKey);
            popMap.put("parentId", courseId);
            popMap.put("subType", lastAccessedNugget.getType());
            // The database server fills this in with its own time on write.
            popMap.put("timeStamp", ServerValue.TIMESTAMP);
            popMap.put("userId", Helper.getUserUid(context));
            popMap.put("sessionStart", sessionStart);
            popMap.put("progress", objectJson);

            // Overwrites the stored progress with the latest data, which fetchProgress reads back
            // on the next visit.
            Helper.clientOrgRef(context).child(orgKey).child("distinctScormResponses")
                    .child(courseId != null && !courseId.isEmpty() ? courseId : "other").child(lastAccessedNugget.getKey()).child(Helper.getUserUid(context)).setValue(objectJson);

            // Appends a new request record under a push key on the SDK's app database, carrying
            // the event name and the progress.
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("RPC").child("courseProgressLMS").child("request").push().setValue(popMap);
        }
    }

    public class JsBridge {
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void SetSCORMCompleted(final String data) {
            if (webView == null) {
                return;
            }
            LogInstrumentation.d("SetSCORMCompleted", "" + data);

            // Bridge calls arrive on a WebView background thread, so the work is posted to the UI
            // thread.
            webView.post(new Runnable() {
                @Override
                public void run() {

                    LogInstrumentation.d("SetSCORMCompleted", "" + courseId);
                    Gson gson = GsonWrapper.createGson();
                    // data is the page's JSON object, parsed into a map that updateProgress stores
                    // as is.
                    HashMap<String, Object> response = (HashMap<String, Object>) ((gson == null) ? gson.fromJson(data, HashMap.class) : GsonInstrumentation.fromJson(gson, data, HashMap.class));
                    saveProgress(ScormActivity.this, "completed", courseId, nugget, response, ScormActivity.this);
                    completeNugget();
                }
            });
        }

        @JavascriptInterface
        public void SetSCORMProgress(final String data) {
            if (webView == null) {
                return;
            }
            LogInstrumentation.d("SetSCORMProgress", "" + data);

            webView.post(new Runnable() {
                @Override
                public void run() {
                    LogInstrumentation.d("SetSCORMProgress", "" + courseId);
                    Gson gson = GsonWrapper.createGson();
                    HashMap<String, Object> response = (HashMap<String, Object>) ((gson == null) ? gson.fromJson(data, HashMap.class) : GsonInstrumentation.fromJson(gson, data, HashMap.class));
                    // Same as completion, but with the progress event and without completing the
                    // nugget.
                    saveProgress(ScormActivity.this, "progress", courseId, nugget, response, ScormActivity.this);
                }
            });
        }
    }

    /**
     * Both arguments sit inside single-quoted script literals, so callers pass Base64 without
     * newlines. The saved-progress argument is always the fixed value here.
     */
    private void playScorm(String cmiPayload) {
        webView.evaluateJavascript("javascript:playSCORM('e30=', '" + cmiPayload + "')", null);
    }
}

/*
 * Entry point an app uses to set up and drive the SDK. It builds named Firebase apps from stored
 * or passed credentials, signs users in through a token request and response exchange in the
 * Realtime Database, and exposes course and form launchers, content listeners, tag and profile
 * writes, and sign-out. Most calls reach the database through getAppInstance(context), which
 * caches one FirebaseApp per currentDbKey in appInstances, so credentials must be saved under the
 * current key before the first call or the app's default Firebase project is used. Requests are
 * written by pushing a node, and replies are read from a response node under the same push key.
 * Timed waits use a Handler on the calling thread, with the millisecond limits held in fields.
 */
package com.renrirel.knownuggetssdk;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;

import background.BackgroundTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cache.CacheStore;
import app.config2.PreferenceApplier;
import app.coursecount.CourseCountCache;
import app.forms.helper.FormsHelper;
import lifecycle.AppLifecycleTracker;
import logging.RemoteLogService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.CourseFeedManager;
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.KNInstanceCredentials;
import com.renrirel.knownuggetssdk.modelClasses.KNSDKException;
import com.renrirel.knownuggetssdk.modelClasses.Notification;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics;
import com.renrirel.knownuggetssdk.modelClasses.newcontent.KnNewContent;
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse;
import com.renrirel.knownuggetssdk.onboarding.OnBoardingTransitionActivity;
import com.renrirel.knownuggetssdk.sdkhelper.LMSSDKHelper;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetAliasLauncher;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedLoader;
import com.renrirel.knownuggetssdk.sdkhelper.RoadBlockNuggetManager;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.NotificationHelper;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.RemoteLogger;
import com.renrirel.knownuggetssdk.utils.UserTagsFetcher;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import project.ProjectRepository;

/**
 * Only one instance exists, created eagerly in sInstance and reachable only through getInstance
 * because the constructor is private. Every field below is therefore shared by every caller: the
 * Firebase app cache, the listener pairs, the one-time flags and the new-content cutoff.
 */
@Instrumented
public class KnowNuggetsSDK {

    private static final KnowNuggetsSDK sInstance = new KnowNuggetsSDK();
    /**
     * Of these static flags, the three-argument launchLMSCourseView reads relatedNuggetsDefault,
     * savingOfflineDefault and courseFlagDefault and passes them into launchCourseDetail's flag
     * positions. Because they are static, a change applies to every later launch.
     */
    public static boolean savingOfflineDefault = false;
    public static boolean relatedNuggetsDefault = false;
    public static boolean courseFlagDefault = false;
    public static boolean frescoDefault = false;
    public static boolean isReturnButtonEnabled = false;
    public static boolean completeJourneyOnFinish = false;
    /**
     * auth and authStateListener are replaced each time getAppInstance(context) misses its cache
     * and each time createAuthListenerCallback runs. cleanUp detaches whichever listener is stored
     * here when it is called.
     */
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseDatabase database;
    /**
     * Holds the app most recently built or found by any init path. getAppInstance(context,
     * credentials) initializes only while it is still null, so an earlier getAppInstance(context)
     * call makes that overload return the app already set here.
     */
    private FirebaseApp firebaseApp = null;
    /**
     * Copied from the credentials by getAppInstance(context), initAllDb and
     * initializeFirebaseWithCredentials, but not by initFirebase or handleMissingCredentials;
     * getSenderId returns whatever was copied last.
     */
    private String senderId = "";
    private Class launcherClass;
    private boolean cachingAllowed = true;
    private boolean commentingAllowed = true;
    private boolean savingOfflineAllowed = false;
    private boolean canLoadRelatedNuggets = false;
    /**
     * frescoInitialised guards ImageLoaderUtils.initFresco, so the paths that check it call it
     * once unless setFrescoInitialised clears the flag. organizationConfigLoaded and
     * languageInitialised are set only on the signed-in branch of isUserAuthenticated.
     */
    private boolean frescoInitialised = false;
    private boolean organizationConfigLoaded = false;
    private boolean languageInitialised = false;
    private BackgroundTask asyncTask;
    /**
     * Set to the device time in milliseconds when authenticateUser writes its token request, and
     * read by listener classes through getAuthRequestTime. lastFeedTime is reached only through
     * its package accessors.
     */
    private long authRequestTime = 0L;
    private long lastFeedTime = 0L;
    /**
     * Time limits in milliseconds. authTimeoutMillis bounds authenticateUser's wait for a token
     * response, and nuggetTimeoutMillis bounds fetchNugget's read.
     */
    private final long authTimeoutMillis = 15000;
    private final long nuggetTimeoutMillis = 10000;
    private final long formTimeoutMillis = 10000;
    private final long courseTimeoutMillis = 10000;
    private final long feedTimeoutMillis = 10000;
    /**
     * Filled by authenticateUser from the kn_identifier preference and attached to every remote
     * log that writeLog sends. It stays empty until authenticateUser runs in this process.
     */
    private String customIdentifier = "";
    /**
     * Set by signOut(context, identifier) and read by listener classes through getSignOutKey.
     */
    private String signOutKey = "";
    /**
     * Creation time of the newest item reported while removeOlder is set. It is shared by the form
     * and notification listeners and exposed to other classes through the package accessors, so a
     * newer item in one stream hides older items in the other. It starts at 0, which lets the
     * first item through.
     */
    private long newContentCutoff = 0;
    private final String defaultSdkName = "sdkName";
    /**
     * Name of the active named app and key into appInstances. It stays null until
     * getAppInstance(context), getFirebaseApp(context) or initializeFirebaseWithCredentials reads
     * it from the current_db_key preference.
     */
    private String currentDbKey;
    /**
     * Codes placed in KNError and KNSDKException. In this class 549 marks the auth time-out, 555
     * absent notification data, 557 no usable nugget, 558 a cancelled nugget read, 559 a
     * signed-out user, 561 the nugget time-out, 566 a blank key or identifier, and 571 a failed
     * cold start.
     */
    private final int timeoutCode = 549;
    private final int authErrorCode = 550;
    private final int tagsErrorCode = 551;
    private final int userErrorCode = 552;
    private final int firebaseInitCode = 553;
    private final int sdkInitCode = 554;
    private final int feedErrorCode = 555;
    private final int feedNoDataCode = 556;
    private final int noTopNuggetCode = 557;
    private final int nuggetLoadErrorCode = 558;
    private final int notAuthenticatedCode = 559;
    private final int failedCode = 560;
    private final int fetchTimeoutCode = 561;
    private final int tasksCode = 562;
    private final int invalidNuggetCode = 563;
    private final int genericCode = 564;
    private final int genericCode2 = 565;
    private final int invalidKeyCode = 566;
    private final int coldStartErrorCode = 571;
    /**
     * Created lazily by getFeedHandler and handed every form that the new-form listener reads.
     */
    private FormsHelper feedHandler;
    /**
     * feedQuery and feedListener hold the pair built by the latest listenUserFeed call. The
     * per-type fields below keep each feed type's own pair so that it can be detached later.
     */
    private ValueEventListener feedListener;

    private Query feedQuery;
    private Query generalQuery;
    private ValueEventListener generalListener;
    private Query tasklistQuery;
    private ValueEventListener tasklistListener;
    private Query courseQuery;
    private ValueEventListener courseListener;
    private Query trainingQuery;
    private ValueEventListener trainingListener;
    private Query newFormQuery;
    private ValueEventListener newFormListener;
    private Query notificationQuery;
    private ValueEventListener notificationListener;
    private KnowNuggetsSDK.AuthListener authCallback;
    /**
     * Maps a database key to its FirebaseApp. HashMap accepts a null key, so a lookup made before
     * currentDbKey is set returns null, and getAppInstance(context) then initializes the app.
     */
    private HashMap appInstances = new HashMap<String, FirebaseApp>();


    private KnowNuggetsSDK() {

    }

    public static KnowNuggetsSDK getInstance() {
        return sInstance;
    }

    /**
     * Initializes through initFirebase only while firebaseApp is null; once any path has set that
     * field, the passed credentials are ignored. The returned app comes from the field, not from
     * appInstances.
     */
    public FirebaseApp getAppInstance(Context context, KNInstanceCredentials credentials) {

        if (firebaseApp == null) {
            initFirebase(context, credentials);
        }

        return firebaseApp;
    }

    /**
     * Lazily resolves the app for the current database key. On a cache miss it reloads
     * currentDbKey from preferences, reads the credentials saved under that key, reuses or creates
     * a FirebaseApp of that name, caches it, enables disk persistence and attaches a one-shot auth
     * listener. Blank credentials fall back to the default project. On a cache hit none of this
     * repeats, so changed credentials take effect only after clearAppInstance empties the cache.
     */
    public FirebaseApp getAppInstance(Context context) {
        if (appInstances.get(currentDbKey) == null) {
            // With no stored key this gives "sdkName", and getCredentials then reads the
            // preference store named "sdkNameKN_SDK_PREFS".
            currentDbKey = PrefsStore.getStringPref(context, "KN_SDK_PREFS", "current_db_key", "sdkName");
            LogInstrumentation.d("sharedPref", "gettingKey");
            KNInstanceCredentials credentials = getCredentials(context, currentDbKey);
            if (credentials != null) {
                if (credentials.getApiKey() != null && !credentials.getApiKey().isEmpty()) {
                    FirebaseOptions options = new FirebaseOptions.Builder().setDatabaseUrl(credentials.getDatabaseUrl())
                            .setApiKey(credentials.getApiKey())
                            .setApplicationId(credentials.getAppId())
                            .setGcmSenderId(credentials.getSenderId())
                            .setProjectId(resolveDatabaseName(credentials.getStorageBucket(), credentials.getProjectId()))
                            .setStorageBucket(credentials.getStorageBucket())
                            .build();

                    senderId = credentials.getSenderId();

                    // An existing app is reused because FirebaseApp.initializeApp throws for a
                    // name that is already registered. The catch below covers only the creation
                    // call.
                    firebaseApp = findExistingApp(context);
                    if (firebaseApp == null) {
                        try {
                            firebaseApp = FirebaseApp.initializeApp(context, options, currentDbKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    appInstances.put(currentDbKey, firebaseApp);

                    try {
                        // setPersistenceEnabled throws once the database instance has been used.
                        // The catch lets a repeated initialization go on. getFirebaseApp(context)
                        // here returns the entry stored just above.
                        FirebaseDatabase.getInstance(getInstance().getFirebaseApp(context)).setPersistenceEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogInstrumentation.d("setPersistenceEnabled", currentDbKey + " getInstance");
                } else {
                    handleMissingCredentials(context);
                }
            } else {
                handleMissingCredentials(context);
            }

            // The auth listener is attached to whichever app ended up in firebaseApp, including
            // the default app chosen by handleMissingCredentials.
            FirebaseApp app = firebaseApp;
            if (app != null) {
                auth = FirebaseAuth.getInstance(app);

                // Each cache miss creates a new listener and overwrites authStateListener. On a
                // signed-in state it passes the uid to Helper.resolve and logs it; with no user it
                // only logs.
                authStateListener = new FirebaseAuth.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                        // The listener only reports the first auth state, then detaches itself
                        if (firebaseAuth != null) {
                            // The listener removes itself, not whatever instance is stored in
                            // authStateListener when the event arrives.
                            firebaseAuth.removeAuthStateListener(this);
                        }
                        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                        if (firebaseUser != null) {
                            LogHelper.logDebug("KnowNuggetsSDK", "SDK has user: " + firebaseUser.getUid());
                            Helper.resolve(context, firebaseUser.getUid());
                            FileLogger.writeLog("KnowNuggetsSDK/SDK has user: " + firebaseUser.getUid());
                            return;
                        }
                        LogHelper.logDebug("KnowNuggetsSDK", "SDK missing user");
                        FileLogger.writeLog("KnowNuggetsSDK/SDK missing user");
                    }
                };

                auth.addAuthStateListener(authStateListener);
            }

            if (!frescoInitialised) {
                ImageLoaderUtils.initFresco(context);
                frescoInitialised = true;
            }
        }
        // Returns the entry cached for currentDbKey even after the block above ran, so callers get
        // exactly what was stored, which can be null if no app could be set up.
        return (FirebaseApp) appInstances.get(currentDbKey);
    }

    /**
     * Registers an app under the given key from the credentials saved with that key prefix and
     * enables persistence for it; a blank API key makes it do nothing. It does not change
     * firebaseApp or currentDbKey. initializeApp throws if an app with this name already exists,
     * so call it at most once per key.
     */
    public void initAllDb(Context context, String key) {
        KNInstanceCredentials credentials = getCredentials(context, key);
        if (credentials != null) {
            if (credentials.getApiKey() != null && !credentials.getApiKey().isEmpty()) {
                FirebaseOptions.Builder builder = new FirebaseOptions.Builder().setDatabaseUrl(credentials.getDatabaseUrl())
                        .setApiKey(credentials.getApiKey())
                        .setApplicationId(credentials.getAppId())
                        .setGcmSenderId(credentials.getSenderId())
                        .setProjectId(resolveDatabaseName(credentials.getStorageBucket(), credentials.getProjectId()))
                        .setStorageBucket(credentials.getStorageBucket());

                FirebaseOptions options = builder.build();

                senderId = credentials.getSenderId();
                FirebaseApp.initializeApp(context, options, key);

                if (appInstances != null) {
                    appInstances.put(currentDbKey, firebaseApp);
                }
                try {
                    // The app is looked up by name because the instance created above is not kept
                    // in a local variable.
                    FirebaseDatabase.getInstance(FirebaseApp.getInstance(key)).setPersistenceEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogInstrumentation.d("setPersistenceEnabled", "" + key + " " + "initAllDb");
            }
        }
    }



    /**
     * Reads the six saved values from the store named key + "KN_SDK_PREFS", defaulting each to an
     * empty string. It therefore returns an object even when nothing was saved, and callers must
     * check the API key rather than null.
     */
    public KNInstanceCredentials getCredentials(Context context, String key) {
        KNInstanceCredentials credentials = new KNInstanceCredentials();
        credentials.setApiKey(PrefsStore.getStringPref(context, key + "KN_SDK_PREFS", "API_KEY", ""));
        credentials.setAppId(PrefsStore.getStringPref(context, key + "KN_SDK_PREFS", "APP_ID", ""));
        credentials.setStorageBucket(PrefsStore.getStringPref(context, key + "KN_SDK_PREFS", "STORAGE", ""));
        credentials.setDatabaseUrl(PrefsStore.getStringPref(context, key + "KN_SDK_PREFS", "DB_URL", ""));
        credentials.setSenderId(PrefsStore.getStringPref(context, key + "KN_SDK_PREFS", "senderId", ""));
        credentials.setFirebaseName(PrefsStore.getStringPref(context, key + "KN_SDK_PREFS", "FB_NAME", ""));
        return credentials;
    }

    /**
     * Same as the keyed form but reads the unprefixed KN_SDK_PREFS store, which saveCredentials
     * always writes as well.
     */
    public KNInstanceCredentials getCredentials(Context context) {
        KNInstanceCredentials credentials = new KNInstanceCredentials();
        credentials.setApiKey(PrefsStore.getStringPref(context, "KN_SDK_PREFS", "API_KEY", ""));
        credentials.setAppId(PrefsStore.getStringPref(context, "KN_SDK_PREFS", "APP_ID", ""));
        credentials.setStorageBucket(PrefsStore.getStringPref(context, "KN_SDK_PREFS", "STORAGE", ""));
        credentials.setDatabaseUrl(PrefsStore.getStringPref(context, "KN_SDK_PREFS", "DB_URL", ""));
        credentials.setSenderId(PrefsStore.getStringPref(context, "KN_SDK_PREFS", "senderId", ""));
        credentials.setFirebaseName(PrefsStore.getStringPref(context, "KN_SDK_PREFS", "FB_NAME", ""));
        return credentials;
    }

    /**
     * Pure lookup: it returns null until some init path has stored an app for currentDbKey, and it
     * never triggers initialization.
     */
    public FirebaseApp getFirebaseApp() {
        return (FirebaseApp) appInstances.get(currentDbKey);
    }

    /**
     * Loads currentDbKey from preferences only when it is null or empty, with "" as the default
     * here rather than the "sdkName" that getAppInstance uses. It then looks the key up without
     * initializing anything.
     */
    public FirebaseApp getFirebaseApp(Context context) {
        if (currentDbKey == null || currentDbKey.isEmpty()) {
            currentDbKey = PrefsStore.getStringPref(context, "KN_SDK_PREFS", "current_db_key", "");
        }
        return (FirebaseApp) appInstances.get(currentDbKey);
    }

    private FormsHelper getFeedHandler() {
        if (feedHandler == null) {
            feedHandler = new FormsHelper();
        }
        return feedHandler;
    }

    /**
     * The returned task ends in exactly one of four ways: a valid nugget, a "No Top Nugget"
     * exception (code 557), a load failure (code 558), or a time-out (code 561) when no answer
     * comes within nuggetTimeoutMillis. The isComplete checks guard against
     * setting the result twice, which TaskCompletionSource does not allow.
     */
    private Task fetchNugget(Context context, long createdAt, String nuggetId, String type) {

        TaskCompletionSource source = new TaskCompletionSource<>();

        // A null or empty id fails at once with code 567 instead of waiting for the time-out.
        if (nuggetId != null && !nuggetId.isEmpty()) {

            String organization = DataUtils.getOrganization(context);
            // Reads clientOrganizations/<organization>/nuggets/<type>/<nuggetId>. keepSynced keeps
            // that node in the local cache, so later reads can be served while offline.
            DatabaseReference myRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                    .child("clientOrganizations")
                    .child(organization)
                    .child("nuggets")
                    .child(type)
                    .child(nuggetId);

            myRef.keepSynced(true);

            // The Handler binds to the calling thread's Looper, so this method needs a caller with
            // one, such as the main thread. The time-out runnable runs on that thread.
            Handler handler = new Handler();

            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // When the node holds no value nothing is set here, and the time-out ends the
                    // task with code 561.
                    if (dataSnapshot.getValue() != null) {
                        try {
                            Nugget nugget = dataSnapshot.getValue(Nugget.class);
                            if (nugget != null) {
                                nugget.setKey(dataSnapshot.getKey());
                                if (EntityValidators.isValidNugget(nugget)) {
                                    if (!source.getTask().isComplete()) {
                                        // The caller's createdAt replaces the nugget's own value
                                        // before the result is set.
                                        nugget.setCreatedAt(createdAt);
                                        source.setResult(nugget);
                                    } else if (!source.getTask().isComplete()) {
                                        source.setException(new KNSDKException("No Top Nugget data.", noTopNuggetCode));
                                    }
                                } else {
                                    if (!source.getTask().isComplete()) {
                                        source.setException(new KNSDKException("No Top Nugget data.", noTopNuggetCode));
                                    }
                                }
                            } else {
                                if (!source.getTask().isComplete()) {
                                    source.setException(new KNSDKException("No Top Nugget data.", noTopNuggetCode));
                                }
                            }

                            // Clearing the handler's queue cancels the pending time-out once a
                            // value has been handled.
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read fails with 558 and also cancels the time-out, so the task
                    // is never completed twice.
                    if (!source.getTask().isComplete()) {
                        source.setException(new KNSDKException("Failed to load Nugget.", nuggetLoadErrorCode));
                    }
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            };

            // A single-value listener fires once and then detaches. The time-out still removes it
            // in case no event arrived.
            myRef.addListenerForSingleValueEvent(listener);

            Runnable delayedTask = new Runnable() {
                @Override
                public void run() {
                    if (!source.getTask().isComplete()) {
                        source.setException(new KNSDKException("Nugget fetch timed out.", fetchTimeoutCode));
                    }
                    myRef.removeEventListener(listener);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            };
            // If no event arrives within 10000 ms, the runnable fails the task with 561 and
            // detaches the listener, so a late answer is never delivered.
            handler.postDelayed(delayedTask, nuggetTimeoutMillis);
        } else {
            if (!source.getTask().isComplete()) {
                source.setException(new KNSDKException("Invalid nugget id.", 567));
            }
        }

        return source.getTask();
    }

    /**
     * Thin wrapper. Validation and setup happen in initFirebase, which throws
     * IllegalArgumentException for null or incomplete credentials.
     */
    public void initKNSDK(final Context context, final KNInstanceCredentials credentials) {
        getAppInstance(context, credentials);
    }

    /**
     * Forgets every cached app so that the next getAppInstance(context) call rebuilds from
     * preferences. The apps stay registered with Firebase and findExistingApp reuses them.
     * firebaseApp is not cleared, so getAppInstance(context, credentials) still returns the old
     * app. Failures while clearing the cache store are only printed.
     */
    public void clearAppInstance() {

        if (appInstances != null) {
            appInstances.clear();
        }

        try {
            CacheStore.Companion.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels the background task with interruption allowed and detaches the stored auth listener.
     * auth is nulled only when a listener was present, and authStateListener itself keeps its
     * value.
     */
    public void cleanUp() {
        AsyncTask task = asyncTask;
        if (task != null) {
            task.cancel(true);
            asyncTask = null;
        }
        FirebaseAuth firebaseAuth = auth;
        if (firebaseAuth != null) {
            FirebaseAuth.AuthStateListener listener = authStateListener;
            if (listener != null) {
                firebaseAuth.removeAuthStateListener(listener);
                auth = null;
            }
        }
    }

    /**
     * When projectId is empty or absent (saved credentials keep none), the text before the first
     * dot in the bucket is used. For example, "myproj.appspot.com" gives "myproj". An empty bucket
     * gives an empty string.
     */
    private String resolveDatabaseName(String bucket, String projectId) {
        if (projectId == null || projectId.isEmpty()) {
            // split takes a regular expression, so the dot is escaped. A bucket without a dot is
            // returned whole.
            String[] s = bucket.split("\\.");
            return s[0];
        } else {
            return projectId;
        }
    }

    /**
     * Chains two bolts tasks: the assigned projects are fetched and passed to
     * ProjectRepository.getGeofencedProjects, and that outcome goes to AssignedProjectsHandler
     * together with this SDK and the context.
     */
    private void loadCachedContent(Context context) {
        bolts.Task assignedTask = ProjectRepository.getAssignedProjects(context)
                .continueWithTask(task -> {
                    ArrayList projectEntities = (ArrayList) task.getResult();
                    return ProjectRepository.getGeofencedProjects(context, projectEntities);
                });

        assignedTask.continueWith(new AssignedProjectsHandler(this, context));

    }

    /**
     * Does nothing until an app is cached for the current key. Firebase calls the listener once on
     * attach and again on each change, so a user already signed in is reported at once. The
     * listener keeps waiting while nobody is signed in; on a user it resolves the uid, notifies
     * authCallback, clears it and detaches itself.
     */
    public void createAuthListenerCallback(Context context) {
        if (KnowNuggetsSDK.getInstance().getFirebaseApp(context) == null) {
            return;
        }
        auth = FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getFirebaseApp(context));

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    LogHelper.logDebug("KnowNuggetsSDK", "SDK has user: " + firebaseUser.getUid());
                    Helper.resolve(context, firebaseUser.getUid());
                    FileLogger.writeLog("KnowNuggetsSDK" + "/" + "SDK has user: " + firebaseUser.getUid());
                    // authCallback is read when the state arrives, so setAuthListener may be
                    // called before or after this method. A null callback still lets the listener
                    // detach.
                    AuthListener authListener = authCallback;
                    if (authListener != null) {
                        authListener.onSignedIn(firebaseUser);
                        removeAuthListner();
                    }
                    firebaseAuth.removeAuthStateListener(this);
                } else {
                    LogHelper.logDebug("KnowNuggetsSDK", "SDK missing user");
                    FileLogger.writeLog("KnowNuggetsSDK" + "/" + "SDK missing user");
                }
            }
        };

        auth.addAuthStateListener(authStateListener);
    }

    /**
     * Builds or reuses the app named "sdkName" from the passed credentials, saves the credentials
     * under that name and in the plain store, and opens its database with persistence once. It
     * throws IllegalArgumentException for null credentials or a blank API key, database URL, app
     * id or storage bucket. The sender id is neither checked nor applied here.
     */
    private void initFirebase(Context context, KNInstanceCredentials credentials) {

        if (credentials == null) {
            throw new IllegalArgumentException("KNInstanceCredentials cannot be null.");
        }

        if (credentials.getApiKey() == null || credentials.getApiKey().isEmpty() || credentials.getDatabaseUrl() == null || credentials.getDatabaseUrl().isEmpty() || credentials.getAppId() == null || credentials.getAppId().isEmpty() || credentials.getStorageBucket() == null || credentials.getStorageBucket().isEmpty()) {
            throw new IllegalArgumentException("Incorrect KNCredentials.");
        }

        FirebaseOptions.Builder builder = new FirebaseOptions.Builder().setDatabaseUrl(credentials.getDatabaseUrl())
                .setApiKey(credentials.getApiKey())
                .setApplicationId(credentials.getAppId()).setStorageBucket(credentials.getStorageBucket());

        // Without a project id, a bucket containing .appspot.com supplies it, so
        // "myproj.appspot.com" becomes "myproj". Any other bucket leaves the project id unset.
        if (!credentials.getProjectId().isEmpty()) {
            builder.setProjectId(credentials.getProjectId());
        } else {
            String bucket = credentials.getStorageBucket();
            if (bucket.contains(".appspot.com")) {
                builder.setProjectId(bucket.replaceAll(".appspot.com", ""));
            }
        }

        FirebaseOptions options = builder.build();

        boolean found = false;

        // The name match ignores case, unlike findExistingApp and isFirebasePresent.
        for (int i = 0; i < FirebaseApp.getApps(context).size(); i++) {
            if (FirebaseApp.getApps(context).get(i).getName().equalsIgnoreCase(defaultSdkName)) {
                firebaseApp = FirebaseApp.getInstance(defaultSdkName);
                found = true;
                break;
            }
        }

        if (!found) {
            firebaseApp = FirebaseApp.initializeApp(context, options, defaultSdkName);
        }

        credentials.setFirebaseName(defaultSdkName);

        saveCredentials(context, credentials, credentials.getFirebaseName());

        // The database is opened once per instance, which keeps persistence ahead of any other
        // use. It is not reopened if firebaseApp changes later.
        if (database == null) {
            database = FirebaseDatabase.getInstance(firebaseApp);
            database.setPersistenceEnabled(true);
        }
    }

    /**
     * Stores the user as Gson JSON under KN_OR_USER in KN_SDK_PREFS. apply writes to disk
     * asynchronously, but later reads of the same preferences see the new value at once.
     */
    private void saveUser(Context context, User user) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("KN_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Gson gson = new Gson();
        String json = GsonInstrumentation.toJson(gson, user);
        editor.putString("KN_OR_USER", json);
        editor.apply();
    }

    /**
     * The tracker singleton receives an AppLifecycleListener built from this SDK, the context, the
     * app id and the storage bucket, and is then registered with the context.
     */
    private void bindAppLifecycle(Context baseContext, String appId, String storageBucket) {

        AppLifecycleTracker.getInstance().setListener(new AppLifecycleListener(this, baseContext, appId, storageBucket));

        AppLifecycleTracker.getInstance().register(baseContext);

    }

    /**
     * Creates the default, unnamed app from the given values. If a default app already exists,
     * initializeApp throws and the empty catch keeps the existing one, so only the first
     * configuration takes effect. handleMissingCredentials picks up this default app when it runs.
     */
    private void initFirebaseApp(Context context, String databaseUrl, String appId, String apiKey, String projectId, String senderId) {
        FirebaseOptions options = new FirebaseOptions.Builder().setDatabaseUrl(databaseUrl)
                .setApiKey(apiKey)
                .setApplicationId(appId).setProjectId(projectId).setGcmSenderId(senderId)
                .build();
        try {
            FirebaseApp.initializeApp(context, options);
        } catch (Exception e) {

        }
    }

    private void handleMissingCredentials(Context context) {
        // Without saved credentials the SDK uses the app's own Firebase project: the default app,
        // configured from the google-services values in the app's resources.
        try {
            // getInstance throws IllegalStateException when no default app exists yet, which sends
            // control to initializing one from the app's resources.
            firebaseApp = FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            firebaseApp = FirebaseApp.initializeApp(context);
        }
        // Cached under the current key, so later getAppInstance(context) calls return the default
        // app and do not retry saved credentials until clearAppInstance runs.
        appInstances.put(currentDbKey, firebaseApp);
    }

    /**
     * Forwards to LMSCourseListView, always passing true in the position after
     * showHomeWhileCompletion; the other arguments keep their order.
     */
    private void launchCourseDetail(Context context, HashMap course, boolean showHome, String id, boolean showCompletionActionBar, LMSCourseViewCallBack courseViewCallBack, String entityName, Boolean showHomeWhileCompletion, Boolean showCompletionActionBar2, Boolean offlineCourseMode) {
        LMSCourseListView.launchCourseDetailView(context, course, showHome, id, showCompletionActionBar, courseViewCallBack, entityName, showHomeWhileCompletion, true, showCompletionActionBar2, offlineCourseMode);
    }

    /**
     * Delegates to the eight-argument form with no entity name and showHomeWhileCompletion set to
     * false.
     */
    public void launchLMSCourseView(Context context, String courseAliasId, boolean k, boolean showCompletionActionBar, boolean offlineCourseFlag, LMSCourseViewCallBack courseViewCallBack) {
        launchLMSCourseView(context, courseAliasId, k, null, false, showCompletionActionBar, offlineCourseFlag, courseViewCallBack);
    }

    /**
     * Throws before any callback for a null or blank id or a signed-out user. Once the course
     * loads, it reports success first and then launches with an empty id and entity name, the
     * static defaults in the flag positions and offline mode on. A load error reports failure and
     * logs "DL_FAILED " followed by the message.
     */
    public void launchLMSCourseView(Context context, String courseId, LMSCourseViewCallBack courseViewCallBack) {

        if (courseId == null) {
            throw new IllegalArgumentException("Course Id is null");
        }

        if (courseId.trim().isEmpty()) {
            throw new IllegalArgumentException("Course Id is empty");
        }

        if (!Helper.isAuthenticated(context)) {
            throw new RuntimeException("User is not authenticated");
        }

        CourseFeedManager.fetchCourseForUser(context, courseId, false, new CourseFeedManager.CourseFeedCallback() {
            @Override
            public void onCourseLoaded(HashMap course, boolean isDownloaded) {
                courseViewCallBack.onLMSCourseSuccess();
                launchCourseDetail(context, course, isDownloaded, "", relatedNuggetsDefault, courseViewCallBack, "", savingOfflineDefault, courseFlagDefault, Boolean.TRUE);
            }

            @Override
            public void onError(String errorMessage) {
                courseViewCallBack.onLMSCourseFailed();
                logMessage(context, "DL_FAILED " + errorMessage);
            }
        });

    }

    /**
     * Same as the six-argument form but passes the given entity name through.
     */
    public void launchLMSCourseView(Context context, String courseAliasId, boolean k, boolean showCompletionActionBar, boolean offlineCourseFlag, String entityName, LMSCourseViewCallBack courseViewCallBack) {
        launchLMSCourseView(context, courseAliasId, k, entityName, false, showCompletionActionBar, offlineCourseFlag, courseViewCallBack);
    }

    /**
     * The checks run synchronously and throw. The alias id and flags are forwarded unchanged: k
     * goes to the position launchCourseDetail names showCompletionActionBar, and
     * showCompletionActionBar goes to the one it names showCompletionActionBar2.
     */
    public void launchLMSCourseView(Context context, String courseAliasId, boolean k, String entityName, boolean showHomeWhileCompletion, boolean showCompletionActionBar, boolean offlineCourseFlag, LMSCourseViewCallBack courseViewCallBack) {

        if (courseAliasId == null) {
            throw new IllegalArgumentException("Course alias Id is null");
        }

        if (courseAliasId.trim().isEmpty()) {
            throw new IllegalArgumentException("Course alias Id is empty");
        }

        if (!Helper.isAuthenticated(context)) {
            throw new RuntimeException("User is not authenticated");
        }

        CourseFeedManager.fetchCourseForUser(context, courseAliasId, false, new CourseFeedManager.CourseFeedCallback() {
            @Override
            public void onCourseLoaded(HashMap course, boolean isDownloaded) {
                courseViewCallBack.onLMSCourseSuccess();
                launchCourseDetail(context, course, isDownloaded, courseAliasId, k, courseViewCallBack, entityName, showHomeWhileCompletion, showCompletionActionBar, offlineCourseFlag);
            }

            @Override
            public void onError(String errorMessage) {
                courseViewCallBack.onLMSCourseFailed();
                logMessage(context, "DL_FAILED " + errorMessage);
            }
        });
    }

    /**
     * The activity is started before the callback and header flag are set, so both are handed over
     * through the companion object rather than through the intent.
     */
    public void launchOnBoardingView(Context context, String entityName, boolean showBadgeAsHeader, LMSCourseViewCallBack courseViewCallBack) {
        Intent intent = OnBoardingTransitionActivity.Companion.newIntent(context, entityName);
        context.startActivity(intent);
        OnBoardingTransitionActivity.Companion.setCallBack(courseViewCallBack);
        OnBoardingTransitionActivity.Companion.setShowBadgeAsHeader(showBadgeAsHeader);
    }

    /**
     * Throws for a null or blank form id or a signed-out user; otherwise it starts
     * FormViewActivity with the id in the formAliasId extra.
     */
    public void launchFormView(Context context, String key) {

        if (key == null) {
            throw new IllegalArgumentException("Form Id is null");
        }

        if (key.trim().isEmpty()) {
            throw new IllegalArgumentException("Form Id is empty");
        }

        if (!Helper.isAuthenticated(context)) {
            throw new RuntimeException("User is not authenticated");
        }

        Intent intent = new Intent(context, FormViewActivity.class);
        intent.putExtra("formAliasId", key);

        context.startActivity(intent);

    }

    /**
     * Watches RPC/updateUserDetails/response/<requestID> with a persistent listener, so result can
     * be called once per change. A null value, meaning no reply yet, is ignored. success true
     * gives "Success"; otherwise an error string fails with 514 and that text, and anything else
     * fails with 534. Example: {success:false, error:"bad"} fails with 514 "bad".
     */
    private void listenUserDetailsResponse(String requestID, Context context, KNResult result) {
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("RPC").child("updateUserDetails").child("response").child(requestID)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        HashMap<String, Object> value = (HashMap<String, Object>) snapshot.getValue();
                        if (value != null) {
                            if (value.containsKey("success")) {
                                if ((boolean) value.get("success")) {
                                    result.onSuccess("Success");
                                    return;
                                }
                            }
                            if (value.containsKey("error")) {
                                result.onFailure(new KNError(514, (String) value.get("error")));
                                return;
                            }
                            result.onFailure(new KNError(534, "Something went wrong, Try again"));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        result.onFailure(new KNError(534, "Something went wrong, Try again"));
                    }
                });
    }

    /**
     * Reports through result and returns false: 111 for a null context and 559 when
     * Helper.isAuthenticated says no. Callers go on only when it returns true.
     */
    private boolean checkAuthenticated(Context context, KNResult result) {

        if (context == null) {
            result.onFailure(new KNError(111, "Context is invalid"));
            return false;
        }

        if (!Helper.isAuthenticated(context)) {
            result.onFailure(new KNError(notAuthenticatedCode, "User is not authenticated"));
            return false;
        }

        return true;
    }

    public void setSavingOfflineAllowed(boolean savingOfflineAllowed) {
        this.savingOfflineAllowed = savingOfflineAllowed;
    }

    public boolean isSavingOfflineAllowed() {
        return savingOfflineAllowed;
    }

    public void setCanLoadRelatedNuggets(boolean canLoadRelatedNuggets) {
        this.canLoadRelatedNuggets = canLoadRelatedNuggets;
    }

    public boolean isCanLoadRelatedNuggets() {
        return this.canLoadRelatedNuggets;
    }

    public void setCachingAllowed(boolean cachingAllowed) {
        this.cachingAllowed = cachingAllowed;
    }

    public boolean isCachingAllowed() {
        return cachingAllowed;
    }

    public void setCommentingAllowed(boolean commentingAllowed) {
        this.commentingAllowed = commentingAllowed;
    }

    public boolean isCommentingAllowed() {
        return commentingAllowed;
    }

    /**
     * Returns a new builder on each call. The builder is an inner class, so it keeps a reference
     * to this singleton.
     */
    public KNOWSDKBuilder getCourseLaunchBuilder(Context context, String entityName) {
        return new KNOWSDKBuilder(context, entityName);
    }

    @Keep
    public class KNOWSDKBuilder extends LMSSDKHelper.LMSBuilder<KNOWSDKBuilder> {

        public KNOWSDKBuilder(Context context, String courseTitle) {
            super(context, courseTitle);
        }

        /**
         * Returning the concrete type lets the generic LMSBuilder's chained setters keep returning
         * KNOWSDKBuilder.
         */
        @Override
        protected KNOWSDKBuilder getThis() {
            return this;
        }
    }

    /**
     * Requests a custom token by pushing {apiKey, userIdentifier, createdAt} under
     * customToken/request and watching customToken/response/<same push key>. A blank key or
     * identifier fails at once with 566 and writes nothing. TokenListener receives the handler,
     * the response reference, the activity and the callbacks; otherwise the wait ends with the
     * time-out after authTimeoutMillis.
     */
    public void authenticateUser(Activity activity, String apiKey, String identifier, SdkAuthCallBacks authCallBacks) {
        if (apiKey == null || apiKey.isEmpty() || identifier == null || identifier.isEmpty()) {
            if (authCallBacks != null) {
                authCallBacks.onSdkAuthFailure(new KNError(invalidKeyCode, "Invalid key or identifier."));
            }
            return;
        }

        // The identifier is written to preferences and read back, so customIdentifier matches the
        // stored value used by later logging.
        PrefsStore.putStringPref(activity.getApplicationContext(), "kn_identifier_pref", "kn_identifier", identifier);
        customIdentifier = PrefsStore.getStringPref(activity.getApplicationContext(), "kn_identifier_pref", "kn_identifier", "");

        logMessage(activity.getApplicationContext(), "CUSTOM TOKEN REQUEST");

        HashMap request = new HashMap();
        request.put("apiKey", apiKey);
        request.put("userIdentifier", identifier);
        // ServerValue.TIMESTAMP is replaced by the server's clock when the write lands, so
        // createdAt does not depend on device time.
        request.put("createdAt", ServerValue.TIMESTAMP);

        DatabaseReference databaseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(activity.getApplicationContext())).getReference();

        DatabaseReference requestRef = databaseRef.child("customToken").child("request").push();
        // The response path reuses the push key, which is how a reply is matched to this request.
        String eventId = requestRef.getKey();

        DatabaseReference response = databaseRef.child("customToken").child("response").child(eventId);

        requestRef.setValue(request);

        LogHelper.logError("KnowNuggetsSDK", "Auth token requested");

        authRequestTime = System.currentTimeMillis();

        // Bound to the calling thread's Looper, so call this from the main thread or another
        // thread that has a Looper.
        Handler handler = new Handler();

        ValueEventListener valueListener = new TokenListener(this, handler, response, activity, authCallBacks);

        response.addValueEventListener(valueListener);

        // If this runnable is still queued after 15000 ms, it detaches the listener, fails with
        // 549 and logs "E549". Only removing callbacks from this handler before then prevents the
        // failure report.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                response.removeEventListener(valueListener);
                handler.removeCallbacksAndMessages(null);
                if (authCallBacks != null) {
                    authCallBacks.onSdkAuthFailure(new KNError(timeoutCode, "Timed out. Couldn't reach server."));
                }

                logMessage(activity, "E" + timeoutCode);
            }
        }, authTimeoutMillis);
    }

    /**
     * This form defaults removeOlder to true. A null context is only logged here, and each
     * listener setup then returns early on it.
     */
    public void setListenerForNewContent(Context context, KNResult<KnNewContent> result) {
        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "application context cannot be null");
        }
        setListenerForNewContent(context, result, true);
    }

    /**
     * Replaces the listeners for the four feed types, new forms and notifications, all reporting
     * to the same result. The feed listeners are set up first, then forms, then notifications.
     */
    public void setListenerForNewContent(Context context, KNResult<KnNewContent> result, boolean removeOlder) {

        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "application context cannot be null");
        }

        listenUserFeed(context, result, KnContentType.KN_GENERAL_NUGGET, removeOlder);
        listenUserFeed(context, result, KnContentType.KN_TODO_NUGGET, removeOlder);
        listenUserFeed(context, result, KnContentType.KN_LEARN_NUGGET, removeOlder);
        listenUserFeed(context, result, KnContentType.KN_COURSE, removeOlder);
        listenNewForms(context, result, KnContentType.KN_NEW_FORM, removeOlder);
        listenNotifications(context, result, removeOlder);

    }

    /**
     * Watches only the user's newest form, ordered by createdAt with the last one kept. Every form
     * read is passed to FormsHelper.onFormLoaded, but only shared forms reach result. With
     * removeOlder, a shared form is reported when its createdAt is at least newContentCutoff,
     * which then moves up to it. Without removeOlder, a shared form is reported only if it is not
     * yet received.
     */
    private void listenNewForms(Context context, final KNResult<KnNewContent> result, String type, boolean removeOlder) {
        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        // A uid of "foo" skips setup silently here, whereas listenUserFeed reports it as 568.
        if (!Helper.getUserUid(context).equalsIgnoreCase("foo")) {

            String org = DataUtils.getOrganization(context);

            // Detaches the previous new-form listener so that repeated calls do not stack
            // listeners on the query.
            removeListenersFor(type);

            newFormQuery =
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                            .child("clientOrganizations")
                            .child(org)
                            .child("forms")
                            .child("user_forms")
                            .child(Helper.getUserUid(context))
                            .orderByChild("createdAt")
                            .limitToLast(1);

            newFormQuery.keepSynced(true);

            newFormListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Iterable<DataSnapshot> snapshots = snapshot.getChildren();
                    for (DataSnapshot child : snapshots) {
                        UserForm userForm = child.getValue(UserForm.class);
                        if (userForm != null) {
                            userForm.setKey(child.getKey());
                            KnNewContent newContent = new KnNewContent();
                            newContent.setTitle(userForm.getName());
                            newContent.setNuggetId(userForm.getKey());
                            newContent.setCreatedAt(userForm.getCreatedAt());
                            newContent.setType("new_form");
                            if (getFeedHandler() != null) {
                                getFeedHandler().onFormLoaded(context, userForm);
                            }
                            if (removeOlder && userForm.isIsShared()) {
                                // Example: with a cutoff of 1000, a form created at 1500 is
                                // reported and moves the cutoff to 1500; a notification created at
                                // 1200 arriving afterwards is then dropped.
                                if (result != null && userForm.getCreatedAt() >= newContentCutoff) {
                                    newContentCutoff = userForm.getCreatedAt();
                                    result.onSuccess(newContent);
                                }
                            } else {
                                // Reached when removeOlder is false or the form is unshared. The
                                // shared check here means unshared forms are never reported.
                                if (!userForm.isIsReceived() && userForm.isIsShared()) {
                                    if (result != null) {
                                        result.onSuccess(newContent);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    result.onFailure(new KNError(1111, "NEW FORM DB Error"));
                }
            };

            newFormQuery.addValueEventListener(newFormListener);
        }
    }

    /**
     * Watches the user's newest notification and reports only leave_update entries. A status of
     * approved or rejected maps to KN_LEAVE_APPLICATION_RESPONSE, pending maps to
     * KN_LEAVE_REQUEST_RECEIVED, and any other status leaves the type unset. An absent node
     * reports 555 "No Feed data.", and cancellation is ignored.
     */
    private void listenNotifications(Context context, final KNResult<KnNewContent> result, boolean removeOlder) {
        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        // Notifications do not call removeListenersFor; the previous listener is detached here.
        if (!Helper.getUserUid(context).equalsIgnoreCase("foo")) {

            String org = DataUtils.getOrganization(context);

            if (notificationQuery != null && notificationListener != null) {
                notificationQuery.removeEventListener(notificationListener);
            }

            notificationQuery =
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                            .child("clientOrganizations")
                            .child(org)
                            .child("notifications")
                            .child(Helper.getUserUid(context))
                            .orderByChild("createdAt")
                            .limitToLast(1);

            notificationQuery.keepSynced(true);

            notificationListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        Iterable<DataSnapshot> snapshots = snapshot.getChildren();
                        for (DataSnapshot child : snapshots) {
                            Notification notification = child.getValue(Notification.class);
                            if (notification != null) {
                                notification.setKey(child.getKey());
                                if (notification.getType().equalsIgnoreCase("leave_update")) {
                                    KnNewContent newContent = new KnNewContent();
                                    newContent.setAuthorName(notification.getSenderName());
                                    newContent.setCreatedAt(notification.getCreatedAt());
                                    if (notification.getStatus().equalsIgnoreCase("approved") || notification.getStatus().equalsIgnoreCase("rejected")) {
                                        newContent.setType(KnContentType.KN_LEAVE_APPLICATION_RESPONSE);
                                    } else if (notification.getStatus().equalsIgnoreCase("pending")) {
                                        newContent.setType(KnContentType.KN_LEAVE_REQUEST_RECEIVED);
                                    }
                                    newContent.setLeaveRequestResponse(notification.getStatus());
                                    newContent.setTitle(notification.getMessage());

                                    // Unread entries are marked read by key only. The read flag
                                    // checked below is still the one loaded from the snapshot, so
                                    // such an entry is still reported when removeOlder is false.
                                    if (!notification.getRead()) {
                                        Helper.markNotificationAsRead(context, notification.getKey());
                                    }
                                    if (removeOlder) {
                                        // With removeOlder, the read state is ignored and only the
                                        // cutoff decides. Equal times pass, so an entry created
                                        // exactly at the cutoff is delivered again on a repeat
                                        // event.
                                        if (result != null && notification.getCreatedAt() >= newContentCutoff) {
                                            result.onSuccess(newContent);
                                            newContentCutoff = notification.getCreatedAt();
                                        }
                                    } else {
                                        if (!notification.getRead()) {
                                            if (result != null) {
                                                result.onSuccess(newContent);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    } else {
                        if (result != null) {
                            result.onFailure(new KNError(feedErrorCode, "No Feed data."));
                        }
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            };

            notificationQuery.addValueEventListener(notificationListener);
        }
    }

    /**
     * Sets up one feed type: it detaches that type's old listener, queries userFeed/<uid>/<type>
     * for the newest entry by createdAt, and attaches a FeedListener that carries the result, the
     * type and removeOlderData. A "foo" uid fails with 568 and logs "E568".
     */
    private void listenUserFeed(Context context, final KNResult<KnNewContent> result, String type, boolean removeOlderData) {

        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (!Helper.getUserUid(context).equalsIgnoreCase("foo")) {

            removeListenersFor(type);

            String org = DataUtils.getOrganization(context);

            feedQuery =
                    FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                            .child("clientOrganizations")
                            .child(org)
                            .child("userFeed")
                            .child(Helper.getUserUid(context))
                            .child(type)
                            .orderByChild("createdAt")
                            .limitToLast(1);

            feedQuery.keepSynced(true);

            // A FeedListener is built for any type, but only the four known types are attached and
            // remembered in the switch below.
            feedListener = new FeedListener(this, result, context, type, removeOlderData);

            // The per-type fields are needed because feedQuery and feedListener are overwritten by
            // the next type's call.
            switch (type) {
                case "general":
                    generalListener = feedListener;
                    generalQuery = feedQuery;
                    generalQuery.addValueEventListener(generalListener);
                    break;
                case "tasklist":
                    tasklistListener = feedListener;
                    tasklistQuery = feedQuery;
                    tasklistQuery.addValueEventListener(tasklistListener);
                    break;
                case "training":
                    trainingListener = feedListener;
                    trainingQuery = feedQuery;
                    trainingQuery.addValueEventListener(trainingListener);
                    break;
                case "course":
                    courseListener = feedListener;
                    courseQuery = feedQuery;
                    courseQuery.addValueEventListener(courseListener);
                    break;
            }

        } else {
            if (result != null) {
                result.onFailure(new KNError(568, "Invalid user id."));
            }
            logMessage(context, "E" + 568);
        }
    }

    /**
     * Each type's feed listener is removed from the query it was added to.
     */
    private void removeListenersFor(String type) {

        // Feed types are handled only after some feed listener has been set, because feedQuery is
        // null before the first listenUserFeed call. Each per-type query is assigned together with
        // its listener, so a non-null listener means its query exists.
        if (feedQuery != null) {
            switch (type) {
                case "general":
                    if (generalListener != null) {
                        generalQuery.removeEventListener(generalListener);
                    }
                    break;
                case "tasklist":
                    if (tasklistListener != null) {
                        tasklistQuery.removeEventListener(tasklistListener);
                    }
                    break;
                case "training":
                    if (trainingListener != null) {
                        trainingQuery.removeEventListener(trainingListener);
                    }
                    break;
                case "course":
                    if (courseListener != null) {
                        courseQuery.removeEventListener(courseListener);
                    }
                    break;
            }
        }

        // The new-form pair is checked on its own, so it can be detached before any feed listener
        // exists.
        if (newFormQuery != null) {
            if (type.equals(KnContentType.KN_NEW_FORM) && newFormListener != null) {
                newFormQuery.removeEventListener(newFormListener);
            }
        }

    }

    /**
     * Detaches the four feed listeners and the new-form listener. The fields keep their references
     * afterwards.
     */
    public void removeListenerForNewContent() {
        if (generalQuery != null && generalListener != null) {
            generalQuery.removeEventListener(generalListener);
        }
        if (tasklistQuery != null && tasklistListener != null) {
            tasklistQuery.removeEventListener(tasklistListener);
        }
        if (trainingQuery != null && trainingListener != null) {
            trainingQuery.removeEventListener(trainingListener);
        }
        if (courseQuery != null && courseListener != null) {
            courseQuery.removeEventListener(courseListener);
        }
        if (newFormQuery != null && newFormListener != null) {
            newFormQuery.removeEventListener(newFormListener);
        }
    }

    /**
     * Delegates to RoadBlockNuggetManager with checkPresence and the callback unchanged.
     */
    public void setRoadBlockContentListener(Context context, boolean checkPresence, RoadBlockNuggetCallback callback) {
        RoadBlockNuggetManager.Companion.checkBlockingNuggets(context, checkPresence, callback);
    }

    private void saveUserLanguage(Context context, String language) {
        PrefsStore.putStringPref(context, "KN_SDK_PREFS", "userLanguage", language);
    }


    /**
     * Type strings used by the feed and content paths. The first four are also the child names
     * read under userFeed/<uid>, and the rest are set on KnNewContent for forms and leave
     * notifications.
     */
    public interface KnContentType {
        String KN_GENERAL_NUGGET = "general";
        String KN_TODO_NUGGET = "tasklist";
        String KN_LEARN_NUGGET = "training";
        String KN_COURSE = "course";
        String KN_NEW_FORM = "new_form";
        String KN_LEAVE_APPLICATION_RESPONSE = "leave_request_response";
        String KN_LEAVE_REQUEST_RECEIVED = "new_leave_request";
    }


    public void setListenerForCourseCount(Context context, LMSCourseCountCallBack callback) {
        CourseCountCache.INSTANCE.observeLmsCourseCount(context, callback);
    }

    /**
     * Signed-out users get a count of 0 at once and no observer is attached. Exceptions thrown
     * while attaching the observer are dropped.
     */
    public void setListenerForFeedCount(Context context, UserFeedCountListener callback) {
        if (!Helper.isAuthenticated(context)) {
            callback.onUserFeedCountChanged(0L);
            return;
        }
        try {
            CourseCountCache.INSTANCE.observeUserFeedCount(context, callback);
        } catch (Exception ignored) {
        }

    }


    public void removeListenerForCourseCount() {
        CourseCountCache.INSTANCE.detachLmsListener();
    }

    public void removeListenerForFeedCount() {
        CourseCountCache.INSTANCE.removeUserFeedListener();
    }

    /**
     * Saves the content language locally before any validation, so it is stored even when
     * saveLanguagePreference rejects the pair and writes nothing remotely.
     */
    public void setUserLanguage(Context context, String contentLanguage, String preferredLanguage) {
        saveUserLanguage(context, contentLanguage);
        saveLanguagePreference(context, contentLanguage, preferredLanguage);
    }

    /**
     * Writes {content, sdk} under clientOrganizations/<org>/users/<uid>/lang with updateChildren,
     * which changes only those two keys. Null or empty values abort with a log line. For ("en",
     * "fr") the log reads "UPDATE_LANG en-fr".
     */
    private void saveLanguagePreference(Context context, String contentLanguage, String preferredLanguage) {

        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (contentLanguage == null || preferredLanguage == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "ContentLanguage or PreferredLanguage is null.");
            return;
        }

        if (contentLanguage.isEmpty() || preferredLanguage.isEmpty()) {
            LogInstrumentation.e("KnowNuggetsSDK", "ContentLanguage or PreferredLanguage is empty.");
            return;
        }

        logMessage(context, "UPDATE_LANG " + contentLanguage + "-" + preferredLanguage);

        HashMap<String, Object> lang = new HashMap<>();
        lang.put("content", contentLanguage);
        lang.put("sdk", preferredLanguage);

        String organization = DataUtils.getOrganization(context);

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("clientOrganizations").child(organization).child("users").child(Helper.getUserUid(context)).child("lang").updateChildren(lang);

    }


    /**
     * Null names become empty strings. An empty first name aborts, but an empty last name is
     * allowed. updateChildren sets only firstName and lastName on the user node. The log joins
     * both without a separator, so "Ann" and "Lee" log as "UPDATE_NAME AnnLee".
     */
    public void updateName(Context context, String firstName, String lastName) {
        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (firstName == null) {
            firstName = "";
        }

        if (lastName == null) {
            lastName = "";
        }

        if (firstName.isEmpty()) {
            LogInstrumentation.e("KnowNuggetsSDK", "First name cannot be empty.");
            return;
        }

        logMessage(context, "UPDATE_NAME " + firstName + lastName);

        try {

            HashMap<String, Object> nameMap = new HashMap<>();
            nameMap.put("firstName", firstName);
            nameMap.put("lastName", lastName);

            String organization = DataUtils.getOrganization(context);
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                    .child("clientOrganizations").child(organization)
                    .child("users").child(Helper.getUserUid(context))
                    .updateChildren(nameMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes {userId, userDetails, and organization when known} under
     * RPC/updateUserDetails/request and listens for the reply under the same push key. A null
     * context, empty details or a "foo" uid return without calling result.
     */
    public void updateUserDetails(Context context, HashMap<String, String> userDetails, final KNResult result) {
        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (userDetails == null || userDetails.isEmpty()) {
            LogInstrumentation.e("KnowNuggetsSDK", "User Details cannot be empty.");
            return;
        }

        if (!Helper.getUserUid(context).equals("foo")) {

            HashMap request = new HashMap();
            request.put("userId", Helper.getUserUid(context));
            request.put("userDetails", userDetails);

            String org = DataUtils.getOrganization(context);
            if (org != null && !org.isEmpty()) {
                request.put("organization", org);
            }

            DatabaseReference messageRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                    .child("RPC").child("updateUserDetails").child("request").push();
            String eventId = messageRef.getKey();

            // The request is written before the reply listener is attached. A value listener also
            // delivers the node's current value when it is attached, so a reply that is already
            // present is still seen.
            messageRef.setValue(request);
            listenUserDetailsResponse(eventId, context, result);
            logMessage(context, "SET USER REQUEST" + request);

        } else {
            logMessage(context, "FAILED TO SET USER DETAILS");
        }
    }

    /**
     * Pushes a clear request directly under userTagRequest. No callback reports the outcome.
     */
    public void clearAllTags(Context context) {
        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (!Helper.getUserUid(context).equals("foo")) {

            logMessage(context, "CLEAR TAG REQUEST");

            HashMap request = new HashMap();
            request.put("userId", Helper.getUserUid(context));
            request.put("action", "clear");

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                    .child("userTagRequest")
                    .push()
                    .setValue(request);
        }
    }

    /**
     * Pushes {userId, tags, action "add"} directly under userTagRequest, the same node used by
     * clearAllTags and the list form of setTags. The map form of setTags writes under the request
     * child instead.
     */
    public void addTags(Context context, List<String> tags) {
        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (tags == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Tags cannot be null.");
            return;
        }

        if (tags.isEmpty()) {
            LogInstrumentation.e("KnowNuggetsSDK", "Tags cannot be empty.");
            return;
        }

        if (!Helper.getUserUid(context).equals("foo")) {

            logMessage(context, "ADD TAG REQUEST" + tags);

            HashMap request = new HashMap();
            request.put("userId", Helper.getUserUid(context));
            request.put("tags", tags);
            request.put("action", "add");

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                    .child("userTagRequest")
                    .push()
                    .setValue(request);
        }
    }

    /**
     * Defaults the action to "setKey".
     */
    public void setTags(Context context, HashMap<String, ArrayList<String>> newTags) {
        setTags(context, newTags, "setKey");
    }

    /**
     * Writes under userTagRequest/request, adding the organization when known. A null or empty map
     * is allowed only with removeAll, compared without case. removeKey sends only the key names,
     * removeAll sends null tags, and any other action sends the whole map. Example: {dept:[a],
     * team:[b]} with removeKey sends [dept, team] in HashMap key order.
     */
    public void setTags(Context context, HashMap<String, ArrayList<String>> tags, String action) {

        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (action == null || action.trim().isEmpty()) {
            LogInstrumentation.e("KnowNuggetsSDK", "action cannot be empty.");
            return;
        }

        if ((tags == null || tags.isEmpty()) && !action.equalsIgnoreCase("removeAll")
        ) {
            LogInstrumentation.e("KnowNuggetsSDK", "Tags cannot be empty.");
            return;
        }

        if (!Helper.getUserUid(context).equals("foo")) {


            HashMap request = new HashMap();
            request.put("userId", Helper.getUserUid(context));

            if (action.equalsIgnoreCase("removeKey")) {
                ArrayList<String> tagsToRemove = new ArrayList<>();
                // tags is non-null here, because the check above lets a null or empty map through
                // only for removeAll.
                tagsToRemove.addAll(tags.keySet());
                request.put("tags", tagsToRemove);
            } else if (action.equalsIgnoreCase("removeAll")) {
                request.put("tags", null);
            } else {
                request.put("tags", tags);
            }

            request.put("action", action);

            String org = DataUtils.getOrganization(context);
            if (org != null && !org.isEmpty()) {
                request.put("organization", org);
            }

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                    .child("userTagRequest")
                    .child("request")
                    .push()
                    .setValue(request);

            // With removeAll and a null map, nothing is logged.
            if (tags != null) {
                logMessage(context, "SET TAG REQUEST" + request);
            }

        } else {
            logMessage(context, "FAILED TO SET TAGS");
        }
    }

    /**
     * Pushes action "set" with the list directly under userTagRequest. A "foo" uid only logs
     * "FAILED TO SET TAGS".
     */
    public void setTags(Context context, List<String> tags) {

        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (tags == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Tags cannot be null.");
            return;
        }

        if (tags.isEmpty()) {
            LogInstrumentation.e("KnowNuggetsSDK", "Tags cannot be empty.");
            return;
        }

        if (!Helper.getUserUid(context).equals("foo")) {

            logMessage(context, "SET TAG REQUEST" + tags);

            HashMap request = new HashMap();
            request.put("userId", Helper.getUserUid(context));
            request.put("tags", tags);
            request.put("action", "set");

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                    .child("userTagRequest")
                    .push()
                    .setValue(request);
        } else {
            logMessage(context, "FAILED TO SET TAGS");
        }
    }

    /**
     * Skips null contexts and null or empty messages after writing a local error line. Otherwise
     * it queues writeLog on a bolts background thread and always writes the message through
     * LogHelper.
     */
    private void logMessage(Context context, String message) {

        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (message == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Log message cannot be null.");
            return;
        }

        if (message.isEmpty()) {
            LogInstrumentation.e("KnowNuggetsSDK", "Log message cannot be empty.");
            return;
        }

        Intent remoteLogIntent = new Intent(context, RemoteLogService.class);
        remoteLogIntent.putExtra("message", message);
        remoteLogIntent.putExtra("tag", "KnowNuggetsSDK");
        remoteLogIntent.putExtra("identifier", customIdentifier);

        try {
            // callInBackground captures exceptions thrown by writeLog in the returned task, so
            // this catch sees only scheduling failures. writeLog reads customIdentifier when it
            // runs, not when it is queued.
            bolts.Task.callInBackground(() -> writeLog(context, message));
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogHelper.logError("KnowNuggetsSDK", "Log Message : " + message);

    }

    /**
     * Returns Void so that it can serve as the Callable body for bolts.Task.callInBackground.
     */
    private Void writeLog(Context context, String msg) {
        RemoteLogger.sendLog(context, "KnowNuggetsSDK", msg, customIdentifier);
        return null;
    }

    /**
     * A null or empty alias fails through the callback without a lookup. Otherwise
     * Helper.getNuggetId resolves the alias and NuggetAliasResolveCallback continues with the
     * result.
     */
    public void launchAnnouncementView(Context context, String key, NuggetLaunchCallback callback) {

        if (key == null || key.isEmpty()) {
            if (callback != null) {
                callback.onNuggetLaunchFailed("Nugget Alias Id can't be empty or null");
            }
            return;
        }

        Helper.getNuggetId(context, key).continueWith(new NuggetAliasResolveCallback(this, context, callback));

    }

    /**
     * Builds a Nugget carrying only the key and the general classification so that
     * Helper.isNuggetPresentInFeed can check the feed. FeedItemLaunchCallback receives the key and
     * the callback to continue.
     */
    public void launchSingleAnnouncementView(Context context, String key, NuggetLaunchCallback callback) {

        Nugget nugget = new Nugget();
        nugget.setKey(key);
        nugget.setClassificationType("general");
        Helper.isNuggetPresentInFeed(context, nugget).continueWith(new FeedItemLaunchCallback(this, context, key, callback));

    }

    /**
     * Signed-out users get no callback at all. A null context or callback is only logged.
     */
    public void getTags(Context context, TagsCallback callback) {
        if (context == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "Application context cannot be null.");
            return;
        }

        if (callback == null) {
            LogInstrumentation.e("KnowNuggetsSDK", "TagsCallback cannot be null.");
            return;
        }

        if (isAuthenticated(context)) {
            UserTagsFetcher.Companion.fetchTags(context, callback);
        }

    }

    /**
     * May initialize the app through getAppInstance(context). When a user is signed in, the uid is
     * passed to Helper.resolve before the method returns true.
     */
    public boolean isAuthenticated(Context context) {
        FirebaseUser currentUser = FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getCurrentUser();
        if (currentUser == null) {
            return false;
        } else {
            Helper.resolve(context, currentUser.getUid());
            return true;
        }
    }

    /**
     * Uses the credentials path and saves the API key through DataUtils. The config load and the
     * preference reset run once, on the first call that finds a signed-in user; signed-out calls
     * leave both pending.
     */
    public boolean isUserAuthenticated(Context context, KNInstanceCredentials credentials) {
        if (!frescoInitialised) {
            ImageLoaderUtils.initFresco(context);
            frescoInitialised = true;
        }


        FirebaseUser currentUser = FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context, credentials)).getCurrentUser();
        DataUtils.saveGoogleApiKey(context, credentials.getApiKey());

        if (currentUser == null) {
            return false;
        } else {
            if (!organizationConfigLoaded) {
                loadScoobyConfig(context);
                organizationConfigLoaded = true;
            }
            if (!languageInitialised) {
                PreferenceApplier.Companion.resetSettings(context);
                PreferenceApplier.Companion.loadAndApplyPreferences(context);
                languageInitialised = true;
            }
            Helper.resolve(context, currentUser.getUid());
            return true;
        }
    }

    /**
     * Reads clientOrganizations/<org>/config/scoobyConfig once. Missing or non-string fields
     * become empty strings before initFirebaseApp builds the default app from them. Without an
     * organization nothing is read.
     */
    private void loadScoobyConfig(Context context) {
        String organization = DataUtils.getOrganization(context);
        if (organization == null || organization.isEmpty()) {
            return;
        }
        DatabaseReference configReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("clientOrganizations")
                .child(organization)
                .child("config")
                .child("scoobyConfig");

        configReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The listener removes itself on its first event, even when the node is empty, so
                // no later change is picked up.
                configReference.removeEventListener(this);
                if (snapshot.getValue() != null) {
                    if (snapshot.getValue() instanceof HashMap) {
                        HashMap config = (HashMap) snapshot.getValue();

                        String databaseUrl = config.get("dbUrl") != null && config.get("dbUrl") instanceof String ? (String) config.get("dbUrl") : "";
                        String appId = config.get("appId") != null && config.get("appId") instanceof String ? (String) config.get("appId") : "";
                        String apiKey = config.get("apiKey") != null && config.get("apiKey") instanceof String ? (String) config.get("apiKey") : "";
                        String projectId = config.get("projectId") != null && config.get("projectId") instanceof String ? (String) config.get("projectId") : "";
                        String senderId = config.get("senderId") != null && config.get("senderId") instanceof String ? (String) config.get("senderId") : "";

                        initFirebaseApp(context, databaseUrl, appId, apiKey, projectId, senderId);

                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Gated by checkAuthenticated, so a null context or signed-out user fails through result
     * before NuggetFeedLoader is created.
     */
    public void getCourseList(Context context, KNResult result, int limit, boolean removeOlder, QueryLimits queryLimits) {
        if (checkAuthenticated(context, result)) {
            new NuggetFeedLoader().fetchUserFeed(context, result, limit, removeOlder, queryLimits);
        }
    }


    /**
     * Alias resolution and launch are left to NuggetAliasLauncher.
     */
    public void launchBitesView(Context context, String key, NuggetLaunchCallback callback) {
        new NuggetAliasLauncher().launchNuggetByAlias(context, key, callback);
    }

    /**
     * Reports success as soon as openStories returns; the callback gets no outcome from it.
     */
    public void launchSingleBitesView(Context context, String nuggetKey, NuggetLaunchCallback callback) {
        new NuggetAliasLauncher().openStories(context, nuggetKey);
        callback.onNuggetLaunchSuccess();
    }


    /**
     * Passed unchanged to NuggetFeedLoader.fetchUserFeed. PinnedLimits has the same constants but
     * goes to NuggetFeedHelper.fetchTopPinnedNuggets.
     */
    public enum QueryLimits {
        FIRST_ONE,
        FIRST_TWO,
        FIRST_TEN,
        LAST_ONE,
        LAST_TWO,
        LAST_TEN,
        NO
    }

    public enum PinnedLimits {
        FIRST_ONE,
        FIRST_TWO,
        FIRST_TEN,
        LAST_ONE,
        LAST_TWO,
        LAST_TEN,
        NO
    }

    /**
     * Same gate as getCourseList, then delegates to NuggetFeedHelper with the pinned limits.
     */
    public void getTopPinnedFeedNugget(Context context, KNResult result, int limit, boolean removeOlder, PinnedLimits pinnedLimits) {
        if (checkAuthenticated(context, result)) {
            new NuggetFeedHelper().fetchTopPinnedNuggets(context, result, limit, removeOlder, pinnedLimits);
        }
    }

    /**
     * Drops authCallback and records identifier in signOutKey, then starts device unregistration.
     * Firebase sign-out itself happens there only for kiosk users.
     */
    public void signOut(Context context, String identifier) {
        authCallback = null;
        signOutKey = identifier;
        unregisterDevice(context);
    }

    /**
     * Removes deviceIds/<uid>/fcm at the database root and, when an organization and a current
     * user exist, the same node under that organization. The completion listener runs whether the
     * removal succeeded or failed: a kiosk user is signed out, and anyone else gets
     * loadCachedContent.
     */
    private void unregisterDevice(Context context) {
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("deviceIds").child(Helper.getUserUid()).child("fcm").removeValue();
        String org = DataUtils.getOrganization(context);
        if (org != null && !org.isEmpty()) {

            DatabaseReference orgRef = Helper.clientOrgRef(context).child(org);

            if (Helper.getUser() != null) {
                orgRef.child("deviceIds").child(Helper.getUserUid()).child("fcm").removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        // Falls back to the user stored in preferences when none is held in
                        // memory.
                        User user = Helper.currentUser;

                        if (user == null) {
                            user = Helper.getUserFromSharedPrefs(context);
                        }

                        if (user.isIsKiosk()) {
                            FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).signOut();
                        } else {
                            loadCachedContent(context);
                        }

                    }
                });
            }
        }

    }

    /**
     * Signs out directly without touching device ids. Errors while getting the app or signing out
     * are printed and dropped.
     */
    public void signOut(Context context) {
        authCallback = null;
        try {
            FirebaseAuth mAuth = FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context));
            mAuth.signOut();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void initialiseFresco(Context context) {
        if (!frescoInitialised) {
            ImageLoaderUtils.initFresco(context);
            frescoInitialised = true;
        }
    }

    public void setLauncherClass(Class aClass) {
        launcherClass = aClass;
    }

    public Class getLauncherClass() {
        return launcherClass;
    }

    /**
     * Uses the app named by the currentDbKey argument, not the field of the same name. With no
     * signed-in uid it does nothing. It issues four removals, fcm and id under deviceIds/<uid> at
     * the root and under clientOrgRef(currentDbKey)/<identifier>, whose results are only logged.
     */
    public void doOnSignOut(@NonNull Context context, @NonNull String currentDbKey, String identifier, boolean isSignOut) {
        if (FirebaseApp.getInstance(currentDbKey) == null) {
            return;
        }

        if (FirebaseAuth.getInstance(FirebaseApp.getInstance(currentDbKey)).getUid() == null) {
            return;
        }

        FirebaseDatabase.getInstance(FirebaseApp.getInstance(currentDbKey)).getReference().child("deviceIds").child(FirebaseAuth.getInstance(FirebaseApp.getInstance(currentDbKey)).getUid()).child("fcm").removeValue()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        LogInstrumentation.d("remove", "ufsuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LogInstrumentation.d("remove", "uffailed");
                    }
                });

        FirebaseDatabase.getInstance(FirebaseApp.getInstance(currentDbKey)).getReference().child("deviceIds").child(FirebaseAuth.getInstance(FirebaseApp.getInstance(currentDbKey)).getUid()).child("id").removeValue()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        LogInstrumentation.d("remove", "uisuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LogInstrumentation.d("remove", "uifailed");
                    }
                });

        Helper.clientOrgRef(currentDbKey).child(identifier).child("deviceIds").child(FirebaseAuth.getInstance(FirebaseApp.getInstance(currentDbKey)).getUid()).child("fcm").removeValue()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        LogInstrumentation.d("remove", "cufsuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LogInstrumentation.d("remove", "cuffailed");
                    }
                });

        Helper.clientOrgRef(currentDbKey).child(identifier).child("deviceIds").child(FirebaseAuth.getInstance(FirebaseApp.getInstance(currentDbKey)).getUid()).child("id").removeValue()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        LogInstrumentation.d("remove", "cuisuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LogInstrumentation.d("remove", "cuifailed");
                    }
                });


        // Sign-out is requested right after the removals are issued, without waiting for them to
        // finish.
        if (isSignOut) {
            FirebaseAuth.getInstance(FirebaseApp.getInstance(currentDbKey)).signOut();
        }

    }

    /**
     * Kept until a sign-in is delivered, or until removeAuthListner or either signOut clears it.
     */
    public void setAuthListener(AuthListener listener) {
        authCallback = listener;
    }

    public void removeAuthListner() {
        authCallback = null;
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * Matches registered app names exactly, with case counted.
     */
    public static boolean isFirebasePresent(Context context, String currentDbKey) {

        for (int i = 0; i < FirebaseApp.getApps(context).size(); i++) {
            if (FirebaseApp.getApps(context).size() > 0 && FirebaseApp.getApps(context).get(i).getName().equals(currentDbKey)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Writes the six values to the store named key + "KN_SDK_PREFS" and then to the plain
     * KN_SDK_PREFS store, so both forms of getCredentials read the same values.
     */
    public static void saveCredentials(Context context, KNInstanceCredentials credentials, String key) {
        PrefsStore.putStringPref(context, key + "KN_SDK_PREFS", "API_KEY", credentials.getApiKey());
        PrefsStore.putStringPref(context, key + "KN_SDK_PREFS", "APP_ID", credentials.getAppId());
        PrefsStore.putStringPref(context, key + "KN_SDK_PREFS", "STORAGE", credentials.getStorageBucket());
        PrefsStore.putStringPref(context, key + "KN_SDK_PREFS", "DB_URL", credentials.getDatabaseUrl());
        PrefsStore.putStringPref(context, key + "KN_SDK_PREFS", "senderId", credentials.getSenderId());
        PrefsStore.putStringPref(context, key + "KN_SDK_PREFS", "FB_NAME", credentials.getFirebaseName());
        saveCredentials(context, credentials);
    }

    public static void saveCredentials(Context context, KNInstanceCredentials credentials) {
        PrefsStore.putStringPref(context, "KN_SDK_PREFS", "API_KEY", credentials.getApiKey());
        PrefsStore.putStringPref(context, "KN_SDK_PREFS", "APP_ID", credentials.getAppId());
        PrefsStore.putStringPref(context, "KN_SDK_PREFS", "STORAGE", credentials.getStorageBucket());
        PrefsStore.putStringPref(context, "KN_SDK_PREFS", "DB_URL", credentials.getDatabaseUrl());
        PrefsStore.putStringPref(context, "KN_SDK_PREFS", "senderId", credentials.getSenderId());
        PrefsStore.putStringPref(context, "KN_SDK_PREFS", "FB_NAME", credentials.getFirebaseName());
    }

    /**
     * Reports the outcome of authenticateUser. In this class a failure arrives with 566 for a
     * blank key or identifier and with 549 on time-out.
     */
    public interface SdkAuthCallBacks {
        void onSdkAuthSuccess();

        void onSdkAuthFailure(KNError error);
    }

    /**
     * In this class only onSignedIn is called, by the listener from createAuthListenerCallback.
     */
    public interface AuthListener {
        void onSignedIn(FirebaseUser user);

        void onSignedOut();
    }

    /**
     * Needs a launcher class from setLauncherClass and otherwise only logs. The text is the prefix
     * string resource, a space and the message.
     */
    private void showNotification(Context context, String message) {
        if (KnowNuggetsSDK.getInstance().getLauncherClass() == null) {
            LogHelper.logError("KnowNuggetsSDK", "No launcher activity class provided");
            return;
        }
        NotificationHelper.getInstance().showNotification(context, KnowNuggetsSDK.getInstance().getLauncherClass(), context.getString(ResourceIds3.notificationTitle), String.format("%s %s", context.getString(ResourceIds3.notificationMessagePrefix), message));
    }

    /**
     * Returns the registered app whose name equals currentDbKey exactly, or null when the key is
     * null or no such app exists.
     */
    private FirebaseApp findExistingApp(Context context) {
        for (int i = 0; i < FirebaseApp.getApps(context).size(); i++) {
            if (currentDbKey != null && currentDbKey.equals(FirebaseApp.getApps(context).get(i).getName()))
                return FirebaseApp.getInstance(currentDbKey);
        }
        return null;
    }

    /**
     * Writing null to coldStart/response removes that node; the write's success calls onSuccess,
     * and its failure is reported as 571.
     */
    public void initKNApp(KNAppInit onComplete, Context context) {

        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("coldStart").child("response")
                .setValue(null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        onComplete.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        KNError error = new KNError(coldStartErrorCode, "Failed to init app(cold start)");
                        onComplete.onFailure(error);
                    }
                });
    }

    /**
     * Initializes or retrieves a Firebase instance using the provided credentials.
     *
     * @param context     Application or activity context.
     * @param credentials KNInstanceCredentials containing Firebase configuration values.
     */
    public void initializeFirebaseWithCredentials(Context context, KNInstanceCredentials credentials) {

        // Retrieve saved current DB key (if already exists)
        currentDbKey = PrefsStore.getStringPref(
                context,
                "KN_SDK_PREFS",
                "current_db_key",
                ""
        );

        // Validate credentials object
        if (credentials == null) {
            // currentDbKey has already been read at this point, so the default app is cached under
            // the stored key even when no credentials are given.
            handleMissingCredentials(context);
            return;
        }

        // Validate API Key
        if (credentials.getApiKey() == null || credentials.getApiKey().isEmpty()) {
            handleMissingCredentials(context);
            return;
        }

        // Fetch DB key again from shared preferences
        currentDbKey = PrefsStore.getStringPref(
                context,
                "KN_SDK_PREFS",
                "current_db_key",
                ""
        );

        LogInstrumentation.d("sharedPref", "gettingKey");

        // Assign Firebase App name
        credentials.setFirebaseName(currentDbKey);

        // Save credentials locally
        saveCredentials(context, credentials, currentDbKey);

        // Build FirebaseOptions from credentials
        FirebaseOptions firebaseOptions =
                new FirebaseOptions.Builder()
                        .setDatabaseUrl(credentials.getDatabaseUrl())
                        .setApiKey(credentials.getApiKey())
                        .setApplicationId(credentials.getAppId())
                        .setGcmSenderId(credentials.getSenderId())
                        .setProjectId(resolveDatabaseName(
                                credentials.getStorageBucket(),
                                credentials.getProjectId()))
                        .setStorageBucket(credentials.getStorageBucket())
                        .build();

        // Store sender ID
        senderId = credentials.getSenderId();

        // Check if Firebase app already exists
        firebaseApp = findExistingApp(context);

        // If app does not exist, initialize new Firebase app
        if (firebaseApp == null) {
            // findExistingApp ran first, so initializeApp is reached only when no app has this
            // name. Unlike getAppInstance(context), this path attaches no auth listener and does
            // not call initFresco.
            firebaseApp = FirebaseApp.initializeApp(
                    context,
                    firebaseOptions,
                    currentDbKey
            );
        }

        // Cache app instance
        appInstances.put(currentDbKey, firebaseApp);

        // Enable Firebase offline persistence
        try {
            // Persistence can only be turned on before first use. On a repeat call it throws, and
            // the catch lets initialization finish.
            FirebaseDatabase.getInstance(
                    getInstance().getFirebaseApp(context)
            ).setPersistenceEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        LogInstrumentation.d("setPersistenceEnabled", "" + currentDbKey + " " + "init");
    }

    /**
     * Records a reception only when Helper.isFeedReceived reports false. A missing context, nugget
     * or key does nothing.
     */
    public void writeRecordReceptionEvent(Context context, Nugget nugget) {
        if (context != null && nugget != null && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            Helper.isFeedReceived(context, nugget).continueWith(task -> {
                if (!task.getResult()) {
                    Helper.recordReceptionEventForFeed(context, nugget);
                }
                return null;
            });
        }
    }


    /**
     * Callers should expect repeated calls: the listener-based paths may invoke onSuccess or
     * onFailure once per database change.
     */
    public interface KNResult<T> {
        public void onSuccess(T data);

        public void onFailure(KNError error);
    }

    public interface KNAppInit {
        public void onSuccess();

        public void onFailure(KNError error);
    }

    public interface UserFeedCountListener {
        void onUserFeedCountChanged(long count);
    }

    public interface LMSCourseCountCallBack {
        void onCourseCountChanged(long unCompletedCourseCount);
    }

    /**
     * launchLMSCourseView calls onLMSCourseSuccess before the course view opens and
     * onLMSCourseFailed when the course cannot be fetched.
     */
    public interface LMSCourseViewCallBack {
        void onLMSCourseSuccess();

        void onLMSCourseFailed();

        void onCourseFinishedAnalytics(LMSCourseAnalytics courseAnalytics);
    }

    public interface TagsCallback {
        void onTagsSuccess(HashMap<String, Object> tags);

        void onTagsFailed();
    }

    public interface NuggetLaunchCallback {

        void onNuggetLaunchSuccess();

        void onNuggetLaunchFailed(String msg);

        void onSurveyResponse(NuggetDetailResponse response);
    }

    public interface RoadBlockNuggetCallback {

        public void onRoadBlockNuggetPresent(int nuggetStatusCode);

        public void onRoadBlockNuggetFailed();

        public void onCourseFinishedAnalytics(LMSCourseAnalytics courseAnalytics);

        public void onSurveyResponse(NuggetDetailResponse response);

    }

    // Package access for the SDK's listener classes (TokenListener, UserResolveListener,
    // FeedListener, ...), which call these under the names below.
    static void logMessageFor(KnowNuggetsSDK sdk, Context context, String message) { sdk.logMessage(context, message); }
    static void showNotificationFor(KnowNuggetsSDK sdk, Context context, String message) { sdk.showNotification(context, message); }
    static void bindAppLifecycleFor(KnowNuggetsSDK sdk, Context context, String appId, String storageBucket) { sdk.bindAppLifecycle(context, appId, storageBucket); }
    static void loadScoobyConfigFor(KnowNuggetsSDK sdk, Context context) { sdk.loadScoobyConfig(context); }
    /**
     * asyncTask is the task that cleanUp cancels.
     */
    static BackgroundTask getAsyncTask(KnowNuggetsSDK sdk) { return sdk.asyncTask; }
    static void setAsyncTask(KnowNuggetsSDK sdk, BackgroundTask task) { sdk.asyncTask = task; }
    static String getSignOutKey(KnowNuggetsSDK sdk) { return sdk.signOutKey; }
    /**
     * Accessors for the cutoff shared with the form and notification listeners.
     */
    static long getNewContentCutoff(KnowNuggetsSDK sdk) { return sdk.newContentCutoff; }
    static void setNewContentCutoff(KnowNuggetsSDK sdk, long cutoff) { sdk.newContentCutoff = cutoff; }
    static long getAuthRequestTime(KnowNuggetsSDK sdk) { return sdk.authRequestTime; }
    static long getLastFeedTime(KnowNuggetsSDK sdk) { return sdk.lastFeedTime; }
    static void setLastFeedTime(KnowNuggetsSDK sdk, long time) { sdk.lastFeedTime = time; }
    static boolean isFrescoInitialised(KnowNuggetsSDK sdk) { return sdk.frescoInitialised; }
    static void setFrescoInitialised(KnowNuggetsSDK sdk, boolean value) { sdk.frescoInitialised = value; }
    static boolean isLanguageInitialised(KnowNuggetsSDK sdk) { return sdk.languageInitialised; }
    static void setLanguageInitialised(KnowNuggetsSDK sdk, boolean value) { sdk.languageInitialised = value; }
    /**
     * Gives listener classes the time-limited nugget read with its 557, 558, 561 and 567 outcomes.
     */
    static Task fetchNuggetFor(KnowNuggetsSDK sdk, Context context, long createdAt, String nuggetId, String type) { return sdk.fetchNugget(context, createdAt, nuggetId, type); }
    /** Also stores the user where DataUtils.getUser and Helper.getUserFromSharedPrefs read it. */
    static void persistUser(KnowNuggetsSDK sdk, Context context, User user) { sdk.saveUser(context, user); Helper.saveUser(context, user); }
    static void saveUserLanguageFor(KnowNuggetsSDK sdk, Context context, String language) { sdk.saveUserLanguage(context, language); }
    static void loadCachedContentFor(KnowNuggetsSDK sdk, Context context) { sdk.loadCachedContent(context); }
}

/*
 * Runs a text search through the Firebase Realtime Database and shows the results as a tappable
 * list. getNuggets writes a request under RPC/search/request and listens on the response node with
 * the same push key. The first matching snapshot completes a bolts TaskCompletionSource.
 * performSearch chains that task into an author lookup, pairs each nugget with its author in
 * feedWrapper and hands the list to the adapter, while a 15-second Handler timeout resets the UI
 * if no answer comes. Tapping a result checks feed, completion or form status before opening a
 * screen, and analytics events share one main session id per view and one sub-session id per
 * request.
 */
package com.renrirel.knownuggetssdk.views.search;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import CourseListEvents.CourseListCallbacks;

import nuggetstatus.NuggetStatusApi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.activities.coursedetail.CourseDetailActivity;
import com.renrirel.knownuggetssdk.activities.nugget.NuggetActivity;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DimenIds;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.SearchResponse;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedWrapper;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.AnalyticsHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.MyCourses;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A RelativeLayout that serves both as the search button's click listener and as the callback
 * target the results adapter reports item clicks to.
 */
@Instrumented
public class SearchView extends RelativeLayout implements View.OnClickListener, CourseListCallbacks.CourseClickCallback {
    /**
     * Delay before the timeout runnable fires: 15000 ms, that is 15 seconds after a search starts.
     */
    private final int timeoutMillis = 15000;
    /**
     * SystemClock.elapsedRealtime() of the last editor action, used to drop a repeated action that
     * arrives within 100 ms.
     */
    private long lastSubmitTime;
    /**
     * Holds the nuggets kept after filtering and the authors fetched for them; rebuildFeedList
     * pairs the two lists by index.
     */
    private FeedWrapper feedWrapper = new FeedWrapper();
    private RecyclerView resultsView;
    private EditText searchInput;
    private TextView emptyView;
    private FrameLayout searchButton;
    private SearchViewListener listener;
    private Handler timeoutHandler;
    /**
     * Replaced by every getNuggets call and completed at most once; each completion is guarded by
     * an isCompleted check because a bolts source cannot be set twice.
     */
    private TaskCompletionSource searchTask;
    /**
     * query is the text of the latest search, subSessionId is that request's push key, and
     * mainSessionId is fixed for the lifetime of this view.
     */
    private String query, subSessionId, mainSessionId;
    /**
     * Maps each response DatabaseReference to the listener attached to it, so onDetachedFromWindow
     * can detach every one of them; one entry is added per search that got a push key.
     */
    private HashMap pendingListeners = new HashMap();
    private FrameLayout loadingView;
    private ImageView clearButton;
    private Runnable timeoutRunnable;
    /**
     * Created lazily by setRecyclerView on the first non-empty result list, and reused for every
     * later search.
     */
    private NewSearchAdapter adapter;
    /**
     * One listener instance is attached to every response node. Its key comparison is what tells
     * the latest request apart from older ones that are still being listened to.
     */
    private ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

            // A snapshot whose value accessor returns null is ignored: nothing completes the task
            // and nothing is logged. Only the timeout will then end the spinner. A response to an
            // earlier search (another push key than subSessionId) is ignored too.
            if (dataSnapshot.getValue() != null && subSessionId != null && subSessionId.equals(dataSnapshot.getKey())) {

                // Logs the raw snapshot value before it is mapped.
                LogInstrumentation.d("searchResult", dataSnapshot.getValue().toString() + "");

                try {

                    // Firebase maps the snapshot onto SearchResponse; if the mapping throws, the
                    // catch below fails the search task.
                    com.renrirel.knownuggetssdk.modelClasses.SearchResponse searchResponse = dataSnapshot.getValue(com.renrirel.knownuggetssdk.modelClasses.SearchResponse.class);

                    if (searchResponse != null) {
                        if (searchResponse.isSuccess()) {
                            ArrayList<Nugget> resultNuggets = searchResponse.getResults();

                            ArrayList<Nugget> tmpNuggetArrayList = new ArrayList<>();

                            // A null or empty result list skips the loop and goes to the else
                            // branch, which logs a count of 0 and fails the task.
                            if (resultNuggets != null && !resultNuggets.isEmpty()) {

                                for (Nugget nugget : resultNuggets) {
                                    // A nugget is kept if it passes the completeness check or is
                                    // classified "course"; its key is taken from its id, so later
                                    // lookups use the search result's id.
                                    if (EntityValidators.isCompleteNugget(nugget) || nugget.getClassificationType().equals("course")) {
                                        nugget.setKey(nugget.getId());
                                        // For "courses" nuggets, the object is serialised to JSON
                                        // and read back as a generic map. The languages entry is
                                        // then overwritten with getLanguages(), and the map is
                                        // stored on the nugget.
                                        if (nugget.getClassificationType().equals("courses")) {
                                            try {
                                                String jsonCourseNugget = GsonInstrumentation.toJson(new Gson(), nugget);
                                                HashMap<String, Object> courseNuggetMap = GsonInstrumentation.fromJson(new Gson(), jsonCourseNugget, new TypeToken<HashMap<String, Object>>() {
                                                }.getType());
                                                courseNuggetMap.put("languages", nugget.getLanguages());
                                                nugget.setNuggetMap(courseNuggetMap);

                                            } catch (JsonSyntaxException e) {
                                                // A JSON failure only logs; the nugget is still
                                                // added, just without its map.
                                                e.printStackTrace();
                                            }
                                        }
                                        tmpNuggetArrayList.add(nugget);
                                    }
                                }

                                // Only the first usable snapshot completes the task. A later
                                // change on the same node, whose listener stays attached, is
                                // filtered and logged but cannot complete it again.
                                if (!searchTask.getTask().isCompleted()) {
                                    searchTask.setResult(tmpNuggetArrayList);
                                }

                                // search_count is the raw result count before filtering: 10
                                // results of which 7 are kept still logs 10.
                                Bundle bundle = new Bundle();
                                bundle.putString("category", "SearchClick");
                                bundle.putString("search_string", query);
                                bundle.putString("search_sub_session", subSessionId);
                                bundle.putBoolean("search_result", true);
                                bundle.putLong("search_count", resultNuggets.size());
                                bundle.putString("search_main_session", mainSessionId);
                                AnalyticsHelper.logSelectContent(getContext(), bundle);

                            } else {

                                // A success with no results is logged as search_result true with
                                // count 0, and the task is then failed so performSearch shows the
                                // failure path.
                                Bundle bundle = new Bundle();
                                bundle.putString("category", "SearchClick");
                                bundle.putString("search_string", query);
                                bundle.putString("search_sub_session", subSessionId);
                                bundle.putBoolean("search_result", true);
                                bundle.putLong("search_count", 0);
                                bundle.putString("search_main_session", mainSessionId);
                                AnalyticsHelper.logSelectContent(getContext(), bundle);
                                reportSearchError();
                            }

                        } else {

                            // A response flagged as unsuccessful logs search_result false with no
                            // count and fails the task.
                            Bundle bundle = new Bundle();
                            bundle.putString("category", "SearchClick");
                            bundle.putString("search_string", query);
                            bundle.putString("search_sub_session", subSessionId);
                            bundle.putBoolean("search_result", false);
                            bundle.putString("search_main_session", mainSessionId);
                            AnalyticsHelper.logSelectContent(getContext(), bundle);
                            reportSearchError();
                        }
                    } else {
                        // A snapshot that maps to null also fails the task.
                        reportSearchError();
                    }
                } catch (Exception e) {
                    // Any exception while mapping or filtering fails the task instead of leaving
                    // it pending.
                    e.printStackTrace();
                    reportSearchError();
                }
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

            // Only an analytics event is logged here; the search task is not completed, so the
            // spinner is cleared by the timeout.
            Bundle bundle = new Bundle();
            bundle.putString("category", "SearchClickPermissionDenied");
            bundle.putString("search_string", query);
            bundle.putString("search_main_session", mainSessionId);
            AnalyticsHelper.logSelectContent(getContext(), bundle);

        }
    };

    /**
     * Every constructor delegates to initView, so creating the view from code and inflating it
     * from XML end in the same state.
     */
    public SearchView(Context context) {
        super(context);
        initView(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Builds one CourseDetailNugget per key of the map, copying four fields from each nested map.
     * Each copy sits in its own try, so a missing or wrongly typed value leaves only that field
     * unset. The list follows the key set's iteration order; "order" is copied as a field, not
     * used for sorting.
     */
    private static ArrayList toCourseNuggets(HashMap<String, ?> mapNuggets) {
        ArrayList nuggets = new ArrayList();

        Set<String> nuggetKeys = mapNuggets.keySet();
        for (String key : nuggetKeys) {
            CourseDetailNugget courseDetailNugget = new CourseDetailNugget();

            courseDetailNugget.setKey(key);

            try {
                courseDetailNugget.setClassificationType((String) ((HashMap) mapNuggets.get(key)).get("classificationType"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                courseDetailNugget.setCreatedAt((Long) ((HashMap) mapNuggets.get(key)).get("createdAt"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                courseDetailNugget.setMandatory((Boolean) ((HashMap) mapNuggets.get(key)).get("mandatory"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                courseDetailNugget.setOrder((Long) ((HashMap) mapNuggets.get(key)).get("order"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            nuggets.add(courseDetailNugget);
        }

        return nuggets;
    }

    /**
     * Disables the button and dims it to 40% alpha; used while the input is empty.
     */
    private void fadeSearchButton() {
        searchButton.setEnabled(false);
        searchButton.setAlpha(0.4f);
    }

    /**
     * Builds a CourseDetail from the bundle's "nugget" and starts CourseDetailActivity with it and
     * courseType, which callers pass as "myCourses" or "completed". Without a nugget in the
     * bundle, an empty CourseDetail is sent.
     */
    private static void openCourseDetail(Context context, Bundle bundle, String courseType) {
        Intent i = new Intent(context, CourseDetailActivity.class);
        CourseDetail courseDetail = new CourseDetail();
        MyCourses myCourse = new MyCourses();

        if (bundle != null && bundle.containsKey("nugget")) {
            Nugget nugget = (Nugget) bundle.get("nugget");

            myCourse.setClassificationType(nugget.getClassificationType());

            // The mini thumbnail wins; the full thumbnail is copied only when the mini one is null
            // or empty.
            if (nugget.getMiniThumbnail() != null && !nugget.getMiniThumbnail().isEmpty()) {
                courseDetail.setMiniThumbnail(nugget.getMiniThumbnail());
                myCourse.setMiniThumbnail(nugget.getMiniThumbnail());
            } else {
                if (nugget.getThumbnail() != null && !nugget.getThumbnail().isEmpty()) {
                    courseDetail.setThumbnail(nugget.getThumbnail());
                    myCourse.setThumbnail(nugget.getThumbnail());
                }
            }
            myCourse.setKey(nugget.getKey());
            myCourse.setCreatedAt(nugget.getCreatedAt());

            courseDetail.setTitle(nugget.getName());
            courseDetail.setDescription(nugget.getDescription());
            // The sub-course total is the number of entries in the nugget's nuggets map, the same
            // map toCourseNuggets converts on the next line.
            courseDetail.setTotalSubCourse(nugget.getNuggets().size());
            courseDetail.setNuggets(toCourseNuggets(nugget.getNuggets()));
            courseDetail.setCourseId(nugget.getNuggetId());
            // createdAt reaches courseDetail by way of myCourse, which copied it from the nugget
            // above.
            courseDetail.setCreatedAt(myCourse.getCreatedAt());
            courseDetail.setIsScorm(nugget.isIsScorm());

            courseDetail.setLanguageEnabled(nugget.isLanguageEnabled());
            courseDetail.setLanguages(nugget.getLanguages());
            courseDetail.setShouldConsumeInSequence(nugget.isShouldConsumeInSequence());

        }

        // Only courseDetail and courseType travel in the intent.
        i.putExtra("courseDetail", courseDetail);
        i.putExtra("courseType", courseType);
        context.startActivity(i);
    }

    /**
     * Order matters here. The context is cast to the listener first. Inflation uses attachToRoot
     * true, so this view becomes the parent of the layout. bindViews needs the inflated children,
     * and the hint needs the search button to exist.
     */
    private void initView(Context context, AttributeSet attrs) {

        setListener(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(
                LayoutIds.search_view,
                this, true
        );

        bindViews(view);

        // Sets a solid white background behind the inflated layout.
        setBackgroundColor(Color.parseColor("#FFFFFF"));

        // The hint flag is written right after the hint is shown, not when it is dismissed, so the
        // hint appears once per activity's preferences.
        if (!hasSeenSearchHint()) {
            showTapTarget(getContext().getString(StringIds.search_hint_title), getContext().getString(StringIds.search_hint_description));
            markTapTargetSeen();
        }

        // The main session id is the epoch milliseconds at creation, a dash and
        // AnalyticsHelper.generateRandomString(3); it tags every analytics event from this view.
        mainSessionId = new Date().getTime() + "-" + AnalyticsHelper.generateRandomString(3);

    }

    /**
     * Caches the child views, focuses the input and opens the keyboard. The button starts faded
     * because the input starts empty; the text watcher set up here toggles it after that.
     */
    private void bindViews(View view) {
        searchInput = view.findViewById(ResourceIds.search_input);

        searchInput.requestFocus();

        searchButton = view.findViewById(ResourceIds.search_button);

        emptyView = view.findViewById(ResourceIds.empty_text);

        resultsView = view.findViewById(ResourceIds.results_list);

        loadingView = view.findViewById(ResourceIds.loading_layout);

        clearButton = view.findViewById(ResourceIds.clear_button);

        fadeSearchButton();

        setupListeners();

        searchButton.setOnClickListener(this);

        showKeyboard();

    }

    /**
     * Asks NuggetStatusApi whether the task is completed. If it is, the nugget is fetched again
     * with Helper.getNugget and opened with isFromCompletedTask. Otherwise it opens with the
     * caller's bundle unchanged.
     */
    private void openCompletedNugget(Nugget nugget, Bundle bundle) {

        NuggetStatusApi.isTaskCompleted(getContext(), nugget.getKey())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {

                        // The Continuation is raw, so the result is unboxed from Object. A null
                        // or faulted status task would throw here.
                        if ((boolean) task.getResult()) {
                            Helper.getNugget(getContext(), nugget.getKey(), nugget.getClassificationType())
                                    .continueWith(new Continuation<Nugget, Object>() {
                                        @Override
                                        public Object then(Task<Nugget> task) {
                                            hideLoading();
                                            Nugget nugget = task.getResult();
                                            if (nugget == null) {
                                                showToast(getContext().getString(StringIds.nugget_unavailable));
                                            } else {
                                                // Replaces the search copy in the bundle with the
                                                // freshly fetched nugget before navigating.
                                                bundle.putSerializable("nugget", nugget);
                                                bundle.putBoolean("isFromCompletedTask", true);

                                                NuggetNavigator.openNugget(getContext(), nugget.getType(), bundle);
                                            }
                                            return null;
                                        }
                                    });
                        } else {
                            NuggetNavigator.openNugget(getContext(), nugget.getType(), bundle);
                        }
                        return null;
                    }
                });
    }

    /**
     * "sop" nuggets open straight away with feed flags. Every other type first asks
     * Helper.isNuggetPresentInFeed and routes on the answer and on the nugget's type and
     * classification.
     */
    private void openFeedNugget(Nugget nugget, Bundle bundle, User author) {

        if (nugget.getClassificationType().equalsIgnoreCase("sop")) {
            bundle.putBoolean("isFromFeed", true);
            bundle.putString("classificationType", nugget.getClassificationType());
            bundle.putBoolean("shouldShowMicroNot", true);

            NuggetNavigator.openNugget(getContext(), nugget.getType(), bundle);
        } else {
            Helper.isNuggetPresentInFeed(getContext(), nugget)
                    .continueWith(new Continuation<FeedItemData, Object>() {
                        @Override
                        public Object then(Task<FeedItemData> task) {

                            // When the nugget is in the user's feed, its agreed, created and
                            // consumed timestamps are copied from the feed item onto the nugget.
                            if (task.getResult().isAvailableInFeed()) {
                                if (task.getResult() != null) {

                                    nugget.setFeedAgreedAt(task.getResult().getAgreedAt());
                                    nugget.setFeedCreatedAt(task.getResult().getCreatedAt());
                                    nugget.setFeedConsumedAt(task.getResult().getConsumedAt());

                                }

                                // Quiz and tasklist types open NuggetActivity directly. Quizzes
                                // first get their feed overrides and attempt count, and a failure
                                // there is only logged.
                                if (nugget.getType().equals("quiz") || nugget.getType().equals("tasklist") || nugget.getType().equals("tasklist_shared")) {

                                    if (nugget.getType().equals("quiz")) {
                                        try {
                                            applyQuizAttributes(task.getResult().getOverrides(), task.getResult().getAttempted(), nugget);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // A fresh bundle is built here, so isFav and isLiked are sent
                                    // as false whatever the list item held.
                                    Bundle nuggetExtras = new Bundle();
                                    nuggetExtras.putSerializable("nugget", nugget);
                                    nuggetExtras.putSerializable("author", author);
                                    nuggetExtras.putBoolean("isFav", false);
                                    nuggetExtras.putBoolean("isLiked", false);
                                    nuggetExtras.putBoolean("isFromFeed", true);
                                    nuggetExtras.putString("classificationType", nugget.getClassificationType());
                                    nuggetExtras.putBoolean("shouldShowMicroNot", true);
                                    // isConsumed is true only for a positive consumedAt: 0 gives
                                    // false and any later timestamp gives true.
                                    nuggetExtras.putBoolean("isConsumed", task.getResult().getConsumedAt() > 0);

                                    logNuggetClick(nugget, true, false);

                                    Intent intent = new Intent(getContext(), NuggetActivity.class);
                                    intent.putExtras(nuggetExtras);
                                    getContext().startActivity(intent);
                                } else {
                                    logNuggetClick(nugget, true, false);
                                    // An in-feed course opens the detail screen as "myCourses".
                                    // Other types copy the feed item's data onto the nugget and
                                    // open through NuggetNavigator.
                                    if (nugget.getClassificationType().equalsIgnoreCase("course")) {
                                        openCourseDetail(getContext(), bundle, "myCourses");
                                    } else {
                                        NuggetNavigator.copyFeedItemDataToNugget(task.getResult(), nugget);

                                        bundle.putBoolean("isFromFeed", true);
                                        bundle.putString("classificationType", nugget.getClassificationType());
                                        bundle.putBoolean("shouldShowMicroNot", true);
                                        bundle.putBoolean("isConsumed", task.getResult().getConsumedAt() > 0);

                                        NuggetNavigator.openNugget(getContext(), nugget.getType(), bundle);
                                    }
                                }

                            } else {

                                // Not in the feed: courses open as "completed", tasklists go
                                // through openNuggetIfAvailable, "tasks" go through
                                // openCompletedNugget, and the rest open directly with feed flags.
                                logNuggetClick(nugget, false, false);
                                if (nugget.getClassificationType().equalsIgnoreCase("course")) {
                                    openCourseDetail(getContext(), bundle, "completed");
                                } else if (nugget.getClassificationType().equalsIgnoreCase("tasklist") || nugget.getClassificationType().equalsIgnoreCase("tasklist_shared")) {
                                    openNuggetIfAvailable(nugget, bundle);
                                } else if (nugget.getClassificationType().equalsIgnoreCase("tasks")) {
                                    openCompletedNugget(nugget, bundle);
                                } else {
                                    bundle.putBoolean("isFromFeed", true);
                                    bundle.putString("classificationType", nugget.getClassificationType());
                                    bundle.putBoolean("shouldShowMicroNot", true);
                                    bundle.putBoolean("isConsumed", task.getResult().getConsumedAt() > 0L);

                                    NuggetNavigator.openNugget(getContext(), nugget.getType(), bundle);
                                }
                            }

                            return null;
                        }

                    });
        }

    }

    /**
     * Logs a SearchNugget analytics event tied to the current query and sessions. When
     * isFromCompletedFeed is true, completed_feed_exist is added with the value false; otherwise
     * the key is absent.
     */
    private void logNuggetClick(Nugget nugget, boolean isUserFeed, boolean isFromCompletedFeed) {

        Bundle bundle = new Bundle();
        bundle.putString("category", "SearchNugget");
        bundle.putString("search_string", query);
        bundle.putString("search_main_session", mainSessionId);
        bundle.putString("search_sub_session", subSessionId);
        bundle.putString("classification_type", nugget.getClassificationType());
        bundle.putString("nugget_type", nugget.getType());
        bundle.putString("nugget_id", nugget.getKey());
        bundle.putString("nugget_name", nugget.getName());
        bundle.putBoolean("user_feed_exist", isUserFeed);
        if (isFromCompletedFeed) {
            bundle.putBoolean("completed_feed_exist", false);
        }

        AnalyticsHelper.logSelectContent(getContext(), bundle);
    }

    /**
     * Shows a short toast with the view's context.
     */
    private void showToast(String msg) {

        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();

    }

    /**
     * Casts the context to Activity, so this view must be hosted by one. It draws the hint circle
     * around the search button with a 60 dp target radius.
     */
    private void showTapTarget(String title, String description) {
        TapTargetView.showFor((Activity) getContext(),
                TapTarget.forView(findViewById(ResourceIds.search_button), title, description)
                        // All options below are optional
                        .outerCircleColor(ColorIds.tap_target_outer)      // Specify a color for the outer circle
                        .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                        .targetCircleColor(ColorIds.tap_target_text)   // Specify a color for the target circle
                        .titleTextSize(28)                  // Specify the size (in sp) of the title text
                        .titleTextColor(ColorIds.tap_target_text)      // Specify the color of the title text
                        .descriptionTextSize(18)            // Specify the size (in sp) of the description text
                        .descriptionTextColor(ColorIds.tap_target_text)  // Specify the color of the description text
                        .textColor(ColorIds.tap_target_text)            // Specify a color for both the title and description text
                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                        .drawShadow(true)                   // Whether to draw a drop shadow or not
                        .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                        .tintTarget(false)                   // Whether to tint the target view's color
                        .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                        .targetRadius(60),                  // Specify the target radius (in dp)
                new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);      // This call is optional
                    }
                });
    }

    /**
     * Only the search button is registered with this listener, so any click starts a search.
     */
    @Override
    public void onClick(View view) {
        performSearch();
    }

    /**
     * Sets the attempt count, then copies each override only when the key is present and holds the
     * expected boxed type. A passMark stored as an Integer, for example, fails the Long check and
     * leaves the nugget's own pass mark in place.
     */
    private void applyQuizAttributes(HashMap<String, Object> overrides, long attempts, Nugget nugget) {

        nugget.setAttempted(attempts);

        if (null != overrides) {
            if (overrides.containsKey("attempts")) {
                if (overrides.get("attempts") instanceof Long) {
                    //Long
                    nugget.setAttempts((long) overrides.get("attempts"));
                }
            }
            if (overrides.containsKey("isTimer")) {
                if (overrides.get("isTimer") instanceof Boolean) {
                    nugget.setIsTimer((boolean) overrides.get("isTimer"));
                }
            }
            if (overrides.containsKey("passMark")) {
                if (overrides.get("passMark") instanceof Long) {
                    //Long
                    nugget.setPassMark((long) overrides.get("passMark"));
                }
            }
            if (overrides.containsKey("showAnswer")) {
                if (overrides.get("showAnswer") instanceof Boolean) {
                    nugget.setShowAnswer((boolean) overrides.get("showAnswer"));
                }
            }
            if (overrides.containsKey("deadline")) {
                if (overrides.get("deadline") instanceof Long) {
                    //Long
                    nugget.setDeadline((long) overrides.get("deadline"));
                }
            }
            if (overrides.containsKey("instruction")) {
                if (overrides.get("instruction") instanceof String) {
                    nugget.setInstruction((String) overrides.get("instruction"));
                }
            }
        }
    }

    /**
     * Disables the button without changing its alpha, unlike fadeSearchButton.
     */
    private void disableSearchButton() {
        searchButton.setEnabled(false);
    }

    /**
     * Asks whether the tasklist is completed. If it is, the nugget is fetched again; incident
     * types open through NuggetNavigator with isFromCompletedTask and others open NuggetActivity.
     * If not, a click is logged and NuggetActivity opens with the caller's bundle.
     */
    private void openNuggetIfAvailable(Nugget nugget, Bundle bundle) {

        NuggetStatusApi.isTaskListCompleted(getContext(), nugget.getKey())
                .continueWith(new Continuation<Boolean, Object>() {
                    @Override
                    public Object then(Task<Boolean> task) {

                        if (task.getResult()) {
                            Helper.getNugget(getContext(), nugget.getKey(), nugget.getClassificationType())
                                    .continueWith(new Continuation<Nugget, Object>() {
                                        @Override
                                        public Object then(Task<Nugget> task) {
                                            hideLoading();
                                            Nugget nugget = task.getResult();
                                            if (nugget == null) {
                                                showToast(getContext().getString(StringIds.nugget_unavailable));
                                            } else {

                                                // The fetched nugget replaces the search copy before
                                                // either branch uses the bundle.
                                                bundle.putSerializable("nugget", nugget);
                                                if (Config.isIncidentType(nugget.getType())) {

                                                    bundle.putBoolean("isFromCompletedTask", true);

                                                    NuggetNavigator.openNugget(getContext(), nugget.getType(), bundle);

                                                } else {
                                                    Intent intent = new Intent(getContext(), NuggetActivity.class);
                                                    intent.putExtras(bundle);
                                                    getContext().startActivity(intent);
                                                }
                                            }
                                            return null;
                                        }
                                    });
                        } else {
                            // Passing true here adds completed_feed_exist to the logged event.
                            logNuggetClick(nugget, false, true);
                            Intent intent = new Intent(getContext(), NuggetActivity.class);
                            intent.putExtras(bundle);
                            getContext().startActivity(intent);
                        }

                        return null;

                    }
                });
    }

    /**
     * Re-enables the button and restores full opacity after fadeSearchButton.
     */
    private void enableSearchButtonWithAlpha() {
        searchButton.setEnabled(true);
        searchButton.setAlpha(1f);
    }

    /**
     * Re-enables the button but leaves its alpha as it is.
     */
    private void enableSearchButton() {
        searchButton.setEnabled(true);
    }

    /**
     * Hides the soft keyboard using the input's window token; it is skipped if no
     * InputMethodManager is returned.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    private void hideLoading() {
        loadingView.setVisibility(GONE);
    }

    /**
     * Reads the CM_searchview flag from the hosting activity's own preferences, so the flag is
     * kept per activity.
     */
    private boolean hasSeenSearchHint() {
        SharedPreferences sharedPreferences = ((Activity) getContext()).getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("CM_searchview", false);
    }

    /**
     * Offline, only a toast is shown. With blank input, where the text is empty after trimming,
     * nothing happens. Otherwise the button is disabled, the spinner shown and the timeout started
     * before the request is sent.
     */
    private void performSearch() {
        hideKeyboard();

        if (!NetworkUtils.isOnWifiOrMobile(getContext())) {
            showToast(getContext().getString(StringIds.no_internet_search));
        } else {

            if (!searchInput.getText().toString().trim().isEmpty()) {

                disableSearchButton();
                showLoadingState();
                startSearchTimeout();

                // The untrimmed text is sent, so "  quiz " reaches the server with its spaces;
                // trim only decides whether to search.
                getNuggets(searchInput.getText().toString())
                        .continueWithTask(new Continuation<List<Nugget>, Task<List<User>>>() {
                            @Override
                            public Task<List<User>> then(Task<List<Nugget>> task) {

                                // On failure or cancellation, the first stage resets the UI
                                // itself. The toast appears only when an error object is present.
                                if (task.isCancelled() || task.isFaulted()) {
                                    hideLoading();
                                    cancelSearchTimeout();
                                    enableSearchButton();
                                    if (task.getError() != null) {
                                        showToast(getContext().getString(StringIds.search_failed));
                                    }
                                } else {
                                    // On success, the nugget list is handed on to be filtered and
                                    // to have its authors fetched.
                                    return fetchUsersForNuggets(task.getResult());
                                }

                                return null;
                            }
                        })
                        .continueWith(new Continuation<List<User>, Void>() {
                            @Override
                            public Void then(Task<List<User>> task) {

                                // The button is re-enabled whatever the outcome of the second
                                // stage.
                                enableSearchButton();
                                if (task.isCancelled() || task.isFaulted()) {
                                    hideLoading();
                                    cancelSearchTimeout();

                                    if (task.getError() != null) {

                                        // An author-fetch error shows its message in the empty
                                        // view.
                                        showEmptyState();
                                        emptyView.setText(task.getError().getMessage());
                                    }
                                } else {
                                    // Hands the fetched authors over so they are paired with the
                                    // stored nuggets and shown.
                                    setUsersInFeedWrapper(task.getResult());
                                }

                                return null;

                            }
                        });
            }
        }
    }

    /**
     * Writes the hint flag with apply(), which returns at once and writes in the background.
     */
    private void markTapTargetSeen() {
        ((Activity) getContext()).getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putBoolean("CM_searchview", true)
                .apply();
    }

    /**
     * Removes everything queued on the current handler, not just the timeout runnable. Before the
     * first search both fields are null and this does nothing.
     */
    private void cancelSearchTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            LogInstrumentation.d("submitCalled", "removed ");
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each search creates a new Handler on the calling thread's looper and posts the timeout to it
     * 15000 ms later.
     */
    private void startSearchTimeout() {

        LogInstrumentation.d("submitCalled", "setInitialTimeOut ");

        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {

                // The runnable clears its own handler's queue first, then resets the button and
                // spinner and shows the timed-out text.
                cancelSearchTimeout();

                enableSearchButton();
                hideLoading();
                showEmptyState();

                // setText with an int loads the string resource with that id.
                emptyView.setText(StringIds.search_timed_out);

            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    /**
     * Hides the spinner, then shows the empty state for an empty list. Otherwise it builds the
     * adapter the first time, or swaps the items and scrolls back to the top.
     */
    private void setListInAdapter(List<FeedListItem> nuggets) {

        hideLoading();

        if (nuggets.isEmpty()) {
            showEmptyState();
        } else {
            showResultsList();
            if (adapter == null) {
                setRecyclerView(nuggets);
            } else {
                adapter.setFeedListItems(nuggets);
                adapter.notifyDataSetChanged();
                resultsView.scrollToPosition(0);
            }
        }
    }

    /**
     * Runs only while adapter is null, so the divider decoration is added once. The divider is the
     * theme's listDivider, inset by divider_inset on the left and right and by 18 px on top.
     */
    private void setRecyclerView(List<FeedListItem> nuggets) {
        adapter = new NewSearchAdapter();
        adapter.setFeedListItems(nuggets);
        adapter.setListener(this);
        adapter.setSearch(true);

        int[] attrs = new int[]{android.R.attr.listDivider};
        // get a drawable from android.R.attr.listDivider
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        Drawable divider = ta.getDrawable(0);
        InsetDrawable insetDivider = new InsetDrawable(divider, getResources().getDimensionPixelSize(DimenIds.divider_inset), 18, getResources().getDimensionPixelSize(DimenIds.divider_inset), 0);
        // The TypedArray is recycled once the drawable has been read.
        ta.recycle();

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(insetDivider);
        resultsView.addItemDecoration(dividerItemDecoration);

        resultsView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsView.setAdapter(adapter);
        resultsView.scrollToPosition(0);
    }

    /**
     * A hosting context that does not implement SearchViewListener only logs the cast failure and
     * leaves listener null.
     */
    private void setListener(Context context) {
        try {
            listener = (SearchViewListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels the timeout first so it cannot overwrite the result. A null or empty author list
     * shows the empty state.
     */
    private void setUsersInFeedWrapper(List<User> users) {
        cancelSearchTimeout();

        if (users != null && !users.isEmpty()) {
            hideLoading();
            feedWrapper.setUsers(users);
            rebuildFeedList();
        } else {
            hideLoading();
            showEmptyState();
        }

    }

    /**
     * Fails the current search task with the search_failed message. If building that message
     * throws, the exception itself is used as the error. Both paths skip a task that is already
     * complete.
     */
    private void reportSearchError() {
        try {
            if (!searchTask.getTask().isCompleted()) {
                searchTask.setError(new RuntimeException(getContext().getString(StringIds.search_failed)));
            }
        } catch (Exception e) {
            if (!searchTask.getTask().isCompleted()) {
                searchTask.setError(e);
            }
        }
    }

    /**
     * Pairs nugget i with user i, so the user list must have at least as many entries as the
     * nugget list, in the same order as the authors requested in fetchUsersForNuggets.
     */
    private void rebuildFeedList() {

        List<FeedListItem> tmpFeed = new ArrayList<>();
        Set<String> dups = new HashSet<>();

        for (int i = 0; i < feedWrapper.getNuggets().size(); i++) {

            Nugget thisNugget = feedWrapper.getNuggets().get(i);
            User thisAuthor = feedWrapper.getUsers().get(i);

            // Nuggets with questions pass the earlier filter even when incomplete, but this check
            // drops any that are still incomplete.
            if (EntityValidators.isCompleteNugget(thisNugget)) {
                // Each list item is built with the three flags false and 0L.
                tmpFeed.add(new FeedListItem(thisNugget, thisAuthor, false, false, false, 0L));
            }

        }

        setListInAdapter(tmpFeed);

    }

    /**
     * Keeps nuggets that are complete or have questions and that belong to the current user's
     * organization, giving questionnaires that organization first. The kept list is stored in
     * feedWrapper before the authors are requested. With no nuggets it shows the empty state and
     * returns null.
     */
    private Task<List<User>> fetchUsersForNuggets(List<Nugget> nuggets) {

        if (nuggets != null && !nuggets.isEmpty()) {

            List<Nugget> tmpNuggets = new ArrayList<>();

            for (Nugget nugget : nuggets) {
                if (EntityValidators.isCompleteNugget(nugget) || !nugget.getQuestions().isEmpty()) {

                    // The current user is loaded from shared preferences on first need and kept in
                    // Helper.currentUser for later calls.
                    if (Helper.currentUser == null) {
                        Helper.currentUser = Helper.getUserFromSharedPrefs(getContext());
                    }

                    if (!nugget.getQuestions().isEmpty()) {
                        // Only an empty string is replaced with "forms"; a null classification or
                        // type is left as it is.
                        if (nugget.getClassificationType() != null && nugget.getClassificationType().isEmpty()) {
                            //Hardcoding the classfication to forms for questionnaires.
                            nugget.setClassificationType("forms");
                        }
                        nugget.setKey(nugget.getId());

                        if (nugget.getType() != null && nugget.getType().isEmpty()) {
                            //Hardcoding the type to forms for questionnaires.
                            nugget.setType("forms");
                        }

                        // Questionnaires take the current user's organization
                        nugget.setOrganization(Helper.currentUser.getOrganization());
                    }

                    // Questionnaires always pass this check because their organization was just
                    // set. For other nuggets, one from organization A is dropped when the user is
                    // in B.
                    if (nugget.getOrganization().equals(Helper.currentUser.getOrganization())) {
                        tmpNuggets.add(nugget);
                    }
                }
            }

            // A copy is stored so the author list built next lines up by index with feedWrapper's
            // nuggets.
            feedWrapper.setNuggets(new ArrayList<Nugget>(tmpNuggets));

            ArrayList<String> authors = new ArrayList<String>();

            for (Nugget nugget : tmpNuggets) {
                authors.add(nugget.getAuthor());
            }

            // One author id is requested per nugget, so duplicates are possible when several
            // nuggets share an author.
            return Helper.getUsers(getContext(), authors);

        } else {
            // The no-results path re-enables the button and shows the empty state here, since
            // there are no authors to fetch.
            enableSearchButton();
            hideLoading();
            showEmptyState();
            return null;
        }
    }

    /**
     * Shows the empty message and hides the results list.
     */
    private void showEmptyState() {
        emptyView.setVisibility(VISIBLE);
        resultsView.setVisibility(GONE);
    }

    /**
     * Records the query and creates a new completion source. It pushes the request map under
     * RPC/search/request and listens on RPC/search/response with the same push key. It also logs
     * the search under searchLogRequest, then returns the task the value listener completes.
     */
    public Task getNuggets(String query) {

        this.query = query;

        searchTask = new TaskCompletionSource();

        HashMap<String, Object> dbMapObjects = new HashMap<>();
        HashMap<String, Object> dbMapObjectsContent = new HashMap<>();
        HashMap<String, Object> dbMapObjectsQueries = new HashMap<>();
        HashMap<String, Object> dbMapObjectsResponse = new HashMap<>();

        String organizationKey = DataUtils.getOrganization(getContext());

        dbMapObjects.put("type", "nuggets");
        dbMapObjects.put("query", query);
        dbMapObjects.put("isMobile", true);

        // authUUID is added only when a user is stored.
        if (Helper.getUser(getContext()) != null) {
            dbMapObjects.put("authUUID", Helper.getUserUid(getContext()));
        }

        dbMapObjects.put("organization", organizationKey);

        // Uses the FirebaseApp instance supplied by the SDK rather than the default one.
        DatabaseReference firebaseDatabase = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReference();
        DatabaseReference searchRequestNode = firebaseDatabase.child("RPC").child("search").child("request").push();
        String uid = searchRequestNode.getKey();
        // subSessionId is set before the listener is attached, so the key check in onDataChange
        // matches this request from its first callback.
        subSessionId = uid;
        // If the push key were null, nothing would be written and the task would stay pending
        // until the timeout.
        if (uid != null) {
            DatabaseReference child = firebaseDatabase.child("RPC").child("search").child("response").child(uid);

            Date date = new Date();
            //events log.
            HashMap<String, Object> searchLog = new HashMap<>();
            searchLog.put("keywords", query);
            searchLog.put("createdAt", date.getTime());
            searchLog.put("user", Helper.getUserUid());

            DatabaseReference eventRequestNode = firebaseDatabase.child("searchLogRequest").push();
            // The search log entry is written before the request itself.
            eventRequestNode.setValue(searchLog);
            searchRequestNode.setValue(dbMapObjects);
            // The listener is attached after the request write is issued; Firebase reports the
            // node's current value on attach and again on every change.
            child.addValueEventListener(valueListener);

            pendingListeners.put(child, valueListener);
        }

        // This event marks the request being sent; the result-side events come from the value
        // listener.
        Bundle bundle = new Bundle();
        bundle.putString("category", "SearchClick");
        bundle.putString("search_string", this.query);
        bundle.putString("search_sub_session", subSessionId);
        bundle.putString("search_main_session", mainSessionId);
        AnalyticsHelper.logSelectContent(getContext(), bundle);

        return searchTask.getTask();

    }

    /**
     * Detaches every response listener and the pending timeout so neither touches the view after
     * it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!pendingListeners.isEmpty()) {
            for (Object keySet : pendingListeners.keySet()) {
                DatabaseReference datas = (DatabaseReference) keySet;
                datas.removeEventListener((ValueEventListener) (pendingListeners.get(datas)));
            }
        }
        cancelSearchTimeout();
    }

    /**
     * Wires up three behaviours: the text watcher that toggles the clear button and search button,
     * the keyboard search action, and the clear button.
     */
    private void setupListeners() {
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any character, even a space, enables the button, but performSearch still ignores
                // blank text.
                if (s.toString().isEmpty()) {
                    clearButton.setVisibility(GONE);
                    fadeSearchButton();
                } else {
                    clearButton.setVisibility(VISIBLE);
                    enableSearchButtonWithAlpha();
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // An action within 100 ms of the previous one is consumed without searching. For
                // example, actions at 5000 ms and 5040 ms start only one search.
                if (SystemClock.elapsedRealtime() - lastSubmitTime < 100) {
                    return true;
                }
                LogInstrumentation.d("submitCalled", "" + lastSubmitTime);
                // The timestamp is updated for every action that gets past the check, including
                // actions other than search.
                lastSubmitTime = SystemClock.elapsedRealtime();
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    LogInstrumentation.d("submitCalled", "!!!" + lastSubmitTime);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Clearing sets the text to "", which fires the watcher and fades the button again.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
            }
        });
    }

    /**
     * Asks for the keyboard without forcing it; any failure is only logged.
     */
    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the results list and hides the empty message.
     */
    private void showResultsList() {
        emptyView.setVisibility(GONE);
        resultsView.setVisibility(VISIBLE);
    }

    /**
     * Shows the spinner and hides any earlier empty or error message.
     */
    private void showLoadingState() {
        loadingView.setVisibility(VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Opens an LMS course by the "key" entry of the item map.
     */
    @Override
    public void onLmsCourseClicked(HashMap<String, Object> item) {
        NuggetStatusApi.openLmsCourse(getContext(), (String) item.get("key"));
    }

    /**
     * Offline, only a toast is shown. Otherwise the nugget, author, bookmark and like flags and
     * the classification go into a bundle, and the open path is chosen by the classification.
     */
    @Override
    public void onItemClicked(FeedListItem feedListItem, int position) {

        if (!NetworkUtils.isOnWifiOrMobile(getContext())) {
            showToast(getContext().getString(StringIds.no_internet_open));
        } else {
            final Bundle bundle = new Bundle();
            bundle.putSerializable(
                    "nugget",
                    feedListItem.getNugget()
            );
            bundle.putSerializable(
                    "author",
                    feedListItem.getAuthor()
            );

            bundle.putBoolean("isFav", feedListItem.isBookmarked());
            bundle.putBoolean("isLiked", feedListItem.isLiked());

            bundle.putString("classificationType", feedListItem.getNugget().getClassificationType());

            // "form" and "forms" are checked with isFormAvailable and opened by classification
            // type rather than nugget type; an unavailable form shows a toast.
            if (feedListItem.getNugget().getClassificationType().equals("form") || feedListItem.getNugget().getClassificationType().equals("forms")) {
                NuggetStatusApi.isFormAvailable(getContext(), feedListItem.getNugget().getKey())
                        .continueWith(new Continuation() {
                            @Override
                            public Object then(Task task) {
                                if ((boolean) task.getResult()) {
                                    NuggetNavigator.openNugget(getContext(), feedListItem.getNugget().getClassificationType(), bundle);

                                    // This inner bundle shadows the outer one, which has already
                                    // been handed to the navigator. Its classification and type
                                    // are fixed to "form", and user_feed_exist is stored as the
                                    // string "true".
                                    Bundle bundle = new Bundle();
                                    bundle.putString("category", "SearchNugget");
                                    bundle.putString("search_string", query);
                                    bundle.putString("search_main_session", mainSessionId);
                                    bundle.putString("search_sub_session", subSessionId);
                                    bundle.putString("classification_type", "form");
                                    bundle.putString("nugget_type", "form");
                                    bundle.putString("nugget_id", feedListItem.getNugget().getKey());
                                    bundle.putString("nugget_name", feedListItem.getNugget().getName());
                                    bundle.putString("user_feed_exist", "true");
                                    AnalyticsHelper.logSelectContent(getContext(), bundle);
                                } else {
                                    showToast(getContext().getString(StringIds.nugget_unavailable));
                                }
                                return null;
                            }

                        });
            } else {
                openFeedNugget(feedListItem.getNugget(), bundle, feedListItem.getAuthor());
            }

        }

    }

    /**
     * Long clicks on results do nothing.
     */
    @Override
    public void onItemLongClicked(FeedListItem feedListItem, int position) {

    }

    /**
     * The more action on results does nothing.
     */
    @Override
    public void onMoreClicked(FeedListItem feedListItem, int position) {

    }

    /**
     * Expected to be implemented by the hosting context; setListener casts the context to it.
     */
    public interface SearchViewListener {
        void onSearchNuggetSelected(Nugget nugget, User author, boolean isBookmarked);
    }

}

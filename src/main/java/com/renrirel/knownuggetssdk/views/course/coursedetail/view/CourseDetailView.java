/*
 * Shows one course's details and its nugget list inside a LinearLayout, built from the Intent
 * passed to initializeWithData. When languages are enabled and no language is stored for the
 * course id, a language picker is shown first. Once a language is confirmed, the same Intent is
 * replayed to build the detail layout. Building binds the child views, creates a fresh presenter
 * and asks it for the nuggets and for progress updates, which come back through the contract
 * callbacks. onProgressChanged posts a completion event once every nugget is done, and a nugget
 * tap opens PlaylistActivity; the host must call onResume before another tap is handled.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.bus.events.CourseDetailBackPressEvent;
import com.renrirel.knownuggetssdk.bus.events.CourseDoneEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.PlaylistResponse;
import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;
import com.renrirel.knownuggetssdk.modelClasses.languageSelection.LanguageSelection;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.course.CourseFbHelper;
import com.renrirel.knownuggetssdk.views.course.coursedetail.CourseDetailAdapter;
import com.renrirel.knownuggetssdk.views.course.coursedetail.CourseNuggetClickListener;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;
import com.renrirel.knownuggetssdk.views.course.coursedetail.presenter.CourseDetailPresenter;
import com.renrirel.knownuggetssdk.views.course.coursedetail.presenter.CourseDetailPresenterContract;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import adapters.LanguageSelectionAdapter;
import decorations.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@Instrumented
public class CourseDetailView extends LinearLayout implements CourseDetailViewContract, CourseNuggetClickListener {

    /**
     * courseId comes from the CourseDetail in initializeWithData and is the key for the stored
     * language preference, the analytics nugget and the playlist response; courseType is the
     * "courseType" extra of the Intent.
     */
    String courseId = "", courseType = "";
    CourseDetailAdapter courseDetailAdapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    SimpleDraweeView thumbnail;
    TextView titleView, descriptionView;
    /**
     * Holds the course's isShouldConsumeInSequence value and is passed to the adapter;
     * requiresSequence below holds the same value and goes into the playlist Intent.
     */
    boolean consumeInSequence = false;
    private boolean fromNotification = false;
    /**
     * Set only through setCourseType; when it equals "completed" (any case), it replaces the
     * version the adapter reports when a nugget is opened.
     */
    private String courseTypeOverride = "";
    private long timestamp = 0;
    /**
     * Cleared on the first nugget tap and set again only in onResume, so repeated taps launch at
     * most one playlist until the host resumes this view.
     */
    private boolean canHandleClick = true;
    CourseDetailPresenterContract presenter;

    boolean requiresSequence = false;
    Toolbar toolbar;
    LinearLayout languageContainer;
    boolean isScorm = false;
    /**
     * Kept so the language picker can rebuild the whole view by calling initializeWithData again
     * with the same extras.
     */
    private Intent courseIntent;
    /**
     * Lets start analytics be recorded at most once per view instance, even though
     * initializeWithData reruns after each language change.
     */
    private boolean analyticsPending = true;
    private boolean fromBlockingFeed;

    /**
     * Casts the context directly, so a context that is not an AppCompatActivity throws
     * ClassCastException; setupToolbar and finishActivity catch it.
     */
    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }

    private CourseDetailPresenterContract getPresenter() {
        return presenter;
    }

    /**
     * NotificationManager.cancelAll removes every notification this app is currently showing, not
     * only the ones about this course.
     */
    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    //region [BaseView]
    public CourseDetailView(Context context) {
        super(context);
        setupView(context, null);
    }

    public CourseDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs);
    }

    public CourseDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context, attrs);
    }

    /**
     * Has an empty body, so the constructors add no children; content appears only after
     * initializeWithData inflates a layout.
     */
    private void setupView(Context context, AttributeSet attrs) {
    }

    /**
     * Runs after each inflation of the detail layout, so it can run more than once on one
     * instance.
     */
    private void bindViews(View v) {
        thumbnail = v.findViewById(ResourceIds.course_thumbnail);
        titleView = v.findViewById(ResourceIds.course_title);
        descriptionView = v.findViewById(ResourceIds.course_description);
        progressBar = v.findViewById(ResourceIds.course_progress);
        recyclerView = v.findViewById(ResourceIds.course_nugget_list);
        languageContainer = v.findViewById(ResourceIds.language_container);
        toolbar = v.findViewById(ResourceIds.toolbar);
        // Must come after the toolbar lookup, because setupToolbar installs that toolbar as the
        // action bar.
        setupToolbar();
        // Detaching the previous presenter before creating a new one keeps a rebuilt view (for
        // example after a language change) from leaving the old presenter attached and still
        // calling back.
        if (presenter != null) {
            presenter.detachView();
        }
        presenter = new CourseDetailPresenter();
        if (getPresenter() != null) {
            getPresenter().attachView(this, getContext());
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.course_detail_background));
    }

    /**
     * Marks the course complete only if every nugget, checked in list order, is finished. A nugget
     * that must be agreed also needs agreedAt > 0. The loop stops at the first unfinished, null or
     * progress-less nugget. Example: three nuggets, the first two completed and the third in
     * progress, give successCount 2, which is not 3, so nothing happens.
     */
    @Override
    public void onProgressChanged(ArrayList<Progress> list, ArrayList<CourseDetailNugget> courseDetailNuggets) {
        LogInstrumentation.d("courseComplete", "onProgressChanged");
        // When the progress list and the nugget list differ in size, no check is made at all.
        if (list.size() == courseDetailNuggets.size()) {
            int successCount = 0;
            for (int i = 0; i < courseDetailNuggets.size(); i++) {
                if (courseDetailNuggets.get(i) != null && courseDetailNuggets.get(i).getNugget() != null && courseDetailNuggets.get(i).getProgress() != null && courseDetailNuggets.get(i).getProgress().getStatus() != null) {
                    if (courseDetailNuggets.get(i).getNugget().isShouldAgree()) {
                        if (courseDetailNuggets.get(i).getProgress().getAgreedAt() > 0 && courseDetailNuggets.get(i).getProgress().getStatus().equalsIgnoreCase("completed")) {
                            successCount++;
                        } else {
                            break;
                        }
                    } else {
                        if (courseDetailNuggets.get(i).getProgress().getStatus().equalsIgnoreCase("completed")) {
                            successCount++;
                        } else {
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
            // onCourseCompleted runs before the reward; if building or showing the reward throws,
            // the exception is printed and the completion side effects have already happened.
            if (successCount == list.size()) {
                onCourseCompleted();
                try {
                    Nugget nugget = new Nugget();
                    nugget.setKey(courseId);
                    nugget.setClassificationType("course");
                    nugget.setType("course");
                    // The reward is shown as a toast with the course-completed text; the OK
                    // callback does nothing.
                    GamificationNotifier.showGamificationReward(getContext(), nugget, "toast", getContext().getString(ResourceIds3.course_completed_message), "completed", new GamificationNotifier.OkCallback() {
                        @Override
                        public void onOkClicked() {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Has an empty body; nothing in this view pauses.
     */
    public void onPause() {

    }

    /**
     * Removes the detail layout and shows the picker in its place, passing the course's language
     * map and nuggets.
     */
    private void onLanguageButtonClicked(CourseDetail courseDetail, View view) {
        removeAllViews();
        showLanguageSelector(courseDetail.getLanguages(), courseDetail.getNuggets());
    }

    //endregion

    //region [UI Handling UIReferences]
    public interface OnLanguageSelectedListener {
        /**
         * Receives the language the user tapped in the picker grid; showLanguageSelector
         * implements it inline.
         */
        void onLanguageSelected(LanguageSelection selectedLanguage);
    }

    /**
     * Shows the full title or description text in a message dialog. It returns silently when the
     * activity is finishing or the text is null or empty, and it swallows any exception, including
     * a failed Activity cast.
     */
    private void showErrorDialog(final String title) {
        try {
            if (((Activity) getContext()).isFinishing() || (title == null) || (title != null && title.isEmpty())) {
                return;
            }

            AlertDialogHelper.showMessageDialog(getContext(), title);
        } catch (Exception ignored) {
        }
    }

    /**
     * Back from the picker: if a language was already stored, the detail view is rebuilt from the
     * saved Intent. If none was stored, the course has no language yet, so the activity is closed.
     */
    private void reloadOrFinish(String lastSelectedLang, View view) {
        if (lastSelectedLang != null && !lastSelectedLang.equals("")) {
            removeAllViews();
            initializeWithData(courseIntent);
        } else {
            finishActivity();
        }
    }

    /**
     * For each nugget, removes the current user's node under
     * distinctScormResponses/courseId/nuggetKey in the organization's reference. An empty course
     * id or list does nothing. At the first nugget with a null or empty key the method returns, so
     * later nuggets keep their entries.
     */
    private void recordNuggetResponses(String courseId, ArrayList<CourseDetailNugget> courseDetailNuggets) {
        String orgId = DataUtils.getOrganization(getContext());

        if (courseId == null || courseId.isEmpty() || courseDetailNuggets == null || courseDetailNuggets.isEmpty()) {
            return;
        }
        for (CourseDetailNugget nugget : courseDetailNuggets) {
            if (nugget.getKey() == null || nugget.getKey().isEmpty()) {
                return;
            }
            Helper.clientOrgRef(getContext()).child(orgId).child("distinctScormResponses").child(courseId).child(nugget.getKey())
                    .child(Helper.getUserUid(getContext())).removeValue();
        }
    }


    /**
     * Inflates the picker into this layout and builds one LanguageSelection per map entry whose
     * value is a HashMap. The entries are sorted by ascending order, and the stored choice is
     * preselected. The confirm button is dimmed to 0.5 alpha while nothing is stored.
     */
    private void showLanguageSelector(HashMap langMap, final ArrayList<CourseDetailNugget> nuggets) {
        View v = LayoutInflater.from(getContext()).inflate(ResourceIds2.language_selection_layout, this, true);
        ImageView backBtn = v.findViewById(ResourceIds.back_button);

        final Button confirmBtn = v.findViewById(ResourceIds.confirm_button);

        RecyclerView languageRecyclerView = v.findViewById(ResourceIds.language_list);

        final LanguageSelectionAdapter languageSelectionAdapter = new LanguageSelectionAdapter();
        ArrayList<LanguageSelection> languageSelectionArrayList = new ArrayList<>();

        // A one-element array lets both the anonymous listener and the confirm lambda replace and
        // read the current choice, since captured locals must be effectively final.
        final LanguageSelection[] selectedLanguage = {null};

        if (langMap.size() > 0) {
            for (Object key : langMap.keySet()) {
                LanguageSelection language = new LanguageSelection();
                // Entries whose value is null or not a HashMap are skipped, so they never appear
                // in the grid.
                if (langMap.get(key) != null && langMap.get(key) instanceof HashMap) {
                    HashMap levelDetail = (HashMap) langMap.get(key);
                    language.setLangId((String) key);

                    // name, locale and order are copied only when the value has the expected type;
                    // anything else leaves the LanguageSelection default.
                    if (levelDetail.containsKey("name")) {
                        Object value = levelDetail.get("name");
                        if (value instanceof String) {
                            language.setName((String) value);
                        }
                    }

                    if (levelDetail.containsKey("locale")) {
                        Object value = levelDetail.get("locale");
                        if (value instanceof String) {
                            language.setLocale((String) value);
                        }
                    }

                    if (levelDetail.containsKey("order")) {
                        Object value = levelDetail.get("order");
                        // Only a Long is accepted here; an order stored as another numeric type,
                        // such as Integer, is ignored.
                        if (value instanceof Long) {
                            language.setOrder((Long) value);
                        }
                    }

                    languageSelectionArrayList.add(language);
                }
            }
        }

        Collections.sort(languageSelectionArrayList, new Comparator<LanguageSelection>() {
            @Override
            public int compare(LanguageSelection lhs, LanguageSelection rhs) {
                return Long.compare(lhs.getOrder(), rhs.getOrder());
            }
        });

        // The stored language is read by courseId under an empty-string first argument, with "" as
        // the default when no language has been chosen.
        final String lastSelectedLang = PrefsStore.getStringPref(getContext(), "", courseId, "");

        if (lastSelectedLang.equals("")) {
            confirmBtn.setAlpha(0.5f);
        } else {
            // Any entry whose id matches the stored language is marked selected and becomes the
            // current choice.
            for (LanguageSelection language : languageSelectionArrayList) {
                if (lastSelectedLang.equals(language.getLangId())) {
                    selectedLanguage[0] = language;
                    language.setSelected(true);
                }
            }
        }

        // Each tap refreshes the grid, replaces the held choice and restores full opacity to the
        // confirm button.
        languageSelectionAdapter.setLanguages(languageSelectionArrayList, new OnLanguageSelectedListener() {
            @Override
            public void onLanguageSelected(LanguageSelection language) {
                languageSelectionAdapter.notifyDataSetChanged();
                selectedLanguage[0] = language;
                confirmBtn.setAlpha(1f);
                LogInstrumentation.d("selectedLang", "" + language.getLangId());
            }
        });

        // Languages are laid out in two columns, with SpacingItemDecoration(2, 10, false) spacing
        // the cells.
        languageRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        languageRecyclerView.addItemDecoration(new SpacingItemDecoration(2, 10, false));
        languageRecyclerView.setAdapter(languageSelectionAdapter);

        backBtn.setOnClickListener(v1 -> reloadOrFinish(lastSelectedLang, v1));

        confirmBtn.setOnClickListener(v12 -> confirmLanguageSelection(selectedLanguage, lastSelectedLang, nuggets, v12));
    }

    /**
     * Has three outcomes. If the choice matches the stored language or none was stored, it stores
     * the choice and rebuilds. A different choice first shows a confirmation dialog. With no
     * choice it shows a toast. Example: stored "en", picked "fr" gives the dialog. If courseIntent
     * is null while a choice exists, nothing happens.
     */
    private void confirmLanguageSelection(LanguageSelection[] selectedLanguage, String lastSelectedLang, ArrayList<CourseDetailNugget> nuggets, View clickedView) {
        if (courseIntent != null && selectedLanguage[0] != null) {
            if (lastSelectedLang.equals(selectedLanguage[0].getLangId()) || lastSelectedLang.equals("")) {
                PrefsStore.putStringPref(getContext(), "", courseId, selectedLanguage[0].getLangId());

                removeAllViews();
                initializeWithData(courseIntent);
            } else {
                AlertDialogHelper.showTitleMessageDialog(
                        getContext()
                        , getContext().getString(ResourceIds3.language_change_title)
                        , getContext().getString(ResourceIds3.language_change_message)
                        , true
                        , getContext().getString(ResourceIds3.dialog_ok)
                        , getContext().getString(ResourceIds3.dialog_cancel)
                        , true
                        , new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onCancelClicked() {
                                // Cancel keeps the previously stored language and rebuilds the
                                // detail view with it.
                                removeAllViews();
                                initializeWithData(courseIntent);
                            }

                            @Override
                            public void onOkClicked() {
                                // OK stores the new language, rebuilds, and then clears this
                                // user's recorded responses for the nuggets the picker was opened
                                // with.
                                PrefsStore.putStringPref(getContext(), "", courseId, selectedLanguage[0].getLangId());

                                removeAllViews();
                                initializeWithData(courseIntent);

                                recordNuggetResponses(courseId, nuggets);
                            }
                        });
            }
        } else if (selectedLanguage[0] == null) {
            Toast.makeText(getContext(), getContext().getString(ResourceIds3.select_language_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts CourseDoneEvent on the default EventBus, calls CourseFbHelper.getCourses for this
     * course and clears the app's notifications.
     */
    private void onCourseCompleted() {
        EventBus.getDefault().post(new CourseDoneEvent());
        CourseFbHelper.getCourses(getContext(), courseId);
        cancelNotifications();
    }

    /**
     * When the screen was opened from a notification, CourseDetailBackPressEvent is posted before
     * the activity finishes; any exception, such as a failed cast, is printed.
     */
    private void finishActivity() {
        try {
            if (fromNotification) {
                EventBus.getDefault().post(new CourseDetailBackPressEvent());
            }
            getAppCompactActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the toolbar title and installs the toolbar as the action bar, with an up arrow that
     * finishes the activity. It also sets the soft input mode to hidden. Failures, such as a
     * context that is not an AppCompatActivity, are ignored.
     */
    private void setupToolbar() {
        try {
            if (toolbar != null) {
                toolbar.setTitle("");
            }
            getAppCompactActivity().setSupportActionBar(toolbar);

            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setHomeButtonEnabled(true);
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishActivity();
                    }
                });
            }
            if (getAppCompactActivity().getWindow() != null) {
                getAppCompactActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception ignored) { }
    }
    //endregion


    //region [Interface]
    private void trackCourseStart() {
        // Skipped when courseType is null or "completed" (any case); otherwise analytics are
        // recorded once, with a course-typed Nugget keyed by courseId.
        if (analyticsPending && courseType != null && !courseType.equalsIgnoreCase("completed")) {
            analyticsPending = false;
            Nugget nugget = new Nugget();
            nugget.setKey(courseId);
            nugget.setClassificationType("course");
            nugget.setType("course");
            Helper.recordStartAnalytics(getContext(), nugget);
        }
    }

    /**
     * The Intent must carry a serializable "courseDetail" extra; without it getCourseId throws
     * NullPointerException. Callers that rerun this method remove all children first, because each
     * run inflates a new layout into this view.
     */
    public void initializeWithData(Intent intent) {
        this.courseIntent = intent;
        fromNotification = intent.getBooleanExtra("isFromNotification", false);
        fromBlockingFeed = intent.getBooleanExtra("isFromBlockingFeed", false);
        final CourseDetail courseDetail = (CourseDetail) intent.getSerializableExtra("courseDetail");

        this.courseId = courseDetail.getCourseId();
        this.courseType = courseIntent.getStringExtra("courseType");

        // The picker comes first only when languages are enabled, no language is stored for this
        // course and the language map is non-empty. Returning here skips the presenter and
        // analytics until a language is confirmed and this method runs again.
        if ((courseDetail.isLanguageEnabled()) && (PrefsStore.getStringPref(getContext(), "", courseId, "").equals("")) && (courseDetail.getLanguages() != null) && courseDetail.getLanguages().size() > 0) {
            showLanguageSelector(courseDetail.getLanguages(), courseDetail.getNuggets());
            return;
        }
        View v = LayoutInflater.from(getContext()).inflate(ResourceIds2.course_detail_layout, this, true);
        bindViews(v);
        // The language button stays visible whenever languages exist, so the user can reopen the
        // picker after a language is chosen.
        if (courseDetail.isLanguageEnabled() && (courseDetail.getLanguages() != null) && courseDetail.getLanguages().size() > 0) {
            languageContainer.setVisibility(VISIBLE);
            languageContainer.setOnClickListener(v1 -> onLanguageButtonClicked(courseDetail, v1));
        } else {
            languageContainer.setVisibility(GONE);
        }
        requiresSequence = courseDetail.isShouldConsumeInSequence();
        final String title = courseDetail.getTitle();
        titleView.setText(title);
        // Tapping the title or the description opens a dialog with the full text.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showErrorDialog(courseDetail.getTitle());
            }
        });
        final String description = courseDetail.getDescription();
        String clickUrl = "";

        descriptionView.setText(description);
        descriptionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showErrorDialog(courseDetail.getDescription());
            }
        });

        this.consumeInSequence = courseDetail.isShouldConsumeInSequence();
        this.courseType = intent.getStringExtra("courseType");
        // The mini thumbnail is preferred, then the full thumbnail, then the default drawable.
        // clickUrl records which URL was loaded, so with the default drawable a tap opens nothing.
        if (courseDetail.getMiniThumbnail() != null && !courseDetail.getMiniThumbnail().isEmpty()) {
            clickUrl = courseDetail.getMiniThumbnail();
            try {
                ImageLoaderUtils.loadImage(thumbnail, courseDetail.getMiniThumbnail());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (courseDetail.getThumbnail() != null && !courseDetail.getThumbnail().equals("")) {
            clickUrl = courseDetail.getThumbnail();
            try {
                ImageLoaderUtils.loadImage(thumbnail, courseDetail.getThumbnail());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ImageLoaderUtils.setDefaultDrawable(thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final String finalClickUrl = clickUrl;
        // A tap opens CarouselActivity with the loaded URL as a one-item "urls" list and with the
        // rotate tool hidden.
        thumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((finalClickUrl != null) && !finalClickUrl.isEmpty()) {
                    Intent intent = new Intent(getContext(), CarouselActivity.class);
                    ArrayList<String> urlsArrayList = new ArrayList<>();
                    urlsArrayList.add(finalClickUrl);
                    if (!urlsArrayList.isEmpty()) {
                        intent.putStringArrayListExtra("urls", urlsArrayList);
                        intent.putExtra("hideRotateTool", true);
                        getContext().startActivity(intent);
                    }
                }
            }
        });
        // getNuggets answers through onNuggetListSuccess or onNuggetListFailed, and
        // addProgressListener leads to onProgressChanged calls for this courseId.
        if (getPresenter() != null) {
            isScorm = courseDetail.isIsScorm();
            getPresenter().getNuggets(courseDetail.getProgressList(), courseDetail.getNuggets(), courseType, courseId, courseDetail.isIsScorm(), courseDetail.isLanguageEnabled(), courseDetail.getLanguages(), getContext());
            getPresenter().addProgressListener(getContext(), courseId);
        }

        trackCourseStart();
    }

    //endregion


    //region [Presenter Interface]
    @Override
    public void onNuggetListFailed() {
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * The adapter is created only once and then reused across rebuilds, so it keeps the courseType
     * it was built with. The layout manager and adapter are reassigned on every call.
     */
    @Override
    public void onNuggetListSuccess(ArrayList<CourseDetailNugget> courseDetailNuggetArrayList) {
        progressBar.setVisibility(GONE);
        if (this.courseDetailAdapter == null) {
            this.courseDetailAdapter = new CourseDetailAdapter(getContext(), this, courseType);
        }
        this.courseDetailAdapter.setCourseDetailNuggetList(courseDetailNuggetArrayList, consumeInSequence);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(this.courseDetailAdapter);
        this.courseDetailAdapter.notifyDataSetChanged();
    }
    //endregion

    @Override
    public void onCourseNuggetClicked(ArrayList<CourseDetailNugget> courseDetailNuggetArrayList, int position, String courseVersion) {

        if (!canHandleClick) return;

        canHandleClick = false;
        ArrayList<Nugget> nuggetArrayList = new ArrayList<>();
        int os = courseDetailNuggetArrayList.size();
        for (int i = 0; i < os; i++) {
            if (courseDetailNuggetArrayList.get(i).getProgress() != null && courseDetailNuggetArrayList.get(i).getProgress().getStatus() != null) {
                if (courseDetailNuggetArrayList.get(i).getProgress().getStatus().equalsIgnoreCase("completed")) {
                    courseDetailNuggetArrayList.get(i).getNugget().setNuggetInCourseCompleted(true);
                }
                if (courseDetailNuggetArrayList.get(i).getProgress().getAgreedAt() != 0) {
                    courseDetailNuggetArrayList.get(i).getNugget().setFeedAgreedAt(courseDetailNuggetArrayList.get(i).getProgress().getAgreedAt());
                }
            }

            nuggetArrayList.add(courseDetailNuggetArrayList.get(i).getNugget());
        }

        PlaylistResponse playlistResponse = new PlaylistResponse();
        playlistResponse.setNuggets(nuggetArrayList);
        playlistResponse.setCount(nuggetArrayList.size());
        playlistResponse.setCourseId(this.courseId);
        // Status 200 and the count are filled in by hand, because this response is built locally
        // rather than received from the network.
        playlistResponse.setStatus(200);
        playlistResponse.setScorm(isScorm);

        Intent intent = new Intent(getContext(), PlaylistActivity.class);
        intent.putExtra("isFromCourse", true);
        intent.putExtra("coursesResponse", playlistResponse);
        intent.putExtra("position", position);
        intent.putExtra("sequence", requiresSequence);
        if (courseTypeOverride.equalsIgnoreCase("completed"))
            intent.putExtra("courseType", "completed");
        else intent.putExtra("courseType", courseVersion);
        getContext().startActivity(intent);

    }


    /**
     * Detaching the presenter stops its callbacks from reaching a view that has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getPresenter() != null) {
            getPresenter().detachView();

        }
    }


    /**
     * The host must call this when it returns to the foreground; otherwise every nugget tap after
     * the first is ignored.
     */
    public void onResume() {
        canHandleClick = true;
    }

    /**
     * Stores only the override used when opening a nugget; courseType, which drives analytics and
     * the adapter, is not changed.
     */
    public void setCourseType(String courseType) {
        this.courseTypeOverride = courseType;
    }


}

/*
 * Builds the whole screen in its constructor. It inflates getLayout(), takes the host activity as
 * share listener, reads the nugget from the activity's intent and binds views. Only when a nugget
 * with a key exists does it start the header, the timeline and the live listener. Status actions
 * write through IssueFbHelper and set isResolved at once; the live status callback later sets it
 * again and refreshes the header, so both paths keep isResolved and the visible actions in step.
 * The host activity must pass on onActivityResult, onBackPressed, onPause and onDestroy, since the
 * closing form's result and listener teardown arrive only through them.
 */
package com.renrirel.knownuggetssdk.views.issue.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.IssueFbHelper;
import com.renrirel.knownuggetssdk.modelClasses.IssueSeverity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bolts.Task;
import issue.adapter.IssueTimelineAdapter;

/**
 * The issue/task detail screen. It reads the launching extras ("nugget", Serializable) itself,
 * inflates {@link #getLayout()}, binds the header (title, status, more button), listens to the
 * issue's status in the realtime database through {@link #getIssueFbHelper()}, shows the issue's
 * updates as a timeline (IssueTimelineAdapter) and writes the status transitions (start/complete/close/reopen) there. Subclasses (TaskDetailViewNew) bind
 * their own views and refine the status handling.
 */
public class IssueView extends FrameLayout implements View.OnClickListener, IssueFbHelper.IssueLiveListener {

    /** Implemented by the hosting activity (IssueActivity) to share the issue. */
    public interface IssueInteractionListener {
        void onShareClicked(Nugget nugget);
    }

    /** Request code of the closure form started by {@link #launchTaskClosureFormView()}. */
    protected static final int CLOSE_FORM_REQUEST = 141;

    /** How many of the latest updates the timeline loads first. */
    protected static final int TIMELINE_PAGE_SIZE = 20;

    protected Nugget nugget;
    protected String issueId;
    /**
     * Sent with every status write and every recorded resolution; this class never assigns it
     * beyond the empty start.
     */
    protected String remark = "";
    protected IssueFbHelper issueFbHelper;
    /**
     * Set only from the nugget's closingForm formId; while null, the closing form cannot be
     * opened.
     */
    protected String mCloseFormId;

    /**
     * Decides the status text and which sheet actions show; set both by the live status and by the
     * local actions.
     */
    protected boolean isResolved;
    protected boolean isStartAllowed = true;
    /**
     * When true, the sheet hides every status action; this class never sets it.
     */
    protected boolean isReadOnly;
    protected boolean isTaskView;
    protected boolean askCompleteConfirmation = true;
    /**
     * Kept by the app bar offset listener; true only once the bar is fully collapsed.
     */
    protected boolean isCollapsed;

    protected TextView titleTv;
    protected TextView statusTv;
    protected TextView severityTv;
    protected View moreBtn;
    protected RecyclerView timelineList;
    protected IssueTimelineAdapter timelineAdapter;

    private BottomSheetDialog moreSheet;
    private IssueInteractionListener interactionListener;

    public IssueView(Context context) {
        super(context);
        init();
    }

    public IssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IssueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // getLayout() is called from the constructor, so a subclass override runs before the
        // subclass's own fields are initialized and must not depend on them.
        View view = LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        Activity activity = getActivity();
        if (activity instanceof IssueInteractionListener) {
            interactionListener = (IssueInteractionListener) activity;
        }
        if (activity != null && activity.getIntent() != null
                && activity.getIntent().getSerializableExtra("nugget") instanceof Nugget) {
            nugget = (Nugget) activity.getIntent().getSerializableExtra("nugget");
        }
        // Views are bound before the nugget check, so they exist even when the screen shows
        // nothing else.
        bindViews(view);
        if (nugget == null) {
            return;
        }
        issueId = nugget.getKey();
        // Any non-null formId is turned into text with String.valueOf.
        if (nugget.getClosingForm() != null && nugget.getClosingForm().get("formId") != null) {
            mCloseFormId = String.valueOf(nugget.getClosingForm().get("formId"));
        }
        setCollapsingLayout();
        setupViews();
        // Without a key no live listener starts, and the header keeps its initial in-progress
        // state.
        if (issueId != null && !issueId.isEmpty()) {
            getIssueFbHelper().addIssueUpdateListener(this);
            getIssueFbHelper().initFbInstance(issueId, getContext());
        }
    }

    public Activity getActivity() {
        Context context = getContext();
        // Walks the wrapper chain so a themed or otherwise wrapped context still finds its
        // Activity; an application context ends with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public IssueFbHelper getIssueFbHelper() {
        // Created lazily and reused, so all calls share one instance and its listeners; onDestroy
        // reads the field directly and creates none.
        if (issueFbHelper == null) {
            issueFbHelper = new IssueFbHelper();
        }
        return issueFbHelper;
    }

    /**
     * Subclasses return their own layout; any id bindViews looks for may be absent, since every
     * use checks for null.
     */
    public int getLayout() {
        return LayoutIds.view_issue;
    }

    public void bindViews(View view) {
        titleTv = findViewById(ResourceIds.tv_title);
        statusTv = findViewById(ResourceIds.tv_status);
        severityTv = findViewById(ResourceIds.tv_severity);
        moreBtn = findViewById(ResourceIds.iv_more);
        timelineList = findViewById(ResourceIds.timeline_list);
        if (moreBtn != null) {
            moreBtn.setOnClickListener(this);
        }
    }

    public void setupViews() {
        setTitle();
        updateProgressStatus();
        setupTimeline();
    }

    /**
     * Loads the issue's latest updates into the timeline, then listens for new and changed ones
     * (the status listener keeps the header in step).
     */
    public void setupTimeline() {
        // Needs the list view and a key; nugget is non-null here because init returns before
        // setupViews when there is none.
        if (timelineList == null || issueId == null || issueId.isEmpty()) {
            return;
        }
        // The creator is the user whose uid equals the nugget's author.
        boolean isCreator = nugget.getAuthor() != null && nugget.getAuthor().equals(Helper.getUserUid(getContext()));
        timelineAdapter = new IssueTimelineAdapter(nugget, isCreator, new IssueTimelineAdapter.OnIssueActionListener() {
            @Override
            public void onFormClicked(UserIssue issue) {
            }

            @Override
            public void onImageClicked(List<String> images, int position) {
                // A tapped image opens CarouselActivity with the update's image URLs under "urls".
                Intent carouselIntent = new Intent(getContext(), CarouselActivity.class);
                carouselIntent.putStringArrayListExtra("urls", new ArrayList<>(images));
                getContext().startActivity(carouselIntent);
            }
        });
        timelineList.setLayoutManager(new LinearLayoutManager(getContext()));
        timelineList.setAdapter(timelineAdapter);
        // The first TIMELINE_PAGE_SIZE updates are loaded. Then the new-update listener is
        // attached from the adapter's last key, whether or not the load succeeded.
        getIssueFbHelper().getLatestUpdates(getContext(), TIMELINE_PAGE_SIZE, issueId).continueWith(task -> {
            if (!task.isFaulted() && task.getResult() != null) {
                timelineAdapter.setUpdates((List<UserIssue>) task.getResult());
            }
            getIssueFbHelper().setNewIssueUpdateListener(getContext(), issueId, timelineAdapter.getLastKey());
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public void setTitle() {
        if (titleTv != null && nugget.getName() != null) {
            titleTv.setText(nugget.getName());
        }
    }

    public void setCollapsingLayout() {
        AppBarLayout appBarLayout = findViewById(ResourceIds.app_bar_layout);
        if (appBarLayout == null) {
            return;
        }
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (bar, verticalOffset) -> {
            // Collapsed when the offset's magnitude equals the full scroll range, expanded only at
            // 0; in between, the flag keeps its last value. With a range of 300, -300 sets true,
            // -150 changes nothing, and 0 sets false.
            if (Math.abs(verticalOffset) == bar.getTotalScrollRange()) {
                isCollapsed = true;
            } else if (verticalOffset == 0) {
                isCollapsed = false;
            }
        });
    }

    public void initStatusView() {
        if (statusTv != null) {
            statusTv.setVisibility(VISIBLE);
        }
    }

    /** Shows the issue's state: completed once resolved, otherwise in progress. */
    public void updateProgressStatus() {
        initStatusView();
        if (statusTv != null) {
            // Before any live status arrives isResolved is false, so the header shows in progress.
            statusTv.setText(isResolved ? StringIds.completed : StringIds.in_progress);
        }
    }

    public void showStartButton() {
        // Only the state and the more button change here; the caller refreshes the status text.
        isResolved = false;
        if (moreBtn != null) {
            moreBtn.setVisibility(VISIBLE);
        }
    }

    public void showReopenButton() {
        isResolved = true;
        if (moreBtn != null) {
            moreBtn.setVisibility(VISIBLE);
        }
    }

    /** Hook: an update list refresh started (subclasses show their own progress). */
    public void onStartRefresh() {
    }

    /** Hook: an update list refresh ended. */
    public void onStopRefresh() {
    }

    public void onReopened() {
        isResolved = false;
    }

    public void onCompleted() {
        isResolved = true;
        if (nugget != null) {
            // The local nugget is marked completed so later uses of it, such as sharing, carry the
            // new progress.
            nugget.setProgressasString("completed");
        }
    }

    /** Points the user once at the more button, where the status actions are. */
    public void showMoreCoachMark() {
        if (moreBtn == null || moreBtn.getVisibility() != VISIBLE) {
            return;
        }
        // The flag lives in app-private preferences, so the hint shows once per installation and
        // app data, and it is written before the toast appears.
        SharedPreferences prefs = getContext().getSharedPreferences("issue_view", Context.MODE_PRIVATE);
        if (prefs.getBoolean("more_coach_mark_shown", false)) {
            return;
        }
        prefs.edit().putBoolean("more_coach_mark_shown", true).apply();
        // The button's content description is preferred; the generic text is used only when it has
        // none.
        Toast.makeText(getContext(), moreBtn.getContentDescription() != null
                ? moreBtn.getContentDescription() : getContext().getString(StringIds.issue_more_options), Toast.LENGTH_LONG).show();
    }

    public void reopenTask() {
        reopenIssue(issueId, true);
    }

    /** Writes the reopened status (and, with notify, the notification request) for the issue. */
    public void reopenIssue(String issueKey, boolean notify) {
        getIssueFbHelper().updateIssueStatus(getContext(), issueKey, "reopened", remark);
        if (notify) {
            getIssueFbHelper().raiseIssueNotificationRequest(getContext(), issueKey, "reopened");
        }
        // A null remark is recorded as an empty string.
        getIssueFbHelper().recordReopened(getContext(), nugget, remark != null ? remark : "");
        isResolved = false;
    }

    /** Writes the closed status; the status listener then updates the screen. */
    public void closeIssue() {
        // Unlike completion, closing does not call onCompleted, so the local nugget's progress
        // text is left as it was.
        getIssueFbHelper().updateIssueRemark(getContext(), issueId, remark);
        getIssueFbHelper().updateIssueStatus(getContext(), issueId, "closed", remark);
        getIssueFbHelper().raiseIssueNotificationRequest(getContext(), issueId, "closed");
        getIssueFbHelper().recordResolved(getContext(), nugget, remark);
        // Resolved is set before the live status confirms it, so the sheet offers reopen right
        // away.
        isResolved = true;
    }

    /** Writes the completed status; the status listener then updates the screen. */
    public void completeIssue() {
        getIssueFbHelper().updateIssueRemark(getContext(), issueId, remark);
        getIssueFbHelper().updateIssueStatus(getContext(), issueId, "completed", remark);
        getIssueFbHelper().raiseIssueNotificationRequest(getContext(), issueId, "completed");
        getIssueFbHelper().recordResolved(getContext(), nugget, remark);
        onCompleted();
    }

    /** A non-empty closing form is filled in first; otherwise the issue is completed at once. */
    public void onCompleteTaskClicked() {
        // An empty closing-form map counts as none. A non-empty map without formId leaves
        // mCloseFormId null, and the form launcher then returns without doing anything.
        if (nugget != null && nugget.getClosingForm() != null && !nugget.getClosingForm().isEmpty()) {
            launchTaskClosureFormView();
        } else {
            completeIssue();
        }
    }

    public void onReopenClicked() {
        reopenTask();
    }

    /** Opens the closing form; its response id comes back through onActivityResult. */
    public void launchTaskClosureFormView() {
        Activity activity = getActivity();
        if (activity == null || mCloseFormId == null) {
            return;
        }
        UserForm form = new UserForm();
        form.setKey(mCloseFormId);
        Intent intent = new Intent(activity, FormViewActivity.class);
        intent.putExtra("user_form", form);
        intent.putExtra("closeForm", true);
        // The result goes to the activity, which must pass it to onActivityResult here for the
        // response to be recorded.
        activity.startActivityForResult(intent, CLOSE_FORM_REQUEST);
    }

    /**
     * Records the closing form's response on the issue and, for a closure, completes it. Without a
     * response id nothing is written.
     */
    public void updateCloseForm(Intent intent, Boolean isClosure) {
        // Example: the form returns OK with a responseId, and onActivityResult calls here with
        // isClosure true. The response is stored under close_form and latestCloseFormInfo, and the
        // issue is then completed.
        if (intent == null || intent.getStringExtra("responseId") == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("responseId", intent.getStringExtra("responseId"));
        map.put("formId", mCloseFormId);
        map.put("title", nugget.getName());
        IssueFbHelper.setFormUpdate(getContext(), issueId, map, null, "close_form");
        IssueFbHelper.updateEditedFormInfo(getContext(), issueId, mCloseFormId, intent.getStringExtra("responseId"), "latestCloseFormInfo");
        // Boolean.TRUE.equals treats a null isClosure as false.
        if (Boolean.TRUE.equals(isClosure)) {
            completeIssue();
        }
    }

    public void setSeverityLabel(String severity, String severityColor) {
        if (severityTv == null) {
            return;
        }
        // A null or empty severity hides the label instead of showing blank text.
        if (severity == null || severity.isEmpty()) {
            severityTv.setVisibility(GONE);
            return;
        }
        severityTv.setVisibility(VISIBLE);
        severityTv.setText(severity);
        // A malformed colour is ignored, leaving the label's previous colour.
        try {
            if (severityColor != null) {
                severityTv.setTextColor(android.graphics.Color.parseColor(severityColor));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void showMoreSheet() {
        // Inflated without a parent, since the dialog supplies one; a new dialog is built on every
        // tap and the last one is kept for dismissal.
        View sheet = LayoutInflater.from(getContext()).inflate(LayoutIds.issue_more_bottom_sheet, null);
        moreSheet = new BottomSheetDialog(getContext());
        moreSheet.setContentView(sheet);
        setupBottomSheet(sheet, moreSheet);
        moreSheet.show();
    }

    /** Wires the more sheet: status actions by the current state, copy, share and done. */
    public void setupBottomSheet(View view, final BottomSheetDialog bottomSheetDialog) {
        View close = view.findViewById(ResourceIds.ll_close);
        View reopen = view.findViewById(ResourceIds.ll_reopen);
        View complete = view.findViewById(ResourceIds.ll_complete);
        View share = view.findViewById(ResourceIds.ll_share);
        // The report and save-to-service rows are always hidden on this screen.
        view.findViewById(ResourceIds.ll_report_issue).setVisibility(GONE);
        view.findViewById(ResourceIds.ll_save_nugget_to_service).setVisibility(GONE);
        // Example: a writable, unresolved issue shows close and complete; once resolved, only
        // reopen shows; read-only hides all three.
        boolean canChange = !isReadOnly;
        close.setVisibility(canChange && !isResolved ? VISIBLE : GONE);
        complete.setVisibility(canChange && !isResolved ? VISIBLE : GONE);
        reopen.setVisibility(canChange && isResolved ? VISIBLE : GONE);
        // Share shows only when a listener exists, which is why its click handler can call the
        // listener without a check.
        share.setVisibility(interactionListener != null ? VISIBLE : GONE);
        close.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            closeIssue();
        });
        complete.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            onCompleteTaskClicked();
        });
        reopen.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            onReopenClicked();
        });
        share.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            interactionListener.onShareClicked(nugget);
        });
        view.findViewById(ResourceIds.ll_copy).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && nugget != null && nugget.getName() != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("issue", nugget.getName()));
            }
        });
        view.findViewById(ResourceIds.ll_done).setOnClickListener(v -> bottomSheetDialog.dismiss());
    }

    @Override
    public void onClick(View v) {
        if (v != null && v == moreBtn) {
            showMoreSheet();
        }
    }

    // IssueFbHelper.IssueLiveListener: the live status and severity drive the header.

    @Override
    public void onIssueStatusChanged(String status) {
        // Matching ignores case; completed or closed means resolved, and anything else, including
        // null, means unresolved.
        if ("completed".equalsIgnoreCase(status) || "closed".equalsIgnoreCase(status)) {
            showReopenButton();
        } else {
            showStartButton();
        }
        // The status text is refreshed after isResolved has been set.
        updateProgressStatus();
    }

    @Override
    public void onIssueSeverityChanged(IssueSeverity issueSeverity) {
        if (issueSeverity == null) {
            setSeverityLabel(null, null);
        } else {
            setSeverityLabel(issueSeverity.getName(), issueSeverity.getColor());
        }
    }

    @Override
    public void onNewIssueUpdateAdded(UserIssue userIssue) {
        if (timelineAdapter != null) {
            timelineAdapter.addUpdate(userIssue);
        }
    }

    @Override
    public void onIssueChanged(UserIssue userIssue) {
        // Changed updates are passed to addUpdate, the same call used for new ones.
        if (timelineAdapter != null) {
            timelineAdapter.addUpdate(userIssue);
        }
    }

    @Override
    public void onIssueRemoved(UserIssue userIssue) {
        if (timelineAdapter != null) {
            timelineAdapter.removeUpdate(userIssue);
        }
    }

    @Override
    public void onUserStatusChanged(HashMap<String, Object> userIssue) {
    }

    // Hosting activity callbacks.

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or differently coded result is ignored, leaving the issue's status
        // unchanged.
        if (requestCode == CLOSE_FORM_REQUEST && resultCode == Activity.RESULT_OK) {
            updateCloseForm(data, true);
        }
    }

    public void onBackPressed() {
        // Back only closes an open sheet; finishing the screen is left to the host.
        if (moreSheet != null && moreSheet.isShowing()) {
            moreSheet.dismiss();
        }
    }

    public void onPause() {
        if (moreSheet != null && moreSheet.isShowing()) {
            moreSheet.dismiss();
        }
    }

    /** Hook: the screen is going away (subclasses release their own listeners). */
    public void onDetailsDestroy() {
    }

    public void onDestroy() {
        if (issueFbHelper != null) {
            issueFbHelper.removeIssueListeners();
            // The new-update listener is removed only when the timeline was set up; the subclass
            // hook runs last.
            if (timelineAdapter != null) {
                issueFbHelper.removeNewIssueUpdateChildListener();
            }
        }
        onDetailsDestroy();
    }
}

/*
 * Shows the detail screen for one task on top of IssueView and drives its start, complete, close
 * and reopen actions. Every write goes through an IssueFbHelper that is created lazily as a
 * TaskFBHelper. bindViews assigns the lateinit views, so it has to run before setupViews, which
 * fills those views from the nugget and registers two Firebase listeners. The shared flag
 * taskClosed is set by the status listener and by onIssueStatusChanged. It is read when the bottom
 * sheet decides whether to offer closing. Completing a task writes its status, moves it to the
 * completed list, removes it from the feed and finishes the activity.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.modelClasses.IssueFbHelper
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.utils.TypefaceProvider
import com.renrirel.knownuggetssdk.views.issue.view.IssueView
import carddata.CardDataAccessor
import kotlin.math.abs

class TaskDetailViewNew : IssueView {

    /**
     * True once the task is closed or completed. The status listener sets it from the server,
     * onIssueStatusChanged sets it for closed and completed, and a reopen or notstarted change
     * clears it. setupBottomSheet and dismissSheetAndClose read it so a closed task is not closed
     * again.
     */
    private var taskClosed: Boolean = false

    /**
     * The query and its listener are kept as a pair, so the listener can be removed from the same
     * query it was added to. Both are null until listenTaskStatus runs and again after
     * onDetailsDestroy.
     */
    private var taskStatusQuery: Query? = null
    private var taskStatusListener: ValueEventListener? = null

    /**
     * All lateinit views are assigned in bindViews, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var plannedStartTv: TextView
    private lateinit var plannedStartLabel: TextView
    private lateinit var deadLineLabel: TextView
    private lateinit var deadLineTv: TextView

    private lateinit var startTaskBtn: Button
    private lateinit var completeTaskBtn: Button
    private lateinit var reopenTaskBtn: Button
    private lateinit var descriptionTv: TextView
    private lateinit var tvCreatedFrom: TextView
    private lateinit var llCreatedFrom: LinearLayout
    private lateinit var llLocation: LinearLayout
    private lateinit var tvLocation: TextView

    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}


    /**
     * Any exception while showing the dialog is caught and ignored, so the click then has no
     * effect. The dialog is skipped when the activity is already finishing.
     */
    private fun showCompleteConfirmDialog() {
        try {
            if (!activity.isFinishing) {
                AlertDialogHelper.showTitleMessageDialogForm(
                    context,
                    StringIds.ok,
                    StringIds.cancel,
                    StringIds.complete_task_title,
                    StringIds.complete_task_message,
                    true,
                    false,
                    object :
                        AlertDialogHelper.OkCancelListener {
                        override fun onOkClicked() {
                            // A task with a non-empty closingForm has to go through that form
                            // first. Without one, OK completes the task at once through
                            // completeIssue.
                            if (nugget != null && nugget.closingForm != null && !nugget.closingForm.isEmpty()) {
                                launchTaskClosureFormView()
                            } else {
                                completeIssue()
                            }
                        }

                        override fun onCancelClicked() {}
                    })
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Sets the issue status to "inprogress" with the current remark, raises a "started"
     * notification, then updates the task's own status. The gamification popup appears only when
     * the task is not resolved.
     */
    private fun startTask() {
        getIssueFbHelper().updateIssueStatus(context, issueId, "inprogress", remark)
        getIssueFbHelper().raiseIssueNotificationRequest(context, issueId, "started")
        getIssueFbHelper().updateTaskStatus(context, nugget, "inprogress")
        if (!isResolved) getIssueFbHelper().showGamificationPopup(context, nugget)
    }

    /**
     * Reads the custom header list once from the organization's config/tasks/uploadTemplateHeaders
     * node. keepSynced keeps that node in the local cache so the read can be answered offline.
     */
    private fun setCustomHeaderListener() {
        val organization = DataUtils.getOrganization(context)
        val headersRef: DatabaseReference = Helper.clientOrgRef(context)
            .child(organization)
            .child("config")
            .child("tasks")
            .child("uploadTemplateHeaders")
        headersRef.keepSynced(true)
        headersRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // the headers are read once, so the listener removes itself
                headersRef.removeEventListener(this)
                if (dataSnapshot.value != null) {
                    // Firebase returns nodes with sequential integer keys as a List, so only that
                    // shape relabels the views. A map or a plain string at this path is ignored.
                    if (dataSnapshot.value is ArrayList<*>) {
                        setCustomLabel(dataSnapshot.value as ArrayList<String>)
                    }
                }
            }
        })
    }

    /**
     * Only indices 2 and 3 are used. For ["A","B","Planned","Due"], the planned-start label
     * becomes "Planned" and the deadline label "Due". A list of size 3 changes only the
     * planned-start label, and other indices are ignored.
     */
    fun setCustomLabel(customHeaders: ArrayList<String>) {
        if (customHeaders.size > 0) {
            for (i in customHeaders.indices) {
                when (i) {
                    2 -> {
                        plannedStartLabel.setText(customHeaders[i])
                    }

                    3 -> {
                        deadLineLabel.setText(customHeaders[i])
                    }

                }
            }
        }
    }

    /**
     * The pattern gives a two-digit day, a short month name and a 12-hour time with an AM/PM
     * marker.
     */
    private fun setDeadline() {
        if (nugget != null) {
            var dt =
                DateTimeUtils.formatWithPattern(nugget.deadline, "dd MMM, hh:mm a")
            deadLineTv.setText(dt)
        }
    }

    /**
     * Marks the task unresolved and shows the more and start buttons. The complete and reopen
     * buttons keep whatever visibility they had.
     */
    override fun showStartButton() {
        isResolved = false
        moreBtn.setVisibility(View.VISIBLE)
        startTaskBtn.setVisibility(View.VISIBLE)
    }

    /**
     * Returns without listening when there is no nugget, its key is empty, there is no user, or
     * the user's organization is empty. Otherwise it watches
     * organization/nuggets/tasks/<key>/status.
     */
    private fun listenTaskStatus() {
        val user = DataUtils.getUser(context)
        if (nugget != null) {
            if (nugget.key.isEmpty()) {
                return
            }
        } else {
            return
        }

        if (user == null || user.organization.equals("")) {
            return
        }
        val statusRef: Query = Helper.clientOrgRef(context)
            .child(user.organization)
            .child("nuggets")
            .child("tasks")
            .child(nugget.key)
            .child("status")

        // This listener is removed in onDetailsDestroy; until then it keeps updating taskClosed.
        taskStatusListener?.let { taskStatusQuery?.removeEventListener(it) }
        taskStatusQuery = statusRef
        taskStatusListener = statusRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Only string values change the flag: "CLOSED" or "closed" sets it, and any other
                // string clears it. A missing or non-string status keeps the last value.
                if (dataSnapshot.value is String) {
                    val status = dataSnapshot.value as String
                    this@TaskDetailViewNew.taskClosed =
                        status.equals("closed", ignoreCase = true)
                }
            }
        })
    }


    /**
     * Maps nugget.progress to a label and colour. "inprogress" gives in progress in blue.
     * "completed" or "closed" gives completed in green and hides the start and complete buttons.
     * Any other non-null value gives not started and shows start. A null progress skips to the
     * block below, which has the same not-started result.
     */
    override fun updateProgressStatus() {
        if (nugget.progress != null) {
            statusTv?.let {
                it.visibility = View.VISIBLE
                if (nugget.progress.equals("inprogress", ignoreCase = true)) {
                    it.text = context.getString(StringIds.in_progress)
                    it.setTextColor(Color.parseColor("#0263bd"))
                } else if (nugget.progress.equals("completed", ignoreCase = true) || nugget.progress.equals(
                        "closed",
                        ignoreCase = true
                    )
                ) {
                    it.setText(StringIds.completed)
                    it.setTextColor(Color.parseColor("#0ebf75"))
                    removeCloseAndStartButton()
                } else {
                    it.text = context.getString(StringIds.not_started)
                    it.setTextColor(Color.parseColor("#222c2a"))
                    reopenTaskBtn.visibility = View.GONE
                    startTaskBtn.visibility = View.VISIBLE
                }
                // Returning here keeps the not-started fallback below from overwriting a label
                // that was just set.
                return
            }
        }
        statusTv?.let {
            it.visibility = View.VISIBLE
            it.text = context.getString(StringIds.not_started)
            it.setTextColor(Color.parseColor("#222c2a"))
        }
        reopenTaskBtn.visibility = View.GONE
        startTaskBtn.visibility = View.VISIBLE
    }

    /**
     * Formats the planned start date with the same pattern as setDeadline.
     */
    private fun setPlannedStart() {
        if (nugget != null) {
            var dt = DateTimeUtils.formatWithPattern(
                nugget.plannedStartDate,
                "dd MMM, hh:mm a"
            )
            plannedStartTv.setText(dt)
        }
    }

    /**
     * Refresh hooks need no work on this screen.
     */
    override fun onStartRefresh() {
    }

    override fun onStopRefresh() {
    }

    /**
     * The location row is shown only when nuggetMap holds a "location" map with a non-empty
     * "name". A missing map, a missing name or an empty name hides it.
     */
    private fun setLocation() {
        if (nugget != null) {
            if (CardDataAccessor.getMap(nugget.nuggetMap, "location") != null) {
                val location = CardDataAccessor.getMap(nugget.nuggetMap, "location")
                val name = if (location != null) CardDataAccessor.getString(location, "name") else null
                if (name != null && name.length != 0) {
                    llLocation.visibility = View.VISIBLE
                    tvLocation.text = name
                } else {
                    llLocation.visibility = View.GONE
                }
                return
            }
        }

        llLocation.visibility = View.GONE
    }

    /**
     * Prefixes the name with the external id. For extId "T-12" and name "Fix pump", the title is
     * "T-12: Fix pump". If the name is null or empty, the title text is left unchanged even when
     * extId is set, but the regular typeface is always applied.
     */
    override fun setTitle() {
        var name = ""
        if (nugget.extId != null) {
            if (nugget.extId.length > 0) name = "${nugget.extId}: "
        }

        if (nugget.name != null) {
            if (nugget.name.length != 0) {
                titleTv.text = name + nugget.name
            }
        }
        titleTv.typeface = TypefaceProvider.getInstance().getRegular(context)
    }

    override fun showReopenButton() {
        startTaskBtn.visibility = View.GONE
        completeTaskBtn.visibility = View.GONE
        reopenTaskBtn.visibility = View.VISIBLE
    }

    /**
     * Reopening is handed to the inherited reopenIssue with the current issueId.
     */
    override fun reopenTask() {
        reopenIssue(issueId, true)
    }

    /**
     * statusTv is looked up and initialised again before any branch, so every branch below writes
     * to the current view.
     */
    override fun onIssueStatusChanged(status: String?) {
        statusTv = findViewById<View>(ResourceIds.tv_status) as TextView
        initStatusView()
        // Reopened and notstarted clear progress before updateProgressStatus runs, so the label
        // falls back to not started and the start button returns.
        if (status.equals("reopened", ignoreCase = true)
            || status.equals("notstarted", ignoreCase = true)
        ) {
            nugget.setProgressasString(null)
            showStartButton()
            taskClosed = false
            onReopened()
            updateProgressStatus()
        } else {
            // A nugget whose stored status is CLOSED in any case takes priority over the status
            // passed in and only switches the screen to the reopen state.
            if (nugget != null && nugget.status != null && nugget.status.length != 0 && nugget.status.equals(
                    "CLOSED",
                    true
                )
            ) {
                isResolved = true
                taskClosed = true
                showReopenButton()
            } else if (status.equals("completed", ignoreCase = true)) {
                isResolved = true
                taskClosed = true
                showReopenButton()
                removeCloseAndStartButton()
                onCompleted()
                statusTv?.let {
                    it.text = context.getString(StringIds.completed)
                    it.setTextColor(Color.parseColor("#0ebf75"))
                }

            } else if (status == "started" && isStartAllowed || status == "inprogress") {
                moreBtn.setVisibility(View.VISIBLE)
                showMoreCoachMark()

                showCloseButton()
                statusTv?.let {
                    it.text = context.getString(StringIds.in_progress)
                    it.setTextColor(Color.parseColor("#0263bd"))
                }
            } else if (status.equals("open", ignoreCase = true)) {
                isResolved = false
                moreBtn.setVisibility(View.VISIBLE)
                showCloseButton()
            } else {
                updateProgressStatus()
                moreBtn.setVisibility(View.VISIBLE)
                showMoreCoachMark()
            }
        }
    }

    /**
     * Nulling both fields after removal makes a second call do nothing and lets a later
     * listenTaskStatus start clean.
     */
    override fun onDetailsDestroy() {
        taskStatusListener?.let { taskStatusQuery?.removeEventListener(it) }
        taskStatusListener = null
        taskStatusQuery = null
    }

    /**
     * Every step here touches lateinit views, so bindViews must already have run. The header and
     * status listeners answer asynchronously, so labels and taskClosed may change after this
     * returns.
     */
    override fun setupViews() {
        setTitle()
        setCreatedFrom()
        setPlannedStart()
        setDeadline()
        updateProgressStatus()
        setDescription()
        setCustomHeaderListener()
        listenTaskStatus()
        setLocation()
    }

    /**
     * Does nothing without a non-empty key, and the activity then stays open. Otherwise it stores
     * the remark, sets "completed" with an empty remark, notifies, records the resolution, moves
     * the nugget from the feed to the completed list and finishes the activity.
     */
    fun doOncompleteclicked() {
        if (nugget != null && nugget.key != null && !nugget.key.isEmpty()) {
            getIssueFbHelper().updateIssueRemark(context, nugget.key, remark)
            getIssueFbHelper().updateIssueStatus(context, nugget.key, "completed", "")
            getIssueFbHelper().raiseIssueNotificationRequest(context, nugget.key, "completed")
            getIssueFbHelper().recordResolved(context, nugget, remark)
            Helper.addNewTaskToCompletedList(context, nugget)
            Helper.removeNuggetFromFeed(context, nugget)
            activity.finish()
        }
    }

    /** A task completes through doOncompleteclicked, which also moves it to the completed list. */
    override fun completeIssue() = doOncompleteclicked()

    /**
     * The TaskFBHelper is stored in the inherited field, so every later call reuses the same
     * instance.
     */
    override fun getIssueFbHelper(): IssueFbHelper {
        if (issueFbHelper == null) {
            issueFbHelper = TaskFBHelper()
        }
        return issueFbHelper
    }

    override fun getLayout(): Int {
        return LayoutIds.view_task_detail_new
    }

    /**
     * The view itself is the click listener for the three task buttons, so their taps arrive in
     * onClick. isTaskView is set before super.bindViews, so the flag is already true while the
     * base class binds.
     */
    override fun bindViews(view: View) {
        plannedStartTv = findViewById(ResourceIds.tv_planned_start)
        plannedStartLabel = findViewById(ResourceIds.tv_planned_start_label)
        deadLineLabel = findViewById(ResourceIds.tv_deadline_label)
        deadLineTv = findViewById(ResourceIds.tv_deadline)
        startTaskBtn = findViewById(ResourceIds.btn_start_task)
        completeTaskBtn = findViewById(ResourceIds.btn_complete_task)
        reopenTaskBtn = findViewById(ResourceIds.btn_reopen_task)
        descriptionTv = findViewById(ResourceIds.tv_description)
        tvCreatedFrom = findViewById(ResourceIds.tv_created_from)
        llCreatedFrom = findViewById(ResourceIds.ll_created_from)
        llLocation = findViewById(ResourceIds.ll_location)
        tvLocation = findViewById(ResourceIds.tv_location)
        startTaskBtn.setOnClickListener(this)
        completeTaskBtn.setOnClickListener(this)
        reopenTaskBtn.setOnClickListener(this)
        isTaskView = true
        super.bindViews(view)
    }

    /**
     * The report, save, reopen and complete rows are always hidden here. The done row just
     * dismisses the sheet, and the copy row reopens the task through dismissSheetAndReopen.
     */
    override fun setupBottomSheet(view: View?, bottomSheetDialog: BottomSheetDialog?) {
        val closeLayout: LinearLayout = view!!.findViewById(ResourceIds.ll_close)
        val reopenLayout: LinearLayout = view.findViewById(ResourceIds.ll_reopen)
        val completeLayout: LinearLayout = view.findViewById(ResourceIds.ll_complete)
        val copyLayout: LinearLayout = view.findViewById(ResourceIds.ll_copy)
        val doneLayout: LinearLayout = view.findViewById(ResourceIds.ll_done)
        val reportIssueLayout: LinearLayout = view.findViewById(ResourceIds.ll_report_issue)
        val saveNuggetToServiceLayout: LinearLayout = view.findViewById(ResourceIds.ll_save_nugget_to_service)

        reportIssueLayout.visibility = View.GONE
        saveNuggetToServiceLayout.visibility = View.GONE
        reopenLayout.visibility = View.GONE
        completeLayout.visibility = View.GONE

        doneLayout.setOnClickListener { view -> dismissSheet(bottomSheetDialog, view) }
        DataUtils.getUser(context)

        // Close is offered only when the view is writable, progress is neither completed nor
        // closed, and taskClosed is false. A null progress passes, because Kotlin's nullable
        // equals returns false for null.
        if (!isReadOnly && !nugget.progress.equals("completed", ignoreCase = true) && !nugget.progress.equals(
                "closed",
                ignoreCase = true
            ) && !taskClosed
        ) {
            closeLayout.setOnClickListener { view ->
                dismissSheetAndClose(
                    bottomSheetDialog,
                    this@TaskDetailViewNew,
                    view
                )
            }
        } else {
            closeLayout?.let {
                it.visibility = View.GONE
            }

        }
        copyLayout.setOnClickListener { view ->
            dismissSheetAndReopen(
                this@TaskDetailViewNew,
                bottomSheetDialog,
                view
            )
        }
    }

    /**
     * taskClosed is checked again at tap time because the status listener may have set it after
     * the sheet was built.
     */
    private fun dismissSheetAndClose(
        dialog: BottomSheetDialog?,
        taskView: TaskDetailViewNew,
        view: View?
    ) {
        dialog!!.dismiss()
        if (!taskView.taskClosed) {
            taskView.closeIssue()
        }
    }

    /**
     * The reopen request is sent before the sheet is dismissed.
     */
    private fun dismissSheetAndReopen(
        taskView: TaskDetailViewNew,
        dialog: BottomSheetDialog?,
        view: View?
    ) {
        taskView.reopenTask()
        dialog!!.dismiss()
    }

    private fun dismissSheet(dialog: BottomSheetDialog?, view: View?) {
        dialog!!.dismiss()
    }

    /**
     * Acts only when the result intent carries a responseId. It saves that id, mCloseFormId and
     * the task name under "close_form" and records it as the latest close-form info. When
     * isClosure is true, it then runs the same completion sequence as doOncompleteclicked but with
     * null remarks.
     */
    protected fun handleCloseFormResult(intent: Intent?, isClosure: Boolean) {
        if (intent != null && intent.getStringExtra("responseId") != null) {
            val map = HashMap<String, Any?>()
            map["responseId"] = intent.getStringExtra("responseId")
            map["formId"] = mCloseFormId
            map["title"] = nugget.name
            TaskFBHelper.setClosureFormUpdate(
                context,
                issueId,
                map,
                null,
                "close_form"
            )
            if (intent.getStringExtra("responseId") != null) {
                TaskFBHelper.updateEditedFormInfo(
                    context, issueId,
                    mCloseFormId, intent.getStringExtra(
                        "responseId"
                    )!!, "latestCloseFormInfo"
                )
            }
            if (isClosure) {

                getIssueFbHelper().updateIssueRemark(context, nugget.key, null)
                getIssueFbHelper().updateIssueStatus(context, nugget.key, "completed", null)
                getIssueFbHelper().raiseIssueNotificationRequest(context, nugget.key, "completed")
                getIssueFbHelper().recordResolved(context, nugget, null)
                Helper.addNewTaskToCompletedList(context, nugget)
                Helper.removeNuggetFromFeed(context, nugget)
                // getActivity may return null here, so finish is called only when an activity
                // exists.
                val activity = getActivity()
                activity?.finish()
            }
        }
    }

    /**
     * Hides both action buttons once a task is completed. The reopen button is left as it is.
     */
    fun removeCloseAndStartButton() {
        startTaskBtn.visibility = View.GONE
        completeTaskBtn.visibility = View.GONE
    }

    /**
     * Swaps the start button for the complete button once the task is under way.
     */
    fun showCloseButton() {
        startTaskBtn.visibility = View.GONE
        completeTaskBtn.visibility = View.VISIBLE
    }

    /**
     * The base handler runs first, and then the task buttons are dispatched by view id.
     * askCompleteConfirmation chooses between the confirmation dialog and calling
     * onCompleteTaskClicked directly.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (v?.id == ResourceIds.btn_start_task) {
            startTask()
        } else if (v?.id == ResourceIds.btn_complete_task) {
            if (askCompleteConfirmation) showCompleteConfirmDialog() else onCompleteTaskClicked()
        } else if (v?.id == ResourceIds.btn_reopen_task) {
            onReopenClicked()
        }
    }

    override fun setSeverityLabel(severity: String?, severityColor: String?) {}
    /**
     * isClosure must be non-null, because the !! throws otherwise.
     */
    override fun updateCloseForm(intent: Intent?, isClosure: Boolean?) {
        handleCloseFormResult(intent, isClosure!!)
    }

    /**
     * isCollapsed changes only at the two ends of the scroll. With a total range of 300, an offset
     * of -300 marks it collapsed and 0 marks it expanded, while -150 keeps the previous value.
     */
    override fun setCollapsingLayout() {
        val appBarLayout = findViewById<AppBarLayout>(ResourceIds.app_bar_layout)
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {  // Collapsed
                isCollapsed = true
            } else if (verticalOffset == 0) { // Expanded
                isCollapsed = false
            }
        })
    }

    /**
     * Joins the audit name and serial number with a space. Name "Audit A" and no sno give "Audit A
     * ", which is shown untrimmed. With both missing, the text is a single space and trims to
     * empty, so the row keeps its layout visibility.
     */
    fun setCreatedFrom() {
        var sno: String? = null
        var name: String? = null
        if (nugget != null) {
            if (nugget.auditDetails != null) name =
                CardDataAccessor.getString(nugget.auditDetails, "name")
        }
        if (nugget != null) {
            if (nugget.auditDetails != null) sno =
                CardDataAccessor.getString(nugget.auditDetails, "sno")
        }
        val s = "${name ?: ""} ${sno ?: ""}"
        if (s.trim().length > 0) {
            llCreatedFrom.visibility = View.VISIBLE
            tvCreatedFrom.text = s
        }
    }

    /**
     * The description is shown only for non-empty notes. Otherwise its visibility is left as the
     * layout sets it.
     */
    fun setDescription() {
        if (nugget.notes != null) {
            if (nugget.notes.length > 0) {
                descriptionTv.visibility = VISIBLE
                descriptionTv.text = nugget.notes
            }
        }
    }
}

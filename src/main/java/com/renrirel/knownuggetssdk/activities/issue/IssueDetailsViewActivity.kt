/*
 * Shows an issue's details in Compose from values passed as intent extras. onCreate copies each
 * extra into a field. The composable content then copies those fields into one IssueDetailsModel,
 * which drives the header and is passed to the view model when it fetches the issue's members.
 * Both the model copy and the fetch sit in the composable body, so both run again whenever that
 * content recomposes.
 */
package com.renrirel.knownuggetssdk.activities.issue

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.views.issue.model.IssueDetailsModel
import com.renrirel.knownuggetssdk.views.issue.view.IssueDetailsView
import com.renrirel.knownuggetssdk.views.issue.viewmodel.IssueDetailsViewModel
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import base.BaseActivity

class IssueDetailsViewActivity : BaseActivity() {
    /**
     * Each text field stays an empty string when its extra is absent, because each extra is
     * assigned only when it is not null.
     */
    private var issueNuggetId = ""
    private var ticketId = ""
    private var issueTitle = ""
    private var issueDescription = ""
    private var issueStatus = false
    private var issueSeverity = ""
    private var severityColor = ""
    private var issueType = ""
    private var issueLocation = ""
    /**
     * Stays 0 when the extra is absent, and 0 is still formatted as a time.
     */
    private var issueReportedOn: Long = 0
    private var issueModel: IssueDetailsModel = IssueDetailsModel()

    fun getIssueModel(): IssueDetailsModel{
        return issueModel
    }

    fun getIssueNuggetId():String{
        return issueNuggetId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_details)
        val extras = intent
        if (extras.getStringExtra("issueNuggetId") != null) issueNuggetId = extras.getStringExtra("issueNuggetId") as String
        if (extras.getStringExtra("ticketId") != null) ticketId = extras.getStringExtra("ticketId") as String
        if (extras.getStringExtra("issueTitle") != null) issueTitle = extras.getStringExtra("issueTitle") as String
        if (extras.getStringExtra("issueDescription") != null) issueDescription =
            extras.getStringExtra("issueDescription") as String
        // Assigning only when the value is true gives the same result as a plain read, because the
        // field already starts false.
        if (extras.getBooleanExtra("issueStatus", false)) issueStatus =
            extras.getBooleanExtra("issueStatus", false)
        if (extras.getStringExtra("issueSeverity") != null) issueSeverity =
            extras.getStringExtra("issueSeverity") as String
        if (extras.getStringExtra("severityColor") != null) severityColor = extras.getStringExtra("severityColor") as String
        if (extras.getStringExtra("issueType") != null) issueType = extras.getStringExtra("issueType") as String
        if (extras.getStringExtra("issueLocation") != null) issueLocation = extras.getStringExtra("issueLocation") as String
        issueReportedOn = extras.getLongExtra("issueReportedOn", 0)
        val composeView = findViewById<ComposeView>(R.id.notesFeed)
        composeView?.setContent {
            LogInstrumentation.d("Alert", "1111...Set content called")
            val issueDetailsView = IssueDetailsView()
            // viewModel() takes the instance from the activity's ViewModelStore, so each
            // recomposition reuses one view model instead of making a new one.
            val viewModel: IssueDetailsViewModel = viewModel()
            setIssueModelData()
            issueDetailsView.HeaderView(
                context = this,
                issueModel = issueModel,
                viewModel = viewModel
            )
            // The member fetch receives the nugget id, while the model's own id holds the ticket
            // id.
            viewModel.fetchIssueMembers(
                context = this,
                issueId = getIssueNuggetId(),
                issueDetailDataModel = getIssueModel()
            )
        }
    }

    @Composable
    private fun setIssueModelData() {
        issueModel.id = (ticketId)
        issueModel.issueTitle = (issueTitle)
        issueModel.isIssueCompleted = (issueStatus)
        issueModel.issueSeverity = (issueSeverity)
        issueModel.severityColor = (severityColor)
        issueModel.issueDescription = (issueDescription)
        issueModel.issueType = (issueType)
        issueModel.issueLocation = (issueLocation)
        // The pattern gives the day, the short month name and a 12-hour time with an AM/PM marker,
        // with no year.
        val issueReportedOnDateToTic: String = DateTimeUtils.formatWithPattern(
            issueReportedOn,
            "dd MMM, hh:mm a"
        )
        issueModel.issueReportedOn = (issueReportedOnDateToTic)
    }
}

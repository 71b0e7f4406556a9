/*
 * Hosts the issue report form, which lives in IssueReportView, and passes lifecycle events,
 * activity results and back presses on to it. The screen is locked to portrait, and the view's
 * visibility is kept across state save and restore. When the view asks to share a new issue, this
 * activity opens ShareActivity with extras that mark the issue as created from this flow.
 */
package com.renrirel.knownuggetssdk.activities.issue

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.activities.ShareActivity
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.views.incidentReporting.IssueReportView
import base.BaseActivity

class IssueReportActivity : BaseActivity(), PermissionDialogHelper.PermissionConstants,
    IssueReportView.IncidentReportViewListener {

    private var reportView: IssueReportView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindow(window)
        setContentView(R.layout.issue_report)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        findViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (reportView != null) outState.putInt("visibility", reportView!!.visibility)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Falls back to GONE when no visibility was saved.
        if (reportView != null) reportView!!.visibility = savedInstanceState.getInt("visibility", View.GONE)
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * super is not called, so closing the screen is left to the view.
     */
    public override fun onBackPressed() {
        if (reportView != null) reportView!!.onBackPressed()
    }

    fun findViews() {
        reportView = findViewById(R.id.incident_report_view)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. An empty array, as on a cancelled request, or a denial
        // leads to the permission alert for that request code.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return
        }
        PermissionDialogHelper.alertUserForPermission(this@IssueReportActivity, requestCode)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (reportView != null) reportView!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Read from preferences on every access, and an empty string when no key is stored.
     */
    val apiKey: String
        get() = PrefsStore.getStringPref(applicationContext, "KNOW_SDK", "apikey", "")

    override fun onPause() {
        super.onPause()
        if (reportView != null) reportView!!.onPause()
    }

    override fun onDestroy() {
        if (reportView != null) reportView!!.cleanUpIncidentReportView()
        super.onDestroy()
    }


    override fun onShareIncidentClicked(
        nuggetId: String?,
        userId: String?,
        isAutoShare: Boolean,
        bundle: Bundle?,
    ) {
        // Started without waiting for a result, and the optional bundle is passed through
        // unchanged as issueViewBundle.
        val intent = Intent(this, ShareActivity::class.java)
        intent.putExtra("isFromIncidentShare", true)
        intent.putExtra("nuggetId", nuggetId)
        intent.putExtra("authorId", userId)
        intent.putExtra("showOnlyGroups", false)
        intent.putExtra("classificationType", "tasklist")
        intent.putExtra("isFromIssue", true)
        intent.putExtra("toolbar_title", "issue")
        intent.putExtra("isAutoShare", isAutoShare)
        intent.putExtra("isIssueCreate", true)
        intent.putExtra("issueViewBundle", bundle)
        startActivity(intent)
    }
}

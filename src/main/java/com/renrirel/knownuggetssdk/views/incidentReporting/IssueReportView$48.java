/*
 * Handles a click for an IssueReportView by first calling Y() on the held UploadTask. Then, when
 * NetworkUtils reports neither Wi-Fi nor mobile data, it clears three IssueReportHelper caches,
 * hides the view's progress and shows a no-network error dialog.
 */
package com.renrirel.knownuggetssdk.views.incidentReporting;

import app.config.IssueReportHelper;

import android.view.View;

import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

class IssueReportView$48 implements View.OnClickListener {
    /**
     * Both fields must be assigned before a click arrives, or onClick throws NullPointerException.
     */
    UploadTask uploadTask;
    IssueReportView reportView;

    @Override
    public void onClick(View v) {
        this.uploadTask.Y();
        if (!NetworkUtils.isOnWifiOrMobile(this.reportView.getContext())) {
            IssueReportHelper.clearSeverityCache();
            IssueReportHelper.clearIssueTypesCache();
            IssueReportHelper.clearIncidentsCache();
            IssueReportView.hideProgress(this.reportView);
            IssueReportView.reportErrorDialog(this.reportView, StringResourceIds.upload_no_network_title, StringResourceIds.upload_no_network_message);
        }
    }
}

/*
 * Hosts IssueView and passes it activity results, back presses, pause and destroy. When the view
 * asks to share a nugget, ShareActivity opens with the nugget key, the current user as author, and
 * flags marking an issue share under the "tasklist" classification.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.activities.ShareActivity;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.views.issue.view.IssueView;

import base.BaseActivity;

public class IssueActivity extends BaseActivity implements IssueView.IssueInteractionListener {

    IssueView issueView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (issueView != null) {
            issueView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The view handles back first, and then the activity always runs the normal back handling.
        if (issueView != null) {
            issueView.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow(getWindow());
        setContentView(ResourceIds2.activity_issue);
        issueView = findViewById(ResourceIds.issue_view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (issueView != null) {
            issueView.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (issueView != null) {
            issueView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if permissions were granted or not
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            return;

        PermissionDialogHelper.alertUserForPermission(IssueActivity.this, requestCode);
    }

    @Override
    public void onShareClicked(Nugget nugget) {
        // Groups are not limited (showOnlyGroups is false), and both isFromIncidentShare and
        // isFromIssue are set for the share screen.
        Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.putExtra("nuggetId", nugget.getKey());
        shareIntent.putExtra("authorId", Helper.getUserUid());
        shareIntent.putExtra("showOnlyGroups", false);
        shareIntent.putExtra("isFromIncidentShare", true);
        shareIntent.putExtra("classificationType", "tasklist");
        shareIntent.putExtra("isFromIssue", true);
        shareIntent.putExtra("toolbar_title", "issue");
        startActivity(shareIntent);
    }
}

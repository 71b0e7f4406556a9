/*
 * Hosts the leave-request detail view in a portrait-only screen and passes activity results and
 * destruction on to it. onCreate reads the is_edit and is_from_notification flags that decide how
 * back is handled. Back first saves the last input field; in edit mode the screen closes at once,
 * otherwise the view shows its prompt and finishes. When the view asks for the forms list, the
 * screen returns RESULT_OK and closes.
 */
package com.renrirel.knownuggetssdk.activities.leaveRequest;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.views.leaveRequest.leaveRequestDetail.LeaveRequestDetailView;

import base.BaseActivity;

public class LeaveRequestWebViewActivity extends BaseActivity implements LeaveRequestDetailView.LeaveRequestViewListener {

    private LeaveRequestDetailView leaveRequestView;
    private boolean isEdit;
    private boolean isFromNotification;

    /**
     * The last input field is flushed before either exit path, so an answer still being typed is
     * not lost.
     */
    private void handleBackPress() {
        if (leaveRequestView != null) {
            leaveRequestView.submitLastInputFieldResponse();
        }

        // Edit mode skips the prompt and calls the base back handling directly, because
        // onBackPressed itself is overridden to come here.
        if (isEdit) {
            super.onBackPressed();
            return;
        }

        // Outside edit mode the activity does not finish itself; whether it finishes is left to
        // the view's prompt.
        if (leaveRequestView != null) {
            leaveRequestView.promptDialogAndFinish(isFromNotification);
        }
    }

    private void bindViews() {
        leaveRequestView = findViewById(ResourceIds.leave_request_detail_view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (leaveRequestView != null) {
            leaveRequestView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds2.activity_leave_request_web_view);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        bindViews();
        Intent intent = getIntent();
        // Without an intent both flags stay false, which means the prompt path and a
        // non-notification start.
        if (intent != null) {
            isEdit = intent.getBooleanExtra("is_edit", false);
            isFromNotification = intent.getBooleanExtra("is_from_notification", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (leaveRequestView != null) {
            leaveRequestView.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if permissions were granted or not
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                PermissionDialogHelper.alertUserForPermission(LeaveRequestWebViewActivity.this, requestCode);
                return;
            }
        }
    }

    @Override
    public void onShareClicked() {
    }

    @Override
    public void onSubmitted(long submittedAt) {
    }

    @Override
    public void openFormsListPage() {
        // An empty intent with RESULT_OK tells the caller to show its forms list.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}

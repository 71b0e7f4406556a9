package com.renrirel.knownuggetssdk.activities.taskdetailnew;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.views.tasknew.TaskDetailViewNew;

import base.BaseActivity;

/**
 * The screen of a shared task (the "shared_task" nugget type): the task variant of the issue
 * screen. Like IssueActivity it hosts the view, which reads the launching extras ("nugget") itself,
 * and hands it the activity's results and lifecycle.
 */
public class TaskDetailNewActivity extends BaseActivity {

    private TaskDetailViewNew taskView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow(getWindow());
        setContentView(R.layout.activity_task_detail_new);
        taskView = findViewById(R.id.task_detail_view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (taskView != null) {
            taskView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (taskView != null) {
            taskView.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (taskView != null) {
            taskView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (taskView != null) {
            taskView.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        PermissionDialogHelper.alertUserForPermission(this, requestCode);
    }
}

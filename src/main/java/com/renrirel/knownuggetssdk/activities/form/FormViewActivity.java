package com.renrirel.knownuggetssdk.activities.form;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.views.forms.FormView;

import base.BaseActivity;

/**
 * The form screen: hosts a FormView, which reads the launch extras (form_id, user_form, is_new,
 * is_edit, formAliasId, ...) from this activity's intent, starts the pickers and screens it needs
 * through this activity and sets the result itself. Written from its callers (KnowNuggetsSDK.
 * launchFormView, the form lists, drafts and responses) after LeaveRequestWebViewActivity.
 */
public class FormViewActivity extends BaseActivity implements FormView.FormViewListener {

    private FormView formView;
    private boolean isEdit;
    private boolean isFromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_view);
        setupWindow(getWindow());
        formView = findViewById(R.id.formView);
        Intent intent = getIntent();
        if (intent != null) {
            isEdit = intent.getBooleanExtra("is_edit", false);
            isFromNotification = intent.getBooleanExtra("is_from_notification", false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The view started the picker or screen that produced this result.
        if (formView != null) {
            formView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (formView == null) {
            super.onBackPressed();
            return;
        }
        // The last edited field is flushed first, then the view asks before leaving.
        formView.submitLastInputFieldResponse();
        if (isEdit) {
            formView.promptEditSubmittedFormDialog();
        } else {
            formView.promptDialogAndFinish(isFromNotification);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                PermissionDialogHelper.alertUserForPermission(this, requestCode);
                return;
            }
        }
    }

    @Override
    public void onShareClicked() {
        // Sharing goes through the form's PDF: the page hands its HTML to FormPdfShareActivity.
        if (formView != null) {
            formView.onSaveAndSharePdfClicked();
        }
    }

    @Override
    public void onSubmitted(long submittedAt, String responseKey) {
        // The view sets this activity's result itself once the response is written.
    }

    @Override
    public void openFormsListPage() {
        // RESULT_OK with an empty intent tells the caller to show the forms list.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}

package com.renrirel.knownuggetssdk.views.forms;

import analytics.FormAnalytics;
import helpers.FormViewHelper;
import location.LocationHelper;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.mediaUploadService.OtherFileUploadService;
import com.renrirel.knownuggetssdk.mediaUploadService.VideoUploadService;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.DialogUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {

    public static HashMap divisions;

    /*
     * the listener for all the callbacks related to the form, these are:
     *  1. openFormsListPage()
     *  2. onSubmitted(long submitTime, String uniqueKey);
     *  3. onShareClicked()
     */
    public interface FormViewListener {
        void openFormsListPage();

        void onSubmitted(long submitTime, String uniqueKey);

        void onShareClicked();
    }

    public interface FormResponseListener {
        void onFormResponse(String response);
    }

    public interface FormPaperTrailListener {
        void onPaperTrailResponse(String message);
    }
    private Boolean canShare;
    private boolean editable;
    private boolean hasSubmitted;
    private FormViewHelper formViewHelper;
    private boolean allowMultiple;

    private Toolbar toolbar;
    private WebView webView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView infoTextView;
    private TextView statusTextView;
    private String formAliasId;
    private LinearLayout buttonLayout;
    private File editedImageFile;

    private User currentUser2;
    private Uri cameraUri;
    private androidx.appcompat.app.AlertDialog dialog;

    private boolean isEdit;
    private boolean isReceivedForm;
    private boolean isPreview;
    private boolean isTeamForm;
    private ProgressBar progressBar2;
    private boolean isCameraOpen2;
    private boolean isGalleryOpen;

    private String contentResponseId;
    private String formName;
    private String teamId;
    private String shareUrl;
    private String sectionKey;
    private String locationKey;
    private String pdfPath;

    private HashMap mResponseMap;
    private HashMap cachedFormMap;
    private HashMap questionAnswerMap;
    private HashMap attachmentMap;
    private HashMap fieldValueMap;
    private ArrayList pendingResponses;

    /**
     * Forms with an alias id take the confirm-close path; all others get a three-button dialog to
     * submit and close, save a draft and close, or stay on the form.
     */
    public void promptDialogAndFinish(boolean isShowFormsListPage) {
        if(formAliasId!=null && !formAliasId.isEmpty()){
            promptConfirmCloseDialog();
        }
        else{
            try {

                // Building a dialog over a finishing activity can fail, so no prompt is shown once
                // the activity is closing.
                if (getAppCompactActivity().isFinishing()) return;

                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                final View promptView = inflater.inflate(LayoutIds.forms_form_finish_alert_dialog_button_layout, null);

                final TextView firstBtn = promptView.findViewById(ViewIds.forms_first_btn_cl_page);
                final TextView secondBtn = promptView.findViewById(ViewIds.forms_second_btn_cl_page);
                final TextView thirdBtn = promptView.findViewById(ViewIds.forms_third_btn_cl_page);

                builder.setView(promptView);

                final androidx.appcompat.app.AlertDialog dialog = builder.create();

                if (dialog == null || dialog.getWindow() == null) return;

                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // FEATURE_NO_TITLE is requested before show(), since window features have to be
                // set before the window content is created.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                firstBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last field's answer is pushed from the WebView only when the form is
                        // ready, is in the new flow, or is locked while a workflow is active;
                        // otherwise the activity closes without it.
                        if (isReady(FormView.this) || isNewFlow(FormView.this) || (isLocked(FormView.this) && getWorkFlow(FormView.this))) {
                            submitLastInputFieldResponse();
                        }

                        AppLog.log("FormView", "" + getSubmitTime(FormView.this));
                        dialog.dismiss();

                        // When a listener is set, the host goes back to the forms list and the
                        // activity is left open; without a listener the activity is finished
                        // either way.
                        if (isShowFormsListPage) {
                            FormViewListener formViewListener = getListener(FormView.this);
                            if (formViewListener != null) {
                                formViewListener.openFormsListPage();
                            } else {
                                getActivityForView(FormView.this).setResult(Activity.RESULT_OK);
                                getActivityForView(FormView.this).finish();
                            }
                        } else {
                            getActivityForView(FormView.this).setResult(Activity.RESULT_OK);

                            getActivityForView(FormView.this).finish();
                        }
                    }
                });

                secondBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        FormAnalytics.logFormClosed(getContext(), getFormKey(FormView.this), getResponseId(FormView.this), getShareMessage(FormView.this), getFormId(FormView.this), false);

                        // A draft is saved only when there is a form key to store it under;
                        // otherwise the close is logged and the draft is skipped.
                        if (getFormKey(FormView.this) != null && !getFormKey(FormView.this).isEmpty()) {
                            getFormViewHelper();
                            FormViewHelper.saveFormDraft(getContext(), getFormKey(FormView.this), getSubmitTime(FormView.this), getResponseId(FormView.this), getFormTitle(FormView.this));
                        } else {
                            AppLog.log("formview.txt", "formKey null or empty");
                        }

                        if (isShowFormsListPage) {

                            FormViewListener formViewListener = getListener(FormView.this);
                            if (formViewListener != null) {
                                formViewListener.openFormsListPage();
                            } else {
                                getActivityForView(FormView.this).finish();
                            }
                        } else {
                            getActivityForView(FormView.this).finish();
                        }
                    }
                });

                thirdBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                try {
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called on back press when an edited form is open.
     */
    public void promptEditSubmittedFormDialog() {

        // If multiple responses are not allowed, there is no edited copy to keep or discard, so
        // back press goes ahead with no prompt.
        if (!allowMultiple) {
            onBackPressed();
            return;
        }

        try {

            if (getAppCompactActivity().isFinishing()) return;

            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final View promptView = inflater.inflate(LayoutIds.forms_form_edit_alert_dialog_button_layout, null);

            final TextView firstBtn = promptView.findViewById(ViewIds.forms_first_btn_edit);
            final TextView secondBtn = promptView.findViewById(ViewIds.forms_second_btn_edit);
            final TextView thirdBtn = promptView.findViewById(ViewIds.forms_third_btn_edit);

            builder.setView(promptView);

            final androidx.appcompat.app.AlertDialog dialog = builder.create();

            if (dialog == null || dialog.getWindow() == null) return;

            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            firstBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            // The keep and discard buttons are given the dialog so their handlers can dismiss it
            // themselves.
            secondBtn.setOnClickListener(v -> onKeepAndFinishClicked(dialog, v));

            thirdBtn.setOnClickListener(v -> onDiscardClicked(dialog, v));

            try {
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
        }
    }

    public void promptIssueDialog() {
        try {
            // This assumes the view's context is an Activity; any other context throws
            // ClassCastException, which the outer catch swallows, so no dialog is shown.
            if (!((Activity) getContext()).isFinishing()){
                DialogUtils.showConfirmDialog(getContext(), StringIds.issue_dialog_title,
                        StringIds.issue_dialog_message, StringIds.issue_dialog_positive, StringIds.issue_dialog_negative,
                        true, true, new DialogUtils.DialogCallback() {
                            @Override
                            public void onOkClicked() {
                                // A draft is saved only when there is answered question data or
                                // callback data; the activity is finished in both cases.
                                if (getQuestionMap(FormView.this) != null || getCallbackData(FormView.this) != null) {
                                    getFormViewHelper();
                                    FormViewHelper.saveFormDraft(getContext(), getFormKey(FormView.this), getSubmitTime(FormView.this), getResponseId(FormView.this), getFormTitle(FormView.this));
                                }
                                getActivityForView(FormView.this).finish();
                            }

                            @Override
                            public void onCancelClicked() {
                            }
                        });
            }
        } catch (Exception e) {
        }
    }

        public void raiseLatLong() {

        // Without location permission the user is shown the permission dialog and the location
        // request stops here; it has to be raised again once permission is granted.
        if (!PermissionDialogHelper.checkLocationPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setShowSettingsButton(true).setShowCancelButton(true).build()
                    .showPermissionAlertDialog(getContext(),
                            getContext().getString(StringIds.location_permission_message));
            return;
        }

        // On the first request, ask the user to turn on the location provider
        if (!PermissionDialogHelper.getOnetimeLocationPref(getContext())) {
            PermissionDialogHelper.setOnetimeLocationPref(getContext());
            checkLocationEnabled(getContext());
        }

        // Loading is shown only when a location request is really made; if the provider is off, no
        // spinner is left running.
        if (isLocationProviderEnabled(getContext())) {
            showLoadingState();
            LocationHelper.getInstance(getContext()).getLastLocation(task -> onLocationResult(task));
        }
    }

    public void recordVideo() {
        // create new Intent
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);// create a file to save the video
        // The output URI is kept in a field so the result handler for request code 25 can find the
        // recorded file.
        cameraUri = getOutputMediaFileUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        getAppCompactActivity().startActivityForResult(intent, 25);
    }

    public void showFormSubmitDialog(boolean isCancelEnabled) {

        try {

            if (((Activity) getContext()).isFinishing()) return;

            // When sharing is allowed, a three-option dialog also offers saving and sharing the
            // PDF and notifying location leaders; otherwise only share and close are offered.
            if (canShare) {

                DialogUtils.showMultiOptionDialog(getContext(), StringIds.form_submit_title, StringIds.form_submit_message, StringIds.ok, StringIds.share, StringIds.close, true, false,
                        true, new DialogUtils.MultiButtonDialogCallback() {

                            @Override
                            public void onFirstBtnClicked() {
                                onSaveAndSharePdfClicked();
                            }

                            @Override
                            public void onSecondBtnClicked() {
                                FormViewListener formViewListener = getListener(FormView.this);
                                if (formViewListener != null) {
                                    formViewListener.onShareClicked();
                                }
                            }

                            @Override
                            public void onThirdBtnClicked() {
                                // Close takes effect only when a listener is set; with no listener
                                // the button does nothing beyond what the dialog does by default.
                                FormViewListener formViewListener = getListener(FormView.this);
                                if (formViewListener != null) {
                                    onBackPressed();
                                    resetSession(FormView.this);
                                }
                            }

                            @Override
                            public void onLocationBtnClicked() {
                                notifyLocationLeaders();
                            }
                        });
            } else {

                DialogUtils.showTwoOptionDialog(getContext(), StringIds.ok, StringIds.form_submit_message, StringIds.share, StringIds.close, isCancelEnabled, false,
                        new DialogUtils.DialogCallback() {

                    @Override
                    public void onCancelClicked() {
                        FormViewListener formViewListener = getListener(FormView.this);
                        if (formViewListener != null) {
                            formViewListener.onShareClicked();
                        }
                    }

                    @Override
                    public void onOkClicked() {
                        onBackPressed();
                        finishLoading(FormView.this);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgressDialog(int progress, String progressMsg, boolean isPdf, boolean isVideo) {

        // hide progress dialog when camera is open
        if (isCameraOpen2) return;

        if(isGalleryOpen)return;
        // if dialog already shown
        if (progressBar2 != null) {
            // for applying progress on horizontal progress bar
            setUploadProgress(progress);

            // At 100 the upload dialog closes itself, but a PDF download dialog stays open so the
            // user can close it with its OK button; progressBar2 is cleared so the next upload
            // builds a fresh dialog.
            if (progress == 100 && !isPdf) {
                if (dialog != null) {
                    dialog.dismiss();
                    progressBar2 = null;
                }
            }
            return;
        } else if (progress == 100 && !isPdf) {
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(LayoutIds.show_progress_dialog, null);

        TextView progressTextView = view.findViewById(ViewIds.progressText);
        Button stopCancelButton = view.findViewById(ViewIds.stopCancelButton);

        if (progressMsg != null && !progressMsg.isEmpty()) {
            progressTextView.setText(progressMsg);
        }

        // This runs after the caller's message so that, for a PDF, the downloading text always
        // replaces progressMsg.
        if (isPdf) {
            // set text and button name if pdf downloaded from forms
            progressTextView.setText(StringIds.pdf_downloading);
            stopCancelButton.setText(StringIds.ok);
        }

        if (stopCancelButton != null) {
            stopCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isVideo flag picks which upload service is stopped and which cancel flag
                    // is set; the flag is set before stopService so any code that reads it after
                    // the stop sees the cancel.
                    if (isVideo) {
                        setVideoUploadCancelled(FormView.this, true);
                        Intent intent=new Intent(getContext(), VideoUploadService.class);
                        getContext().stopService(intent);
                        LogInstrumentation.d("cancelservice","video");

                    } else {
                        setFileUploadCancelled(FormView.this, true);
                        Intent intent=new Intent(getContext(), OtherFileUploadService.class);
                        getContext().stopService(intent);
                        LogInstrumentation.d("cancelservice","pdf");
                    }


                    showToast(getContext().getString(StringIds.upload_cancelled));

                    // The dialog is closed one second after the cancel, on a Handler created on
                    // the calling thread, so the cancelled toast is shown while the dialog is
                    // still up.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setProgressBar(FormView.this, null);
                            AlertDialog progressDialog = getProgressDialog(FormView.this);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }, 1000);

                }
            });
        }

        // The bar is saved before the dialog is shown, so a call that arrives while show() is
        // running takes the update branch instead of opening a second dialog.
        progressBar2 = view.findViewById(ViewIds.progressBar);
        progressBar2.setProgress(progress);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCancelable(false);

        // If the dialog has no window, progressBar2 was already set above, so later calls only
        // update a bar that was never shown.
        if (dialog == null || dialog.getWindow() == null) return;

        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the device back press once the form is rendered; currently only for normal share, not team forms.
     */
    public void submitLastInputFieldResponse() {
        // an edited form already holds its updated data, so it is not overridden
        if(allowMultiple) return;

        LogInstrumentation.d("formOnbackpressed","onbackpressed");
        if (webView != null) {
            AppLog.debug("checkEvaluate","1966");
            // The result is ignored; the page is expected to send the last field's answer back
            // through its own bridge.
            webView.evaluateJavascript("javascript:getLastResponseEdit()", null);
        }
    }
}

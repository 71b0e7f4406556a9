package com.renrirel.knownuggetssdk.views.forms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPickerFactory;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.PreferenceUtils;
import com.renrirel.knownuggetssdk.utils.UserUtils;
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.renrirel.knownuggetssdk.views.signature.SignatureView;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import analytics.FormAnalytics;
import db.FormUploadService;
import helpers.FormViewHelper;
import i.b_2;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

import res.StringIds;
import res.ViewIds;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {
    private ProgressBar progressBar;
    private String editedFormResponse;
    private b_2 formImageDialog;
    private String formKey;
    private String signatureBase64;
    private String currentSection;
    private HashMap cachedFormMap;
    private long formTimestamp;
    private HashMap fieldMap;
    private HashMap answerMap;
    private boolean isUploadDone;
    private HashMap formResponseMap;
    private String formName;
    private boolean isDraft;
    private String formStatus;
    private Handler autoSaveHandler;
    private ArrayList imageResponses;
    private Runnable pendingRunnable;
    private RelativeLayout contentLayout;
    private Toolbar toolbar;
    private boolean fromNotification;
    public DayViewFeed dayViewFeed;
    private WebView formWebView;
    private TextView formNameTextView;
    private TextView subtitleText;
    private TextView formProgressText;
    private TextView button;
    private CardView cardView;
    private LinearLayout buttonLayout;
    private boolean isEdit;
    private boolean isDirty;
    private boolean cameraOpen;
    private androidx.appcompat.app.AlertDialog alertDialog;
    private boolean isLive;
    private FormViewListener formListener;
    private boolean allowMultiple;
    private ProgressBar progressBar2;
    private androidx.appcompat.app.AlertDialog dialog;
    private User user;
    private Uri cameraUri;
    private String fileType;
    private String fileName;
    private Boolean isWorkflowEnabled;
    private boolean canSave;
    private Boolean captureLocation;
    private Boolean reviewMode;
    private Boolean canShare;
    private Boolean canEdit;
    private long lastSyncTime;
    private Handler delayHandler;
    private Handler delayHandler2;
    private String imageFieldResponse;
    private String contactsJson;
    private String groupsJson;
    private boolean hasChanges;
    private long lastSaveTime;
    private String formSource;
    private double latitude;
    private double longitude;
    private String auditTaskId;
    private String auditGroupId;
    private HashMap responseMap;
    private String editedResponseKey;
    private boolean imageResponseQueued;
    private String draftKey;
    private boolean isDetached;
    private boolean isDestroyed;
    private String errorMessage;
    private String fileBase64;
    private String formKeyForCamera;
    private boolean shouldUpload;
    private boolean isFromLocation;
    private boolean forceLatest;
    private boolean editable;
    private String cameraPath;
    private String pdfResponseLabel;
    private String contentTypeLabel;
    private String draftLabel;
    private String draftStatus;
    FormShareEvent shareEvent;
    private boolean isSharing;
    private String sharePath;
    private Long autoSaveTimer;
    private boolean isAutoSaveEnabled;

    public interface FormViewListener {
        void onShareClicked();

        void onSubmitted(long submittedAt, String responseId);

        void openFormsListPage();
    }

    public interface FormResponseListener {
        void onFormResponse(String response);
    }

    @Instrumented
    public class PdfUploadReceiver extends ResultReceiver {

        public PdfUploadReceiver(Handler handler) {
            super(handler);
        }

        /**
         * The service reports through this receiver. A failure rewrites the text response with the
         * failed flag set to true, and success stores the uploaded file's download URL under the
         * same response id.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // A result without a bundle is ignored, so the response keeps the state set before the
            // upload.
            if (resultData != null) {
                boolean failed = resultData.getBoolean("failed");
                String pdfResponseId = resultData.getString("pdfResponseId");
                LogInstrumentation.d("formview.txt", "Id " + pdfResponseId);
                if (failed) {
                    FormView.saveTextResponseFor(FormView.this, pdfResponseId, true);
                } else {
                    // save the download URL of the uploaded file into the form response
                    String downloadUrl = resultData.getString("pdfUrl");
                    LogInstrumentation.d("formview.txt", "videoUrl " + downloadUrl);
                    FormView.saveFileResponseFor(FormView.this, downloadUrl, pdfResponseId, false);
                }
            }
        }
    }

    /**
     * The images are encoded inside a Callable passed to Task, and the continuation is given the
     * executor Task.UI_THREAD_EXECUTOR. The loading dialog is dismissed first on every outcome, so it never stays
     * up.
     */
    private void uploadImages(ArrayList images) {
        createLoadingDialog();
        Task.callInBackground(
                        new Callable<ArrayList<String>>() {
                            @Override
                            public ArrayList<String> call() {
                                return FormViewHelper.encodeImages(getContext(), images);
                            }
                        })
                .j(
                        new Continuation() {
                            @Override
                            public Object then(Task task) {
                                FormView.dismissLoadingDialog(FormView.this);
                                // A failed or cancelled task, a null list and an empty list all
                                // end in the same toast. Only a non-empty list reaches
                                // applyFormList.
                                if (task.u() || task.w())
                                    showToast(StringIds.imageProcessingFailed);
                                else {
                                    if (task.s() != null && !((ArrayList) task.s()).isEmpty()) {
                                        FormView.applyFormList(FormView.this, (ArrayList) task.s());
                                    } else showToast(StringIds.imageProcessingFailed);
                                }
                                return null;
                            }
                        },
                        Task.UI_THREAD_EXECUTOR);
    }

    private void launchMediaPicker() {
        // Nothing is launched until bindViews has created the picker.
        if (formImageDialog != null) formImageDialog.a(new i.e_2.a_2().b(j.f_2.d_2.a).a());
    }

    static Boolean getReviewMode(FormView view) {
        return view.reviewMode;
    }

    static String getAuditTaskId(FormView view) {
        return view.auditTaskId;
    }

    static String accessEncodeToBase64(FormView view, String s) {
        return view.encodeToBase64(s);
    }

    static void accessHandleFormData(FormView view, String s) {
        view.handleFormData(s);
    }

    private void bindViews(View sdkView) {
        toolbar = sdkView.findViewById(ViewIds.toolbar);
        formNameTextView = sdkView.findViewById(ViewIds.formNameText);
        subtitleText = sdkView.findViewById(ViewIds.subtitleText);
        formWebView = sdkView.findViewById(ViewIds.formWebView);
        cardView = sdkView.findViewById(ViewIds.cardView);
        buttonLayout = sdkView.findViewById(ViewIds.buttonLayout);
        button = sdkView.findViewById(ViewIds.button);
        formProgressText = sdkView.findViewById(ViewIds.formProgressText);
        progressBar = sdkView.findViewById(ViewIds.progressBar);
        contentLayout = sdkView.findViewById(ViewIds.contentLayout);
        clearPendingState();

        // The picker launcher is created while binding, so it is tied to the activity at that
        // time, and a picked video comes back through onVideoUriReceived.
        formImageDialog =
                MediaPickerFactory.INSTANCE.createLauncher(
                        getAppCompactActivity(),
                        (uri, s) -> onVideoUriReceived(uri, s));
        // Auto-save defaults to off, with a timer of 30 when no preference is stored. Both are
        // read when the views are bound.
        isAutoSaveEnabled = PreferenceUtils.getBoolean(getContext(), "Knownuggets", "form_auto_save", false);
        autoSaveTimer = PreferenceUtils.getLong(getContext(), "Knownuggets", "form_auto_save_timer", 30L);
    }

    /**
     * A missing map or a missing key defaults canShare to true and canEdit to false. A key that is
     * present with a null value leaves the field null.
     */
    private void applyPermissions(HashMap permissionMap) {
        if (permissionMap != null) {
            if (permissionMap.containsKey("canShare")) canShare = (Boolean) permissionMap.get("canShare");
            else canShare = true;
        } else canShare = true;

        if (permissionMap != null) {
            if (permissionMap.containsKey("canEdit")) canEdit = (Boolean) permissionMap.get("canEdit");
            else canEdit = false;
        } else canEdit = false;
    }

    /**
     * Both paths run the same steps in the same order: mark the response loaded, finish loading,
     * refresh, set the response id, then apply the shared token. The notification path uses a task
     * instead of a callback and shows a toast if the load fails.
     */
    private void restoreFormState() {
        LogInstrumentation.d("formview", "init called onrestored");
        FormView.logError(getContext(), "init called onrestored");
        final CancellationTokenSource token = new CancellationTokenSource();
        LogInstrumentation.d("formview.txt", "b3");
        FileLogger.log("restored", "formview.txt");
        if (!fromNotification) {
            LogInstrumentation.d("ImageResponseCheck", "getFormResponse called");
            // This callback path has no failure branch, so the form is refreshed with whatever
            // response string arrives.
            FormViewHelper.getFormResponse(getContext(), formKey, formSource, editedResponseKey, new FormResponseListener() {
                @Override
                public void onFormResponse(String formResponse) {
                    FormView.logError(getContext(), "on form response called");
                    LogInstrumentation.d("ImageResponseCheck", "on form response called");

                    LogInstrumentation.d("checkEvaluate", "468" + formResponse);

                    FormView.onResponseLoaded(FormView.this);

                    FormView.onLoadFinished(FormView.this);

                    FileLogger.logWithContext(getContext(), "restored: ", "FormViewHelper.txt");
                    FormView.refreshForm(FormView.this);
                    FormView.setResponseId(FormView.this, formResponse);

                    LogInstrumentation.d("fResponse", "470 " + FormView.getEditedFormResponse(FormView.this));

                    FormView.applyGroupResult(FormView.this, token);
                    LogInstrumentation.d("formview.txt", "3");
                }
            });

        } else {

            FormViewHelper.fetchFormResponse(getContext(), formKey, formSource, editedResponseKey).i(new Continuation() {
                @Override
                public Object then(Task task) {
                    FormView.onResponseLoaded(FormView.this);

                    FormView.onLoadFinished(FormView.this);
                    if (task.u() || task.w()) showToast(getContext().getString(StringIds.formLoadFailed));
                    else {
                        String fResponse = (String) task.s();
                        FileLogger.log("restored: " + fResponse, "formview.txt");
                        FormView.refreshForm(FormView.this);
                        FormView.setResponseId(FormView.this, fResponse);
                        FormView.applyGroupResult(FormView.this, token);
                        LogInstrumentation.d("formview.txt", "3");
                    }

                    return null;
                }
            });
        }
    }

    static Boolean getCanEdit(FormView view) {
        return view.canEdit;
    }

    static String getDraftStatus(FormView view) {
        return view.draftStatus;
    }

    static ArrayList accessPrepareImageList(FormView view, ArrayList list) {
        return view.prepareImageList(list);
    }

    static void accessHandleFormEvent(FormView view, String s) {
        view.handleFormEvent(s);
    }

    /**
     * Changes are kept before the dialog is dismissed and back is pressed, so leaving the form
     * does not drop the edits.
     */
    private void exitFromDialog(androidx.appcompat.app.AlertDialog bottomSheetDialog, View v) {
        onEditedFormKeepChangeAndExit();
        bottomSheetDialog.dismiss();
        onBackPressed();
    }

    /**
     * Both branches do the same steps in the same order. The listener gets the same lastSyncTime
     * that is then passed to the helper's submit, so the listener and the stored response share
     * one timestamp.
     */
    private void submitForm(boolean shareImmediate) {
        submitLastInputFieldResponse();
        if (isEdit) {
            if (captureLocation)
                getFormViewHelper().saveLocation(getContext(), formKey, latitude, longitude, editedResponseKey, formSource);
            lastSyncTime = System.currentTimeMillis();
            if (formListener != null) formListener.onSubmitted(lastSyncTime, editedResponseKey);
            getFormViewHelper().submitForm(getContext(), formKey, currentSection, canSave, lastSyncTime, editedResponseKey, shareImmediate,
                    formSource, cameraPath, allowMultiple, contentTypeLabel, draftStatus, draftLabel);

            FormAnalytics.logFormSubmitted(getContext(), formKey, editedResponseKey, contentTypeLabel, draftStatus, true);
            submitToHelper();
        } else {
            if (captureLocation)
                getFormViewHelper().saveLocation(getContext(), formKey, latitude, longitude, editedResponseKey, formSource);

            lastSyncTime = System.currentTimeMillis();

            if (formListener != null) formListener.onSubmitted(lastSyncTime, editedResponseKey);

            getFormViewHelper().submitForm(getContext(), formKey, currentSection, canSave, lastSyncTime, editedResponseKey, shareImmediate,
                    formSource, cameraPath, allowMultiple, contentTypeLabel, draftStatus, draftLabel);

            FormAnalytics.logFormSubmitted(getContext(), formKey, editedResponseKey, contentTypeLabel, draftStatus, true);
            submitToHelper();
        }

        // The exit path depends on how the form was opened. With cachedFormMap, fieldMap or a
        // non-empty currentSection, the activity finishes with RESULT_OK and the responseId. With
        // answerMap it only shows a toast and finishes. Otherwise the submit dialog is shown and
        // the activity stays open.
        if (cachedFormMap != null) {
            Intent intent = new Intent();
            intent.putExtra("responseId", editedResponseKey);
            getAppCompactActivity().setResult(Activity.RESULT_OK, intent);
            getAppCompactActivity().finish();
        } else if (fieldMap != null) {
            Intent intent = new Intent();
            intent.putExtra("responseId", editedResponseKey);
            getAppCompactActivity().setResult(Activity.RESULT_OK, intent);
            getAppCompactActivity().finish();
        } else if (answerMap != null) {
            showToast(StringIds.responseSubmitted);
            getAppCompactActivity().finish();
        } else {
            if (currentSection != null && !currentSection.isEmpty()) {
                Intent intent = new Intent();
                LogInstrumentation.d("new_issue_reponseId", editedResponseKey);
                intent.putExtra("responseId", editedResponseKey);
                getAppCompactActivity().setResult(Activity.RESULT_OK, intent);
                getAppCompactActivity().finish();
            } else {
                showFormSubmitDialog(canShare);
            }
        }

        // This runs on every exit path, including the dialog path where the activity is not
        // finished.
        BlockingNuggetFbHelper.INSTANCE.removeConsumedBlockingNuggets(getContext(), formKey);
    }

    /**
     * The view changes and the review(true) call are posted to the WebView, so they run on its
     * thread after any layout already queued.
     */
    private void showReviewPage() {
        if (formWebView != null) {
            formWebView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            View formLayout = FormView.getFormLayout(FormView.this);
                            if (formLayout != null) formLayout.setVisibility(View.VISIBLE);
                            View subHeading = FormView.getSubtitleText(FormView.this);
                            if (subHeading != null) subHeading.setVisibility(View.GONE);
                            AppLog.debug("checkEvaluate", "1320");
                            FormView.getWebView(FormView.this).evaluateJavascript("javascript:review(true)", null);
                        }
                    });
        }
    }

    static HashMap getFormResponseMap(FormView view) {
        return view.formResponseMap;
    }

    static String getAuditGroupId(FormView view) {
        return view.auditGroupId;
    }

    static void accessOnUploadProgress(FormView view, int progress) {
        view.onUploadProgress(progress);
    }

    static void accessRefreshView(FormView view) {
        view.refreshView();
    }

    /**
     * With no formKey nothing is submitted and the keyboard stays as it is.
     */
    private void submitResponse(FormUserResponse response) {

        if (formKey == null || formKey.isEmpty()) {
            AppLog.error("formview.txt", "formKey null or empty");
            return;
        }

        hideKeyboard();

        // When location capture is on, the response goes through the location fetch. Otherwise it
        // goes straight to onShareResponse.
        if (captureLocation) {
            fetchLocationForResponse(response);
        } else {
            onShareResponse(response);
        }
    }

    /**
     * Builds the path bucket/organization/forms/formKey/userId/form_video_<millis>.mp4. For
     * example, millis 1234 gives form_video_1234.mp4. Two uploads in the same millisecond by the
     * same user on the same form map to the same object.
     */
    private StorageReference getVideoStorageRef(String path) {
        FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(getContext()).getOptions();
        User user = UserUtils.getUser(getContext());
        return FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                .getReferenceFromUrl("gs://" + options.getStorageBucket()).child(user.getOrganization()).child("forms")
                .child(formKey).child(Helper.getUser(getContext()).B1())
                .child("form_video_" + new Date().getTime() + ".mp4");
    }

    /**
     * Every callback and message on delayHandler2 is removed, not just one runnable.
     */
    private void cancelDelayHandler2() {
        if (delayHandler2 != null) delayHandler2.removeCallbacksAndMessages(null);
    }

    /**
     * This does nothing, so the calls to it elsewhere in this class have no effect.
     */
    public static void logError(Context context, String message) {}

    static String getFormName(FormView view) {
        return view.formName;
    }

    static String getEditedFormResponse(FormView view) {
        return view.editedFormResponse;
    }

    static void accessOnUploadStatus(FormView view, int status, String s) {
        view.onUploadStatus(status, s);
    }

    static void accessHandleStatusChange(FormView view, String s) {
        view.handleStatusChange(s);
    }

    private void saveSignature(SignatureView signatureView) {
        // The signature bitmap is encoded with the arguments 320 and 240.
        signatureBase64 = BitmapUtils.bitmapToBase64(signatureView.getSignatureBitmap(), 320, 240);
    }

    /**
     * Returns the button labels as base64-encoded JSON for the page. A non-workflow form without
     * cachedFormMap or fieldMap yields type "form" with preview, submit and edit. Workflow forms
     * add send_to_next, approve and reject.
     */
    private String getFormLabelsJson() {
        HashMap map = new HashMap<>();
        if (isWorkflowEnabled) {
            map.put("type", "form_workflow");
            map.put("preview", getContext().getString(StringIds.previewLabel));
            map.put("send_to_next", getContext().getString(StringIds.sendToNextLabel));
            map.put("submit", getContext().getString(StringIds.submitLabel));
            map.put("approve", getContext().getString(StringIds.approveLabel));
            map.put("reject", getContext().getString(StringIds.rejectLabel));
        } else if (cachedFormMap == null && fieldMap == null) {
            map.put("type", "form");
            map.put("preview", getContext().getString(StringIds.formPreviewLabel));
            map.put("submit", getContext().getString(StringIds.submitLabel));
        } else {
            map.put("type", "form");
            map.put("preview", getContext().getString(StringIds.previewLabel));
            // A cached form labels the submit button as saving the response, and a fieldMap form
            // labels it as sending it.
            if (cachedFormMap != null) {
                map.put("submit", getContext().getString(StringIds.saveResponseLabel));
            } else {
                map.put("submit", getContext().getString(StringIds.sendResponseLabel));
            }
        }
        map.put("edit", getContext().getString(StringIds.editLabel));
        Gson gson = GsonWrapper.getGson();
        return encodeToBase64(GsonInstrumentation.toJson(gson, map));
    }

    /**
     * Every callback and message on delayHandler is removed.
     */
    private void cancelDelayHandler() {
        if (delayHandler != null) delayHandler.removeCallbacksAndMessages(null);
    }

    static boolean getIsSharing(FormView view) {
        return view.isSharing;
    }

    static String getFormKey(FormView view) {
        return view.formKey;
    }

    static void accessRestoreState(FormView view, Bundle bundle) {
        view.restoreState(bundle);
    }

    static void accessResetView(FormView view) {
        view.resetView();
    }

    /**
     * Registers the file with the media scanner so it shows up in galleries. A null file is only
     * logged.
     */
    private void scanMediaFile(File file) {
        if (file != null) {
            MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
        } else {
            AppLog.error("formview.txt", "scanFile() failed because file is null");
        }
    }

    private void setUploadProgress(int progress) {
        if (progressBar2 != null) progressBar2.setProgress(progress);
    }

    /**
     * Only the pending auto-save runnable is removed. Other messages on autoSaveHandler stay
     * queued.
     */
    private void cancelAutoSave() {
        if (autoSaveHandler != null) {
            if (pendingRunnable != null) autoSaveHandler.removeCallbacks(pendingRunnable);
        }
    }

    static boolean getIsDraft(FormView view) {
        return view.isDraft;
    }

    static String getSignatureBase64(FormView view) {
        return view.signatureBase64;
    }

    static void accessInitForm(FormView view, Bundle bundle, UserForm form) {
        view.initForm(bundle, form);
    }

    static void accessShowContent(FormView view) {
        view.showContent();
    }

    /**
     * The upload waits 1000 ms. It first records a text response that is not marked failed, then
     * starts the upload service, and the receiver later replaces it with the URL or a failed
     * marker.
     */
    private void startPdfUpload(String actualPdfPath, Uri uriPath) {
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                FormView.saveTextResponseFor(FormView.this, FormView.getPdfResponseId(FormView.this), false);

                                Intent intent = new Intent(getContext(), FormUploadService.class);

                                PdfUploadReceiver receiver = new PdfUploadReceiver(new Handler());
                                intent.putExtra("receiverTag", receiver);
                                intent.putExtra("pdfUri", uriPath);
                                intent.putExtra("actualPdfPath", actualPdfPath);
                                intent.putExtra("pdfResponseId", FormView.getPdfResponseId(FormView.this));
                                intent.putExtra("pdfStorageRefPath", FormView.getStorageRefPath(FormView.this));
                                // When the app is not in the foreground the service is started
                                // with startForegroundService, because newer Android versions
                                // reject background startService calls.
                                if (FormView.isAppInForeground(FormView.this))
                                    getContext().startService(intent);
                                else getContext().startForegroundService(intent);
                            }
                        },
                        1000L);
    }

    /**
     * Files over the size limit are rejected with a toast before anything is read or copied.
     */
    private void onFilePicked(Intent data) {

        if (isFileSizeAllowed(data)) {
            String filepath = data.getData().getPath();
            data.setAction(Intent.ACTION_VIEW);
            String type = getContext().getContentResolver().getType(data.getData());
            String fn = getFileName(data);
            File sourceFile = new File(filepath);
            // The extension is everything after the first dot. "report.final.pdf" gives
            // "final.pdf", and a name with no dot gives the whole name, because indexOf returns -1
            // and the substring starts at 0.
            String fileExt = fn.substring(fn.indexOf(".") + 1);
            LogInstrumentation.d("FilePicked", "fn " + fn);
            LogInstrumentation.d("FilePicked", "type " + type);

            // The file is copied to cache before the upload is scheduled. The upload is handed the
            // content URI string, not the raw path.
            copyUriToCache(data.getData(), fileExt, fn);
            scheduleContentUpload(data.getData().toString(), false, type, "." + fileExt, type, fn, "");
        } else {
            showToast(StringIds.fileSizeNotAllowed);
        }
    }

    static String getSharePath(FormView view) {
        return view.sharePath;
    }

    static String getEditedResponseKey(FormView view) {
        return view.editedResponseKey;
    }

    static void accessSubmitResponse(FormView view, FormUserResponse response) {
        view.submitResponse(response);
    }

    static void accessHideContent(FormView view) {
        view.hideContent();
    }

    /**
     * Only the part of the key before the first '/' is used, so "photos/2" and "photos/5" share
     * the entry "photos". When responseMap is null nothing happens, and any exception is caught
     * and printed.
     */
    private void updateResponseMap(String key, Object response) {
        try {
            ArrayList list = new ArrayList<>();
            if (responseMap != null) {
                if (responseMap.get(key.split("/")[0]) != null) {
                    // copy the entries already stored for the key
                    ArrayList subList = (ArrayList) responseMap.get(key.split("/")[0]);
                    if (subList != null && subList.size() > 0) {
                        for (int i = 0; i < subList.size(); i++) {
                            if (subList.get(subList.indexOf(subList.get(i))) != null) {
                                list.add(subList.indexOf(subList.get(i)), subList.get(subList.indexOf(subList.get(i))));
                            }
                        }
                    }

                    // When response is null the map is left as it was. The copied list is stored
                    // only for a non-null response.
                    if (response != null) {
                        responseMap.put(key.split("/")[0], list);
                    }
                } else {
                    if (response != null) {
                        responseMap.put(key.split("/")[0], list);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callLoadFormHtml(String filePathLoading, String title) {
        loadFormHtml(filePathLoading, title);
    }

    static String getFormStatus(FormView view) {
        return view.formStatus;
    }

    static HashMap getCachedFormMap(FormView view) {
        return view.cachedFormMap;
    }

    static void accessSaveSignature(FormView view, SignatureView signatureView) {
        view.saveSignature(signatureView);
    }

    static void accessUpdateToolbar(FormView view) {
        view.updateToolbar();
    }

    /**
     * The page load is scheduled and the card shown before the JS code is fetched. When the fetch
     * returns null, the asset know_form.html resolved through resolveValue is used instead. When
     * the fetch fails, only a toast is shown.
     */
    private void loadFormHtml(String filePathForWebView, String title) {

        scheduleFormLoad(filePathForWebView, title);
        showCardView();

        getFormViewHelper().getFormJsCode(getContext()).i(new Continuation() {
            @Override
            public Object then(Task task) {
                FormView.onJsCodeLoaded(FormView.this);

                FormView.onLoadFinished(FormView.this);
                if (task.u() || task.w()) showToast(getContext().getString(StringIds.formLoadFailed));
                else if (task.s() == null)
                    FormView.loadFormInWebView(FormView.this, filePathForWebView, title, FormView.resolveValue(FormView.this, "file:///android_asset/know_form.html"));
                else {
                    String androidJsCode = (String) task.s();
                    FormView.loadFormInWebView(FormView.this, filePathForWebView, title, androidJsCode);
                }
                return null;
            }
        });
    }

    /**
     * Stores the images on every call, but the first call only sets imageResponseQueued and
     * returns. A later call is what pushes the images into the page, so callers must call again
     * once the page is ready.
     */
    private void saveImageResponse(ArrayList imageResponses) {
        LogInstrumentation.d("ImageResponseCheck", "save Imageresponse called");
        this.imageResponses = imageResponses;

        // the first call only marks the request, as the page has not loaded yet
        if (!imageResponseQueued) {
            imageResponseQueued = true;
            LogInstrumentation.d("formview.txt", "set image response failed because of page not load");
            FileLogger.log("set image response failed because of page not load", "formview.txt");
            return;
        }

        if (imageFieldResponse != null && !imageFieldResponse.isEmpty()) {
            Gson gson = GsonWrapper.getGson();
            FormUserResponse previousResponse = GsonInstrumentation.fromJson(gson, imageFieldResponse, FormUserResponse.class);
            // The images go back to the page only when the earlier field response parses and has a
            // non-empty id. That id is how the page knows which field to fill.
            if (previousResponse != null
                    && previousResponse.getId() != null
                    && !previousResponse.getId().isEmpty()) {

                ArrayList imagesBase64 = new ArrayList<>();
                for (Object image : imageResponses) {
                    // Each entry is turned into a data URI, because the page expects an image
                    // source string and not bare base64 text.
                    imagesBase64.add("data:image/jpeg;base64," + (String) image);
                }

                previousResponse.setResponse(imagesBase64);

                try {
                    // HTML escaping is off, so characters such as '=' in base64 padding stay
                    // literal in the JSON. That JSON is spliced straight into the
                    // setImageResponse(...) script call.
                    Gson responseGson = new GsonBuilder().disableHtmlEscaping().create();
                    String responseJson = GsonInstrumentation.toJson(responseGson, previousResponse);
                    // evaluateJavascript has to run on the WebView's thread, so the call is posted
                    // to it rather than run from this caller's thread.
                    formWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            formWebView.evaluateJavascript("javascript:setImageResponse(" + responseJson + ")", null);
                        }
                    });
                } catch (Exception e) {
                    AppLog.error("formview.txt", e.getMessage());
                }

            } else {
                AppLog.error("formview.txt", "Could not save image response");
                showToast(StringIds.imageResponseSaveFailed);
            }
        }
    }

    static Handler getAutoSaveHandler(FormView view) {
        return view.autoSaveHandler;
    }

    static long getFormTimestamp(FormView view) {
        return view.formTimestamp;
    }

    static void accessLoadForm(FormView view, String s, String s1, String s2, boolean flag) {
        view.loadForm(s, s1, s2, flag);
    }

    static void accessRestoreFormState(FormView view) {
        view.restoreFormState();
    }
}

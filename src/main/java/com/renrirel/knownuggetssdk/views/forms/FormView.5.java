package com.renrirel.knownuggetssdk.views.forms;

import formhelper.FormViewHelper;

import resources.LayoutIds;
import resources.StringIds;

import analytics.FormAnalytics;
import bus.FormEventBus;
import cache.FormCacheStore;
import picker.MediaPicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseUser;
import bolts.Continuation;
import bolts.TaskCompletionSource;
import com.google.firebase.storage.StorageReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.activities.barcode.BarCodeActivity;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.FileShareHelper;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import bolts.Task;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {
    public static HashMap cachedForms;
    public static HashMap formDataMap;
    public static HashMap cachedFormDetails;
    private String formDescription;
    private String formKey;
    private String issueId;
    private HashMap createFormDetails;
    private long initTime;
    private HashMap closeFormDetails;
    private String issueType;
    private boolean issueCreate;
    private HashMap formMap;
    private boolean openForm;
    private HashMap formResponseMap;
    private boolean closeForm;
    private boolean isNew;
    private Runnable pendingRunnable;
    private RelativeLayout contentLayout;
    private Toolbar toolbar;
    private boolean fromNotification;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private File imageFile;
    private File editedImageFile;
    private TextView statusText;
    private TextView subtitleView;
    private LinearLayout buttonLayout;
    private boolean isEdit;
    private boolean submittedFormLink;
    private boolean isMyResponses;
    private boolean isReceivedForm;
    private boolean isSent;
    private FormViewListener formListener;
    private boolean canSave;
    private ProgressBar progressBar2;
    private androidx.appcompat.app.AlertDialog dialog;
    private String auditGroupId;
    private StorageReference uploadTask;
    private String auditQuestionId;
    private String auditTaskId;
    private String formAliasId;
    private String videoPath;
    private String formTimestamp;
    private Boolean isWorkflowEnabled;
    private boolean isTask;
    private Boolean captureLocation;
    private Boolean shouldUpload;
    private Boolean canShare;
    private long startTime;
    private String editedFormResponse;
    private String editedResponseId;
    private HashMap attachmentMap;
    private String userId;
    private double latitude;
    private double longitude;
    private String formName;
    private String editedResponseKey;
    private Timer timeoutTimer;
    private HashMap responseMap;
    private ArrayList pendingResponses;
    private String imagePath;
    private String contentStoragePath;
    private boolean auditForm;
    private String editStatus;
    private Boolean isFormLink;
    private Boolean isAttachmentForm;
    private String lastVideoName;
    private String issueTaskId;
    private String issueTaskName;
    private String formLinkType;
    FormShareEvent formShareEvent;
    private boolean isFromLocation;

    public interface FormViewListener {
        void onShareClicked();

        void onSubmitted(long syncTime, String response);

        void openFormsListPage();
    }

    public interface FormResponseListener {
        void onFormResponse(String formResponse);
    }

    // Static accessors used by the inner classes of this view
    static void accessRefreshFormView(FormView view) {
        view.refreshFormView();
    }

    static void accessGetForm(FormView view) {
        view.getForm();
    }

    /**
     * resultCode -1 is Activity.RESULT_OK. Upload starts only when the
     * "extra_result_selection_path" extra yields a path; the Uri's own path is only logged.
     */
    private void onVideoSelected(int resultCode, Intent intent) {
        if (resultCode == -1) {
            List list = MediaPicker.obtainResult(intent);
            if (list != null && !list.isEmpty()) {
                Uri uri = (Uri) list.get(0);
                // Starts as "" so that a failed extra lookup simply skips the upload instead of
                // throwing.
                String path = "";
                try {
                    path = (String) ((ArrayList) intent.getExtras().get("extra_result_selection_path")).get(0);
                    LogInstrumentation.d("videoPath", "1 " + path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogInstrumentation.d("videoPath", "2 " + uri.getPath());
                if (!path.isEmpty()) {
                    startVideoUpload(path, false, "");
                }
            } else {
                showToast(StringIds.no_media_selected);
            }
        }
    }

    /**
     * Takes a snapshot of the current share flag and maps into the shared event before posting it
     * on the bus.
     */
    private void postFormShareEvent() {
        formShareEvent.setCanShare(canShare);
        formShareEvent.setFormMap(formMap);
        formShareEvent.setFormResponseMap(formResponseMap);
        FormEventBus.getDefault().post(formShareEvent);
    }

    /**
     * Asks the page to run isValid(). The result is discarded here, so it has to come back through
     * the page's own channel.
     */
    private void checkFormValidity() {
        if (webView != null) {
            AppLog.debug("checkEvaluate", "1292");
            webView.evaluateJavascript("javascript:isValid()", null);
        }
    }

    static String accessGetFormDescription(FormView view) {
        return view.formDescription;
    }

    static void accessStopLoading(FormView view) {
        view.stopLoading();
    }

    static Task accessGetFormAfterImageCapture(FormView view) {
        return view.getFormAfterImageCapture();
    }

    /**
     * Maps the negative WebViewClient ERROR_* codes to titles and messages. Codes not listed show
     * nothing. The two getString results are discarded.
     */
    private void onPageError(int errorCode, String description) {
        LogInstrumentation.d("pageError", errorCode + " " + description);
        getContext().getString(StringIds.error_title);
        getContext().getString(StringIds.something_went_wrong);
        if (errorCode == -4) {
            showError("Auth Error", "User authentication failed on server");
        } else if (errorCode == -8) {
            showError("Connection Timeout", "The server is taking too much time to communicate. Try again later.");
        } else if (errorCode == -15) {
            showError("Too Many Requests", "Too many requests during this load");
        } else if (errorCode == -1) {
            showError("Unknown Error", "Generic error");
        } else if (errorCode == -12) {
            showError("Malformed URL", "Check entered URL..");
        } else if (errorCode == -6) {
            showError("Connection", "Failed to connect to the server");
        } else if (errorCode == -11) {
            showError("SSL Handshake Failed", "Failed to perform SSL handshake");
        } else if (errorCode == -5) {
            showError("Proxy Auth Error", "User authentication failed on proxy");
        } else if (errorCode == -9) {
            showError("Redirect Loop Error", "Too many redirects");
        } else if (errorCode == -3) {
            showError("Auth Scheme Error", "Unsupported authentication scheme (not basic or digest)");
        } else if (errorCode == -10) {
            showError("URI Scheme Error", "Unsupported URI scheme");
        } else if (errorCode == -13) {
            showError("File", "Generic file error");
        } else if (errorCode == -14) {
            showError("File", "File not found");
        } else if (errorCode == -7) {
            showError("IO Error", "The server failed to communicate. Try again later.");
        }
    }

    /**
     * Uploads the path held in videoPath. The timestamped temp path built here is never used for
     * the upload.
     */
    private void onVideoCaptured(int resultCode) {
        if (resultCode == -1) {
            String tempVideoPath = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + File.separator
                    + "VID_TEMP_" + new Date().getTime() + "_.mp4";
            Uri.fromFile(new File(tempVideoPath));
            startVideoUpload(videoPath, true, "");
        }
    }

    /**
     * Camera and storage permissions are checked together first, so a single dialog asks for both
     * when both are missing. Request code 104 identifies the barcode result.
     */
    private void openBarcodeScanner() {
        if (!PermissionDialogHelper.checkCameraPermission(getContext())
                && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setCameraPermission(true).setStoragePermission(true).build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(StringIds.camera_storage_permission));
            return;
        }
        if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setCameraPermission(true).build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(StringIds.camera_permission));
            return;
        }
        if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setStoragePermission(true).build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(StringIds.storage_permission));
            return;
        }
        Intent intent = new Intent(getContext(), BarCodeActivity.class);
        getAppCompactActivity().startActivityForResult(intent, 104);
    }

    static boolean accessCanSave(FormView view) {
        return view.canSave;
    }

    static void accessStartLoading(FormView view) {
        view.startLoading();
    }

    static void accessUpdateFormMap(FormView view, HashMap map) {
        view.updateFormMap(map);
    }

    /**
     * The hosting context must implement FormViewListener, or a RuntimeException is thrown before
     * any view is inflated. getAppCompactActivity also casts the context to AppCompatActivity, so
     * the host must be one.
     */
    private void init(Context context, AttributeSet attrs) {
        initTime = System.currentTimeMillis();
        if (!(context instanceof FormViewListener)) {
            throw new RuntimeException(context.toString() + " must implement FormViewListener");
        }
        formListener = (FormViewListener) context;
        onDetachedFromWindow();
        bindViews(LayoutInflater.from(context).inflate(LayoutIds.form_view, this, true));
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        bindClickListeners();
        setupWebView();
        LogInstrumentation.d("formview.txt", "init called");
        logError(getContext(), "init called");
        FileLogger.log("init called", "formview.txt");
        // Form settings and the three static caches load asynchronously. Their callbacks can run
        // after getForm, so code in getForm must not count on them being filled.
        getFormViewHelper().getFormSettings(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.getResult() != null) {
                    FormView.accessSetFormSettings(FormView.this, (HashMap) task.getResult());
                }
                return null;
            }
        });
        // Each cache getter is called twice: once to null-check the task and again to attach the
        // callback. A null or empty task result clears the matching static map rather than leaving
        // a stale value.
        if (FormCacheStore.getCachedForms(context) != null) {
            FormCacheStore.getCachedForms(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null) {
                        FormView.cachedForms = (HashMap) task.getResult();
                    } else {
                        FormView.cachedForms = null;
                    }
                    return null;
                }
            });
        }
        if (FormCacheStore.getFormDataMap(getContext()) != null) {
            FormCacheStore.getFormDataMap(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null) {
                        FormView.formDataMap = (HashMap) task.getResult();
                    } else {
                        FormView.formDataMap = null;
                    }
                    return null;
                }
            });
        }
        if (FormCacheStore.getCachedFormDetails(getContext()) != null) {
            FormCacheStore.getCachedFormDetails(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null) {
                        FormView.cachedFormDetails = (HashMap) task.getResult();
                    } else {
                        FormView.cachedFormDetails = null;
                    }
                    return null;
                }
            });
        }
        // getForm runs 500 ms after init, and only when the view wasn't restored. A restored view
        // keeps its state and doesn't reload the form from the intent extras.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FormView view = FormView.this;
                if (!FormView.accessIsViewRestored(view)) {
                    FormView.logError(view.getContext(), "init called NOT view restored");
                    LogInstrumentation.d("formview.txt", "init called true");
                    FormView.accessGetForm(FormView.this);
                } else {
                    LogInstrumentation.d("formview.txt", "init called false");
                }
            }
        }, 500L);
    }

    /**
     * A null result, or an edit flagged with no editedImageFile, shows an edit-failed toast. An
     * unedited result is handled as a plain capture.
     */
    private void onImageAnnotated(Intent resultData) {
        logError(getContext(), "on image annotated");
        if (resultData == null) {
            showToast(StringIds.image_edit_failed);
            return;
        }
        if (resultData.getBooleanExtra("is_edited", false)) {
            File editedFile = this.editedImageFile;
            if (editedFile != null) {
                scanMediaFile(editedFile);
                ArrayList uri = new ArrayList<>();
                uri.add(Uri.fromFile(this.editedImageFile));
                // shouldUpload is a Boolean, so a null value throws on unboxing.
                if (shouldUpload) {
                    new File(Uri.fromFile(this.editedImageFile).getPath());
                    setUploadState(Uri.fromFile(this.editedImageFile).toString(), true, false, "imageType", ".jpg", "");
                } else {
                    uploadImages2(uri);
                }
            } else {
                showToast(StringIds.image_edit_failed);
            }
        } else {
            onImageCaptured();
        }
    }

    private void disableForm() {
        setFormEnabled(false);
    }

    static String accessGetIssueTaskId(FormView view) {
        return view.issueTaskId;
    }

    static void accessResetTimeout(FormView view) {
        view.resetTimeout();
    }

    static boolean accessIsFormChanged(FormView view) {
        return view.isFormChanged();
    }

    private void onVideoPicked(Uri uri, String path) {
        startVideoUpload(path, false, "");
    }

    /**
     * Both branches do the same work: save location if enabled, stamp startTime, store the
     * response, track it, submit. The view then sets RESULT_OK with isWorkFlow=true and closes.
     */
    private void onFormShared(FormUserResponse response) {
        submitLastInputFieldResponse();
        if (isEdit) {
            // captureLocation is a Boolean and must be non-null here.
            if (captureLocation) {
                getFormViewHelper().saveFormLocation(getContext(), formKey, latitude, longitude, editedResponseKey, response.getSectionId(), userId);
            }
            startTime = System.currentTimeMillis();
            getFormViewHelper().setEditedFormResponse(getContext(), formKey, startTime, editedResponseKey, response.getSectionId(), userId, response.getShareRequest());
            FormAnalytics.trackFormSubmission(getContext(), formKey, editedResponseKey, issueTaskId, formLinkType, true);
            submitToHelper();
        } else {
            if (captureLocation) {
                getFormViewHelper().saveFormLocation(getContext(), formKey, latitude, longitude, editedResponseKey, response.getSectionId(), userId);
            }
            startTime = System.currentTimeMillis();
            getFormViewHelper().setEditedFormResponse(getContext(), formKey, startTime, editedResponseKey, response.getSectionId(), userId, response.getShareRequest());
            FormAnalytics.trackFormSubmission(getContext(), formKey, editedResponseKey, issueTaskId, formLinkType, true);
            submitToHelper();
        }
        showToast("Form shared successfully");
        Intent intent = new Intent();
        intent.putExtra("isWorkFlow", true);
        getAppCompactActivity().setResult(-1, intent);
        onBackPressed();
    }

    /**
     * Request code 102 identifies the camera result. The output URI goes through the
     * "<package>.provider" FileProvider authority, so the manifest must declare it. Failures are
     * only printed.
     */
    private void launchImageCapture() {
        try {
            imageFile = FileShareHelper.createImageFile(FormView.this.getContext(), "Submit Form");
            if (imageFile != null) {
                Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                captureIntent.putExtra("output", FileProvider.getUriForFile(FormView.this.getContext(), FormView.this.getContext().getApplicationContext().getPackageName() + ".provider", FormView.this.imageFile));
                FormView.this.getAppCompactActivity().startActivityForResult(captureIntent, 102);
            } else {
                FormView.this.showToast(StringIds.image_file_error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }

    /**
     * Reads the edited response stored in the "editFormResponse" file under the "data" storage
     * dir. Returns null if the file can't be opened, the stream is bad, or it holds anything other
     * than one String.
     */
    private String getEditedFormResponse() {
        File file = new File(FileShareHelper.getStorageDir("data"), "editFormResponse");
        ObjectInputStream input = null;
        // Only java.lang.String may be deserialized from this file; any other class, or a dynamic
        // proxy, raises InvalidClassException. The read then fails and the method returns null.
        try {
            input = new ObjectInputStream(new FileInputStream(file)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in form response");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in form response");
                }
            };
        } catch (IOException e) {
            e.printStackTrace();
        }
        // input stays null when opening the stream fails, so the read is skipped and null is
        // returned.
        if (input != null) {
            try {
                String formResponse = (String) input.readObject();
                return formResponse;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads every launch flag from the hosting Activity's intent extras. With no extras it shows
     * an error toast and stops. With no signed-in user it returns silently after the card view is
     * shown.
     */
    private void getForm() {
        Bundle extras = ((Activity) getContext()).getIntent().getExtras();
        if (extras == null) {
            showToast(getContext().getString(StringIds.something_went_wrong));
            return;
        }
        showCardView();
        FirebaseUser user = Helper.getUser(getContext());
        if (user == null) {
            return;
        }
        isEdit = extras.getBoolean("is_edit");
        isSent = extras.getBoolean("isSent", false);
        submittedFormLink = extras.getBoolean("submittedFormLink", false);
        LogInstrumentation.d("isStrictPreview", "" + isSent);
        isNew = extras.getBoolean("is_new");
        isFromLocation = extras.getBoolean("isFromLocation", false);
        isMyResponses = extras.getBoolean("is_my_responses");
        isReceivedForm = extras.getBoolean("isReceivedForm");
        fromNotification = extras.getBoolean("is_from_notification", false);
        // Falls back to the signed-in user's id when the intent carries no "userId".
        userId = extras.getString("userId", user.B1());
        LogInstrumentation.e("responseJson", "userId " + userId);
        issueId = extras.getString("issueId", "");
        isTask = extras.getBoolean("isTask", false);
        editStatus = extras.getString("editStatus", "");
        this.formAliasId = extras.getString("formAliasId", "");
        issueTaskId = extras.getString("issueTaskId", "");
        issueTaskName = extras.getString("issueTaskName", "");
        formLinkType = extras.getString("formLinkType", "");
        isFormLink = extras.getBoolean("isFormLink", false);
        isAttachmentForm = extras.getBoolean("attachmentForm", false);
        issueType = extras.getString("issueType");
        issueCreate = extras.getBoolean("issueCreate", false);
        createFormDetails = (HashMap) extras.getSerializable("latestCreateFormDetail");
        closeFormDetails = (HashMap) extras.getSerializable("latestCloseFormDetail");
        if (isMyResponses) {
            buttonLayout.setVisibility(8);
            this.subtitleView.setVisibility(8);
        }
        if (extras.getParcelable("dayViewData") != null && extras.getParcelable("dayViewData") instanceof DayViewFeed) {
            dayViewFeed = (DayViewFeed) extras.getParcelable("dayViewData");
        }
        LogInstrumentation.d("formview.txt", "isFromNotification" + fromNotification);
        // Edit mode loads an existing response for form_id. New mode loads a form from the
        // serialized "user_form", or resolves it through formAliasId when that form has no key.
        if (isEdit) {
            LogInstrumentation.d("formview.txt", "isEdit");
            FileLogger.log("isEdit", "formview.txt");
            formKey = extras.getString("form_id");
            openForm = extras.getBoolean("openForm", false);
            closeForm = extras.getBoolean("closeForm", false);
            auditForm = extras.getBoolean("auditForm", false);
            auditGroupId = extras.getString("auditGroupId", "");
            auditQuestionId = extras.getString("auditQuestionId", "");
            auditTaskId = extras.getString("auditTaskId", "");
            formTimestamp = extras.getString("form_timestamp");
            formName = extras.getString("form_name", "");
            editedResponseKey = extras.getString("editedFormResponseKey", "");
            if (formKey != null) {
                showCardView();
                // Arms a 20000 ms (20 s) timeout while the response loads. Both response callbacks
                // cancel it before they show the form.
                setInitialTimeOut(20000);
                if (openForm) {
                    setToolbarName(getContext().getString(StringIds.open_form) + " - " + formName);
                } else if (closeForm) {
                    setToolbarName(getContext().getString(StringIds.close_form) + " - " + formName);
                } else {
                    setToolbarName(formName);
                }
                // Opened from a notification, the response comes through a task that can fail; a
                // fault or cancellation shows a toast instead of the form. The listener path has
                // no failure branch.
                if (!fromNotification) {
                    getFormViewHelper();
                    FormViewHelper.getFormResponse(getContext(), formKey, userId, editedResponseKey, new FormResponseListener() {
                        @Override
                        public void onFormResponse(String formResponse) {
                            FormView.accessHideProgress(FormView.this);
                            FormView.accessCancelTimeout(FormView.this);
                            FormView.accessShowForm(FormView.this);
                            FormView view = FormView.this;
                            FormView.accessSetFormResponse(view, formResponse);
                            FormView.accessLoadEditedForm(view, extras);
                        }
                    });
                } else {
                    getFormViewHelper();
                    FormViewHelper.loadFormResponse(getContext(), formKey, userId, editedResponseKey).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            FormView.accessHideProgress(FormView.this);
                            FormView.accessCancelTimeout(FormView.this);
                            if (!task.isCancelled() && !task.isFaulted()) {
                                FormView.accessShowForm(FormView.this);
                                FormView.accessSetFormResponse(FormView.this, (String) task.getResult());
                                FormView.accessLoadEditedForm(FormView.this, extras);
                            } else {
                                FormView view = FormView.this;
                                view.showToast(view.getContext().getString(StringIds.something_went_wrong));
                            }
                            return null;
                        }
                    });
                }
                // In edit mode with a non-null formKey, getWorkFlowUser is called here and again
                // at the end of the method, so it runs twice.
                getWorkFlowUser();
            }
        } else {
            LogInstrumentation.d("formview.txt", "isNew");
            UserForm userForm = (UserForm) extras.getSerializable("user_form");
            // userForm is dereferenced at once, so new mode requires "user_form" in the extras.
            isFromLocation = userForm.isFromLocation();
            if (userForm.getKey() != null && !userForm.getKey().isEmpty()) {
                loadUserForm(extras, userForm);
            } else {
                String aliasId = this.formAliasId;
                if (aliasId != null && !aliasId.isEmpty()) {
                    getFormViewHelper().getFormKeyByAlias(getContext(), this.formAliasId).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            // A missing or empty key from the alias lookup hides the status text
                            // and shows a form-not-found error.
                            if (task.getResult() != null && !((String) task.getResult()).isEmpty()) {
                                UserForm form = new UserForm();
                                form.setKey((String) task.getResult());
                                FormView.accessLoadUserForm(FormView.this, extras, form);
                            } else {
                                FormView.accessGetStatusText(FormView.this).setVisibility(8);
                                FormView view = FormView.this;
                                FormView.accessShowError(view, view.getContext().getString(StringIds.error_title),
                                        FormView.this.getContext().getString(StringIds.form_not_found));
                            }
                            return null;
                        }
                    });
                } else {
                    showToast(StringIds.form_unavailable);
                }
            }
        }
        getWorkFlowUser();
    }

    /**
     * Reloads the current response after an image capture. The returned task only completes
     * through accessCompleteFormReload on success. If formKey is null, or the load fails, it never
     * completes.
     */
    private Task getFormAfterImageCapture() {
        TaskCompletionSource completionSource = new TaskCompletionSource();
        if (formKey != null) {
            showCardView();
            this.setInitialTimeOut(20000);
            getFormViewHelper();
            FormViewHelper.loadFormResponse(getContext(), formKey, userId, editedResponseKey).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    FormView.accessHideProgress(FormView.this);
                    FormView.accessCancelTimeout(FormView.this);
                    if (!task.isCancelled() && !task.isFaulted()) {
                        FormView.accessShowForm(FormView.this);
                        FormView.accessSetFormResponse(FormView.this, (String) task.getResult());
                        FormView.accessCompleteFormReload(FormView.this, completionSource);
                    } else {
                        FormView view = FormView.this;
                        view.showToast(view.getContext().getString(StringIds.something_went_wrong));
                    }
                    return null;
                }
            });
        }
        return completionSource.getTask();
    }
}

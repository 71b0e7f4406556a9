package com.renrirel.knownuggetssdk.views.forms;

import helpers.FormViewHelper;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.bus.events.FormEditingEvent;
import com.renrirel.knownuggetssdk.bus.events.MediaPickerEvent;
import com.renrirel.knownuggetssdk.bus.events.QRScannedEvent;
import com.renrirel.knownuggetssdk.bus.events.UploadProgressEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormSection;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.DialogUtils;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.PreferenceUtils;
import com.renrirel.knownuggetssdk.utils.UserUtils;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import analytics.FormAnalytics;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {

    public void onEditFormClicked() {
        // Editing always allows more than one submission of the same form.
        allowMultiple = true;
        if (this.currentSection != null && !this.currentSection.isEmpty()) {
            // Outside the "tasks" draft status, an edit of a sectioned form is stored under the
            // current user's id rather than the original source. The edit session below uses that
            // id.
            if (this.draftStatus != null && !this.draftStatus.equalsIgnoreCase("tasks")) {
                this.formSource = Helper.getUser(getContext()).getUserId();
            }
        }

        LogInstrumentation.d("USERIDEDIT", FormView.this.formSource + "");
        findViewById(ViewIds.editModeLayout).setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new FormEditingEvent(false));

        User currentUser = UserUtils.getCurrentUser(getContext());
        HashMap<String, String> mapUserApp = new HashMap<>();

        if (locationConfig != null) {
            Base64.encodeToString(JSONObjectInstrumentation.toString(new JSONObject(locationConfig)).getBytes(), Base64.DEFAULT);
        }

        if (currentUser != null) {
            mapUserApp.put("userId", currentUser.getKey());
            mapUserApp.put("userName", currentUser.getFirstName() + " " + currentUser.getLastName());
            mapUserApp.put("avatar", currentUser.getAvatar());
            mapUserApp.put("designation", currentUser.getDesignation());
            mapUserApp.put("department", currentUser.getDepartment());
            mapUserApp.put("identifier", currentUser.getIdentifier());
            String data = toJsonString(mapUserApp);
            Base64.encodeToString(data.getBytes(), Base64.DEFAULT).replaceAll("[\\n]", "");
        }

        LogInstrumentation.d("mFormResponseJSONStr", cachedUrl + "");

        // A stored response that is marked as submitted is reopened as not submitted, so the edit
        // session below starts from a draft copy of the answers instead of a finished one.
        if (cachedUrl != null && cachedUrl.contains("\"isSubmitted\":true")) {
            cachedUrl = cachedUrl.replace("\"isSubmitted\":true", "\"isSubmitted\":false");
        }


        LogInstrumentation.d("mFormResponseJSONStr", cachedUrl + "");

        cameraPath = "";
        // The edit id is read only when the response map holds a String under "editId". Any other
        // type leaves the path empty and the form reloads locally instead.
        if (formResponseMap != null && formResponseMap.get("editId") != null && formResponseMap.get("editId") instanceof String) {
            cameraPath = (String) formResponseMap.get("editId");
        }
        boolean isEditing = false;
        if (formResponseMap != null && formResponseMap.get("isEditing") != null && formResponseMap.get("isEditing") instanceof Boolean) {
            isEditing = (boolean) formResponseMap.get("isEditing");
        }
        // Stored responses are fetched only when there is both an edit id and the "isEditing"
        // flag. The first edit of a response skips the fetch and reloads the page.
        if (cameraPath != null && !cameraPath.isEmpty() && isEditing) {

            FormViewHelper.fetchEditResponses(getContext(), formKey, formSource, editedResponseKey, cameraPath).i(new Continuation() {
                @Override
                public Object then(Task task) {

                    if (task.getResult() != null) {
                        HashMap hashMap = (HashMap) task.getResult();
                        if (hashMap.get("responses") != null) {
                            // Fetched answers replace the "responses" entry of the field values
                            // before the page is told to review, so the review call sees the
                            // fetched answers.
                            FormView.getFieldValues(FormView.this).put("responses", hashMap.get("responses"));
                            Gson gson = GsonWrapper.getGson();
                            FormView.setCurrentFormName(FormView.this, gson == null ? gson.toJson(FormView.getFieldValues(FormView.this)) : GsonInstrumentation.toJson(gson, FormView.getFieldValues(FormView.this)));
                        }
                    }

                    if (FormView.getWebView(FormView.this) != null) {
                        AppLog.debug("checkEvaluate", "1354");
                        // The page's review mode is switched off here with review(false), which
                        // makes the form editable again.
                        FormView.getWebView(FormView.this).evaluateJavascript("javascript:review(" + false + ")", null);
                    }
                    return null;
                }
            });
        } else {

            if (webView != null) {
                // The reload and review call run 100 ms later, after the edit-mode layout above
                // has been shown.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FormView.reloadForm2(FormView.this);
                        FormView.getWebView(FormView.this).evaluateJavascript("javascript:review(" + false + ")", null);
                    }
                }, 100);
            }
        }

        // cameraPath is overwritten here with the id of the new edit session. The saveEditSession
        // and updateEditStatus calls that follow, and the later discard, keep-changes and save
        // handlers, all use that id.
        cameraPath = getFormViewHelper().createEditSession(getContext(), formKey, editedResponseKey, cachedUrl, formSource, "");
        getFormViewHelper().saveEditSession(getContext(), formSource, formKey, editedResponseKey, cameraPath);
        getFormViewHelper().updateEditStatus(getContext(), formKey, formSource, editedResponseKey, cameraPath, "editing");
        // Pending last-input answers are saved and sent only when a section is active. That is the
        // same condition that switched formSource to the current user above.
        if (currentSection != null && !currentSection.isEmpty()) {
            getFormViewHelper().saveLastInputFieldResponses(getContext(), formKey, editedResponseKey, lastInputFieldMap, formSource);
            submitLastInputFieldResponse();
        }
    }

    /**
     * Passing a null status clears the editing mark for the current edit session.
     */
    public void onEditFormDiscarded() {
        getFormViewHelper().updateEditStatus(getContext(), formKey, formSource, editedResponseKey, cameraPath, null);
    }

    /**
     * The last edited response is reloaded on the UI thread. The status stays "editing" so the
     * session can be resumed.
     */
    public void onEditedFormKeepChangeAndExit() {

        ((Activity) getContext()).runOnUiThread(() -> loadLastResponseEdit());
        getFormViewHelper().updateEditStatus(getContext(), formKey, formSource, editedResponseKey, cameraPath, "editing");
    }

    /**
     * The saved response is reloaded on the UI thread, and the session is marked "edited".
     */
    public void onEditedFormSaved() {
        ((Activity) getContext()).runOnUiThread(() -> reloadLastResponseEdit());
        getFormViewHelper().updateEditStatus(getContext(), formKey, formSource, editedResponseKey, cameraPath, "edited");
    }


    public interface FormViewListener {
        void onShareClicked();

        void onSubmitted(long submitTime, String responseId);

        void openFormsListPage();
    }


    public static HashMap locationConfig;
    public static HashMap divisions;

    private Toolbar toolbar;
    private WebView webView;
    private ProgressBar progressBar2;
    private TextView titleView, subtitleView, publishRightText, saveLeftText;
    private AlertDialog dialog;
    private long startTime;
    private HashMap<String, Object> formMap, formResponseMap, lastInputFieldMap;
    private HashMap<String, String> attachmentMap;
    private HashMap responseMap, responseMap2;
    private String formSource;
    private String contentStoragePath, contentResponseId, contentPath, videoPath, cameraPath, gsStoragePath, currentKey;
    private String cachedUrl;
    private String formAliasId;
    private File imageFile, editedImageFile;
    private String fieldLabel;
    private Runnable pendingRunnable;

    private Boolean isSignatureRequired, isWorkflowEnabled;
    private boolean isEdit, imageAvailable, isNew, isUploadDone, fromNotification, hasSubmitted, isReceivedForm;
    private Uri cameraUri;
    private String draftStatus;

    public DayViewFeed dayViewFeed;

    private String editedResponseKey, editedFormTimestamp, formKey, editedFormResponse;
    private boolean isEditMode, isDirty, allowMultiple, isDetached, isLoading, uploadStarted;
    private String lastVideoName;
    private String currentSection;

    private Boolean isAttachmentForm, shouldUpload, canShare, canSave;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaPickerEvent(MediaPickerEvent mediaPickerEvent) {
        LogInstrumentation.d("mediaPickerEvent", "event CALLED");
        handleGalleryImages(mediaPickerEvent.getUriList(), mediaPickerEvent.getBitmapList(), mediaPickerEvent.isSingleImage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQRScanned(QRScannedEvent event) {
        sendResponseValue(event.getScannedQrString());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        LogInstrumentation.d("formview.txt", "onrestore " + state);
        // Only a Bundle written by onSaveInstanceState is restored. Any other state goes straight
        // to the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            editedImageFile = (File) bundle.getSerializable("editedFile");
            imageFile = (File) bundle.getSerializable("cameraFile");
            contentPath = bundle.getString("imgResponseStr");
            // Bundle.getBoolean returns false when the key is missing, so an absent flag restores
            // as false rather than null.
            isSignatureRequired = bundle.getBoolean("isSignatureRequired");
            editedFormTimestamp = bundle.getString("editedFormTimestamp");
            formKey = bundle.getString("formKey");
            fieldLabel = bundle.getString("signatureStr");
            startTime = bundle.getLong("pageOpenedTime");
            isEdit = bundle.getBoolean("isEdit");
            isEditMode = bundle.getBoolean("mIsEdit");
            isNew = bundle.getBoolean("isNew");
            fromNotification = bundle.getBoolean("isFromNotification");
            gsStoragePath = bundle.getString("GSstoragePath");
            contentStoragePath = bundle.getString("mGSContentStoragePath");
            videoPath = bundle.getString("recordedFilePath");
            currentKey = bundle.getString("videoResponseId");
            contentResponseId = bundle.getString("mContentResponseId");
            hasSubmitted = bundle.getBoolean("isStrictPreview", false);
            isReceivedForm = bundle.getBoolean("isReceivedForm", false);
            isWorkflowEnabled = bundle.getBoolean("isWorkflowEnabled", false);

            LogInstrumentation.d("isStrictPreview", hasSubmitted + "");
            formSource = bundle.getString("userId");
            responseMap2 = (HashMap) bundle.getSerializable("videoResposeStrMap");
            // The attachment map is not in the Bundle. It comes back from preferences, where
            // onSaveInstanceState wrote it as JSON. A missing entry gives an empty string, which
            // Gson turns into null, so attachmentMap can be null after a restore.
            String mContentResponseStrMap2 = PreferenceUtils.getString(getContext(), "KNOW_FORM", "mContentResponseStrMap", "");
            TypeToken<HashMap<String, String>> token2 = new TypeToken<HashMap<String, String>>() {
            };
            Gson gson2 = new Gson();
            attachmentMap = GsonInstrumentation.fromJson(gson2, mContentResponseStrMap2, token2.getType());
            if (attachmentMap != null) {
                LogInstrumentation.d("mContentResponseStrMap", attachmentMap.size() + "");
            } else {
                LogInstrumentation.d("mContentResponseStrMap", "null");
            }
            lastVideoName = bundle.getString("qrResponseStr");
            editedResponseKey = bundle.getString("mFormResponseKey");
            // Upload defaults to true when the flag was never saved.
            shouldUpload = bundle.getBoolean("isShouldUpload", true);
            responseMap = (HashMap) bundle.getSerializable("recentFormResponse");
            editedFormResponse = bundle.getString("editedFormResponse");

            formAliasId = bundle.getString("formAliasId", "");
            // A restored form is treated as having unsaved changes.
            isDirty = true;
            restoreFormState();
            // The superclass state was nested under "super_state" and must be unwrapped before it
            // is passed up. Passing the outer Bundle to the superclass instead would not match the
            // type the superclass saved.
            state = bundle.getParcelable("super_state");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Sends the response back to an earlier sender. When more than one section has a known sender,
     * the user must pick a section. Otherwise a plain remark dialog is shown.
     */
    public void onReturnClicked() {
        ArrayList<FormSection> formSectionslist = new ArrayList<FormSection>();

        if (formMap != null && formResponseMap != null) {
            if (formMap.containsKey("questions") && formMap.get("questions") instanceof HashMap) {
                HashMap question = (HashMap) formMap.get("questions");
                if (question != null && question.containsKey("sections") && question.get("sections") instanceof HashMap) {
                    HashMap sections = (HashMap) question.get("sections");
                    if (sections != null) {
                        // Sections are gathered from formMap's questions → sections map. Entries
                        // that parseFormSection cannot parse are dropped.
                        for (Iterator iterator = sections.keySet().iterator(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            FormSection parsedSection = parseFormSection(key, sections);

                            if (parsedSection != null) formSectionslist.add(parsedSection);

                        }
                    }
                }
            }
            // Each section takes its sender's name and id from responses[sectionId].sender. A
            // section with no response map is marked "invalid" and removed below. A section whose
            // response has no sender is kept with whatever user id it already holds.
            if ((formSectionslist.size() > 0) && formResponseMap.containsKey("responses") && formResponseMap.get("responses") instanceof HashMap) {
                HashMap responses = (HashMap) formResponseMap.get("responses");
                for (FormSection sectionMeta : formSectionslist) {
                    if (responses.containsKey(sectionMeta.getSectionId()) && responses.get(sectionMeta.getSectionId()) instanceof HashMap) {
                        HashMap sectionResponses = (HashMap) responses.get(sectionMeta.getSectionId());
                        if (sectionResponses != null && sectionResponses.containsKey("sender") && sectionResponses.get("sender") instanceof HashMap) {
                            HashMap senderResponse = (HashMap) sectionResponses.get("sender");
                            if (senderResponse != null && senderResponse.get("userName") != null && senderResponse.get("userName") instanceof String) {
                                sectionMeta.setUserName((String) senderResponse.get("userName"));
                            }
                            if (senderResponse != null && senderResponse.get("userId") != null && senderResponse.get("userId") instanceof String) {
                                sectionMeta.setUserId((String) senderResponse.get("userId"));
                            }
                        }
                    } else {
                        sectionMeta.setUserId("invalid");
                    }
                }
            }
        }

        // The Iterator's remove method is used so the list can shrink while it is walked.
        for (Iterator<FormSection> iterator = formSectionslist.iterator(); iterator.hasNext(); ) {
            FormSection currentsec = iterator.next();
            if (currentsec.getUserId().equals("invalid")) {
                iterator.remove();
            }
        }

        if (formSectionslist.size() > 1) {
            // Sections are sorted by descending order, so the latest section is listed first. For
            // example, orders 1, 3, 2 become 3, 2, 1.
            Collections.sort(formSectionslist, new Comparator<FormSection>() {
                @Override
                public int compare(FormSection formSection, FormSection t1) {
                    if (formSection.getOrder() < t1.getOrder()) return 1;
                    else if (formSection.getOrder() > t1.getOrder()) return -1;
                    else return 0;
                }
            });

            DialogUtils.showSectionRemarkDialog(getContext(), StringIds.returnFormTitle, StringIds.returnFormSubtitle, getResources().getString(StringIds.returnFormHint), getResources().getString(StringIds.returnFormOk), getResources().getString(StringIds.returnFormCancel), true, true, formSectionslist, new DialogUtils.SectionRemarkListener() {
                FormSection formSection2;

                @Override
                public void onCancelClicked() {
                }

                @Override
                public void onOkClicked(String input) {
                    LogInstrumentation.d("Edit_remark", input);
                    // A section must be chosen before the remark is sent. Without one, the dialog
                    // only shows a toast.
                    if (formSection2 == null) {
                        showToast("Select user");
                        return;
                    }
                    // An empty or blank remark is refused. The return is sent and the form is
                    // marked returned only when text is present.
                    if (input != null && !input.trim().isEmpty()) {


                        FormViewHelper.sendReturnRemark(getContext(), FormView.getFormKey(FormView.this), FormView.getResponseId(FormView.this), input, FormView.getShareMessage(FormView.this), formSection2);
                        FormViewHelper.markReturned(getContext(), FormView.getFormKey(FormView.this), Helper.getUser(getContext()).getUserId(), FormView.getResponseId(FormView.this));
                        getFormViewHelper().updateReturnStatus(getContext(), FormView.getFormKey(FormView.this), FormView.getResponseId(FormView.this), FormView.isUploadInProgress(FormView.this), FormView.isReady(FormView.this), FormView.getPdfFileName(FormView.this), dayViewFeed);

                        // The view closes only after the remark, the returned mark and the status
                        // update have all been issued.
                        FormView.this.onBackPressed();
                    } else {
                        showToast(getResources().getString(StringIds.remarkRequired));
                    }

                }

                @Override
                public void onSectionClicked(FormSection formSection) {
                    this.formSection2 = formSection;

                }
            });
        } else {


            DialogUtils.showRemarkDialog(getContext(), StringIds.returnFormTitle, StringIds.returnFormSubtitle, getResources().getString(StringIds.returnFormHint), getResources().getString(StringIds.returnFormOk), getResources().getString(StringIds.returnFormCancel), true, true, new DialogUtils.RemarkListener() {
                @Override
                public void onCancelClicked() {

                }

                @Override
                public void onOkClicked(String input) {
                    LogInstrumentation.d("Edit_remark", input);
                    if (input != null && !input.trim().isEmpty()) {

                        // With one section or none, no target section is passed to the remark.
                        FormViewHelper.sendReturnRemark(getContext(), FormView.getFormKey(FormView.this), FormView.getResponseId(FormView.this), input, FormView.getShareMessage(FormView.this), null);
                        FormViewHelper.markReturned(getContext(), FormView.getFormKey(FormView.this), Helper.getUser(getContext()).getUserId(), FormView.getResponseId(FormView.this));

                        FormView.this.onBackPressed();
                    } else {
                        showToast(getResources().getString(StringIds.remarkRequired));
                    }


                }
            });
        }
    }

    public void onSaveAndSharePdfClicked() {
        getFormJsCall();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saving state also clears the detached flag.
        isDetached = false;

        Bundle bundle = new Bundle();
        // The last input answer is sent before state is captured, so it is not lost if the
        // activity is recreated.
        submitLastInputFieldResponse();
        bundle.putParcelable("super_state", super.onSaveInstanceState());
        bundle.putSerializable("editedFile", editedImageFile);
        bundle.putSerializable("cameraFile", imageFile);
        bundle.putString("imgResponseStr", contentPath);
        // isSignatureRequired and isWorkflowEnabled are Boolean fields. putBoolean unboxes them,
        // which throws on null, so both must be set before state is saved. The same applies to
        // shouldUpload below.
        bundle.putBoolean("isSignatureRequired", isSignatureRequired);
        bundle.putString("editedFormTimestamp", editedFormTimestamp);
        bundle.putString("formKey", formKey);
        bundle.putString("signatureStr", fieldLabel);
        bundle.putLong("pageOpenedTime", startTime);
        bundle.putBoolean("isEdit", isEdit);
        bundle.putBoolean("mIsEdit", isEditMode);
        bundle.putBoolean("isNew", isNew);
        bundle.putBoolean("isFromNotification", fromNotification);
        bundle.putString("GSstoragePath", gsStoragePath);
        bundle.putString("recordedFilePath", videoPath);
        bundle.putString("videoResponseId", currentKey);
        bundle.putSerializable("videoResposeStrMap", responseMap2);
        bundle.putString("qrResponseStr", lastVideoName);
        bundle.putString("mFormResponseKey", editedResponseKey);
        bundle.putString("mGSContentStoragePath", contentStoragePath);
        bundle.putString("mContentResponseId", contentResponseId);
        bundle.putBoolean("isStrictPreview", hasSubmitted);
        bundle.putBoolean("isReceivedForm", isReceivedForm);
        bundle.putBoolean("isWorkflowEnabled", isWorkflowEnabled);
        bundle.putString("userId", formSource);
        bundle.putString("formAliasId", formAliasId);
        // attachmentMap must be non-null here, because its size is read before it is written out.
        LogInstrumentation.d("mContentResponseStrMap", "before " + attachmentMap.size());
        Gson gson = new Gson();
        // The attachment map goes to preferences instead of the Bundle. onRestoreInstanceState
        // reads it back under the same "KNOW_FORM"/"mContentResponseStrMap" key.
        String json = GsonInstrumentation.toJson(gson, FormView.this.attachmentMap);
        PreferenceUtils.putString(getContext(), "KNOW_FORM", "mContentResponseStrMap", json);

        bundle.putBoolean("isShouldUpload", shouldUpload);
        LogInstrumentation.d("bundleSize", bundle.size() + "");
        if (contentPath != null)
            LogInstrumentation.d("bundleSize", "imageResSize" + contentPath.length());


        return bundle;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProgress(UploadProgressEvent uploadProgressEvent) {
        // On a cancelled upload, the progress bar reference is dropped and any open progress
        // dialog is dismissed. Otherwise the dialog shows the current percentage, with a
        // video-specific message when the upload is a video.
        if (uploadProgressEvent.isCancelled()) {
            if (progressBar2 != null) {
                progressBar2 = null;
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        } else {
            showProgressDialog((int) uploadProgressEvent.getProgress(), uploadProgressEvent.isVideo() ? "Please wait\nUploading the video" : "Please wait \nUploading the file", uploadProgressEvent.isFailed(), uploadProgressEvent.isVideo());
            LogInstrumentation.d("onEvent", uploadProgressEvent.isVideo() + "");

        }
    }

    /**
     * Asks before leaving an unsubmitted form. No dialog is shown while the activity is finishing,
     * and any exception while it is built is swallowed.
     */
    public void promptConfirmCloseDialog() {
        try {
            if (!getAppCompactActivity().isFinishing()) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                View formExitLayout2 = LayoutInflater.from(getContext()).inflate(LayoutIds.dialogFormExit, null);

                TextView title2 = (TextView) formExitLayout2.findViewById(ViewIds.exitDialogTitle);
                title2.setText("You have not submitted this form");

                TextView closeWithoutSaving2 = (TextView) formExitLayout2.findViewById(ViewIds.exitDialogDoNotSubmit);
                closeWithoutSaving2.setText("Do not submit");
                TextView submitForm2 = (TextView) formExitLayout2.findViewById(ViewIds.exitDialogSubmit);
                // The submit option is hidden, so only "Do not submit" and "Back" can be chosen
                // from this dialog.
                submitForm2.setVisibility(GONE);
                TextView back2 = (TextView) formExitLayout2.findViewById(ViewIds.exitDialogBack);
                back2.setText("Back");
                builder2.setView(formExitLayout2);
                final AlertDialog alertDialog2 = builder2.create();
                if (alertDialog2 != null && alertDialog2.getWindow() != null) {
                    // The dialog cannot be dismissed by tapping outside it or pressing back, so
                    // one of the buttons must be used to close it.
                    alertDialog2.setCancelable(false);
                    alertDialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // requestFeature must be called before the dialog's content is created, so it
                    // comes before show().
                    alertDialog2.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                    submitForm2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.log("FormView", getSubmitTime(FormView.this) + "");
                            alertDialog2.dismiss();
                            getActivityForView(FormView.this).setResult(Activity.RESULT_OK);
                            getActivityForView(FormView.this).finish();
                        }
                    });
                    closeWithoutSaving2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog2.dismiss();
                            // The close is logged before the form is marked not submitted.
                            FormAnalytics.logFormClosed(getContext(), getFormKey(FormView.this), getResponseId(FormView.this), getIssueTaskId(FormView.this), getFormId(FormView.this), true);
                            String closedFormKey = getFormKey(FormView.this);
                            // The not-submitted mark is written only when there is a form key to
                            // write it under.
                            if (closedFormKey != null && !closedFormKey.isEmpty()) {
                                getFormViewHelper().markNotSubmitted(getContext(), getFormKey(FormView.this), getSubmitTime(FormView.this), getResponseId(FormView.this), getShareMessage(FormView.this));
                            } else {
                                AppLog.log("formview.txt", "formKey null or empty");
                            }
                            // A loaded form returns to the forms list through the listener when
                            // one is set. Otherwise, or when the form never loaded, the activity
                            // simply finishes.
                            if (isFormLoaded(FormView.this)) {
                                FormViewListener listener = getListener(FormView.this);
                                if (listener != null)
                                    listener.openFormsListPage();
                                else getActivityForView(FormView.this).finish();
                            } else {
                                getActivityForView(FormView.this).finish();
                            }

                        }
                    });
                    back2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog2.dismiss();
                        }
                    });

                    try {
                        // A failure to show the dialog is caught here so the close request does
                        // not crash the view.
                        alertDialog2.show();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }


            }


        } catch (Exception e) {


        }


    }
}

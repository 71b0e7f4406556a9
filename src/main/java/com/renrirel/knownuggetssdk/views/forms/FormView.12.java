package com.renrirel.knownuggetssdk.views.forms;

import helper.FormViewHelper;

import resources.StringIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import bolts.Continuation;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.activities.form.FormPdfShareActivity;
import com.renrirel.knownuggetssdk.activities.taskdetailnew.TaskDetailNewActivity;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.DialogUtils;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import bolts.Task;

/**
 * Hosts a form page in a web view. Page events arrive through FormJavaScriptInterface and update
 * the fields below.
 */
@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {
    public static HashMap hashMap;
    private String selectedLocation;
    private String formId;
    private Uri selectedFileUri;
    private String userId;
    private HashMap imageResponseMap;
    private HashMap videoResponseMap;
    private long imageLimit;
    private HashMap fileResponseMap;
    private HashMap contactResponseMap;
    private boolean rejected;
    private Toolbar toolbar;
    private boolean edited;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private TextView formTitle;
    private TextView formSubtitle;
    private TextView formStatus;
    private boolean loaded;
    private boolean submitted;
    private boolean uploadInProgress;
    private Uri cameraUri;
    private String cameraPath;
    private StorageReference storageReference;
    private String imageResponseJson;
    private Boolean locationEnabled;
    private Boolean workflowEnabled;
    private boolean openedFromResponse;
    private Boolean captureLocation;
    private Boolean shareEnabled;
    private Boolean editEnabled;
    private Boolean sending;
    private String responseId;
    private HashMap currentUser;
    private String contactJson;
    private boolean viewRestored;
    private String initiatorId;
    private double latitude;
    private String qrResponseJson;
    private String videoKey;
    private String mediaKey;
    private HashMap formData;
    private String shareMessage;
    private boolean recording;
    private boolean downloading;
    private ArrayList fileList;
    private boolean pendingReset;
    private String formKey;
    private String pickerKey;
    private boolean uploading;
    private boolean locationPending;
    private String pdfFileName;
    private String formName;
    FormShareEvent formShareEvent;

    // Bridge exposed to the form page loaded in the web view.
    @Instrumented
    public class FormJavaScriptInterface {
        private Context context;

        // Pass context when creating JavaScript Interface
        public FormJavaScriptInterface(Context context) {
            this.context = context;

        }

        /**
         * Static accessor so code outside the inner class can read the context this bridge was
         * built with.
         */
        static Context getInterfaceContext(FormJavaScriptInterface formInterface) {
            return formInterface.context;
        }

        static void callShowUnavailableDialog(FormJavaScriptInterface formInterface) {
            formInterface.showUnavailableDialog();
        }

        /**
         * Always posted to the UI thread, because it can be reached from a task continuation on
         * another thread.
         */
        private void showUnavailableDialog() {
            getActivityForView(FormView.this).runOnUiThread(() ->{
                DialogUtils.showAlertDialog(getContext(), "This content is not available", "The task you have selected is no longer available", false, true, new DialogUtils.DialogCallback() {
                    @Override
                    public void onCancelClicked() {

                    }

                    @Override
                    public void onOkClicked() {

                    }
                });
            });
        }

        @JavascriptInterface
        public void openFormResponse(String type){
            AppLog.logToFile("formview.txt", "open form message "+type);
            Gson gson = new Gson();
            // The message is parsed into a plain HashMap, so a missing key gives null rather than
            // an error.
            HashMap json = gson.fromJson(type, new HashMap().getClass());
            String action = (String) json.get("responseId");
            String triggeredBy = (String) json.get("initiatorId");
            setFormName2(FormView.this, action);
            setShareMessage(FormView.this, triggeredBy);
            // Loading is marked true before the fetch is queued on the UI thread.
            setLoading(FormView.this, true);
            getActivityForView(FormView.this).runOnUiThread(() ->{
                fetchFormAfterCapture(FormView.this);
            });

        }

        @JavascriptInterface
        public void captureImage(String type){
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The caption is applied before the file name is processed, and both run in
                    // the same UI-thread step.
                    applyCaption(FormView.this,type);
                    callProcessFileName(FormView.this, type);
                }
            });
        }

        @JavascriptInterface
        public void SendMessages(String type){
            AppLog.logToFile("formview.txt", "send message "+type);
            callProcessFileName(FormView.this, type);
            callSetStatus(FormView.this, type);
            // A response is started only when nothing is being sent and the view is ready. This
            // keeps repeated page messages from starting a second response while one is in flight.
            if (!isSending(FormView.this) && isReady(FormView.this)){
                // The location-pending flag is set before the response starts, so it is already in
                // place when the response begins.
                setLocationPending(FormView.this,true);
                FormViewHelper.startFormResponse(context, getFormKey(FormView.this), getResponseId(FormView.this),getShareMessage(FormView.this));
                FormViewHelper.logFormOpened(context, getFormKey(FormView.this), getResponseId(FormView.this));

            }
        }

        @JavascriptInterface
        public void postMessage(String type){
            AppLog.logToFile("formview.txt", "post message");
            callProcessFileName(FormView.this, type);
            callApplyStoredValue(FormView.this, type);
            if (!isSending(FormView.this) && isReady(FormView.this)){
                setLocationPending(FormView.this,true);
                FormViewHelper.startFormResponse(context, getFormKey(FormView.this), getResponseId(FormView.this),getShareMessage(FormView.this));
                FormViewHelper.logFormOpened(context, getFormKey(FormView.this), getResponseId(FormView.this));

            }
        }
        @JavascriptInterface
        public void getFormResponses(final String message){
            getActivityForView(FormView.this).runOnUiThread(() -> {
                Toast.makeText(context, message,Toast.LENGTH_SHORT).show();
            });
        }

        @JavascriptInterface
        public void openTask(String id){
            LogInstrumentation.d("openTask",""+id);
            // Null or empty ids are ignored, so no lookup and no dialog happen for them.
            if (id != null && !id.isEmpty()){
                Helper.getNugget(getContext(),id,"tasks")
                        .continueWith(new Continuation<Nugget, Object>() {
                            @Override
                            public Object then(Task<Nugget> task) {
                                // A faulted task and a missing nugget both lead to the same "not
                                // available" dialog.
                                if (task.isFaulted() && task.isComplete()){
                                    showUnavailableDialog();
                                }else {
                                    Nugget nugget = task.getResult();
                                    if (nugget != null) {
                                        Bundle bundle = new Bundle();
                                        // The nugget travels to the task detail screen as a
                                        // Serializable under the key "nugget".
                                        bundle.putSerializable("nugget", nugget);
                                        context.startActivity(new Intent(context,
                                                TaskDetailNewActivity.class).putExtras(bundle));
                                    } else {
                                        showUnavailableDialog();
                                    }
                                }
                                return null;
                            }
                        });
            }
        }

        @JavascriptInterface
        public  void QRScanner(String qrSections){
            callProcessFileName(FormView.this, qrSections);
            Gson gson = GsonWrapper.getGson();
            FormUserResponse userResponse = gson.fromJson(qrSections,FormUserResponse.class);
            setSubmitUrl(FormView.this,qrSections);
                    getActivityForView(FormView.this).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callStopAutoSave(FormView.this);
            }
        });
        }

        @JavascriptInterface
        public void makePDF(String url){
            getActivityForView(FormView.this).runOnUiThread(() -> {
                callHideLoading(FormView.this);
            });
        }
        @JavascriptInterface
        public void submitButton(String json){
            LogInstrumentation.d("submitButton",""+json);
        // Posted to the web view so the helper calls run on the UI thread. Pending state is reset
        // before anything is submitted.
        getWebView(FormView.this).post(new Runnable() {
            @Override
            public void run() {
                callResetPendingState(FormView.this);
                // With workflow on, the share request is sent first and submission uses the real
                // response id. With workflow off, submission gets an empty response id. In both
                // cases, a restored view also gets its status updated to "edited".
                if (getWorkFlow(FormView.this)) {
                    getFormViewHelper().sendShareRequest(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this), getResponseId(FormView.this));
                    getFormViewHelper().completeSubmission(getContext(), getFormKey(FormView.this), getResponseId(FormView.this),isUploadInProgress(FormView.this) , isReady(FormView.this), getPdfFileName(FormView.this), FormView.this.dayViewFeed);
                    if (isViewRestored(FormView.this)){
                        getFormViewHelper().updateResponseStatus(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this),getResponseId(FormView.this),getPickerKey(FormView.this),"edited");
                    }
                }else {
                    getFormViewHelper().completeSubmission(getContext(), getFormKey(FormView.this), "",isUploadInProgress(FormView.this) , isReady(FormView.this), getPdfFileName(FormView.this),FormView.this.dayViewFeed);
                    if (isViewRestored(FormView.this)) {
                        getFormViewHelper().updateResponseStatus(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this), getResponseId(FormView.this), getPickerKey(FormView.this), "edited");
                    }

                }
            }
        });
        }

        @JavascriptInterface
        public void getLastResponseEdit(String json){
            AppLog.logToFile("formview.txt", "last response message");
            callProcessFileName(FormView.this, json);
            callApplyStoredValue(FormView.this, json);

        }

        @JavascriptInterface
        public void isValid(boolean isValid) {
            // Only a true result is acted on; false is ignored.
            if (isValid){
                handleValidForm(FormView.this);
            }
        }

        @JavascriptInterface
        public void rejectForm(String message){
            LogInstrumentation.d("wvCallback reject",""+message);
            getWebView(FormView.this).post(new Runnable() {
                public void run() {
                    // The form flag is set before the message is parsed, so it holds even when the
                    // message has no share request. The share request and submission go out only
                    // when the message has a share request and workflow is enabled.
                    applyFormFlag(FormView.this,true);
                    Gson gson = GsonWrapper.getGson();
                    FormUserResponse submitUserResponse=gson.fromJson(message,FormUserResponse.class);
                    if (submitUserResponse !=null) {
                        if (submitUserResponse.getShareRequest() != null) {
                            if (getWorkFlow(FormView.this)) {
                                getFormViewHelper().sendShareRequest(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this), getResponseId(FormView.this));
                                getFormViewHelper().completeSubmission(getContext(), getFormKey(FormView.this), getResponseId(FormView.this), isUploadInProgress(FormView.this), isReady(FormView.this), getPdfFileName(FormView.this),FormView.this.dayViewFeed);
                            }
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void pickContact(String json) {
            LogInstrumentation.d("wvCallback pickcontact", "" + json);
            setFormTitle(FormView.this, json);
            Gson gson = GsonWrapper.getGson();
            FormUserResponse formUserResponse = gson.fromJson(getMediaType(FormView.this), FormUserResponse.class);
            // A multi-select response resets state. Otherwise the user and group lists are
            // filtered and applied together.
            if (formUserResponse.isMulti()) {
                resetState(FormView.this);
            } else {
                ArrayList<String> filteredImages = filterResponseList(FormView.this, formUserResponse.getUsers());
                ArrayList<String> filteredGroups = callFilterResponses(FormView.this, formUserResponse.getGroups());
                updateImageLists(FormView.this, filteredImages, filteredGroups);
            }

        }

        @JavascriptInterface
        public void uploadImage(String json){
            callProcessFileName(FormView.this, json);
            setImageKey(FormView.this, json);
            Gson gson = GsonWrapper.getGson();
            FormUserResponse userImageResponse = gson.fromJson(getContentPath(FormView.this), FormUserResponse.class);
            // The JSON is stored under the response id only when location is enabled. The limit is
            // still read whenever the response parses.
            if (getLocationEnabled(FormView.this) ) {
                getFileMap(FormView.this).put(userImageResponse.getId(), json);
                setMediaKey(FormView.this, userImageResponse.getId());
            }
            if (userImageResponse != null) {
                setLastSubmitTime(FormView.this,userImageResponse.getLimit());
                LogInstrumentation.d("imageLimit","upload "+getLastSavedTime(FormView.this));
            }
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (userImageResponse.isRestrictImagePicker()) {
                        callShowProgressStep(FormView.this, 1);
                    } else {
                        callRefreshAutoSave(FormView.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void otherFileUpload(String json){
            // Without a network connection the call returns before any state changes.
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                showToast(StringIds.noInternetConnection);
                return;
            }
            // Any recording or upload flag left over is cleared before a new pick starts.
            if (isRecording(FormView.this)){
                setRecording(FormView.this,false);
            }
            if (isUploading(FormView.this)){
                setUploading2(FormView.this,false);
            }
            LogInstrumentation.d("wvCallback otherFil",""+json);
            callProcessFileName(FormView.this, json);

            Gson gson = GsonWrapper.getGson();
            FormUserResponse userImageResponse = gson.fromJson(json, FormUserResponse.class);
            // The raw JSON is kept under the field id, and the media key remembers which field the
            // picked file belongs to. Together they let the result of request code 28 be matched
            // back to that field.
            getFileMap(FormView.this).put(userImageResponse.getId(), json);
            setMediaKey(FormView.this, userImageResponse.getId());

            Intent chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Single selection, any MIME type, through the system document picker.
            chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            chooseFile.setType("*/*");

            getActivityForView(FormView.this).startActivityForResult(chooseFile, 28);
        }

        @JavascriptInterface
        public void otherFilePreview(String json){
            LogInstrumentation.d("wvC otherFilePreview", json);
            Gson gson = GsonWrapper.getGson();
            FormUserResponse userImageResponse = gson.fromJson(json,FormUserResponse.class);
            Uri previewUri = Uri.parse(userImageResponse.getUrl());
            String scheme = previewUri.getScheme();
            // Only http and https URLs are opened. Other schemes, or a URL with no scheme, are
            // silently ignored.
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, previewUri);
            // CATEGORY_BROWSABLE limits the intent to activities that accept browser-style links.
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            getActivityForView(FormView.this).startActivity(browserIntent);
        }
        @JavascriptInterface
        public void imagePreview(String json){
            LogInstrumentation.d("imagePreview", json+"");
            Gson gson = GsonWrapper.getGson();
            FormUserResponse formUserResponse =gson.fromJson(json, FormUserResponse.class);

            ArrayList<String> images = formUserResponse.getImages();
            ArrayList<String> imageUrlLists = new ArrayList<>();
            for (String imageUrl : images) {
                LogInstrumentation.d("imageUrl", imageUrl + "");
                imageUrlLists.add(imageUrl);
            }
            // The preview opens only when there is at least one image. The start index is passed
            // through unchanged.
            if (imageUrlLists.size() > 0){
                processSelectedList(FormView.this, imageUrlLists, formUserResponse.getStartIndex());
            }
        }

        @JavascriptInterface
        public void uploadVideo(String json){
            // Same gating as otherFileUpload: the network check comes first, then stale flags are
            // cleared. The JSON is kept in the response map under the field id.
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                showToast(StringIds.noInternetConnection);
                return;
            }
            if (isUploading(FormView.this)){
                setUploading2(FormView.this,false);
            }
            if (isRecording(FormView.this)){
                setRecording(FormView.this,false);
            }
            callProcessFileName(FormView.this, json);
            Gson gson = GsonWrapper.getGson();
            FormUserResponse userImageResponse = gson.fromJson(json, FormUserResponse.class);
            getResponseMap(FormView.this).put(userImageResponse.getId(), json);
            setVideoKey(FormView.this, userImageResponse.getId());
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A restricted picker moves the progress to step 1; otherwise the cache is
                    // cleared.
                    if (userImageResponse.isRestrictImagePicker()) {
                        updateProgress(FormView.this, 1);
                    } else {
                        callClearCache(FormView.this);
                    }
                }
            });

        }

        @JavascriptInterface
        public void previewVideo(String json){
            callProcessFileName(FormView.this, json);
            Gson gson = GsonWrapper.getGson();
            FormUserResponse userImageResponse = gson.fromJson(json, FormUserResponse.class);
            // A non-empty URL is used directly. Otherwise the storage path is URL-decoded and
            // resolved asynchronously, and a toast shows meanwhile. For example, "a%2Fb.mp4"
            // decodes to "a/b.mp4".
            if(userImageResponse.getUrl() != null && !userImageResponse.getUrl().isEmpty()) {
                setCustomTitle(FormView.this, userImageResponse.getUrl());
            } else {
                try {
                    showToast(String.format(Locale.getDefault(), "%s %s", getContext().getString(StringIds.previewVideoTitle), getContext().getString(StringIds.previewVideoMessage)));
                    getFormRequest(FormView.this, URLDecoder.decode(userImageResponse.getGsPath(), "UTF-8")).continueWith(task -> handleVideoResult(task));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        private Object handleVideoResult(Task<String> task) {
            // A faulted task, an unsuccessful task and an empty result all show the same failure
            // toast.
            if(task.isFaulted() || !task.isSuccessful() || task.getResult().isEmpty()){
                showToast("Failed to load video");
            } else {
                setCustomTitle(FormView.this, task.getResult());
            }
            return null;
        }

        @JavascriptInterface
        public void htmlPreview(String json){
            LogInstrumentation.d("htmlpreview", json+"");
            Intent intent = new Intent(getContext(), FormPdfShareActivity.class);
            // The preview data is handed over through FormDataHolder, not through an intent extra.
            // It must be set before the activity starts. The current activity is then finished.
            FormDataHolder.setFormPreviewData(json);
            getContext().startActivity(intent);
            ((Activity)getContext()).finish();
        }

        @JavascriptInterface
        public void sendToNext(String json){
            LogInstrumentation.d("wvCallback sendToNext",""+json);
            getWebView(FormView.this).post(new Runnable() {
                public void run() {
                    Gson gson = GsonWrapper.getGson();
                    FormUserResponse userResponse = null;
                    userResponse=gson.fromJson(json,FormUserResponse.class);
                    if (userResponse !=null){
                        // Nothing happens unless the message parses and has a section id. The
                        // share request and submission follow only when location capture is off, a
                        // share request is present and workflow is enabled. Loading ends only on
                        // that path.
                        if (userResponse.getSectionId() != null) {
                            callSubmitResponse(FormView.this, userResponse);
                            if (!getCaptureLocation(FormView.this)) {
                                if (userResponse.getShareRequest() != null) {
                                    if (getWorkFlow(FormView.this)) {
                                        getFormViewHelper().sendShareRequest(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this), getResponseId(FormView.this));
                                        getFormViewHelper().completeSubmission(getContext(), getFormKey(FormView.this), getResponseId(FormView.this),
                                                isUploadInProgress(FormView.this), isReady(FormView.this),
                                                getPdfFileName(FormView.this),FormView.this.dayViewFeed);
                                        finishLoading(FormView.this);
                                    }
                                }
                            }
                        }
                    }

                }
            });
        }

        @JavascriptInterface
        public void selectedLocationId(String locationId){
            LogInstrumentation.d("selectedLocationId",""+locationId);
            setSelectedTitle(FormView.this, locationId);

        }

        @JavascriptInterface
        public void pageLoaded(){
            AppLog.logToFile("formview.txt", "pageLoaded");
        }
    }

}

package com.renrirel.knownuggetssdk.views.forms;

import helpers.FormViewHelper;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.common.util.l_2;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.imageAnnotation.ImageAnnotationActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.DialogUtils;
import com.renrirel.knownuggetssdk.utils.FileShareHelper;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.Md5Hasher;
import com.renrirel.knownuggetssdk.utils.NuggetStatusUtils;
import com.renrirel.knownuggetssdk.utils.UserUtils;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import dialogs.ImageDialog;

import picker.MediaPicker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import bolts.Task;
import bolts.TaskCompletionSource;
import bolts.Continuation;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {

    /**
     * This field is static, so the value is shared by all FormView instances.
     */
    public static HashMap divisions;
    private String uploadPath;
    private ProgressBar progressBar;
    private String formName;
    private ImageDialog formImageDialog;
    private String formKey;
    private Uri capturedImageUri;
    private Bitmap capturedBitmap;
    private String lastResponseKey;
    private HashMap cachedFormMap;
    private HashMap fieldMap;
    private HashMap answerMap;
    private String formStatus;
    private HashMap responseMap;
    private boolean formLoaded;
    private boolean submitPending;
    private Handler autoSaveHandler;
    private boolean finishAfterSubmit;
    private Runnable pendingRunnable;
    private Toolbar toolbar;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private File originalImageFile;
    private File editedImageFile;
    private TextView formTitleView;
    private TextView subtitleView;
    private TextView actionText;
    private CardView cardView;
    private boolean isReceivedForm;
    private boolean isNew;
    private boolean isEdit;
    private AlertDialog alertDialog;
    private FormViewListener formListener;
    private String uploadUrl;
    private String contentResponseId;
    private StorageReference lastUploadRef;
    private String questionKey;
    private Boolean canShare;
    private Boolean captureLocation;
    private Boolean isArrayResponse;
    private Boolean isSingleSubmission;
    private String responseId;
    private String locationId;
    private String currentQuestionType;
    private String currentQuestionId;
    private boolean openedFromResponse;
    private long lastSaveTime;
    private String contentStoragePath;
    private double longitude;
    private String formSource;
    private String formAction;
    private String auditGroupId;
    private HashMap attachmentMap;
    private String draftKey;
    private boolean arrayUploadReady;
    private boolean isCameraOpen;
    private boolean isAnnotating;
    private Timer refreshTimer;
    private HashMap questionResponses;
    private ArrayList pendingResponses;
    private String pendingQuestionId;
    private boolean isDraft;
    private boolean isDirty;
    private String editStatus;
    private boolean isUploadDone;
    private String draftStatus;
    private String draftLabel;
    private String editedResponseKey;
    FormShareEvent shareEvent;
    FormShareEvent formShareEvent;
    private boolean isContactPicking;
    private Long autoSaveTimer;

    public interface FormViewListener {

        void onSubmitted(long nuggetId, String nuggetKey);

        void openFormsListPage();

        void onShareClicked();

    }

    /**
     * The single enum constant gives one process-wide holder of bitmaps keyed by their Uri, shared
     * by every FormView.
     */
    public enum FormViewBitMapHolder {
        INSTANCE;

        private HashMap<Uri, Bitmap> tempBitmaps = new HashMap<>();

        /**
         * This sets the map to null rather than emptying it. getTempBitmap then returns null until
         * setTempBitmap is called again.
         */
        public static void clearBitmap(){
            FormViewBitMapHolder.INSTANCE.tempBitmaps = null;
        }

        public static HashMap<Uri,Bitmap> getTempBitmap(){
            return FormViewBitMapHolder.INSTANCE.tempBitmaps;
        }

        public static void setTempBitmap(HashMap<Uri,Bitmap> bitmapList){
            FormViewBitMapHolder.INSTANCE.tempBitmaps = bitmapList;
        }
    }

    // Always reads know_form.html from the assets, whatever name is passed.
    private String readKnowFormAsset(String assetName) {
        BufferedReader reader = null;
        try {
            StringBuilder builder = new StringBuilder();
            InputStream stream = getContext().getAssets().open("know_form.html");
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            boolean isFirstLine = true;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with '\n' and no newline is added at the end, so "a\nb\n" in
                // the file gives "a\nb".
                if (isFirstLine) {
                    isFirstLine = false;
                } else {
                    builder.append('\n');
                }
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException ex) {
            LogInstrumentation.e("formview.txt", "Error opening asset know_form.html");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    LogInstrumentation.e("formview.txt", "Error closing asset know_form.html");
                }
            }
        }
        // This is reached only when opening or reading the asset fails. Callers get an empty
        // string instead of an exception.
        return "";
    }

    static ArrayList getPendingResponses(FormView view) {
        return view.pendingResponses;
    }

    static void setCameraOpen(FormView view, boolean cameraOpen) {
        view.isCameraOpen = cameraOpen;
    }

    static ArrayList callToResponseList(FormView view, ArrayList list) {
        return view.toResponseList(list);
    }

    /**
     * This marks the form nugget as submitted and then leaves the form.
     */
    private void onSubmitSuccess() {
        Nugget nugget = new Nugget();
        nugget.setKey(formKey);
        nugget.setClassificationType("forms");
        nugget.setType("forms");
        NuggetStatusUtils.updateStatus(getContext(), nugget, "toast", getContext().getString(StringIds.formSubmittedMessage), "submitted", new NuggetStatusUtils.OkListener() {
            @Override
            public void onOkClicked() {}
        });
        // In both the finish-after-submit case and the received-form case, the hosting activity
        // finishes with RESULT_OK (-1). In every other case, back navigation is used. If there is
        // no activity, nothing is closed.
        if (finishAfterSubmit) {
            if (getAppCompactActivity() != null) {
                getAppCompactActivity().setResult(-1);
                getAppCompactActivity().finish();
            }
        } else if (isReceivedForm) {
            if (getAppCompactActivity() != null) {
                getAppCompactActivity().setResult(-1);
                getAppCompactActivity().finish();
            }
        } else {
            onBackPressed();
        }
    }

    private void uploadImageArray(ArrayList uris, ArrayList bitmaps, String questionId, String mediaType, String extension) {
        // This copies the incoming list, so clearing pendingResponses below leaves the caller's
        // uris list untouched.
        pendingResponses = new ArrayList<>(uris);
        pendingQuestionId = questionId;
        LogInstrumentation.d("formview.txt", pendingQuestionId + " " + pendingResponses.size());
        // The first call only records the selection; the conversion runs from the next call on.
        if (!arrayUploadReady) {
            arrayUploadReady = true;
            LogInstrumentation.d("formview.txt", "submitArrayOfResponse return");
            LogInstrumentation.d("formview.txt", pendingQuestionId + " " + pendingResponses.size());
            return;
        }
        // pendingResponses is emptied as soon as the conversion starts. Anything reading it
        // afterwards sees an empty list until the next selection is recorded.
        pendingResponses.clear();
        // The bitmaps are turned into base64 off the UI thread. The continuation runs on the UI
        // thread so it can hide the progress bar, show toasts and reach the WebView.
        Task.call(new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                return FormViewHelper.toBase64List(FormView.this.getContext(), bitmaps);
            }
        }).continueWithOn(new Continuation() {
            @Override
            public Object then(Task task) {
                FormView.hideProgress(FormView.this);
                // A cancelled task, a faulted task and a null result all end in the same error
                // toast. The progress bar is hidden before any of these outcomes.
                if (!task.isCancelled() && !task.isFaulted()) {
                    if (task.getResult() != null) {
                        FormView.applyImageResponsesFor(FormView.this, uris, bitmaps, (ArrayList) task.getResult(), questionId, mediaType, extension);
                    } else {
                        FormView.this.showToast(StringIds.errorMessage);
                    }
                } else {
                    FormView.this.showToast(StringIds.errorMessage);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private String toJson(HashMap map) {
        return GsonInstrumentation.toJson(new Gson(), map);
    }

    static String getCurrentQuestionType(FormView view) {
        return view.currentQuestionType;
    }

    static void setResponseId(FormView view, String responseId) {
        view.responseId = responseId;
    }

    static void callResetForm(FormView view) {
        view.resetForm();
    }

    private void showLoadingState() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.setAlpha(0.4f);
        }
        if (actionText != null) {
            actionText.setClickable(false);
        }
        // The form state is refreshed after 5000 ms whether or not loading has finished. Each call
        // creates its own Handler on the current thread's looper, so repeated calls each schedule
        // a separate refresh.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshFormState(FormView.this);
            }
        }, 5000);
    }

    /**
     * This builds one inline JPEG data URL per image, starts an upload for each one, stores the
     * updated response for the question and pushes it to the page. Nothing happens when
     * questionResponses is null or the saved response for questionId cannot be read.
     */
    private void applyImageResponses(ArrayList uris, ArrayList bitmaps, ArrayList base64Images, String questionId, String mediaType, String extension) {
        if (this.questionResponses != null) {
            Gson gson = GsonWrapper.getGson();
            String savedResponse = (String) this.questionResponses.get(questionId);
            FormUserResponse response = (FormUserResponse) (gson == null ? gson.fromJson(savedResponse, FormUserResponse.class)
                    : GsonInstrumentation.fromJson(gson, savedResponse, FormUserResponse.class));
            if (response != null) {
                ArrayList mediaList = new ArrayList<>();
                LogInstrumentation.d("URLSIZZE", "" + uris.size());
                // One media entry is built per uri. base64Images must therefore hold at least as
                // many items as uris, in the same order, and so must bitmaps when it is given.
                for (int index = 0; index < uris.size(); index++) {
                    // Each image gets its own upload reference keyed by its position, so index 2
                    // becomes "2". After the loop, uploadPath, lastUploadRef and uploadUrl hold
                    // the values for the last image only.
                    uploadPath = (lastUploadRef = getUploadReference(response.getId(), mediaType, Integer.toString(index), extension)).l();
                    // The md5 of the storage reference string links the inline data URL in the
                    // response to the upload started below for the same image.
                    String md5 = Md5Hasher.md5(uploadUrl = lastUploadRef.toString());
                    HashMap map = new HashMap<>();
                    map.put("url", "data:image/jpeg;base64," + (String) base64Images.get(index));
                    map.put("mime", "image/jpeg");
                    map.put("md5", md5);
                    mediaList.add(map);
                    if (bitmaps != null && bitmaps.get(index) != null) {
                        // The holder map must be non-null here. clearBitmap sets it to null, so
                        // setTempBitmap has to run again before images are stored.
                        HashMap<Uri, Bitmap> tempBitmap = FormViewBitMapHolder.getTempBitmap();
                        tempBitmap.put((Uri) uris.get(index), (Bitmap) bitmaps.get(index));
                        FormViewBitMapHolder.setTempBitmap(tempBitmap);
                    }
                    uploadMedia(((Uri) uris.get(index)).toString(), false, true, "imageType", ".jpg", md5, uploadUrl);
                }
                response.setResponse(mediaList);
                Gson htmlGson = new GsonBuilder().disableHtmlEscaping().create();
                String responseString;
                if (htmlGson == null) {
                    responseString = htmlGson.toJson(response);
                } else {
                    responseString = GsonInstrumentation.toJson(htmlGson, response);
                }
                LogInstrumentation.d("FormView", "VideoResponse " + responseString);
                HashMap responses = this.questionResponses;
                Gson wrapperGson = GsonWrapper.getGson();
                // The copy kept in questionResponses is written with the wrapper Gson, while the
                // string sent to the page uses the non-escaping Gson.
                responses.put(questionId, wrapperGson == null ? wrapperGson.toJson(response) : GsonInstrumentation.toJson(wrapperGson, response));
                // evaluateJavascript has to run on the WebView's own thread, which is why the call
                // is posted to the WebView.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("javascript:setResponse(" + responseString + ")", null);
                    }
                });
            }
        }
    }

    /**
     * Exceptions from dismiss, for example when the window is already detached, are swallowed.
     */
    private void dismissLoadingDialog() {
        try {
            Dialog dialog = this.alertDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {}
    }

    static String getPendingQuestionId(FormView view) {
        return view.pendingQuestionId;
    }

    static void setAnnotating(FormView view, boolean annotating) {
        view.isAnnotating = annotating;
    }

    static void callHandleMediaOption(FormView view, int option) {
        view.handleMediaOption(option);
    }

    private void showExitDialog() {
        try {
            // The dialog is shown only while the activity is not finishing. The cancel button
            // finishes the activity, and OK only closes the dialog.
            if (!getAppCompactActivity().isFinishing()) {
                DialogUtils.showConfirmDialog(getContext(), StringIds.exitDialogTitle, StringIds.exitDialogMessage, StringIds.exitDialogOk, StringIds.exitDialogCancel, true, true,
                        new DialogUtils.ConfirmListener() {
                    @Override
                    public void onCancelClicked() {
                        try {
                            FormView.getActivityForView(FormView.this).finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onOkClicked() {}
                });
            }
        } catch (Exception e) {}
    }

    /**
     * When annotate is set, only the first image goes to the annotation screen. capturedImageUri
     * and capturedBitmap are kept so the image is still available when that screen returns.
     */
    private void onImagesPicked(ArrayList uris, ArrayList bitmaps, boolean annotate) {
        if (uris != null && !uris.isEmpty() && annotate) {
            Uri uri = (Uri) uris.get(0);
            isAnnotating = true;
            Intent intent = new Intent(getContext(), ImageAnnotationActivity.class);
            intent.putExtra("image_uri", uri);
            intent.putExtra("is_gallery_img", true);
            originalImageFile = new File(uri.toString());
            capturedImageUri = uri;
            capturedBitmap = (Bitmap) bitmaps.get(0);
            intent.putExtra("edited_image_path", Uri.fromFile(editedImageFile = FileShareHelper.createFile(getContext(), "Submit Form")).getPath());
            getAppCompactActivity().startActivityForResult(intent, 106);
        } else if (uris != null && uris.size() > 0) {
            // isArrayResponse is a Boolean, so unboxing it throws if it was never set.
            if (isArrayResponse) {
                LogInstrumentation.d("formview.txt", "1 on media selected");
                uploadImageArray(new ArrayList<>(uris), bitmaps, currentQuestionId, "imageType", ".jpg");
            } else {
                LogInstrumentation.d("formview.txt", "2 on media selected");
                uploadBitmaps(bitmaps);
            }
        }
    }

    private void onGalleryResult(Intent intent) {
        if (intent != null) {
            ArrayList selectedUris = intent.getParcelableArrayListExtra("intent_path");
            // Exactly one pick goes to annotation, and more than one goes straight to upload. A
            // null or empty list does nothing.
            if (selectedUris != null && selectedUris.size() == 1) {
                Uri uri = (Uri) selectedUris.get(0);
                isAnnotating = true;
                Intent annotationIntent = new Intent(getContext(), ImageAnnotationActivity.class);
                annotationIntent.putExtra("image_uri", uri);
                annotationIntent.putExtra("is_gallery_img", true);
                originalImageFile = new File(uri.toString());
                capturedBitmap = BitmapUtils.getBitmapFromUri(getContext(), uri);
                capturedImageUri = uri;
                annotationIntent.putExtra("edited_image_path", Uri.fromFile(editedImageFile = FileShareHelper.createFile(getContext(), "Submit Form")).getPath());
                getAppCompactActivity().startActivityForResult(annotationIntent, 106);
            } else if (selectedUris != null && selectedUris.size() > 1) {
                if (isArrayResponse) {
                    LogInstrumentation.d("formview.txt", "1 on media selected");
                    uploadMediaArray(new ArrayList<>(selectedUris), currentQuestionId, "imageType", ".jpg");
                } else {
                    LogInstrumentation.d("formview.txt", "2 on media selected");
                    uploadImages(new ArrayList<>(selectedUris));
                }
            }
        }
    }

    static String getCurrentQuestionId(FormView view) {
        return view.currentQuestionId;
    }

    static void setLocationId(FormView view, String locationId) {
        view.locationId = locationId;
    }

    static void callUpdateResponse(FormView view, String questionId, String response, String responseType) {
        view.updateResponse(questionId, response, responseType);
    }

    private void showDialogWindow() {
        if (alertDialog.getWindow() != null) {
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    private void onFormMapLoaded(HashMap map) {
        if (map != null) {
            // When a single-submission form has already been submitted and there is no last
            // response key, the plain form is loaded even in edit mode.
            if (isSingleSubmission && (map.containsKey("submittedAt") || map.containsKey("lastSubmittedAt"))) {
                String responseKey = lastResponseKey;
                if (responseKey == null || responseKey.isEmpty()) {
                    loadForm();
                    return;
                }
            }
            if (!isEdit) {
                loadForm();
            } else {
                loadEditableForm();
            }
        }
    }

    private void setImageResponse(String responseJson, String base64Image) {
        Gson gson = GsonWrapper.getGson();
        FormUserResponse response = (FormUserResponse) (gson == null ? gson.fromJson(responseJson, FormUserResponse.class)
                : GsonInstrumentation.fromJson(gson, responseJson, FormUserResponse.class));
        User user = UserUtils.getUser(getContext());
        String userInfo = "";
        if (user != null) {
            HashMap map = new HashMap<>();
            map.put("userId", user.getKey());
            map.put("userName", user.getFirstName() + " " + user.getLastName());
            map.put("avatar", user.getAvatar());
            map.put("designation", user.getDesignation());
            map.put("department", user.getDepartment());
            // The user details travel as base64 of their JSON. Flag 0 is Base64.DEFAULT, which
            // inserts line breaks, and those are stripped here. When there is no user, userInfo
            // stays an empty string.
            userInfo = Base64.encodeToString(toJson(map).getBytes(), 0).replaceAll("[\\n]", "");
        }
        if (response != null) {
            ArrayList list = new ArrayList<>();
            list.add("data:image/jpeg;base64," + base64Image);
            response.setResponse(list);
            response.setUserInfo(userInfo);
            Gson htmlGson = new GsonBuilder().disableHtmlEscaping().create();
            String responseString = htmlGson == null ? htmlGson.toJson(response) : GsonInstrumentation.toJson(htmlGson, response);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug("checkEvaluate", "2867");
                    FormView.getWebView(FormView.this)
                            .evaluateJavascript("javascript:setResponseBase64('" + l_2.a(FormView.prepareResponse(FormView.this, responseString))
                            + "')", null);
                }
            });
        }
    }

    static FormViewListener getListener(FormView view) {
        return view.formListener;
    }

    static void setCurrentQuestionId(FormView view, String questionId) {
        view.currentQuestionId = questionId;
    }

    static void callSubmitResponse(FormView view, String questionId, String response, boolean isFinal) {
        view.submitResponse(questionId, response, isFinal);
    }

    private void showLoadingDialog() {
        try {
            if (!getAppCompactActivity().isFinishing()) {
                // The loading dialog is built once and then reused on later calls.
                if (alertDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompactActivity());
                    View view = LayoutInflater.from(getAppCompactActivity()).inflate(LayoutIds.loadingDialog, null);
                    ((TextView) view.findViewById(ViewIds.loadingMessageText)).setText(StringIds.loadingMessage);
                    builder.setView(view);
                    if ((alertDialog = builder.create()).getWindow() != null) {
                        alertDialog.getWindow().requestFeature(1);
                    }
                    showDialogWindow();
                } else {
                    showDialogWindow();
                }
            }
        } catch (Exception e) {
            AppLog.error("formview.txt", e.getMessage());
        }
    }

    private void loadUserForm(HashMap formResponse, UserForm form) {
        setFormNameInToolbar(formResponse);
        readSignatureFlag(formResponse);
        readWorkflowFlag(formResponse);
        readCaptureLocation(formResponse);
        applyPermissions(formResponse);
        readShouldUpload(formResponse);
        checkLocationQuestion(formResponse);
        handleEditableFlag(formResponse);
        formKey = form.getKey();
        // A form without a "questions" entry hides the title and shows the empty state instead of
        // the HTML form.
        if (formResponse != null && formResponse.containsKey("questions")) {
            HashMap questions = (HashMap) formResponse.get("questions");
            Gson gson = GsonWrapper.getGson();
            loadFormHtml(gson == null ? gson.toJson(formResponse) : GsonInstrumentation.toJson(gson, formResponse), null);
            LogInstrumentation.d("fResponse", "723 null");
        } else {
            formTitleView.setVisibility(View.GONE);
            showEmptyState(getContext().getString(StringIds.noQuestionsTitle), getContext().getString(StringIds.noQuestionsMessage));
        }
        if (canShare) {
            LogInstrumentation.d("formViewUsers", "gettingUsersForSharing");
        }
        String key = draftKey;
        // The saved draft is looked up only when draftKey is empty. A null draftKey skips the
        // lookup.
        if (key != null && key.isEmpty()) {
            draftKey = getFormViewHelper().getResponseKey(getContext(), formKey, null, null, contentStoragePath);
            LogInstrumentation.d("formKey", "" + draftKey);
            loadSavedResponse(formKey, draftKey);
        }
    }

    private void onMediaPicked(Intent intent) {
        LogInstrumentation.d("formview.txt", "on media selected");
        if (intent != null) {
            List uris = MediaPicker.getSelectedUris(intent);
            ArrayList selected = new ArrayList<>(uris);
            if (!selected.isEmpty()) {
                // A single pick opens annotation only when a file path is available. Otherwise
                // nothing happens.
                if (selected.size() == 1) {
                    List paths = MediaPicker.getSelectedPaths(intent);
                    if (paths != null && !paths.isEmpty()) {
                        isAnnotating = true;
                        Intent annotationIntent = new Intent(getContext(), ImageAnnotationActivity.class);
                        annotationIntent.putExtra("image_path", (String) paths.get(0));
                        originalImageFile = new File((String) paths.get(0));
                        annotationIntent.putExtra("edited_image_path",
                                Uri.fromFile(editedImageFile = FileShareHelper.createFile(getContext(), "Submit Form")).getPath());
                        getAppCompactActivity().startActivityForResult(annotationIntent, 103);
                    }
                } else if (isArrayResponse && selected.size() > 1) {
                    LogInstrumentation.d("formview.txt", "1 on media selected");
                    uploadMediaArray(selected, currentQuestionId, "imageType", ".jpg");
                } else {
                    LogInstrumentation.d("formview.txt", "2 on media selected");
                    uploadImages(selected);
                }
            } else {
                // An empty selection shows the error toast.
                showToast(StringIds.errorMessage);
            }
        }
    }

    static boolean isOpenedFromResponse(FormView view) {
        return view.openedFromResponse;
    }

    static void setLastSaveTime(FormView view, long saveTime) {
        view.lastSaveTime = saveTime;
    }

    static void callOnImagesSelected(FormView view, ArrayList uris, ArrayList bitmaps) {
        view.onImagesSelected(uris, bitmaps);
    }

    private void showCardView() {
        cardView.setVisibility(VISIBLE);
    }

    private void loadFormData(TaskCompletionSource completer) {
        // Sources are tried in this order: fieldMap, then cachedFormMap, then answerMap, and only
        // then the remote fetch. The completer is resolved only after a successful fetch.
        if (this.fieldMap != null) {

            setFormMap(fieldMap);
        } else if (this.cachedFormMap != null) {
            setFormMap(cachedFormMap);
        } else if (this.answerMap != null) {

            setFormMap(answerMap);
        } else {
            getFormViewHelper();
            FormViewHelper.getForm(getContext(), formKey).
                    continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            LogInstrumentation.d("FormViewHelper", "nuggetobje: " + task.getResult());
                            // The form is reloaded before the fetch result is checked, so this
                            // also runs on failure.
                            reloadForm2(FormView.this);
                            if (!task.isCancelled() && !task.isFaulted()) {
                                HashMap nuggetObject = (HashMap) task.getResult();
                                applyFormDataMap(FormView.this, nuggetObject);
                                applyFormMap2(FormView.this, nuggetObject);
                                applyFormMap3(FormView.this, nuggetObject);

                                if (nuggetObject != null && nuggetObject.containsKey("questions")) {
                                    HashMap formMap = (HashMap) nuggetObject.get("questions");
                                    applyFormResponseMap(FormView.this, nuggetObject);
                                    refreshFormView(FormView.this);
                                    applyFormQuestions(FormView.this, nuggetObject);
                                    Gson gson = GsonWrapper.getGson();
                                    if (gson == null) {
                                        gson.toJson(formMap);
                                    } else {
                                        GsonInstrumentation.toJson(gson, formMap);
                                    }
                                    Gson formGson = GsonWrapper.getGson();
                                    String formJson = formGson == null ? formGson.toJson(nuggetObject)
                                            : GsonInstrumentation.toJson(formGson, nuggetObject);
                                    applyFormText(FormView.this, formJson, getLastResponse(FormView.this));
                                    LogInstrumentation.d("fResponse", "4476 " + getLastResponse(FormView.this));
                                } else {
                                    getTitleText(FormView.this).setVisibility(GONE);
                                    applyFormPair(FormView.this, getContext().getString(StringIds.noQuestionsTitle), getContext().getString(StringIds.noQuestionsMessage));
                                }
                                completer.setResult(null);
                            } else {
                                // A failed or cancelled fetch is treated as an archived form. The
                                // activity gets RESULT_CANCELED with isArchived set to true, and
                                // the view navigates back.
                                Intent intent = new Intent();
                                intent.putExtra("isArchived", true);
                                getActivityForView(FormView.this).setResult(Activity.RESULT_CANCELED, intent);
                                FormView.this.onBackPressed();
                            }
                            return null;
                        }
                    });
        }

    }

}

package com.renrirel.knownuggetssdk.views.forms;

import helpers.FormReadHelper;
import helpers.FormViewHelper;

import res.StringIds;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.util.l_2;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import bolts.Continuation;
import bolts.TaskCompletionSource;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.FileMd5Helper;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.Md5Hasher;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.Instrumented;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * Custom view that shows one form in a WebView and pushes each answer back into the page as Base64
 * JSON through setResponseBase64. Uploads finish off the UI thread, so every page call is posted
 * to the WebView.
 */
@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {
    public static HashMap divisions;
    private String parentFormId;
    private String contentStoragePath;
    private ProgressBar progressBar;
    private String editedFormResponse;
    private String formKey;
    private Uri capturedImageUri;
    private String formResponseKey;
    private Bitmap annotatedBitmap;
    private HashMap dataMap;
    private HashMap answerMap;
    private HashMap fieldMap;
    private boolean isUploadDone;
    private HashMap fieldFlags;
    private HashMap formMap;
    private String currentPath;
    private boolean isEditMode;
    private String cachedUrl;
    private boolean isLoading;
    private RelativeLayout contentLayout;
    private Toolbar toolbar;
    private boolean forceLatest;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private File imageFile;
    private TextView titleView;
    private File editedImageFile;
    private TextView subtitleView;
    private TextView statusText;
    private TextView actionText;
    private boolean fromNotification;
    private boolean editable;
    private boolean isWorkflowEnabled;
    private String imageReference;
    private String fallbackImageUrl;
    private String currentUrl;
    private String auditGroupId;
    private StorageReference uploadRef;
    private String auditTaskId;
    private StorageReference secondUploadRef;
    private String auditQuestionId;
    private StorageReference lastUploadRef;
    private String contentResponseId;
    private Boolean isNew;
    private Boolean hasLocationQuestion;
    private Boolean isSignatureRequired;
    private Boolean captureLocation;
    private Boolean shouldUpload;
    private Handler delayHandler;
    private HashMap formData;
    private String responseKey;
    private String formAliasId;
    private String formName;
    private String dateText;
    private String editedResponseKey;
    private boolean hasSubmitted;
    private HashMap attachmentMap;
    private String imagePath;
    private boolean isReceivedForm;
    private boolean isLatest;
    private boolean isDraft;
    private Long autoSaveTimer;

    /**
     * Loads the form page. Edit mode is on whenever an edited response key is present; otherwise
     * it follows hasData.
     */
    private void loadWebView(String formSource, String formData, String url, boolean hasData) {
        this.currentPath = formSource;

        if (editedResponseKey != null && !editedResponseKey.isEmpty()) {
            isEditMode = true;
        } else {
            isEditMode = hasData;
        }
        // The formData argument is kept in cachedUrl, and the url argument is kept in dateText.
        this.cachedUrl = formData;

        Log.d("responseJson", "" + cachedUrl);

        AppLog.logToFile("formview.txt", "loadWebView");
        showCardView();
        webView.getSettings().setJavaScriptEnabled(true);
        // The old bridge is removed first so that reloading the view never leaves a stale
        // KnowJSInterface bound to the page.
        webView.removeJavascriptInterface("KnowJSInterface");
        webView.addJavascriptInterface(new FormJavaScriptInterface(getContext()), "KnowJSInterface");

        webView.setWebViewClient(new CustomWebViewClient());
        this.dateText = url;
        Log.d("checkEvaluate", " htmlTemp" + url);
        // The JavaScript interface and the client must be set before loadUrl, or the first page
        // load runs without the bridge.
        webView.loadUrl(url);
        getFormViewHelper();
        FormViewHelper.configureWebView(webView, getContext());
    }

    /**
     * A null map or a missing "captureLocation" key both leave captureLocation false, never null.
     * Later Boolean unboxing depends on that.
     */
    private void readCaptureLocation(HashMap<String, Object> value) {
        if (value != null) {
            if (value.containsKey("captureLocation")) {
                captureLocation = (Boolean) value.get("captureLocation");
            } else {
                captureLocation = false;
            }
        } else {
            captureLocation = false;
        }
    }

    // Accessors used by the inner and anonymous classes
    static boolean getIsLoading(FormView view) {
        return view.isLoading;
    }

    static HashMap getDataMap(FormView view) {
        return view.dataMap;
    }

    static void callSaveImageResponse(FormView view, String downloadUrl, String imageLabel, String contentId, boolean isLatestResult, String imageName, String imageKey, String md5) {
        view.saveImageResponse(downloadUrl, imageLabel, contentId, isLatestResult, imageName, imageKey, md5);
    }

    static void callUpdateViewState(FormView view) {
        view.updateViewState();
    }

    /**
     * Rebuilds the stored attachment response for contentId with a single image entry and sends it
     * to the page. It does nothing when attachmentMap is null or the stored JSON parses to null.
     */
    private void saveImageResponse(String downloadUrl, String imageLabel, String contentId, boolean isLatestResult, String imageName, String imageKey, String md5) {
        if (attachmentMap != null) {
            Gson gson = GsonWrapper.getGson();
            String imageJsonString = (String) attachmentMap.get(contentId);
            FormUserResponse userResponse = gson.fromJson(imageJsonString, FormUserResponse.class);

            if (userResponse != null) {
                ArrayList result = new ArrayList();
                // The storage reference is rebuilt on every call, so contentStoragePath and
                // currentUrl always describe the most recent attachment.
                lastUploadRef = buildFormFileReference(userResponse.getId(), imageName, imageKey);
                contentStoragePath = lastUploadRef.l();
                currentUrl = lastUploadRef.toString();
                // An empty md5 falls back to a hash of the reference string, so the entry always
                // carries a non-empty md5.
                if (md5.isEmpty()) {
                    md5 = Md5Hasher.hash(currentUrl);
                }
                // When isLatestResult is true, the response list is sent empty.
                if (!isLatestResult) {
                    HashMap map = new HashMap();
                    // With no download url, the image is inlined as a JPEG data URI. For example,
                    // imageLabel "abc" becomes "data:image/jpeg;base64,abc".
                    if (downloadUrl == null) {
                        map.put("url", "data:image/jpeg;base64," + imageLabel);
                        map.put("md5", md5);
                        result.add(map);
                    } else {
                        map.put("url", downloadUrl);
                        map.put("md5", md5);
                        result.add(map);
                    }

                }
                Log.d("md5String", (downloadUrl == null ? "image 1: " : "2: ") + md5);
                userResponse.setResponse(result);

                // HTML escaping is disabled so characters such as '=' and '&' in urls reach the
                // page unchanged.
                String jsonString = new GsonBuilder().disableHtmlEscaping().create().toJson(userResponse);

                Log.d("FormView", "VideoResponse " + jsonString);

                // The stored copy goes through the shared Gson, while the page gets the unescaped
                // jsonString.
                attachmentMap.put(contentId, GsonWrapper.getGson().toJson(userResponse));

                if (webView == null) return;
                String finalJsonString = jsonString;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String jsonString = callResolveRelativePath(FormView.this, finalJsonString);

                        // The JSON is Base64-encoded before it goes into the single-quoted JS
                        // call, so quotes in the JSON cannot end the string literal.
                        String encodedString = l_2.a(jsonString);
                        webView.evaluateJavascript("javascript:setResponseBase64('" + encodedString + "')", null);

                    }
                });
            }
        }

    }

    /**
     * Resolves the download url of a storage path and returns its md5. On failure, or when the md5
     * is empty, the task still completes with "" rather than faulting, so callers must treat "" as
     * missing.
     */
    private Task uploadFileToStorage(String filename) {
        TaskCompletionSource source = new TaskCompletionSource();

        com.google.firebase.storage.FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).l(filename).g()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                String downloadUrl = uri.toString();
                String md5 = FileMd5Helper.INSTANCE.getMd5(downloadUrl);
                if (!md5.isEmpty()) {
                    // Each guard keeps the task from being completed twice if both listeners fire.
                    if (!source.getTask().isCompleted()) {
                        source.trySetResult(md5);
                    }
                } else {
                    if (!source.getTask().isCompleted()) {
                        source.trySetResult("");
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (!source.getTask().isCompleted()) {
                    source.trySetResult("");
                }
            }
        });


        return source.getTask();
    }

    /**
     * A map without a "questions" key, or a null map, is treated as an unavailable form and closes
     * through the finish dialog. Otherwise the map is stored and its flags are read before the
     * HTML is built.
     */
    private void setFormMap(HashMap<String, Object> value) {
        readSignatureFlag(value);
        if (value != null && value.containsKey("questions")) {
            HashMap questions = (HashMap) value.get("questions");

            formMap = value;
            syncShareEventFormMap();
            readCaptureLocation(value);
            readShouldUpload(value);

            GsonWrapper.getGson().toJson(questions);
            String formMapJson = GsonWrapper.getGson().toJson(value);
            // The whole form map, not only the questions, is passed as JSON together with any
            // edited response.
            callLoadFormHtml(formMapJson, editedFormResponse);

            Log.d("fResponse", "4505 " + editedFormResponse);

        } else {
            subtitleView.setVisibility(GONE);
            showFinishDialog(getContext().getString(StringIds.form_unavailable_title),
                    getContext().getString(StringIds.form_unavailable_message));
        }
    }

    private void setFormName(String name) {
        TextView title = titleView;
        if (title != null) {
            title.setText(name);
        }
        applyThemeColor();
    }

    /**
     * Only a non-empty String name replaces the title. A missing, non-string or empty value leaves
     * the current title.
     */
    private void setFormNameInToolbar(HashMap<String, Object> map) {
        if (map != null && map.containsKey("name")) {
            Object name = map.get("name");
            if (name instanceof String) {
                String nameText = (String) name;
                if (!nameText.isEmpty()) {
                    formName = nameText;
                    setFormName(nameText);
                }
            }
        }
    }

    private void setFormReadIfOpenedFromClickingNotification(UserForm form) {
        new FormReadHelper().markFormRead(getContext(), form);
    }

    /**
     * After timeout milliseconds the delay handler is cleared and loading is completed, even if
     * the page never reported readiness.
     */
    private void setInitialTimeOut(int timeout) {
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callClearDelayHandler(FormView.this);
                completeLoading(FormView.this);
            }
        }, timeout);
    }

    private void setToolbarName(String name) {
        TextView title = titleView;
        if (title != null) {
            title.setText(name);
        }
        applyThemeColor();
    }

    static boolean getForceLatest(FormView view) {
        return view.forceLatest;
    }

    static Boolean getCaptureLocation(FormView view) {
        return view.captureLocation;
    }

    static void callSaveFileReference(FormView view, String downloadUrl, String contentId, boolean isLatestResult) {
        view.saveFileReference(downloadUrl, contentId, isLatestResult);
    }

    static void callUpdateToolbarState(FormView view) {
        view.updateToolbarState();
    }

    /**
     * Works like saveImageResponse, but it reads from formData and builds a PDF storage reference.
     * The response is a plain url list, and with no download url it uses fallbackImageUrl.
     */
    private void saveFileReference(String downloadUrl, String contentId, boolean isLatestResult) {

        if (formData != null) {
            Gson gson = GsonWrapper.getGson();
            String imageJsonString = (String) formData.get(contentId);
            FormUserResponse userResponse = gson.fromJson(imageJsonString, FormUserResponse.class);

            if (userResponse != null) {
                ArrayList result = new ArrayList();
                secondUploadRef = createPdfStorageTask(userResponse.getId());
                parentFormId = secondUploadRef.l();
                imageReference = secondUploadRef.toString();
                if (!isLatestResult) {
                    if (downloadUrl == null) {
                        result.add(fallbackImageUrl);
                    } else {
                        result.add(downloadUrl);
                    }

                }
                userResponse.setResponse(result);

                String jsonString = new GsonBuilder().disableHtmlEscaping().create().toJson(userResponse);

                Log.d("FormView", "VideoResponse " + jsonString);

                String finalJsonString = jsonString;
                // Unlike saveImageResponse, webView is not null-checked here before posting.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logToFile("checkEvaluate", "3442");

                        String jsonString = callResolveRelativePath(FormView.this, finalJsonString);

                        String encodedString = l_2.a(jsonString);
                        webView.evaluateJavascript("javascript:setResponseBase64('" + encodedString + "')", null);

                    }
                });
            }
        }

    }

    /**
     * Undoes the loading state: hides the spinner, restores full WebView opacity and makes the
     * page and action text clickable again.
     */
    private void hideProgressAndEnable() {
        View loader = progressBar;
        if (loader != null) {
            loader.setVisibility(GONE);
        }
        View web = webView;
        if (web != null) {
            web.setAlpha(1.0F);
            webView.setClickable(true);
        }
        View action = actionText;
        if (action != null) {
            action.setClickable(true);
        }
    }

    static Long getAutoSaveTimer(FormView view) {
        return view.autoSaveTimer;
    }

    static HashMap getAnswerMap(FormView view) {
        return view.answerMap;
    }

    static void callSaveMultiFileResponse(FormView view, String downloadUrl, String contentId, boolean isLatestResult, String folder, String imageKey) {
        view.saveMultiFileResponse(downloadUrl, contentId, isLatestResult, folder, imageKey);
    }

    static void callClearDelayHandler(FormView view) {
        view.clearDelayHandler();
    }

    /**
     * The response list holds plain url strings. With no download url it holds the storage
     * reference string.
     */
    private void saveMultiFileResponse(String downloadUrl, String contentId, boolean isLatestResult, String folder, String imageKey) {
        if (attachmentMap != null) {
            Gson gson = GsonWrapper.getGson();
            String imageJsonString = (String) attachmentMap.get(contentId);
            FormUserResponse userResponse = gson.fromJson(imageJsonString, FormUserResponse.class);

            if (userResponse != null) {
                ArrayList result = new ArrayList();
                ArrayList finalResult = new ArrayList();
                lastUploadRef = buildFormFileReference(userResponse.getId(), folder, imageKey);
                contentStoragePath = lastUploadRef.l();
                currentUrl = lastUploadRef.toString();
                if (!isLatestResult) {
                    if (downloadUrl == null) {
                        finalResult.add(currentUrl);
                    } else {
                        // Here result is a fresh, empty list, so this loop adds nothing, and a
                        // non-null downloadUrl yields an empty response.
                        for (Object object : result) {
                            if (object != null && object instanceof LinkedTreeMap) {
                                LinkedTreeMap map = (LinkedTreeMap) object;
                                if (map.containsKey("url")) {
                                    if (map.get("url") instanceof String) {
                                        finalResult.add((String) map.get("url"));
                                    }
                                }
                            }

                        }
                    }
                }
                userResponse.setResponse(finalResult);

                String jsonString = new GsonBuilder().disableHtmlEscaping().create().toJson(userResponse);

                Log.d("FormView", "VideoResponse " + jsonString);

                attachmentMap.put(contentId, GsonWrapper.getGson().toJson(userResponse));

                String finalJsonString = jsonString;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logToFile("checkEvaluate", "3134");

                        String jsonString = callResolveRelativePath(FormView.this, finalJsonString);

                        String encodedString = l_2.a(jsonString);
                        webView.evaluateJavascript("javascript:setResponseBase64('" + encodedString + "')", null);

                    }
                });
            }
        }

    }

    /**
     * Handles the result of the annotation screen. A null intent, or an edit flag with no edited
     * file, shows the save-failed toast.
     */
    private void onImageAnnotated(Intent intent) {
        logError(getContext(), "on image annotated");
        if (intent == null) {
            showToast(StringIds.cardview_saving_failed);
            return;
        }
        if (intent.getBooleanExtra("is_edited", false)) {
            File editedFile = this.editedImageFile;
            if (editedFile != null) {
                scanMediaFile(editedFile);
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(Uri.fromFile(this.editedImageFile));
                // When shouldUpload is set, the file goes through setUploadState. Otherwise it is
                // processed locally by uploadImages2.
                if (shouldUpload) {
                    new File(Uri.fromFile(this.editedImageFile).getPath());
                    setUploadState(Uri.fromFile(this.editedImageFile).toString(), true, false, "imageType", ".jpg", "");
                } else {
                    uploadImages2(uris);
                }
            } else {
                showToast(StringIds.cardview_saving_failed);
            }
        } else if (shouldUpload) {
            ArrayList<Bitmap> images = new ArrayList<>();
            images.add(annotatedBitmap);
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(capturedImageUri);
            submitArrayOfResponse(uris, images, responseKey, "imageType", ".jpg");
        } else {
            ArrayList<Bitmap> images = new ArrayList<>();
            images.add(annotatedBitmap);
            uploadImages(images);
        }
    }

    static File getImageFile(FormView view) {
        return view.imageFile;
    }

    static void setFieldMap(FormView view, HashMap map) {
        view.fieldMap = map;
    }

    static void callSaveContentResponse(FormView view, String downloadUrl, String contentId, boolean isLatestResult, String fileName, String extension, String mime, String method) {
        view.saveContentResponse(downloadUrl, contentId, isLatestResult, fileName, extension, mime, method);
    }

    private void syncFormStatus() {
        // isNew is a Boolean, so calling this before isNew is set throws on unboxing.
        if (isNew && formResponseKey != null) {
            getFormViewHelper().recordFormEvent(getContext(), formKey, formResponseKey, editedResponseKey, formAliasId);
        }
    }

    /**
     * The response carries one map with url, mime and fileName. The fileName value is taken from
     * the method argument.
     */
    private void saveContentResponse(String downloadUrl, String contentId, boolean isLatestResult, String fileName, String extension, String mime, String method) {
        if (attachmentMap != null) {
            Gson gson = GsonWrapper.getGson();
            String imageJsonString = (String) attachmentMap.get(contentId);
            FormUserResponse userResponse = gson.fromJson(imageJsonString, FormUserResponse.class);

            if (userResponse != null) {
                ArrayList result = new ArrayList();
                HashMap map = new HashMap();
                lastUploadRef = buildFormFileReference(userResponse.getId(), fileName, extension);
                contentStoragePath = lastUploadRef.l();
                currentUrl = lastUploadRef.toString();
                if (!isLatestResult) {
                    if (downloadUrl == null) {
                        map.put("url", currentUrl);
                    } else {
                        map.put("url", downloadUrl);
                    }

                }
                map.put("mime", mime);
                map.put("fileName", method);
                result.add(map);
                userResponse.setResponse(result);

                String jsonString = new GsonBuilder().disableHtmlEscaping().create().toJson(userResponse);

                Log.d("FormView", "contentResponse " + jsonString);
                // A response with neither a download url nor the latest-result flag is logged but
                // never sent to the page.
                if (downloadUrl == null && !isLatestResult)
                    return;
                if (webView == null) return;
                String finalJsonString = jsonString;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logToFile("checkEvaluate", "3405");

                        String jsonString = callResolveRelativePath(FormView.this, finalJsonString);

                        String encodedString = l_2.a(jsonString);

                        webView.evaluateJavascript("javascript:setResponseBase64('" + encodedString + "')", null);

                    }
                });

            }
        }

    }

    /**
     * Sends any pending text input first, then shows a non-cancelable alert whose OK closes the
     * host activity. Any exception, including a missing activity, is swallowed.
     */
    private void showFinishDialog(final String title, final String msg) {
        try {
            submitLastInputFieldResponse();
            // The dialog is skipped once the activity is finishing, because showing it then would
            // fail.
            if (!getAppCompactActivity().isFinishing()) {
                com.renrirel.knownuggetssdk.utils.DialogUtils.showAlertDialog(getContext(), title, msg, false, false, new com.renrirel.knownuggetssdk.utils.DialogUtils.DialogCallback() {
                    @Override
                    public void onCancelClicked() {

                    }

                    @Override
                    public void onOkClicked() {
                        getActivityForView(FormView.this).finish();
                    }
                });
            }

        } catch (Exception e) {

        }
    }

    static File getEditedImageFile(FormView view) {
        return view.editedImageFile;
    }

    static void setUploadDone(FormView view, boolean done) {
        view.isUploadDone = done;
    }

    static void callSaveFallbackFileReference(FormView view, String contentId, boolean isLatestResult) {
        view.saveFallbackFileReference(contentId, isLatestResult);
    }

    /**
     * A captured photo follows the same split as an edited one: setUploadState when shouldUpload
     * is set, otherwise local processing. A null imageFile only shows a toast.
     */
    private void onImageCaptured() {
        if (imageFile != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(Uri.fromFile(imageFile));
            if (shouldUpload) {
                new File(Uri.fromFile(imageFile).getPath());
                setUploadState(Uri.fromFile(imageFile).toString(), false, false, "imageType", ".jpg", "");
            } else {
                uploadImages2(uris);
            }


        } else {
            showToast(StringIds.cardview_saving_failed);
        }
    }

    // Saves the response without a download url, so the fallback image url is used
    private void saveFallbackFileReference(String contentId, boolean isLatestResult) {
        saveFileReference(null, contentId, isLatestResult);
    }

    /**
     * Processes the uris off the UI thread, then reloads the form on the UI thread. A fault, a
     * cancel, or a null or empty result all show the same save-failed toast.
     */
    private void uploadImages2(final ArrayList images) {
        createLoadingDialog();
        Iterator iterator = images.iterator();

        while (iterator.hasNext()) {
            // Every element must be a Uri, or this cast throws before processing starts.
            Uri image = (Uri) iterator.next();
            Log.d("videoPath", "img " + image.getPath());
        }
        Task.callInBackground(
                new Callable<ArrayList<String>>() {
                    @Override
                    public ArrayList<String> call() {
                        return FormViewHelper.processImages(FormView.this.getContext(), images);
                    }
                }).continueWith(
                new Continuation<ArrayList<String>, Object>() {

                    @Override
                    public Object then(Task<ArrayList<String>> task) {
                        // The reload runs before the outcome check, so it happens on success and
                        // on failure alike.
                        reloadFormData(FormView.this);
                        if (task.isFaulted() || task.isCancelled()) {
                            showToast(StringIds.cardview_saving_failed);
                        } else {
                            if (task.getResult() == null || task.getResult().isEmpty()) {
                                showToast(StringIds.cardview_saving_failed);
                            } else {
                                applyFormList(FormView.this, task.getResult());
                            }
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    static RelativeLayout getContentLayout(FormView view) {
        return view.contentLayout;
    }

    static void setFieldFlags(FormView view, HashMap map) {
        view.fieldFlags = map;
    }

    static void callSaveVideoResponse(FormView view, String downloadUrl, boolean isLatestResult, String contentId) {
        view.saveVideoResponse(downloadUrl, isLatestResult, contentId);
    }

    private void bindClickListeners() {
        subtitleView.setOnClickListener(this);
        statusText.setOnClickListener(this);
        actionText.setOnClickListener(this);

    }
}

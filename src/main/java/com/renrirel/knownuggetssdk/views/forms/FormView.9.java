package com.renrirel.knownuggetssdk.views.forms;

import formhelper.FormViewHelper;
import resources.ViewIds;
import resources.StringIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.common.util.l_2;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.bus.events.FormEditingEvent;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.mediaUploadService.OtherFileUploadService;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.Md5Hasher;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.UserUtils;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {

    public static HashMap locationConfig;
    public static HashMap divisions;
    public static HashMap subDivisions;

    private String editedFormResponse;
    private String formKey;
    private String currentSection;
    private HashMap createFormDetails;
    private HashMap closeFormDetails;
    private String formAction;
    private boolean forceLatest;
    private HashMap formMap;
    private HashMap formResponseMap;
    private FormViewHelper formViewHelper;
    private String cachedUrl;
    private boolean isLoading;
    private ArrayList imageResponses;
    private ArrayList managerList;
    private String pendingSubject;
    private Toolbar toolbar;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private TextView subtitleView;
    private TextView statusText;
    private CardView cardView;
    private boolean isAnswered;
    private boolean editable;
    private boolean isReceivedForm;
    private boolean hasSubmitted;
    private boolean allowMultiple;
    private String formType;
    private String feedId;
    private String createdBy;
    private String fileName;
    private Boolean isWorkflowEnabled;
    private Boolean hasLocationQuestion;
    private Boolean isAutoSave;
    private Boolean captureLocation;
    private Boolean shouldUpload;
    private Handler handler;
    private String videoPath;
    private String gsStoragePath;
    private String formSource;
    private String editedResponseKey;
    private boolean isContactPicking;
    private boolean isDraft;
    private Timer timeoutTimer;
    private ArrayList pendingResponses;
    private String imagePath;
    private String pendingContentPath;
    private boolean pendingFromCamera;
    private boolean pendingIsVideo;
    private String pendingContentType;
    private String pendingMimeType;
    private String pendingFileName;
    private boolean isDetached;
    private String lastVideoName;
    private String cameraPath;
    private String contentTypeLabel;
    private String draftLabel;
    private String draftStatus;
    FormShareEvent formShareEvent;
    FormShareEvent shareEvent;
    private boolean hasPendingChanges;

    private void updateFormDefinition(String newQuestionDefinition, boolean scrollToBottom, String newResponse) {
        String configLocation = "";
        HashMap<String, Object> divisionsAndSubDivisions = new HashMap<>();
        User user = UserUtils.getUser(getContext());

        String userEncoded = "";
        // The location config is sent to the page as Base64 JSON. When it is null the argument
        // stays an empty string.
        if (locationConfig != null)
            configLocation = Base64.encodeToString(JSONObjectInstrumentation.toString(new JSONObject(locationConfig)).getBytes(), Base64.DEFAULT);

        if (divisions != null)
            divisionsAndSubDivisions.put("divisions", divisions);
        if (subDivisions != null)
            divisionsAndSubDivisions.put("subDivisions", subDivisions);
        if (dayViewFeed != null && dayViewFeed.getLocId() != null)
            divisionsAndSubDivisions.put("locationId", dayViewFeed.getLocId());
        // contentTypeLabel must be non-null, or isEmpty throws. An empty label skips saving the
        // opened-form details.
        if (!contentTypeLabel.isEmpty()) {
            FormViewHelper.saveOpenedFormDetails(getContext(), formKey, editedResponseKey, formSource, contentTypeLabel, draftStatus, draftLabel, isAnswered);
        }

        LogInstrumentation.d("configLocation", configLocation);
        HashMap<String, Object> dictionary = new HashMap<>();
        if (user != null) {
            dictionary.put("userId", user.getKey());
            dictionary.put("userName", user.getFirstName() + " " + user.getLastName());
            dictionary.put("avatar", user.getAvatar());
            dictionary.put("designation", user.getDesignation());
            dictionary.put("department", user.getDepartment());
            dictionary.put("identifier", user.getIdentifier());

            String jsonUser = toJsonString(dictionary);
            // Line breaks that Base64.DEFAULT inserts are stripped so the value fits in one quoted
            // JavaScript string argument. configLocation keeps its line breaks.
            userEncoded = Base64.encodeToString(jsonUser.getBytes(), Base64.DEFAULT).replaceAll("[\\n]", "");

        }

        // Without storage permission, the edited response kept on the view is dropped before the
        // page is filled.
        if (!hasStoragePermission()) {
            editedFormResponse = null;
            LogInstrumentation.d("checkEvaluate", "1153");
        }


        hideLoadingCard();
        subtitleView.setVisibility(View.VISIBLE);
        if (newResponse != null && !newResponse.isEmpty()) {
            LogInstrumentation.d("checkEvaluate", "" + newResponse.length());
        } else {
            LogInstrumentation.d("checkEvaluate", "" + newResponse);
        }


        if (newQuestionDefinition != null && !newQuestionDefinition.isEmpty()) {
            if (scrollToBottom) {

                FileLogger.log("page response set edit", "formview.txt");
                AppLog.log("formview.txt", "page response set edit");

                if (hasSubmitted) {
                    AppLog.log("checkEvaluate", "1162");

                    Gson gson = GsonWrapper.getGson();
                    // Runs only when the form was already submitted. The third positional flag is
                    // true, and the callback resets new-form state only when the script returned a
                    // non-null value. A null result or the string "null" leaves the state
                    // untouched.
                    webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + l_2.a(encodeToBase64(newQuestionDefinition)) + "', '" + l_2.a(encodeToBase64(newResponse)) + "', '" + l_2.a(buildButtonsJson()) + "',true" + "," + captureLocation + ", '" + l_2.a(configLocation) + "', '" + l_2.a(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(divisionsAndSubDivisions) : GsonInstrumentation.toJson(gson, divisionsAndSubDivisions))) + "')"), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            LogInstrumentation.d("evalRes", "" + s);
                            if (s != null && !s.equalsIgnoreCase("null")) {
                                if (isNewForm(FormView.this)) {
                                    resetFormState2(FormView.this);
                                }
                            }


                        }
                    });

                } else if (editable) {
                    // A received form with workflow enabled goes through the same call with the
                    // flag false. Unboxing isWorkflowEnabled throws if it was never set.
                    if (isReceivedForm && isWorkflowEnabled) {
                        AppLog.log("checkEvaluate", "1175");

                        Gson gson = GsonWrapper.getGson();
                        // Same non-null guard as the submitted branch: the new-form state resets
                        // only when the script result is neither null nor "null".
                        webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + l_2.a(encodeToBase64(newQuestionDefinition)) + "', '" + l_2.a(encodeToBase64(newResponse)) + "', '" + l_2.a(buildButtonsJson()) + "',false" + "," + captureLocation + ", '" + l_2.a(configLocation) + "', '" + l_2.a(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(divisionsAndSubDivisions) : GsonInstrumentation.toJson(gson, divisionsAndSubDivisions))) + "')"), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                                LogInstrumentation.d("evalRes", "" + s);
                                if (s != null && !s.equalsIgnoreCase("null")) {
                                    if (isNewForm(FormView.this)) {
                                        resetFormState2(FormView.this);
                                    }
                                }
                            }
                        });
                    } else {
                        AppLog.log("checkEvaluate", "1184");

                        // For an editable form this builds the extra payload sent as the last
                        // argument. Outside the workflow branch, it replaces the plain division
                        // map used by the other branches.
                        HashMap<String, Object> data = new HashMap<>();
                        if (currentSection != null && !currentSection.isEmpty()) {
                            // The latest-response details are worked out only when a section is
                            // open and the draft status is set to something other than "tasks".
                            if (draftStatus != null && !draftStatus.equalsIgnoreCase("tasks")) {

                                String latestResponseId = "";
                                String initiatorId = "";
                                boolean isExitLoop = false;
                                if (formAction != null && formAction.equals("create_form")) {
                                    if (createFormDetails != null && createFormDetails.get("responseId") != null && (createFormDetails.get("responseId") instanceof String)) {


                                        latestResponseId = (String) createFormDetails.get("responseId");
                                    } else {
                                        // For "create_form", a responseId that is missing or not a
                                        // String sets isExitLoop. The payload is then discarded
                                        // further down.
                                        isExitLoop = true;
                                    }

                                    if (createFormDetails != null && createFormDetails.get("initiatorId") != null && (createFormDetails.get("initiatorId") instanceof String)) {


                                        initiatorId = (String) createFormDetails.get("initiatorId");
                                    }

                                }

                                // For "close_form", a missing responseId only leaves
                                // latestResponseId empty. It does not set isExitLoop, but the
                                // empty check below still discards the payload.
                                if (formAction != null && formAction.equals("close_form") && closeFormDetails != null) {
                                    if (closeFormDetails.get("responseId") != null && (closeFormDetails.get("responseId") instanceof String)) {


                                        latestResponseId = (String) closeFormDetails.get("responseId");
                                    }

                                    if (closeFormDetails != null && closeFormDetails.get("initiatorId") != null && (closeFormDetails.get("initiatorId") instanceof String)) {


                                        initiatorId = (String) closeFormDetails.get("initiatorId");
                                    }

                                }

                                // The form counts as the latest response when the edited key
                                // matches the resolved responseId, or when forceLatest is set.
                                // editedResponseKey must be non-null here, or isEmpty throws.
                                if ((!editedResponseKey.isEmpty() && latestResponseId.equals(editedResponseKey)) || forceLatest) {
                                    data.put("isLatestIssueFormResponse", true);

                                    EventBus.getDefault().post(new FormEditingEvent(true));

                                } else {
                                    data.put("isLatestIssueFormResponse", false);
                                    EventBus.getDefault().post(new FormEditingEvent(false));
                                }

                                HashMap<String, String> hashMapForDetails = new HashMap<>();

                                if (!isExitLoop && !latestResponseId.isEmpty()) {
                                    hashMapForDetails.put("formId", formKey);
                                    hashMapForDetails.put("responseId", latestResponseId);
                                    hashMapForDetails.put("initiatorId", initiatorId);

                                    data.put("latestFormResponseDetails", hashMapForDetails);
                                } else {
                                    // Without a usable responseId, editing is still reported as
                                    // enabled. The map is dropped, so only divisions, subDivisions
                                    // and locationId are sent.
                                    EventBus.getDefault().post(new FormEditingEvent(true));
                                    data = null;
                                }

                                // The edited key is looked up again after the comparison above.
                                // The comparison uses the previous value.
                                editedResponseKey = getFormViewHelper().getResponseKey(getContext(), formKey, null, null, formSource);

                            }

                        }

                        // Covers both the discarded case and the case where the section or draft
                        // checks were skipped. Either way a fresh map receives the location data.
                        if (data == null) {
                            data = new HashMap<>();
                        }

                        if (divisions != null) {
                            data.put("divisions", divisions);
                        }
                        if (subDivisions != null) {
                            data.put("subDivisions", subDivisions);
                        }
                        if (dayViewFeed != null && dayViewFeed.getLocId() != null) {
                            data.put("locationId", dayViewFeed.getLocId());
                        }
                        LogInstrumentation.d("formKey", "" + "FORMEDIT" + editedResponseKey);

                        Gson gson = GsonWrapper.getGson();
                        // In this branch the callback resets new-form state without checking the
                        // result. It then asks the page to scroll to the task with the uploaded
                        // video's url, ref and file name before isCapturing runs.
                        webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + l_2.a(encodeToBase64(newQuestionDefinition)) + "', '" + l_2.a(encodeToBase64(newResponse)) + "', '" + l_2.a(buildButtonsJson()) + "',true" + "," + captureLocation + ", '" + l_2.a(configLocation) + "', '" + l_2.a(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(data) : GsonInstrumentation.toJson(gson, data))) + "')"), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                LogInstrumentation.d("evalRes", "" + s);
                                if (isNewForm(FormView.this)) {
                                    resetFormState2(FormView.this);
                                }
                                getWebView(FormView.this).evaluateJavascript(("javascript:scrollToTask('" + getUploadedVideoUrl(FormView.this) + "', '" + getVideoRef(FormView.this) + "', '" + getVideoFileName(FormView.this) + "')"), new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        LogInstrumentation.d("scrollToTaskCB", "" + s);
                                    }
                                });
                                isCapturing(FormView.this);
                            }
                        });
                    }

                } else {
                    AppLog.log("checkEvaluate", " responseData" + newResponse);
                    AppLog.log("checkEvaluate", " responseData m" + cachedUrl);

                    AppLog.log("checkEvaluate", "1197");

                    Gson gson = GsonWrapper.getGson();
                    // This is the read-only path: the form is neither submitted nor editable. The
                    // flag is false, and the new-form reset runs whatever the script returns.
                    webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + l_2.a(encodeToBase64(newQuestionDefinition)) + "', '" + l_2.a(encodeToBase64(newResponse)) + "', '" + l_2.a(buildButtonsJson()) + "',false" + "," + captureLocation + ", '" + l_2.a(configLocation) + "', '" + l_2.a(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(divisionsAndSubDivisions) : GsonInstrumentation.toJson(gson, divisionsAndSubDivisions))) + "')"), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            LogInstrumentation.d("evalRes", "" + s);
                            if (isNewForm(FormView.this)) {
                                resetFormState2(FormView.this);

                            }

                        }
                    });


                }

            } else {

                logError(getContext(), "update form definition called");

                AppLog.log("formview.txt", "page response set new");
                FileLogger.log("page response set new", "formview.txt");


                LogInstrumentation.d("questionJSONStr", "" + newQuestionDefinition);
                LogInstrumentation.d("form_field", buildButtonsJson().replaceAll("[\\n]", ""));

                AppLog.log("checkEvaluate", "1264");

                Gson gson = GsonWrapper.getGson();
                // A first load sends "e30=" as the response argument, which is the Base64 of "{}".
                // The buttons JSON is inlined with newlines removed, not passed through l_2.a, and
                // no callback is attached.
                webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + l_2.a(encodeToBase64(newQuestionDefinition)) + "','e30=','" + buildButtonsJson().replaceAll("[\\n]", "") + "',false" + "," + captureLocation + ", '" + l_2.a(configLocation) + "', '" + l_2.a(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(divisionsAndSubDivisions) : GsonInstrumentation.toJson(gson, divisionsAndSubDivisions))) + "')"), null);

            }

            // This marks the page as loaded. After this, startServiceToUploadImage runs uploads
            // immediately instead of only storing them.
            isContactPicking = true;
            if (!hasPendingChanges) {
                // Auto-save starts only when no change is pending.
                startAutoSave();
            }
        } else {

            // An empty or null definition shows a message and leaves the WebView unchanged.
            showToast(getContext().getString(StringIds.V2));

        }


    }

    /**
     * A missing map or missing key defaults to upload. A key that is present but null sets
     * shouldUpload to null, and a non-Boolean value throws ClassCastException.
     */
    private void setShouldUpload(HashMap map) {
        if (map != null) {
            if (map.containsKey("shouldUpload")) {
                shouldUpload = (Boolean) map.get("shouldUpload");
            } else {
                shouldUpload = Boolean.TRUE;
            }
        } else {
            shouldUpload = Boolean.TRUE;
        }
    }

    static String getPendingSubject(FormView view) {
        return view.pendingSubject;
    }

    static void setFormMap(FormView view, HashMap map) {
        view.formMap = map;
    }

    static void applyResponsesFor(FormView view, ArrayList list, long timestamp) {
        view.applyResponses(list, timestamp);
    }

    private void updateShareEventsFormMap() {
        if (shareEvent != null) {
            shareEvent.setFormMap(formMap);
        }
        if (formShareEvent != null) {
            formShareEvent.setFormMap(formMap);
        }
    }

    // Starts the upload service after a short delay, unless recording is in progress.
    private void startContentUpload(final String contentPath, final boolean isFromCamera, final String contentType, final String contentRef, final String mimeType, final String fileName, String extra) {
        // Waits one second on the main thread. If recording is under way at that moment, nothing
        // is saved or uploaded.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                FormView view = FormView.this;
                if (isRecording(view)) {
                    return;
                }
                // The response entry is saved under the media key before the service starts. The
                // service gets the same key as contentResponseId.
                saveContentResponseFor(view, null, getMediaKey(view), false, contentType, contentRef, mimeType, fileName);
                Intent intent = new Intent(getContext(), OtherFileUploadService.class);
                intent.putExtra("receiverTag", new ContentUploadReceiver(new Handler(Looper.getMainLooper())));
                intent.putExtra("contentType", contentType);
                intent.putExtra("actualContentPath", contentPath);
                intent.putExtra("contentResponseId", getMediaKey(FormView.this));
                intent.putExtra("isFromCamera", isFromCamera);
                intent.putExtra("gsStoragePath", getGsStoragePath(FormView.this));
                intent.putExtra("mimeType", mimeType);
                intent.putExtra("fileName", fileName);
                // The md5 sent is the hash of the storage path string, not of the file contents.
                intent.putExtra("md5", Md5Hasher.hash(getGsStoragePath(FormView.this)));
                // Background launches use startForegroundService. That call exists only from API
                // 26 and requires the service to enter the foreground promptly.
                if (!isAppInForeground(FormView.this)) {
                    getContext().startForegroundService(intent);
                } else {
                    getContext().startService(intent);
                }
            }
        }, 1000L);
    }

    private void hideLoadingCard() {
        cardView.setVisibility(View.GONE);
    }

    static String getVideoPath(FormView view) {
        return view.videoPath;
    }

    static void setFormResponseMap(FormView view, HashMap map) {
        view.formResponseMap = map;
    }

    static void uploadResponseImagesFor(FormView view, ArrayList list, ArrayList list1, ArrayList list2, String s, String s1, String s2) {
        view.uploadResponseImages(list, list1, list2, s, s1, s2);
    }

    private void applyPendingResponses() {
        // Only one source is applied per call, in this order: a stored single upload, then pending
        // responses, then image responses. Manager selections are applied on top regardless.
        if (pendingContentPath != null && !pendingContentPath.isEmpty()) {
            // This log reads pendingResponses.size() and throws if pendingResponses is null while
            // a content path is stored.
            LogInstrumentation.d("formview.txt", "1 setResponse md5 success in on load" + pendingResponses.size());
            startServiceToUploadImage(pendingContentPath, pendingFromCamera, pendingIsVideo, pendingContentType, pendingMimeType, pendingFileName);
        } else if (pendingResponses != null && pendingResponses.size() > 0) {
            LogInstrumentation.d("formview.txt", "2 setResponse md5 success in on load" + pendingResponses.size());
            submitResponseArray(pendingResponses, imagePath, "imageType", ".jpg");
        } else if (imageResponses != null && !imageResponses.isEmpty()) {
            saveImageResponse(imageResponses);
            LogInstrumentation.d("formview.txt", "setResponse success in on load" + imageResponses.size());
        } else {
            LogInstrumentation.d("formview.txt", "setResponse fail in on load");
        }
        if (managerList != null && managerList.size() > 0) {
            LogInstrumentation.d("formview.txt", "setResponse manger success in on load");
            setManagerResponse(managerList, null);
        }
    }

    // Keeps the upload parameters; the first call only marks the page as ready.
    private void startServiceToUploadImage(String contentPath, boolean fromCamera, boolean isVideo, String contentType, String mimeType, String fileName) {
        this.pendingContentPath = contentPath;
        this.pendingFromCamera = fromCamera;
        this.pendingIsVideo = isVideo;
        this.pendingContentType = contentType;
        this.pendingMimeType = mimeType;
        this.pendingFileName = fileName;
        // Before the page has loaded, the upload is only remembered for applyPendingResponses.
        // This call also sets the loaded flag, so a second call proceeds with the upload.
        if (!isContactPicking) {
            isContactPicking = true;
            LogInstrumentation.d("formview.txt", "startServiceToUploadImage return");
            LogInstrumentation.d("formview.txt", "" + this.pendingContentPath);
            return;
        }
        ((Activity) getContext()).runOnUiThread(new FormViewImageUploadRunnable(this, isVideo, contentPath, contentType, mimeType, fileName, fromCamera));
    }

    private void handleSelectedUsers(Intent intent) {
        ArrayList selectedGroups = null;
        ArrayList selectedUsers;
        if (intent != null && intent.getExtras() != null) {
            selectedUsers = (ArrayList) intent.getExtras().get("selectedUsers");
        } else {
            selectedUsers = null;
        }
        // Groups are passed only along with users. Groups alone are ignored.
        if (intent != null && intent.getExtras() != null) {
            selectedGroups = (ArrayList) intent.getExtras().get("selectedGroups");
        }
        if (selectedUsers != null) {
            setManagerResponse(selectedUsers, selectedGroups);
        }
    }

    /**
     * Dropping the helper is recoverable because getFormViewHelper recreates it on demand.
     */
    public void cleanUp() {
        formViewHelper = null;
        if (webView != null) {
            webView.invalidate();
        }
    }

    public FormViewHelper getFormViewHelper() {
        if (formViewHelper == null) {
            formViewHelper = new FormViewHelper();
        }
        return formViewHelper;
    }

    public Boolean isWorkFlowEnabled() {
        return isWorkflowEnabled;
    }

    public void notifyLocationLeaders() {
        FormViewHelper.notifyLocationLeaders(getContext(), formKey, editedResponseKey);
        showToast(StringIds.r6);
        if (getAppCompactActivity() != null) {
            getAppCompactActivity().setResult(Activity.RESULT_OK);
            getAppCompactActivity().finish();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLog.log("formview.txt", "init called onactivityresult");
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The request codes must match those used when the activities were started. 26 and 121
            // share a handler, as do 27 and 105.
            case 24:
                onVideoResult(resultCode, intent);
                break;
            case 25:
                onVideoCaptured(resultCode);
                break;
            case 26:
                handleSelectedUsers(intent);
                break;
            case 27:
                handleIntentImages(intent);
                break;
            case 28:
                onImageAnnotated2(intent);
                break;
            case 30:
                handleSelectedFile(intent);
                break;
            case 100:
                handleSignResult(intent);
                break;
            case 101:
                handleMediaSelection(intent);
                break;
            case 102:
                openImageAnnotation();
                break;
            case 103:
                onImageAnnotated(intent);
                break;
            case 104:
                handleQrResult(intent);
                break;
            case 105:
                handleIntentImages(intent);
                break;
            case 106:
                onFilePicked(intent);
                break;
            case 121:
                handleSelectedUsers(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDetached = false;
        // The check avoids a second registration when the view is reattached, which EventBus would
        // reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onBackPressed() {

        if (getAppCompactActivity() != null) {
            getAppCompactActivity().finish();
        }
    }



    @Override
    public void onClick(View v) {

        if (v.getId() == ViewIds.np) {
            if (allowMultiple) {
                onEditedFormSaved();
            } else {
                hideLoadingState();
            }

        } else if (v.getId() == ViewIds.il) {
            showReviewView();
        } else if (v.getId() == ViewIds.Gn) {
            checkFormValidity();
        }


    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching clears the flag here as well, the same as attaching.
        isDetached = false;
        EventBus.getDefault().unregister(this);
        AppLog.log("formview.txt", "init called detached");

        // Clears the cached form and cancels pending handlers, uploads and auto-save, so nothing
        // runs against a detached view.
        FormViewHelper.clearFormCache(getContext());
        FileLogger.log("detachf", "formview.txt");

        clearDelayHandler();
        clearSaveHandler();

        stopUploadServices();

        clearAutoSaveRunnable();


        cleanUp();


    }
}

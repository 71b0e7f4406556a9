package com.renrirel.knownuggetssdk.views.forms;

import helper.FormViewHelper;

import res.ArrayIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.util.l_2;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.activities.userSearch.UserSearchActivity;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.imageAnnotation.ImageAnnotationActivity;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPickEmptyActivity;
import com.renrirel.knownuggetssdk.mediaUploadService.VideoUploadService;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.FileShareHelper;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.UserUtils;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import i.b_2;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {

    public static HashMap sharedFormMap;
    public static HashMap formDataMap;
    private String parentFormId;
    private String editedFormResponse;
    private b_2 formImageDialog;
    private String formKey;
    private HashMap lastInputFieldMap;
    private long formLoadTime;
    private HashMap formMap;
    private HashMap formResponseMap;
    private String actualVideoPath;
    private Handler autoSaveHandler;
    private boolean isSubmitting;
    private ArrayList imageResponses;
    private Runnable autoSaveRunnable;
    private ArrayList managerList;
    private RelativeLayout contentLayout;
    private String autoSaveKey;
    private Toolbar toolbar;
    private boolean hasPendingChanges;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private File imageFile;
    private File editedImageFile;
    private TextView subtitleView;
    private TextView statusText;
    private LinearLayout buttonLayout;
    private boolean isEdit;
    private boolean isDraft;
    private boolean allowMultiple;
    private String imageReference;
    private String auditGroupId;
    private StorageReference uploadTask;
    private String auditQuestionId;
    private String auditTaskId;
    private String gsStoragePath;
    private Boolean captureLocation;
    private Handler handler;
    private String formName;
    private HashMap videoResponseMap;
    private long imageMaxSize;
    private String formSource;
    private double latitude;
    private double longitude;
    private String locationId;
    private HashMap responseMap;
    private String editedResponseKey;
    private boolean isNew;
    private boolean isReceivedForm;
    private boolean isLoading;
    private Timer refreshTimer;
    private boolean isContactPicking;
    private boolean hasChanges;
    private String draftLabel;
    private boolean isUploadDone;
    private boolean auditForm;
    private String cameraPath;
    private String pendingQuestionId;
    private String pendingResponseId;
    FormShareEvent shareEvent;
    private Long autoSaveTimer;
    private boolean fromNotification;

    @Instrumented
    public class VideoUploadReceiver extends ResultReceiver {
        public VideoUploadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Results that arrive while isUploading reports true are dropped; no response state is
            // updated for them.
            if (isUploading(FormView.this)) {
                return;
            }

            WebView webView = getWebView(FormView.this);
            if (webView == null) {
                return;
            }

            // A null bundle is ignored, leaving the response in whatever state startVideoUpload
            // set.
            if (resultData != null) {
                boolean failed = resultData.getBoolean("failed");
                final String responseKey = resultData.getString("videoResponseId");
                resultData.getString("md5");
                LogInstrumentation.d("formview.txt", "videoId " + responseKey);

                // A failed upload clears the storage path and marks the response as failed; a
                // success passes the returned video URL on.
                if (failed) {
                    updateResponseState(FormView.this, null, responseKey, true);
                } else {
                    final String storagePath = resultData.getString("videoUrl");
                    LogInstrumentation.d("formview.txt", "videoUrl " + storagePath);
                    updateResponseState(FormView.this, storagePath, responseKey, false);
                }
            }
        }
    }

    private void sendVideoResponseToWebView(final String storagePath, final String key, final boolean failed) {
        if (videoResponseMap == null) return;
        com.google.gson.Gson gson = GsonWrapper.getGson();
        final String videoJson = (String) videoResponseMap.get(key);
        // The null check is inverted: a null Gson takes the plain fromJson branch, and only a
        // non-null one goes through GsonInstrumentation, so both branches need the same arguments.
        final FormUserResponse userResponse = gson == null ? gson.fromJson(videoJson, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, videoJson, FormUserResponse.class);

        if (userResponse != null) {
            final ArrayList videoUrlArray = new ArrayList();

            uploadTask = createVideoStorageRef(userResponse.getId());
            // gsStoragePath and imageReference are overwritten here on every video result, so they
            // always reflect the last response that was handled.
            gsStoragePath = uploadTask.l();
            imageReference = uploadTask.toString();

            // On failure the response array stays empty, so the page receives a video response
            // with no URL and can show the failed state.
            if (!failed) {
                // Without a storage path from the service, the storage reference string built from
                // the response id is used as the video URL.
                if (storagePath == null) videoUrlArray.add(imageReference);
                else videoUrlArray.add(storagePath);
            }

            userResponse.setResponse(videoUrlArray);

            final com.google.gson.Gson gsonFormResponse2 = new GsonBuilder().disableHtmlEscaping().create();
            final String mFormUserResponse = gsonFormResponse2 == null ? gsonFormResponse2.toJson(userResponse) : GsonInstrumentation.toJson(gsonFormResponse2, userResponse);
            LogInstrumentation.d("FormView", "VideoResponse " + mFormUserResponse);
            // When the upload has not finished (no storage path) and has not failed, nothing is
            // sent to the page yet; the receiver calls back with the final URL later.
            if (storagePath == null && !failed) return;

            webView.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug("checkEvaluate", "3069");
                    getWebView(FormView.this).evaluateJavascript("javascript:setResponseBase64('" + l_2.a(callResolveRelativePath(FormView.this, mFormUserResponse)) + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                }
            });
        }
    }

    private void showReviewView() {
        if (buttonLayout != null) buttonLayout.setVisibility(GONE);
        if (statusText != null) {
            statusText.setVisibility(VISIBLE);
        }
        if (webView != null) {
            AppLog.debug("checkEvaluate", "1354");
            webView.evaluateJavascript("javascript:review(false)", null);
        }
    }

    static String getAuditGroupId(FormView view) {
        return view.auditGroupId;
    }

    static void setLongitude(FormView view, double longitude) {
        view.longitude = longitude;
    }

    static void callReadShouldUpload(FormView view, HashMap map) {
        view.readShouldUpload(map);
    }

    private Object onLocationResult(final bolts.Task task) {
        Location result = (Location) task.s();
        hideProgressAndEnable();
        if (result == null) {
            showAlertDialog("Try again", "Failed to capture location");
        } else {
            sendLocationToWebView(result.getLatitude(), result.getLongitude());
        }
        return null;
    }

    // Starts the upload service after a short delay
    private void startVideoUpload(final String actualVideoPath, final boolean isVideoFromCamera, String videoMd5) {
        Handler videoUploadHandler = new Handler();
        // The one-second delay runs on a Handler created on the calling thread, so this method
        // must be called from a thread with a Looper.
        videoUploadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isUploading(FormView.this)) {
                    return;
                }

                // The current response is set to an uploading state, with no path and not failed,
                // before the service starts, so the page shows progress immediately.
                updateResponseState(FormView.this, null, getCurrentKey(FormView.this), false);

                final Intent videoUploadIntent = new Intent(getContext(), VideoUploadService.class);
                final VideoUploadReceiver mVideoUploadReceiver = new VideoUploadReceiver(new Handler());
                videoUploadIntent.putExtra("receiverTag", mVideoUploadReceiver);
                videoUploadIntent.putExtra("actualVideoPath", actualVideoPath);
                // The response id travels with the intent and is echoed back as "videoResponseId",
                // which is how the receiver finds the matching entry in videoResponseMap.
                videoUploadIntent.putExtra("videoResponseId", getCurrentKey(FormView.this));
                videoUploadIntent.putExtra("isVideoFromCamera", isVideoFromCamera);
                videoUploadIntent.putExtra("videoStorageRefPath", getStoragePath(FormView.this));

                // The service is started in the foreground only when isSubmitAllowed is false;
                // otherwise a plain background start is used.
                if (!isSubmitAllowed(FormView.this)) {
                    getContext().startForegroundService(videoUploadIntent);
                } else {
                    getContext().startService(videoUploadIntent);
                }
            }
        }, 1000);
    }

    private void handleSelectedFile(final Intent result) {
        if (result != null) {
            final double contentSize = getFileSize(result.getData());

            // Files over 15,000,000 bytes (about 15 MB) are refused with a toast. If getFileSize
            // cannot read a size, whatever it returns decides the outcome.
            if (contentSize > 15000000) {
                showToast(StringIds.file_too_large);
            } else {
                final Uri selectedFileFromStorage = result.getData();
                final String mPdfFilePath = selectedFileFromStorage.getPath();
                startPdfUpload(mPdfFilePath, selectedFileFromStorage);
            }
        }
    }

    static String getAuditQuestionId(FormView view) {
        return view.auditQuestionId;
    }

    static void setPendingQuestionId(FormView view, String questionId) {
        view.pendingQuestionId = questionId;
    }

    static void callHideLoadingCard(FormView view) {
        view.hideLoadingCard();
    }

    /**
     * Location is required before submitting. A null result shows a retry dialog and nothing is
     * submitted.
     */
    private Object onLocationResultAndSave(boolean save, final bolts.Task task) {
        Location result = (Location) task.s();
        hideProgressAndEnable();
        if (result == null) {
            showAlertDialog("Try again", "Failed to capture location");
        } else {
            latitude = result.getLatitude();
            longitude = result.getLongitude();
            submitFormData(save);
        }
        return null;
    }

    private void openUserSearch(ArrayList restrictedUsers, ArrayList restrictedGroups) {
        Intent mIntent = new Intent(getContext(), UserSearchActivity.class);

        if (restrictedUsers != null && restrictedUsers.size() > 0) {
            FormDataHolder.setUsers(restrictedUsers);
            mIntent.putExtra("restrictUser", true);
        }

        if (restrictedGroups != null && restrictedGroups.size() > 0) {
            FormDataHolder.setGroups(restrictedGroups);
            mIntent.putExtra("restrictGroup", true);
        }

        mIntent.putExtra("singleSelect", true);
        mIntent.putExtra("showOnlyUsers", true);
        mIntent.putExtra("viewName", "form_send_next");
        // Request code 121 marks the result as a user chosen to receive the form next. Restriction
        // lists go through FormDataHolder, not the intent.
        getAppCompactActivity().startActivityForResult(mIntent, 121);
    }

    private void storeUserResponse(String responseJson) {
        com.google.gson.Gson gson = GsonWrapper.getGson();
        FormUserResponse userResponse = gson == null ? gson.fromJson(responseJson, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, responseJson, FormUserResponse.class);
        // Responses with a null or empty id are dropped. Ids containing "/" are treated as nested
        // paths and go through updateResponseMap; flat ids are stored directly, and only when the
        // response is non-null.
        if (userResponse != null && userResponse.getId() != null && !userResponse.getId().isEmpty()) {
            if (userResponse.getId().contains("/")) {
                try {
                    updateResponseMap(userResponse.getId(), userResponse.getResponse());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (userResponse.getResponse() != null) {
                responseMap.put(userResponse.getId(), userResponse.getResponse());
            }
        }
    }

    static LinearLayout getButtonLayout(FormView view) {
        return view.buttonLayout;
    }

    static void setLocationId(FormView view, String locationId) {
        view.locationId = locationId;
    }

    static void callReadSignatureFlag(FormView view, HashMap map) {
        view.readSignatureFlag(map);
    }

    private String getFileName(Intent result) {
        String fileName = "";
        try {
            Uri returnUri = result.getData();
            Cursor returnCursor = getContext().getContentResolver().query(returnUri, null, null, null, null);
            // If the query returns no cursor or no display-name column, the exception is caught
            // and an empty file name is returned. The SIZE column lookup result is not used.
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            fileName = returnCursor.getString(nameIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    private void sendFormToUsers(ArrayList imageResponses, ArrayList managerList, String formKey, String responseId, String fileName) {
        uploadResponseImages(imageResponses, null, managerList, formKey, responseId, fileName);
    }

    private void openImageAnnotation() {
        if (imageFile != null) {
            scanMediaFile(imageFile);
            logError(getContext(), "start annotation view");
            Intent mIntent = new Intent(getContext(), ImageAnnotationActivity.class);
            String path = Uri.fromFile(imageFile).getPath();
            mIntent.putExtra("image_path", path);
            editedImageFile = FileShareHelper.createImageFile(getContext(), "Submit Form");

            if (editedImageFile != null && Uri.fromFile(editedImageFile) != null) {
                String editedPath = Uri.fromFile(editedImageFile).getPath();
                mIntent.putExtra("edited_image_path", editedPath);
            }
            getAppCompactActivity().startActivityForResult(mIntent, 103);
        } else {
            showToast(StringIds.image_not_found);
        }
    }

    static String getAuditTaskId(FormView view) {
        return view.auditTaskId;
    }

    static void setPendingResponseId(FormView view, String responseId) {
        view.pendingResponseId = responseId;
    }

    static String callReadKnowFormAsset(FormView view, String key) {
        return view.readKnowFormAsset(key);
    }

    private String encodeToBase64(String value) {
        // The fallback is the Base64 form of an empty JSON object, so a null value still gives the
        // page parseable JSON.
        String base64Result = "e30=";
        if (value != null) {
            byte[] data = value.getBytes();
            // getBytes uses the platform default charset. DEFAULT flags add a trailing newline,
            // which trim removes before the string is embedded in JavaScript.
            base64Result = Base64.encodeToString(data, Base64.DEFAULT).trim();
        }
        return base64Result;
    }

    private void renderForm(HashMap map) {
        // The flag readers and permission checks run before the null or missing-questions check,
        // so they must tolerate a null map.
        readSignatureFlag(map);
        readShouldUpload(map);
        applyPermissions(map);
        checkLocationQuestion(map);
        readWorkflowFlag(map);

        if (auditForm) {
            setFormNameInToolbar(map);
        }

        // The saved response is loaded before the form is validated, so it starts even for a form
        // that will then show the unavailable dialog.
        loadFormResponse(formKey, editedResponseKey);

        if (map == null || !map.containsKey("questions")) {
            subtitleView.setVisibility(GONE);
            showFinishDialog(getContext().getString(StringIds.form_unavailable_title), getContext().getString(StringIds.form_unavailable_message));
            return;
        }

        // formMap is assigned only for a form that has questions, and the share event is synced
        // from it immediately afterwards.
        formMap = map;
        syncShareEventFormMap();
        HashMap questionsHashMap = (HashMap) map.get("questions");
        com.google.gson.Gson gson = GsonWrapper.getGson();
        String questionFormJson = gson == null ? gson.toJson(map) : GsonInstrumentation.toJson(gson, map);
        readCaptureLocation(map);
        callLoadFormHtml(questionFormJson, editedFormResponse);
        setFormNameInToolbar(map);
        LogInstrumentation.d("fResponse", "886 " + editedFormResponse);
    }

    private void submitFormResponse(String formJson) {
        if (formJson != null && !formJson.isEmpty()) {
            if (formKey != null && !formKey.isEmpty()) {
                // Forms that allow multiple responses always create a new response and pass
                // cameraPath. For single-response forms, edit and non-edit take the same call.
                if (allowMultiple) {
                    getFormViewHelper().submitNewResponse(getContext(), formKey, editedResponseKey, formJson, formSource, cameraPath);
                } else {
                    if (isEdit) {
                        getFormViewHelper().submitResponse(getContext(), formKey, editedResponseKey, formJson, formSource);
                    } else {
                        getFormViewHelper().submitResponse(getContext(), formKey, editedResponseKey, formJson, formSource);
                    }
                }
            } else {
                AppLog.error("formview.txt", "formKey null or empty");
            }
        } else {
            AppLog.error("formview.txt", "Response null or empty");
        }
    }

    static boolean isEditing(FormView view) {
        return view.isEdit;
    }

    static void setEditedFormResponse(FormView view, String response) {
        view.editedFormResponse = response;
    }

    static String callToJsonString(FormView view, HashMap map) {
        return view.toJsonString(map);
    }

    private ArrayList extractIds(ArrayList userList) {
        ArrayList responseArrayList = new ArrayList();
        // A null list gives an empty list. Entries without a String "id" are skipped, so the
        // result can be shorter than the input.
        if (userList == null) return responseArrayList;
        for (Object userObject : userList) {
            HashMap userHashMap = (HashMap) userObject;
            if (userHashMap.containsKey("id") && userHashMap.get("id") instanceof String) {
                responseArrayList.add((String) userHashMap.get("id"));
            }
        }
        return responseArrayList;
    }

    private void submitForm(boolean isDraft) {
        if (formKey != null && !formKey.isEmpty()) {
            hideKeyboard();
            // captureLocation is a Boolean object, so unboxing throws if it was never set. When it
            // is true, submission waits for the location callback.
            if (captureLocation) {
                fetchLocation(isDraft);
            } else {
                submitFormData(isDraft);
            }
        } else {
            AppLog.error("formview.txt", "formKey null or empty");
        }
    }

    private void showImageSourceDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = LayoutInflater.from(getContext());
            int layout = LayoutIds.image_source_dialog;
            View dialogView = inflater.inflate(layout, null);

            LinearLayout cameraOption = dialogView.findViewById(ViewIds.camera_option);
            LinearLayout galleryOption = dialogView.findViewById(ViewIds.gallery_option);
            LinearLayout documentOption = dialogView.findViewById(ViewIds.document_option);
            LinearLayout optionsLayout = dialogView.findViewById(ViewIds.options_layout);

            // Only camera (step 1) and gallery (step 2) are offered; the fallback list maps item 0
            // and item 1 to the same two steps.
            documentOption.setVisibility(GONE);
            optionsLayout.setBackgroundResource(DrawableIds.dialog_background);
            dialogBuilder.setView(dialogView);
            AlertDialog dialog = dialogBuilder.create();
            if (dialog != null && dialog.getWindow() != null) {
                dialog.setCancelable(true);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // requestFeature is called after create(); any exception from it falls through to
                // the plain list dialog in the catch block.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                cameraOption.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callShowProgressStep(FormView.this, 1);
                        dialog.dismiss();
                    }
                });
                galleryOption.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callShowProgressStep(FormView.this, 2);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompactActivity());
            builder.setItems(getContext().getResources().getStringArray(ArrayIds.image_source_options), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            callShowProgressStep(FormView.this, 1);
                            break;
                        case 1:
                            callShowProgressStep(FormView.this, 2);
                            break;
                    }
                }
            });
            builder.show();
        }
    }

    static String getCameraPath(FormView view) {
        return view.cameraPath;
    }

    static void setEditedResponseKey(FormView view, String responseKey) {
        view.editedResponseKey = responseKey;
    }

    static void callDismissLoadingDialog(FormView view) {
        view.dismissLoadingDialog();
    }

    private void postShareEvent() {
        // canShare is cleared before the current form and response maps are attached and the event
        // is posted on the bus.
        shareEvent.setCanShare(false);
        shareEvent.setFormMap(formMap);
        shareEvent.setFormResponseMap(formResponseMap);
        ff.c_2.getDefault().post(shareEvent);
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. When both are off, it
     * shows a dialog that can open location settings and returns false right away, without waiting
     * for the user.
     */
    private boolean checkLocationEnabled(Context context) {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = LayoutInflater.from(getContext());
            int subDialogLayoutName = LayoutIds.location_dialog;
            View dialogView = inflater.inflate(subDialogLayoutName, null);
            TextView dialogTitle = (TextView) dialogView.findViewById(ViewIds.dialog_title);
            TextView dialogText = (TextView) dialogView.findViewById(ViewIds.dialog_message);
            dialogTitle.setText(StringIds.location_disabled_title);
            dialogText.setText(getContext().getString(StringIds.location_disabled_message));
            TextView btn1 = (TextView) dialogView.findViewById(ViewIds.positive_button);
            TextView btn2 = (TextView) dialogView.findViewById(ViewIds.negative_button);
            dialogBuilder.setView(dialogView);

            AlertDialog dialog = dialogBuilder.create();
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                btn1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);
                    }
                });
                btn2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            return false;
        } else {
            return true;
        }
    }

    private void saveFormResponse(String formJson) {
        if (formJson != null && !formJson.isEmpty()) {
            if (formKey != null && !formKey.isEmpty()) {
                if (allowMultiple) {
                    getFormViewHelper().saveNewResponse(getContext(), formKey, editedResponseKey, formJson, formSource, cameraPath);
                } else {
                    if (isEdit) {
                        getFormViewHelper().saveResponse(getContext(), formKey, editedResponseKey, formJson, formSource);
                    } else {
                        getFormViewHelper().saveResponse(getContext(), formKey, editedResponseKey, formJson, formSource);
                    }
                }
            } else {
                AppLog.error("formview.txt", "formKey null or empty");
            }
        } else {
            AppLog.error("formview.txt", "Response null or empty");
        }
    }

    static String getStoragePath(FormView view) {
        return view.gsStoragePath;
    }

    static void setLastInputFieldMap(FormView view, HashMap map) {
        view.lastInputFieldMap = map;
    }

    static void callSubmitUserResponse(FormView view, String key, String value) {
        view.submitUserResponse(key, value);
    }

    /**
     * The one-second delay gives the page time before updateLocation is called. The coordinates
     * are sent as JSON under "currentLocation".
     */
    private void sendLocationToWebView(final double lat, final double lng) {
        if (webView != null) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug("checkEvaluate", "1718");
                    HashMap locationWrapper = new HashMap();
                    HashMap locationMap = new HashMap();
                    locationMap.put("latitude", lat);
                    locationMap.put("longitude", lng);
                    locationWrapper.put("currentLocation", locationMap);
                    com.google.gson.Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    String locationJson = gson == null ? gson.toJson(locationWrapper) : GsonInstrumentation.toJson(gson, locationWrapper);
                    getWebView(FormView.this).evaluateJavascript("javascript:updateLocation('" + l_2.a(callResolveRelativePath(FormView.this, locationJson)) + "')", null);
                }
            }, 1000);
        }
    }

    private boolean isFileSizeAllowed(Intent result) {
        try {
            Uri returnUri = result.getData();
            Cursor returnCursor = getContext().getContentResolver().query(returnUri, null, null, null, null);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            // Files over 15,000,000 bytes are rejected. Any query failure, including a missing
            // size column, lets the file through, because this method returns true by default.
            if (returnCursor.getLong(sizeIndex) > 15000000) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void openPdfPicker() {
        // storage permission is required
        if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setStoragePermission(true).build().showPermissionAlertDialog(getContext(), getContext().getString(StringIds.storage_permission_message));
            return;
        }

        try {
            String[] mimeTypes = {"application/pdf"};
            final Intent getPdfIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            getPdfIntent.setType(mimeTypes[0]);
            getPdfIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            getAppCompactActivity().startActivityForResult(getPdfIntent, 30);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean isDraftMode(FormView view) {
        return view.isDraft;
    }

    static void callSyncShareEventFormMap(FormView view) {
        view.syncShareEventFormMap();
    }

    static AppCompatActivity callGetAppCompactActivity(FormView view) {
        return view.getAppCompactActivity();
    }

    private void requestMediaPermission(int i) {
        // A combined prompt is shown only when both camera and storage permission are missing. If
        // only storage is missing, the flow goes on once camera permission is granted.
        if (!PermissionDialogHelper.checkCameraPermission(getContext()) && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setCameraPermission(true).setStoragePermission(true).build().showPermissionAlertDialog(getContext(), getContext().getString(StringIds.camera_storage_permission_message));
            return;
        }

        // camera permission is required
        if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setCameraPermission(true).build().showPermissionAlertDialog(getContext(), getContext().getString(StringIds.camera_permission_message));
            return;
        }

        // Step 1 captures a new image; any other value opens the gallery picker.
        if (i == 1) {
            launchImageCapture();
        } else {
            openMediaPicker();
        }
    }

    private StorageReference createPdfStorageTask(String randomName) {
        FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(getContext()).getOptions();
        User user = UserUtils.getCurrentUser(getContext());

        // The path is built as
        // bucket/organization/forms/formKey/uid/randomName/form_pdf_<millis>.pdf. The millisecond
        // timestamp keeps repeated uploads under the same randomName apart.
        return FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                .child(user.getOrganization())
                .child("forms")
                .child(formKey)
                .child(Helper.getUser(getContext()).getUid())
                .child(randomName)
                .child("form_pdf_" + new Date().getTime() + ".pdf");
    }

    private void openMediaPicker() {
        Intent mediaPickerIntent = new Intent(getContext(), MediaPickEmptyActivity.class);
        // imageMaxSize is passed on so the picker can apply the form's size limit.
        mediaPickerIntent.putExtra("imageMaxSize", imageMaxSize);
        getAppCompactActivity().startActivityForResult(mediaPickerIntent, 105);
    }

    static String getParentFormId(FormView view) {
        return view.parentFormId;
    }
}

package com.renrirel.knownuggetssdk.views.forms;

import helper.FormViewHelper;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.activities.ShareActivity;
import com.renrirel.knownuggetssdk.activities.VideoPlayerActivity;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.mediaUploadService.ContentUploadService;
import com.renrirel.knownuggetssdk.mediaUploadService.OtherFileUploadService;
import com.renrirel.knownuggetssdk.mediaUploadService.VideoUploadService;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormSection;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.UserUtils;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.renrirel.knownuggetssdk.views.signature.SignatureView;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import bolts.Task;
import location.LocationProvider;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {
    public static HashMap formDataCache;
    private String formKey;
    private String signatureString;
    private Bitmap signatureBitmap;
    private String formTitle;
    private HashMap formMap;
    private HashMap answerMap;
    private HashMap lastInputFieldMap;
    private long startTime;
    private HashMap fieldMap;
    private HashMap fieldFlags;
    private HashMap formResponseMap;
    private String fileName;
    private HashMap userDetails;
    private boolean isCameraOpen;
    private HashMap createFormDetails;
    private boolean isGalleryOpen;
    private HashMap closeFormDetails;
    private boolean isUploadDone;
    private HashMap attachmentMap;
    private boolean isFromLocation;
    private FormViewHelper formViewHelper;
    private String currentPath;
    private boolean hasPendingChanges;
    private Handler autoSaveHandler;
    private boolean isEditMode;
    private Runnable autoSaveRunnable;
    private String currentMediaType;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private TextView statusText;
    private TextView subtitleView;
    private LinearLayout buttonLayout;
    private boolean cameraOpen;
    private boolean auditForm;
    private boolean allowMultiple;
    private boolean newForm;
    private ProgressBar progressBar;
    private AlertDialog dialog;
    private User currentUser;
    private String formSource;
    private Boolean isWorkflowEnabled;
    private Boolean hasLocationQuestion;
    private Boolean isEditable;
    private boolean closeForm;
    private Boolean shouldUpload;
    private Boolean canShare;
    private Boolean canSubmit;
    private Boolean captureLocation;
    private long lastSaveTime;
    private Handler handler;
    private Handler reloadHandler;
    private String lastResponseJson;
    private long lastSyncTime;
    private String responseKey;
    private double latitude;
    private double longitude;
    private String shareDetails;
    private String addressText;
    private HashMap cachedFormMap;
    private String cameraPath;
    private boolean forceLatest;
    private boolean uploading;
    private boolean submitted;
    private boolean draft;
    private String editedResponseKey;
    private String autoSaveKey;
    FormShareEvent formShareEvent;
    private boolean isReshare;
    private String shareType;
    private boolean isFirstLoad;

    private void handleQrResult(String qrValue) {
        // lastResponseJson holds the question the page last reported; an empty value means there
        // is nothing to attach the QR result to.
        if (!this.lastResponseJson.isEmpty()) {
            Gson parser = GsonWrapper.getGson();
            String json = this.lastResponseJson;
            FormUserResponse response = (FormUserResponse) (parser == null
                    ? parser.fromJson(json, FormUserResponse.class)
                    : GsonInstrumentation.fromJson(parser, json, FormUserResponse.class));
            // Only a previously loaded response with a non-empty id is reused; the scanned value
            // replaces its whole response list as a single entry.
            if (response != null && response.getId() != null && !response.getId().isEmpty()) {
                ArrayList responseList = new ArrayList<>();
                responseList.add(qrValue);
                response.setResponse(responseList);
                try {
                    Gson gsonObj = new GsonBuilder().disableHtmlEscaping().create();
                    String responseJson = gsonObj == null ? gsonObj.toJson(response) : GsonInstrumentation.toJson(gsonObj, response);
                    // Serializing the JSON string a second time turns it into a quoted, escaped
                    // JavaScript string literal, so the page's addQrResult receives one string
                    // argument rather than raw object text.
                    final String responseArg = GsonInstrumentation.toJson(gsonObj, responseJson);
                    // evaluateJavascript must run on the thread that owns the WebView, so the call
                    // is posted to it rather than made directly.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript("javascript:addQrResult(" + responseArg + ")", null);
                        }
                    });
                } catch (Exception ex) {
                    AppLog.log("formview.txt", ex.getMessage());
                }
            } else {
                showToast("Failed!");
            }
        } else {
            showToast("Failed");
        }
    }

    static long getLastSyncTime(FormView view) {
        return view.lastSyncTime;
    }

    static void setProgressBar(FormView view, ProgressBar progressBar) {
        view.progressBar = progressBar;
    }

    static void callHandleAttachments(FormView view, ArrayList list, ArrayList list1, String s, String s1, String s2) {
        view.handleAttachments(list, list1, s, s1, s2);
    }

    /**
     * Saves the last input field right away, then reschedules itself on the same handler after the
     * configured interval, for as long as that handler is still set.
     */
    private void startAutoSave() {
        autoSaveHandler = new Handler();
        Runnable runnable = autoSaveRunnable = new Runnable() {
            @Override
            public void run() {
                FormView.this.submitLastInputFieldResponse();
                FormView view = FormView.this;
                Handler saveHandler = FormView.getAutoSaveHandler(view);
                if (saveHandler != null) {
                    // the interval is kept in seconds
                    saveHandler.postDelayed(this, FormView.getAutoSaveInterval(view).longValue() * 1000L);
                }
            }
        };
        // The first run is posted without delay, so the first save happens as soon as auto-save
        // starts rather than one interval later.
        autoSaveHandler.post(runnable);
    }

    /**
     * Permission is checked before the provider setting, so a user without permission sees the
     * permission dialog and no location request is made.
     */
    private void fetchLocation(boolean isOpen) {
        if (!PermissionDialogHelper.checkLocationPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setLocationPermission(true)
                    .build().showPermissionAlertDialog(getContext(), getContext().getString(StringIds.locationPermissionRequired));
            return;
        }
        if (!checkLocationEnabled(getContext())) {
            return;
        }
        showLoadingState();
        // The loading state shown here is cleared in the callback; isOpen is passed through
        // unchanged.
        LocationProvider.with(getContext()).requestLocation(task -> onLocationFetched(isOpen, task));
    }

    /**
     * The flag keeps its previous value when the config is null or lacks the key, and that value
     * is what decides whether raiseLatLong runs.
     */
    private void checkLocationQuestion(HashMap config) {
        if (config != null && config.containsKey("hasLocationQuestion")) {
            hasLocationQuestion = (Boolean) config.get("hasLocationQuestion");
        }
        if (hasLocationQuestion) {
            raiseLatLong();
        }
    }

    static AlertDialog getDialog(FormView view) {
        return view.dialog;
    }

    static void setResponseKey(FormView view, String responseKey) {
        view.responseKey = responseKey;
    }

    static void callApplyFormSettings(FormView view, HashMap map) {
        view.applyFormSettings(map);
    }

    private void openShareActivity() {
        Intent intent = new Intent(getContext(), ShareActivity.class);
        intent.putExtra("isFromMultiSelect", true);
        // Request code 121 is the code the result for this share screen comes back under.
        getAppCompactActivity().startActivityForResult(intent, 121);
    }

    /**
     * Either the GPS or the network provider being on is enough; a missing LocationManager counts
     * as both off.
     */
    private boolean isLocationProviderEnabled(Context context) {
        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;
        LocationManager locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return isGPSEnabled || isNetworkEnabled;
    }

    private boolean isXiaomiDevice() {
        try {
            if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    static String getResponseKey(FormView view) {
        return view.responseKey;
    }

    static void setForceLatest(FormView view, boolean forceLatest) {
        view.forceLatest = forceLatest;
    }

    static void callToggleSubmitting(FormView view, boolean enabled) {
        view.toggleSubmitting(enabled);
    }

    /**
     * All four upload services are stopped; stopping one that is not running has no effect.
     */
    private void stopUploadServices() {
        Intent videoIntent = new Intent(getContext(), VideoUploadService.class);
        getContext().stopService(videoIntent);
        Intent contentIntent = new Intent(getContext(), ContentUploadService.class);
        getContext().stopService(contentIntent);
        Intent uploadIntent = new Intent(getContext(), db.UploadService.class);
        getContext().stopService(uploadIntent);
        Intent otherFileIntent = new Intent(getContext(), OtherFileUploadService.class);
        getContext().stopService(otherFileIntent);
    }

    /**
     * Only "imageType" gets an extension; every other type, including null, gets an empty one.
     */
    private String getFileExtension(String type) {
        if (type != null && type.equals("imageType")) {
            return ".jpg";
        }
        return "";
    }

    private void requestLastResponse() {
        webView.evaluateJavascript("javascript:getLastResponseEdit()", null);
    }

    static boolean isForceLatest(FormView view) {
        return view.forceLatest;
    }

    static void setWebView(FormView view, WebView webView) {
        view.webView = webView;
    }

    static String callBuildResponseJson(FormView view) {
        return view.buildResponseJson();
    }

    private void applySignature() {
        renderSignature(false);
    }

    /**
     * Each map becomes one User even when none of its keys match, so the output list has the same
     * size as the input. A key is copied only when its value is a String; userId fills both the
     * user id and the key, and userName goes into the first name.
     */
    private ArrayList parseUsers(ArrayList list) {
        ArrayList users = new ArrayList<>();
        if (list != null) {
            for (HashMap map : (ArrayList<HashMap>) list) {
                User user = new User();
                if (map.containsKey("identifier") && map.get("identifier") instanceof String) {
                    user.setIdentifier((String) map.get("identifier"));
                }
                if (map.containsKey("userId") && map.get("userId") instanceof String) {
                    user.setUserId((String) map.get("userId"));
                    user.setKey((String) map.get("userId"));
                }
                if (map.containsKey("department") && map.get("department") instanceof String) {
                    user.setDepartment((String) map.get("department"));
                }
                if (map.containsKey("designation") && map.get("designation") instanceof String) {
                    user.setDesignation((String) map.get("designation"));
                }
                if (map.containsKey("avatar") && map.get("avatar") instanceof String) {
                    user.setAvatar((String) map.get("avatar"));
                }
                if (map.containsKey("userName") && map.get("userName") instanceof String) {
                    user.setFirstName((String) map.get("userName"));
                }
                users.add(user);
            }
        }
        return users;
    }

    private void handleQrScanResult(Intent intent) {
        if (intent != null) {
            String qrValue = intent.getStringExtra("qrDecodedValue");
            handleQrResult(qrValue);
            LogInstrumentation.d("formview.txt", "qr val: " + qrValue);
        }
    }

    static WebView getWebView(FormView view) {
        return view.webView;
    }

    static void setCurrentUser(FormView view, User currentUser) {
        view.currentUser = currentUser;
    }

    static void callUploadSelectedFile(FormView view, String s, String s1) {
        view.uploadSelectedFile(s, s1);
    }

    /**
     * Both read and write storage permissions must be granted; 0 is the granted result.
     */
    private boolean hasStoragePermission() {
        return getContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0
                && getContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0;
    }

    private void hideKeyboard() {
        if (getAppCompactActivity() != null) {
            Config.dismissKeyboard(getAppCompactActivity());
        }
    }

    /**
     * The dialog cannot be closed by tapping outside it; only the close button or a successful
     * save dismisses it.
     */
    private void showSignatureDialog(String questionId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(LayoutIds.signatureDialog, null);
        SignatureView signatureView = (SignatureView) dialogView.findViewById(ViewIds.signatureView);
        View closeButton = (ImageView) dialogView.findViewById(ViewIds.closeButton);
        View clearText = (TextView) dialogView.findViewById(ViewIds.clearText);
        View saveText = (TextView) dialogView.findViewById(ViewIds.saveText);
        builder.setView(dialogView);
        AlertDialog signatureDialog = builder.create();
        if (signatureDialog != null && signatureDialog.getWindow() != null) {
            // A transparent background lets the inflated layout draw its own frame.
            signatureDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            signatureDialog.getWindow().requestFeature(1);
            signatureDialog.setCancelable(false);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signatureDialog.dismiss();
                }
            });
            clearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignatureView signature = signatureView;
                    if (signature != null) {
                        signature.clearCanvas();
                    }
                }
            });
            saveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignatureView signature = signatureView;
                    if (signature != null) {
                        // An empty canvas is refused with a message and the dialog stays open.
                        if (signature.isBitmapEmpty()) {
                            FormView formView = FormView.this;
                            formView.showToast(formView.getContext().getString(StringIds.signatureEmpty));
                            return;
                        }
                        signatureDialog.dismiss();
                        // The signature is saved first and its path read afterwards; the upload
                        // starts only when that path is non-empty.
                        FormView.saveSignature(FormView.this, signatureView);
                        String signaturePath = FormView.getSignaturePath(FormView.this);
                        if (signaturePath != null && !signaturePath.isEmpty()) {
                            FormView formView = FormView.this;
                            FormView.uploadSignature(formView, questionId, FormView.getSignaturePath(formView));
                        }
                    }
                }
            });
            signatureDialog.show();
        }
    }

    static boolean isUploading(FormView view) {
        return view.uploading;
    }

    static void setUploading(FormView view, boolean uploading) {
        view.uploading = uploading;
    }

    static void callSetSelectedUsers(FormView view, ArrayList list) {
        view.setSelectedUsers(list);
    }

    /**
     * The size comes from available(), the number of bytes readable without blocking, and 0 is
     * returned when the stream cannot be opened or read.
     */
    private long getFileSize(Uri fileUri) {
        long fileSize = 0;
        try {
            InputStream inputStream = getContext().getContentResolver().openInputStream(fileUri);
            fileSize = inputStream.available();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * When both camera and storage permission are missing, one combined dialog is shown; otherwise
     * each missing permission is asked for on its own. Capture starts only once both are granted.
     */
    private void checkMediaPermissions(int mediaType) {
        if (!PermissionDialogHelper.checkCameraPermission(getContext())
                && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setCameraPermission(true).setStoragePermission(true).build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(StringIds.cameraStoragePermissionRequired));
            return;
        }
        if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setCameraPermission(true).build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(StringIds.cameraPermissionRequired));
            return;
        }
        if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setStoragePermission(true).build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(StringIds.storagePermissionRequired));
            return;
        }
        // Media type 1 records video; any other value captures an image.
        if (mediaType == 1) {
            recordVideo();
        } else {
            captureImage();
        }
    }

    /**
     * A form marked not editable closes at once, and the calling activity gets isArchived=true
     * with result code 0. A missing key leaves isEditable unchanged.
     */
    private void handleEditableFlag(HashMap config) {
        if (config != null && config.containsKey("editable")) {
            isEditable = (Boolean) config.get("editable");
            if (!isEditable) {
                Intent intent = new Intent();
                intent.putExtra("isArchived", true);
                getAppCompactActivity().setResult(0, intent);
                onBackPressed();
            }
        }
    }

    static TextView getStatusText(FormView view) {
        return view.statusText;
    }

    static void setSubmitted(FormView view, boolean submitted) {
        view.submitted = submitted;
    }

    static void callApplyFormConfig(FormView view, HashMap map) {
        view.applyFormConfig(map);
    }

    /**
     * The object path is <organization>/forms/<formKey>/<uid>/form_<millis><ext>, for example
     * form_1700000000000.jpg for an image taken at that millisecond time.
     */
    private StorageReference getStorageReference(String s, String s1, String extension) {
        FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(getContext()).getOptions();
        User user = UserUtils.getCurrentUser(getContext());
        return FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                .getReferenceFromUrl("gs://" + options.getStorageBucket()).child(user.getOrganization()).child("forms").child(formKey)
                .child(Helper.getUser(getContext()).getUid())
                .child("form_" + new Date().getTime() + extension);
    }

    /**
     * Discarded edits are handled before the dialog closes and the screen goes back.
     */
    private void onDiscardClicked(AlertDialog discardDialog, View view) {
        onEditFormDiscarded();
        discardDialog.dismiss();
        onBackPressed();
    }

    private void requestLastEditResponse() {
        webView.evaluateJavascript("javascript:getLastResponseEdit()", null);
    }

    static boolean isSubmitted(FormView view) {
        return view.submitted;
    }

    static void setEditedResponseKey(FormView view, String editedResponseKey) {
        view.editedResponseKey = editedResponseKey;
    }

    static Task callLoadResponse(FormView view, String s) {
        return view.loadResponse(s);
    }

    /**
     * The same path as getStorageReference, except the name is inserted after "form", for example
     * formSign_1700000000000.jpg when name is "Sign".
     */
    private StorageReference getNamedStorageReference(String s, String s1, String name, String extension) {
        FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(getContext()).getOptions();
        User user = UserUtils.getCurrentUser(getContext());
        return FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                .getReferenceFromUrl("gs://" + options.getStorageBucket()).child(user.getOrganization()).child("forms").child(formKey)
                .child(Helper.getUser(getContext()).getUid())
                .child("form" + name + "_" + new Date().getTime() + extension);
    }

    private void fetchLocationForShare(FormUserResponse response) {
        if (!PermissionDialogHelper.checkLocationPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setLocationPermission(true).build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(StringIds.locationPermissionRequired));
            return;
        }
        if (!checkLocationEnabled(getContext())) {
            return;
        }
        showLoadingState();
        LocationProvider.with(getContext()).requestLocation(task -> onShareLocationFetched(response, task));
    }

    private void handleSignatureResult(Intent intent) {
        if (intent != null) {
            signatureString = intent.getStringExtra("sign_str");
            applySignature();
        }
    }

    static TextView getSubtitleView(FormView view) {
        return view.subtitleView;
    }

    static void setNewForm(FormView view, boolean newForm) {
        view.newForm = newForm;
    }

    static void callHideProgressAndEnable(FormView view) {
        view.hideProgressAndEnable();
    }

    /**
     * Returns null when the id is null or its entry is not a map. Order is set only when stored as
     * a Long and title only when a String; the section id is always copied.
     */
    private FormSection parseSection(String sectionId, HashMap sections) {
        FormSection section = new FormSection();
        if (sectionId != null && sections.get(sectionId) != null && sections.get(sectionId) instanceof HashMap) {
            HashMap sectionMap = (HashMap) sections.get(sectionId);
            if (sectionMap != null) {
                if (sectionMap.containsKey("order") && sectionMap.get("order") instanceof Long) {
                    section.setOrder((Long) sectionMap.get("order"));
                }
                if (sectionMap.containsKey("title") && sectionMap.get("title") instanceof String) {
                    section.setTitle((String) sectionMap.get("title"));
                }
                section.setSectionId(sectionId);
                return section;
            }
        }
        return null;
    }

    /**
     * After a 20000 ms (20 second) delay the form state and WebView are cleared and the bundled
     * know_form.html page is loaded again with the given title and description.
     */
    private void scheduleFormLoad(String title, String description) {
        reloadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FormView.resetFormState(FormView.this);
                FormView.clearWebView(FormView.this);
                FormView view = FormView.this;
                FormView.loadFormPage(view, title, description, FormView.resolvePageUrl(view, "file:///android_asset/know_form.html"));
            }
        }, 20000L);
    }

    /**
     * The URL reaches the player under the "media_url" extra inside a Bundle.
     */
    private void playVideo(String mediaUrl) {
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("media_url", mediaUrl);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    static boolean isDraft(FormView view) {
        return view.draft;
    }

    static void setLatitude(FormView view, double latitude) {
        view.latitude = latitude;
    }

    static void callShareFormResponse(FormView view, String s, String s1) {
        view.shareFormResponse(s, s1);
    }

    // Copies a "msf:" document into the cache dir so it can be read as a file
    private File copyToCache(Uri uri, String s, String prefix) {
        if (uri != null && uri.getPath().contains("msf:")) {
            File cacheDir = getContext().getCacheDir();
            String type = getContext().getContentResolver().getType(uri);
            // A URI without a MIME type fails here with a NullPointerException rather than
            // producing a name.
            Objects.requireNonNull(type);
            // The file is named from the MIME subtype, for example prefix "img" and type
            // "image/png" give temp_imgpng. Copies with the same prefix and subtype overwrite each
            // other.
            String name = "temp_" + prefix + type.split("/")[1];
            File file = new File(cacheDir, name);
            try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                 OutputStream outputStream = new FileOutputStream(file)) {
                // Bytes are copied in 4096-byte chunks until read returns -1; try-with-resources
                // closes both streams on every path.
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                return new File("");
            }
        }
        return new File("");
    }

    /**
     * currentMediaType is recorded before the upload starts; the last argument of uploadMedia is
     * true exactly when s1 is non-null.
     */
    private void startMediaUpload(String s, String s1, String mediaType) {
        currentMediaType = mediaType;
        if (s1 != null) {
            uploadMedia(s, s1, mediaType, true);
        } else {
            uploadMedia(s, null, mediaType, false);
        }
    }

    /**
     * A null config, or one without the key, sets the workflow flag to false, so later checks of
     * isWorkflowEnabled find a value once this has run.
     */
    private void readWorkflowFlag(HashMap config) {
        if (config != null) {
            if (config.containsKey("isWorkflowEnabled")) {
                isWorkflowEnabled = (Boolean) config.get("isWorkflowEnabled");
            } else {
                isWorkflowEnabled = false;
            }
        } else {
            isWorkflowEnabled = false;
        }
    }

    static String getFormSource(FormView view) {
        return view.formSource;
    }

    static void setAutoSaveKey(FormView view, String autoSaveKey) {
        view.autoSaveKey = autoSaveKey;
    }

    static void callSetSharedUsers(FormView view, ArrayList list) {
        view.setSharedUsers(list);
    }

    /**
     * The progress state is cleared whether or not a location came back. Without a location the
     * response is neither saved nor shared.
     */
    private Object onShareLocationFetched(FormUserResponse response, Task task) {
        Location location = (Location) task.getResult();
        hideProgressAndEnable();
        if (location == null) {
            showAlertDialog("Try again", "Failed to capture location");
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Coordinates are stored on the view before the response is saved.
            saveFormResponse(response);
            if (response != null && response.getShareRequest() != null) {
                // With workflow on, the form is shared with shareDetails and the workflow share is
                // updated for responseKey; with it off, the form is shared with empty details and
                // there is no workflow update.
                if (isWorkflowEnabled) {
                    getFormViewHelper();
                    FormViewHelper.shareForm(getContext(), formKey, shareDetails, isReshare, isEditMode, shareType, dayViewFeed);
                    getFormViewHelper();
                    FormViewHelper.updateWorkflowShare(getContext(), formKey, responseKey, shareDetails);
                } else {
                    getFormViewHelper();
                    FormViewHelper.shareForm(getContext(), formKey, "", isReshare, isEditMode, shareType, dayViewFeed);
                }
            }
        }
        return null;
    }
}

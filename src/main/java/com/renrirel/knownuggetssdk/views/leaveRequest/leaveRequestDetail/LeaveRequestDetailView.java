/*
 * Shows one leave request as an HTML form inside a WebView and lets the user fill, submit, cancel,
 * approve or reject it. getForm reads the launching Intent's extras and loads the form definition
 * (and, when editing, the saved answers) through LeaveRequestDetailDBHelper. It then loads an HTML
 * template whose onPageFinished injects the Base64 definition, answers and action buttons by
 * JavaScript. The page calls back through FormJavaScriptInterface: each answer is persisted,
 * mirrored in responseMap and parsed into dates and leave type for validation. Picker results
 * return through onActivityResult, which the host activity must forward, together with onDestroy.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.leaveRequestDetail;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.ServerValue;
import org.greenrobot.eventbus.Subscribe;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import app.forms.helper.FormViewHelper;
import app.forms.helper.FormsHelper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.MapValueHelper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.VideoPlayerActivity;
import com.renrirel.knownuggetssdk.activities.userSearch.UserSearchActivity;
import com.renrirel.knownuggetssdk.bus.events.MediaPickerEvent;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.imageAnnotation.ImageAnnotationActivity;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPickEmptyActivity;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPicker;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPickerFactory;
import com.renrirel.knownuggetssdk.mediaUploadService.VideoUploadService;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.signature.SignatureView;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import org.greenrobot.eventbus.EventBus;
import androidx.activity.result.contract.ActivityResultContracts;
import app.theme.ColorUtils;
import ui.AppBottomSheetDialog;

/**
 * The hosting Context must be an AppCompatActivity that implements LeaveRequestViewListener. init
 * throws if the listener is missing, and many methods cast getContext() to AppCompatActivity. The
 * view registers itself as the click listener for all six footer buttons, so their clicks arrive
 * in onClick.
 */
@Instrumented
public class LeaveRequestDetailView extends RelativeLayout implements View.OnClickListener {

    /**
     * Callbacks to the hosting activity. onSubmitted receives the System.currentTimeMillis() stamp
     * taken just before the request is written. onShareClicked fires from the confirmation
     * dialog's share button. openFormsListPage fires from the exit dialog when the screen was
     * opened from a notification.
     */
    public interface LeaveRequestViewListener {
        void onSubmitted(long submittedAt);
        void onShareClicked();
        void openFormsListPage();
    }

    /**
     * True when the viewer is the manager who received the request. Together with leaveStatus it
     * selects the approve and reject buttons in buildActionsJson and the "Submitter Name" status
     * card in setApprovalStatus.
     */
    private boolean isManagerReceived;
    private RelativeLayout webContainer;
    private String leaveResponseText;
    /**
     * In-memory copy of every answer the page posts, keyed by field id and built by
     * storeFormResponse. It is written to a file on save and serialized back into
     * editedFormResponse when the form is rebuilt after a restore.
     */
    private HashMap responseMap;
    /**
     * Base64 JPEG of the drawn signature, scaled to 320x240. It is saved with the submission only
     * when isSignatureRequired is true.
     */
    private String signatureStr;
    private ActivityResultLauncher mediaPickerHandle;
    /**
     * Set in init and restored from saved state. A new (non-edit) submission stores its signature
     * under this timestamp.
     */
    private long pageOpenedTime;
    private Uri pendingImageUri;
    private Bitmap pendingBitmap;
    private LeaveRequestDetailDBHelper dbHelper;
    /**
     * isNew, isEdit and isFromNotification come from the Intent and decide where the screen goes
     * after submit or back. A new or edited form finishes with RESULT_OK; any other finishes
     * plainly through onBackPressed.
     */
    private boolean isNew;
    private boolean isFromNotification;
    private boolean isNewRequest;
    private File cameraFile, editedFile;
    private Toolbar toolbar;
    private WebView webView;
    private TextView toolbarTitle;
    private AlertDialog loadingDialog;
    private TextView submitButton;
    private LeaveRequestViewListener viewListener;
    private TextView reviewButton;
    private TextView editButton, cancelButton, approveButton;
    private Uri videoOutputUri;
    private TextView rejectButton;
    private String videoUrl;
    private CardView cardView;
    private StorageReference videoRef;
    private LinearLayout actionLayout;
    private String videoFilePath;
    private LinearLayout footerLayout, reviewLayout;
    private boolean isEdit;
    /**
     * responseKey is the key every answer is saved under. leaveStatus drives the buttons and
     * status card. requestedUserId and leaveRequestId identify the request for approve and reject,
     * while cancel uses leaveRequestId with managerId.
     */
    private String managerId, leaveRequestId, requestedUserId, leaveStatus, responseKey;
    private boolean isMyResponses;
    /**
     * The manager chosen in user search or prefilled by fetchManagerContact. submitLeaveRequest
     * passes it to the helper, and the confirmation text reads its first and last name.
     */
    private User selectedManager;
    /**
     * String extra that becomes the signature timestamp when editing. Long.valueOf throws if it is
     * null or not numeric.
     */
    private String formTimestamp;
    /**
     * JSON of saved answers, handed to the page as the response argument. onPageFinished clears
     * it, so it is injected only once.
     */
    private String editedFormResponse;
    /**
     * Key of the form being answered, taken from the Intent or the UserForm. It names the storage
     * folder for videos and is reassigned to whatever updateFormResponse returns after each save.
     */
    private String formKey;
    /**
     * Read from the form definition's isSignatureRequired entry; it is FALSE when the entry is
     * absent.
     */
    private Boolean isSignatureRequired = Boolean.FALSE;
    private long submittedAt = 0L;
    /**
     * Runs the 10-second initial load timeout from setInitialTimeOut. It is cancelled once form
     * data arrives.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Runs scheduleTimeout's fallback to the bundled template. It is cancelled when the template
     * lookup finishes first.
     */
    private Handler updateHandler = new Handler();
    /**
     * Raw JSON of the image field that asked for an upload. setImageResponses uses its id to route
     * encoded images back, and refuses to post while the string is empty.
     */
    private String imageResponseStr = "";
    private String pendingResponseStr = "";
    /**
     * Field JSON per video field id, filled by the interface's uploadVideo. This lets a result
     * that arrives later for any id be matched to its field. videoResponseId holds the most recent
     * id, which is sent to the upload service.
     */
    private HashMap videoResponses = new HashMap<>();
    private String videoResponseId = "";
    /**
     * Set by onRestoreInstanceState. It makes onPageFinished inject answers without preview, and
     * makes image results 103 and 104 reload the form before applying.
     */
    private boolean isRestoring = false;
    /**
     * Size limit read from the image field's JSON and passed to the media picker. It stays 6 until
     * a field sets it.
     */
    private long imageMaxSize = 6L;
    private String userId = "";
    /**
     * JSON of the contact field to fill, set by pickContact or to a fixed literal in
     * fetchManagerContact. setSelectedMangerResponse replaces its response with the chosen user.
     */
    private String managerResponse = "";
    private HashMap responseCache = new HashMap<>();
    private String formName = "";
    private String notes = "";
    /**
     * leaveType, startDate and endDate are updated from page messages in postMessage.
     * validateLeaveInput requires both dates to be nonzero and leaveType to be non-empty before
     * submitting.
     */
    private String leaveType = "";
    private String submitterName = "";
    private String submittedTo = "";
    private String comment = "";
    /**
     * One of "full", "am" or "pm", taken from the date-range field and defaulting to "full". It is
     * sent with the submission and shown in the confirmation for a single-day request.
     */
    private String halfDayType = "";
    private long startDate = 0L;
    private long endDate = 0L;
    /**
     * Start of the saved date range. buildActionsJson compares it with current epoch milliseconds
     * to decide whether cancel or a late reject is still offered.
     */
    private long rangeFrom = 0L;
    private long spareTimeA = 0L;
    private long spareTimeB = 0L;
    /**
     * When true, the next scanFile call returns without scanning and resets the flag. It is set
     * for a single gallery pick, whose file already exists on the device.
     */
    private boolean skipNextScan = false;

    //region Constructors

    public LeaveRequestDetailView(Context context) {
        super(context);
        // Every constructor routes to init, so inflation from code and from XML perform the same
        // setup and the same listener check.
        init(context, null);
    }

    public LeaveRequestDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LeaveRequestDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    //endregion Constructors

    //region Toast Methods

    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int textId) {
        Toast.makeText(getContext(), textId, Toast.LENGTH_SHORT).show();
    }

    //endregion Toast Methods

    //region setup

    private void bindViews(View root) {
        // Must run before setClickListeners and getForm, which use these views without null
        // checks.
        toolbar = root.findViewById(R.id.toolBar);
        toolbarTitle = root.findViewById(R.id.toolbarTitle);
        submitButton = root.findViewById(R.id.submit);
        webView = root.findViewById(R.id.webView);
        cardView = root.findViewById(R.id.cardView);
        actionLayout = root.findViewById(R.id.actionLayout);
        footerLayout = root.findViewById(R.id.footerLayout);
        reviewLayout = root.findViewById(R.id.reviewLayout);
        approveButton = root.findViewById(R.id.approve);
        rejectButton = root.findViewById(R.id.reject);
        cancelButton = root.findViewById(R.id.cancel);
        editButton = root.findViewById(R.id.edit);
        reviewButton = root.findViewById(R.id.review);
        webContainer = root.findViewById(R.id.webContainer);
        setupListeners();
    }

    private void init(Context context, AttributeSet attrs) {
        // Captured first, so a new submission's signature timestamp is the moment the view was
        // built.
        pageOpenedTime = System.currentTimeMillis();
        if (!(context instanceof LeaveRequestViewListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement FormViewListener");
        }
        // After this check passes, viewListener is assigned and never cleared in this class.
        viewListener = (LeaveRequestViewListener) context;
        // With attachToRoot true, the layout is added as this view's child and the returned root
        // is this view, so bindViews searches this view's own children.
        bindViews(LayoutInflater.from(context).inflate(R.layout.leave_request_detail_view, this, true));
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        setClickListeners();
        // Review stays disabled until a manager is chosen; handleUserResult and
        // fetchManagerContact enable it.
        disableReviewButton();
        setupActionBar();
        setToolbarName(getContext().getString(R.string.leave_request_title));
        // getForm starts asynchronous loads. The card shown there stays visible until a load
        // callback, the page finishing or a timeout hides it.
        getForm();
        updateStatusColor();
        if (!EventBus.getDefault().isRegistered(getContext()))
            EventBus.getDefault().register(this);
        // Videos picked through this launcher go straight to onMediaPicked, which starts an upload
        // for the current video field.
        mediaPickerHandle = MediaPickerFactory.INSTANCE
                .createLauncher(getAppCompactActivity(), (uri, path) -> onMediaPicked(uri, path));
    }

    private void setupListeners() {
    }

    private void setClickListeners() {
        submitButton.setOnClickListener(this);
        reviewButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        approveButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
    }

    private void setupActionBar() {
        // Failures here, such as a context that is not an AppCompatActivity, only print the trace
        // and leave the toolbar without navigation.
        try {
            getAppCompactActivity().setSupportActionBar(toolbar);
            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before leaving, the keyboard is closed and the page is asked to post its
                        // last edited field so that field gets saved.
                        dismissKeyboard();
                        submitLastInputFieldResponse();
                        // A new request asks through the exit dialog; an edit finishes at once.
                        if (!isEdit) {
                            promptDialogAndFinish(isFromNotification);
                        } else {
                            onBackPressed();
                        }
                    }
                });
            }
            if (getAppCompactActivity().getWindow() != null) {
                getAppCompactActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the button in two ways, by clickability and by 40% alpha; enableReviewButton
     * restores both.
     */
    private void disableReviewButton() {
        if (reviewButton != null) {
            reviewButton.setClickable(false);
            reviewButton.setAlpha(0.4f);
        }
    }

    private void enableReviewButton() {
        if (reviewButton != null) {
            reviewButton.setClickable(true);
            reviewButton.setAlpha(1f);
        }
    }

    //endregion setup

    private void updateStatusColor() {
        // The toolbar text follows the organization color. A light bar gets dark text; a dark bar
        // gets light text plus a light back arrow. This relies on setupActionBar having installed
        // the support action bar.
        String colorPrimary = ColorUtils.getOrgColor(getContext());
        if (toolbarTitle != null) {
            if (!ColorUtils.isDarkColor(colorPrimary)) {
                toolbarTitle.setTextColor(getResources().getColor(R.color.toolbar_text_dark));
            } else {
                toolbarTitle.setTextColor(getResources().getColor(R.color.toolbar_text_light));
                if (getAppCompactActivity().getSupportActionBar() != null) {
                    getAppCompactActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_light);
                }
            }
        }
    }

    private AppCompatActivity getAppCompactActivity() {
        // Unchecked cast: a context that is not an AppCompatActivity throws ClassCastException
        // here.
        return (AppCompatActivity) getContext();
    }

    private void setToolbarName(String name) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(name);
        }
    }

    private void setFormNameInToolbar(HashMap<String, Object> map) {
        // Overrides the title only with a non-empty String "name". A missing, null, non-string or
        // empty name keeps the current title.
        if (map != null && map.containsKey("name")) {
            Object name = map.get("name");
            if (name instanceof String) {
                String formName = (String) name;
                if (!formName.isEmpty()) {
                    toolbarTitle.setText(formName);
                }
            }
        }
    }

    private void setFormReadIfOpenedFromClickingNotification(UserForm form) {
        // Called only for a new (non-edit) form that was opened from a notification.
        new FormsHelper().markFormAsRead(getContext(), form);
    }

    private void cancelUpdateHandler() {
        if (updateHandler != null) {
            // Passing null removes every pending runnable and message on that handler, not just
            // the last one posted.
            updateHandler.removeCallbacksAndMessages(null);
        }
    }

    private void cancelTimeoutHandler() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    private void playVideo(String path) {
        // The player reads the URL from "media_url". Callers pass either a stored URL or a
        // download URL resolved from storage.
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("media_url", path);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * Encodes the string's platform-default bytes with Base64.DEFAULT, which inserts line breaks
     * into long output. That is why callers escape the result before placing it inside a
     * JavaScript string. A null input gives an empty string.
     */
    private String encodeBase64(String data) {
        if (data != null) {
            return Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        }
        return "";
    }


    //region WebView Interface methods
    @Instrumented
    public class FormJavaScriptInterface {
        /**
         * The page calls these methods through the name KnowJSInterface, registered in
         * setupWebView. Such calls arrive on a WebView background thread, so work that touches
         * views is posted to the UI thread.
         */
        private Context context;

        public FormJavaScriptInterface(Context context) {
            this.context = context;
        }

        private Object onVideoResolved(Task task) {
            // fetchFileUrl always completes with a String and maps failures to empty, so an empty
            // result means the video could not be resolved.
            if (!task.isCancelled() && task.isCompleted() && !((String) task.getResult()).isEmpty()) {
                playVideo((String) task.getResult());
            } else {
                showToast("Failed to load video");
            }
            return null;
        }

        @JavascriptInterface
        public void getLastResponseEdit(String message) {
            // Reply to javascript:getLastResponseEdit(). The field is only saved; unlike
            // postMessage, it does not update dates or leave type.
            saveLeaveResponse(message);
        }

        @JavascriptInterface
        public void postMessage(String message) {
            // Every answer is persisted first. Then three ids, matched ignoring case, update local
            // state: "-date-range" sets dates and half-day type, "-notes" sets notes, and
            // "-leave-type" sets the leave type. Any other id is only persisted.
            saveLeaveResponse(message);
            Gson gson = GsonWrapper.createGson();
            FormUserResponse response = (gson == null ? gson.fromJson(message, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, message, FormUserResponse.class));
            if (response != null) {
                if (response.getId().equalsIgnoreCase("-date-range")) {
                    setStartAndEndDate(response);
                } else if (response.getId().equalsIgnoreCase("-notes")) {
                    setNotes(response);
                } else if (response.getId().equalsIgnoreCase("-leave-type")) {
                    setLeaveType(response);
                }
            }
        }

        @JavascriptInterface
        public void submitButton(String message) {
            // The message is ignored. Submission runs on the UI thread because submitForm shows
            // dialogs and reads views.
            if (webView != null) {
                try {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitForm();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void uploadImage(String message) {
            // Remembers which image field asked, so the encoded images can be written back to it
            // later.
            imageResponseStr = message;
            Gson gson = GsonWrapper.createGson();
            FormUserResponse response = (gson == null ? gson.fromJson(imageResponseStr, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, imageResponseStr, FormUserResponse.class));
            // A null parse keeps the previous size limit.
            if (response != null) {
                imageMaxSize = response.getLimit();
            }
            getAppCompactActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showImageChooserDialog();
                }
            });

        }

        @JavascriptInterface
        public void uploadVideo(String message) {

            Gson gson = GsonWrapper.createGson();
            FormUserResponse response = (gson == null ? gson.fromJson(message, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, message, FormUserResponse.class));
            // The field JSON is stored under its id before the chooser opens, so saveVideoResponse
            // can rebuild the field when upload results arrive.
            videoResponses.put(response.getId(), message);
            videoResponseId = response.getId();
            getAppCompactActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showVideoChooser();
                }
            });
        }

        @JavascriptInterface
        public void previewVideo(String message) {
            Gson gson = GsonWrapper.createGson();
            FormUserResponse response = (gson == null ? gson.fromJson(message, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, message, FormUserResponse.class));
            if (response.getUrl() != null && !response.getUrl().isEmpty()) {
                playVideo(response.getUrl());
            } else {
                try {
                    showToast(String.format(Locale.getDefault(), "%s %s", getContext().getString(R.string.no_file_chosen), getContext().getString(R.string.ellipses)));
                    // URLDecoder turns percent escapes such as %2F back into "/" before the
                    // storage lookup. UnsupportedEncodingException is declared by the API and must
                    // be caught even for UTF-8.
                    fetchFileUrl(URLDecoder.decode(response.getGsPath(), "UTF-8"))
                            .continueWith(task -> onVideoResolved(task));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void pickContact(String message) {
            LogInstrumentation.d("managerResponse", "" + message);
            // Keeps the contact field's JSON so that the user returned by the search, request code
            // 121, can be written back into that field.
            managerResponse = message;
            getAppCompactActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openUserSearch();
                }
            });
        }

        @JavascriptInterface
        public void captureImage(String message) {
            // Opens the signature pad. The message is the signature field's JSON, which later
            // receives the drawn image as a data URL.
            showSignatureDialog(message);
        }

        @JavascriptInterface
        public void getFormResponses(String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void approveButton(String message) {
            if (webView != null) {
                // Posted through webView.post so the dialog is built on the UI thread. Without a
                // connection, a no-internet toast appears instead. rejectButton and cancelButton
                // follow the same pattern.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                            showApproveDialog(getContext().getString(R.string.approve_leave), getContext().getString(R.string.approve_leave_hint), getContext().getString(R.string.comment_hint));
                        } else {
                            showToast(getContext().getString(R.string.msg_no_internet));
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void rejectButton(String message) {
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                            showRejectDialog(getContext().getString(R.string.reject_leave), getContext().getString(R.string.reject_leave_hint), getContext().getString(R.string.comment_hint));
                        } else {
                            showToast(getContext().getString(R.string.msg_no_internet));
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void cancelButton(String message) {
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override public void run() {
                        if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                            showCancelDialog("Cancel Leave request", "Do you want to cancel leave request?");
                        } else {
                            showToast(getContext().getString(R.string.msg_no_internet));
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void getLeaveBalance(String message) {
            Gson gson = GsonWrapper.createGson();
            // Gson parses JSON numbers in an untyped HashMap as Double. For example,
            // {"startDate":1700000000,"endDate":1700086400} yields two Doubles. Missing or
            // non-numeric dates are ignored without any feedback.
            HashMap params = (gson == null ? gson.fromJson(message, HashMap.class) : GsonInstrumentation.fromJson(gson, message, HashMap.class));
            if (params.get("startDate") != null && params.get("endDate") != null
                    && params.get("startDate") instanceof Double && params.get("endDate") instanceof Double) {
                if (webView != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchLeaveBalance((Double) params.get("startDate"), (Double) params.get("endDate"));
                        }
                    });
                }
            }
        }
    }

    //endregion WebView Interface methods

    //region DB calls

    private void applyFormResponse(Task task) {
        new MapValueHelper();
        // Unpacks a saved leave response. Comment, status and responder name feed the status card,
        // the "-date-range" start feeds the action rules, and the answers map becomes JSON for
        // loadEditedForm. Only a non-empty "responses" map cancels the initial timeout and loads
        // the form.
        HashMap<String, Object> submittedBy = MapValueHelper.getHashMapfromMap((HashMap) task.getResult(), "respondedBy");
        comment = MapValueHelper.getStringFromMap((HashMap) task.getResult(), "comment");
        leaveStatus = MapValueHelper.getStringFromMap((HashMap) task.getResult(), "status");
        // submittedTo keeps the Intent value unless the response names a responder.
        if (!MapValueHelper.getStringFromMap(submittedBy, "name").isEmpty()) {
            submittedTo = MapValueHelper.getStringFromMap(submittedBy, "name");
        }

        setupFormState();
        if (((HashMap) task.getResult()).containsKey("responses")) {
            HashMap response = (HashMap) ((HashMap) task.getResult()).get("responses");
            if (response != null && !response.isEmpty()) {
                if (response.containsKey("-date-range")) {
                    HashMap dateRange = (HashMap) response.get("-date-range");
                    if (dateRange != null && dateRange.containsKey("from")) {
                        // Relies on Firebase Realtime Database returning whole numbers as Long.
                        rangeFrom = (Long) dateRange.get("from");
                    }
                }
                cancelTimeoutHandler();
                showCard();
                Gson gson = GsonWrapper.createGson();
                // This JSON becomes the response argument injected when the page finishes loading.
                editedFormResponse = (gson == null ? gson.toJson(response) : GsonInstrumentation.toJson(gson, response));
                loadEditedForm();
            }
        }
    }

    private void loadEditedForm() {
        // Loads the form definition and renders it with editedFormResponse. A definition without
        // "questions" hides submit and shows an error dialog whose OK finishes the activity.
        getLeaveRequestDetailDBHelper().getFormHashMap(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                hideCard();
                if (!task.isFaulted() && !task.isCancelled()) {
                    HashMap res = (HashMap) task.getResult();
                    setSignatureRequired(res);
                    if (res != null && res.containsKey("questions")) {
                        HashMap questions = (HashMap) res.get("questions");
                        Gson gson = GsonWrapper.createGson();
                        String formDefJson = (gson == null ? gson.toJson(questions) : GsonInstrumentation.toJson(gson, questions));
                        loadFormHtml(formDefJson, editedFormResponse);
                    } else {
                        submitButton.setVisibility(GONE);
                        showErrorDialog(getContext().getString(R.string.ERROR), getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                    }
                } else {
                    showToast(getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                }
                return null;
            }
        });
    }

    private void showActionLayout() {
        // Runs only when validation passes. It swaps the review button for the action row and
        // switches the page into review mode with review(true).
        if (!validateLeaveInput()) {
            if (actionLayout != null) actionLayout.setVisibility(View.VISIBLE);
            if (reviewButton != null) reviewButton.setVisibility(View.GONE);
            if (webView != null) webView.evaluateJavascript("javascript:review(true)", null);
        }
    }

    private void showReviewButton() {
        // Inverse of showActionLayout, without validation: restores the review button and returns
        // the page to editing with review(false).
        if (actionLayout != null) actionLayout.setVisibility(View.GONE);
        if (reviewButton != null) reviewButton.setVisibility(View.VISIBLE);
        if (webView != null) webView.evaluateJavascript("javascript:review(false)", null);
    }

    // Returns true when the leave input is incomplete and a message has been shown.
    private boolean validateLeaveInput() {
        // Dates are checked before the type. startDate 0 shows the dates message; dates set with
        // leaveType "" shows the type message; both set returns false.
        if (startDate != 0L && endDate != 0L) {
            if (leaveType != null && !leaveType.isEmpty()) {
                return false;
            }
            AlertDialogHelper.showMessageDialog(getContext(), "Please select leave type");
            return true;
        }
        AlertDialogHelper.showMessageDialog(getContext(), "Please select start and end dates");
        return true;
    }

    private void requestLastResponseEdit() {
        if (webView != null) {
            // Asks the page to post its last edited field. The evaluation callback, which runs on
            // the UI thread, then tries to enter review mode.
            webView.evaluateJavascript("javascript:getLastResponseEdit()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    showActionLayout();
                }
            });
        }
    }

    private void showVideoChooser() {
        // Code 1 records with the camera and code 2 picks from the gallery. If the bottom sheet
        // fails to build, a plain list from video_chooser_options offers the same two choices,
        // indexes 0 and 1.
        try {
            AppBottomSheetDialog dialog = new AppBottomSheetDialog(getAppCompactActivity(), R.style.AppBottomSheetDialogTheme);
            View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_video_chooser, null);
            final LinearLayout recordLayout = (LinearLayout) sheetView.findViewById(R.id.recordVideoLayout);
            final LinearLayout galleryLayout = (LinearLayout) sheetView.findViewById(R.id.chooseVideoLayout);
            final LinearLayout cancelLayout = (LinearLayout) sheetView.findViewById(R.id.cancelLayout);
            recordLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermissionsAndRecord(1);
                    dialog.dismiss();
                }
            });
            galleryLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermissionsAndRecord(2);
                    dialog.dismiss();
                }
            });
            cancelLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(sheetView);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompactActivity());
            builder.setItems(getContext().getResources().getStringArray(R.array.video_chooser_options),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (which == 0) {
                                checkPermissionsAndRecord(1);
                            } else if (which == 1) {
                                checkPermissionsAndRecord(2);
                            }
                        }
                    });
            builder.show();
        }
    }

    private void showImageChooserDialog() {
        try {
            // Code 1 opens the camera and code 2 the media picker. If the custom dialog fails, the
            // fallback list from image_chooser_options maps index 0 to camera and index 1 to
            // gallery.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_image_chooser, null);
            LinearLayout cameraLayout = (LinearLayout) layout.findViewById(R.id.cameraLayout);
            LinearLayout galleryLayout = (LinearLayout) layout.findViewById(R.id.galleryLayout);
            LinearLayout cancelLayout = (LinearLayout) layout.findViewById(R.id.cancelLayout);
            LinearLayout chooserLayout = (LinearLayout) layout.findViewById(R.id.chooserLayout);
            cancelLayout.setVisibility(GONE);
            chooserLayout.setBackgroundResource(R.drawable.bg_chooser_dialog);
            builder.setView(layout);
            final AlertDialog dialog = builder.create();
            if (dialog != null && dialog.getWindow() != null) {
                dialog.setCancelable(true);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // requestFeature has to precede the window's content creation, so it is called
                // here before show().
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                cameraLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkPermissionsAndPick(1);
                        dialog.dismiss();
                    }
                });
                galleryLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkPermissionsAndPick(2);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompactActivity());
            builder.setItems(getContext().getResources().getStringArray(R.array.image_chooser_options),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (which == 0) {
                                checkPermissionsAndPick(1);
                            } else if (which == 1) {
                                checkPermissionsAndPick(2);
                            }
                        }
                    });
            builder.show();
        }
    }

    private void showSignatureDialog(final String message) {
        // The dialog is not cancelable, so only close or save dismisses it. Save refuses an empty
        // pad, keeps the scaled Base64 bitmap and posts it into the signature field.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_signature, null);
        final SignatureView signatureView = (SignatureView) layout.findViewById(R.id.signatureView);
        ImageView closeImage = (ImageView) layout.findViewById(R.id.closeImage);
        TextView clearText = (TextView) layout.findViewById(R.id.clearText);
        TextView saveText = (TextView) layout.findViewById(R.id.saveText);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            closeImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            clearText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (signatureView != null) {
                        signatureView.clearCanvas();
                    }
                }
            });
            saveText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (signatureView != null) {
                        if (signatureView.isBitmapEmpty()) {
                            showToast(getContext().getString(R.string.signature_empty));
                            return;
                        }
                        dialog.dismiss();
                        saveSignatureBitmap(signatureView);
                        if (signatureStr != null && !signatureStr.isEmpty()) {
                            sendSignatureResponse(message, signatureStr);
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    private void saveSignatureBitmap(SignatureView signatureView) {
        // Scales the drawn bitmap to 320x240 before Base64 encoding, which keeps the stored
        // signature small.
        signatureStr = BitmapUtils.bitmapToBase64Scaled(signatureView.getSignatureBitmap(), 320, 240);
    }

    private void setSignatureRequired(HashMap map) {
        // A null map or a missing key gives FALSE. A present key is cast to Boolean exactly as
        // stored.
        if (map != null) {
            if (map.containsKey("isSignatureRequired")) {
                isSignatureRequired = (Boolean) map.get("isSignatureRequired");
                return;
            }
            isSignatureRequired = Boolean.FALSE;
            return;
        }
        isSignatureRequired = Boolean.FALSE;
    }

    private void loadFormDefinition(final TaskCompletionSource source) {
        // Renders the same way as loadEditedForm, but also completes source so that callers of
        // getFormAfterImageCapture can continue. The source stays incomplete if the definition
        // load fails.
        getLeaveRequestDetailDBHelper().getFormHashMap(getContext())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        hideCard();
                        if (task.isFaulted() || task.isCancelled()) {
                            showToast(getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                        } else {
                            HashMap res = (HashMap) task.getResult();
                            setSignatureRequired(res);
                            if (res != null && res.containsKey("questions")) {
                                HashMap questions = (HashMap) res.get("questions");
                                Gson gson = GsonWrapper.createGson();
                                String formDefJson = (gson == null ? gson.toJson(questions) : GsonInstrumentation.toJson(gson, questions));
                                loadFormHtml(formDefJson, editedFormResponse);
                            } else {
                                submitButton.setVisibility(GONE);
                                showErrorDialog(getContext().getString(R.string.ERROR), getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                            }
                            source.setResult(null);
                        }
                        return null;
                    }
                });
    }

    private void loadFormHtml(String formDefJson, String formResJson) {
        loadFormHtmlTemplate(formDefJson, formResJson);
    }

    private void loadFormHtmlTemplate(String formDefJson, String formResJson) {
        // Races the template lookup against a 10-second fallback. scheduleTimeout renders the
        // bundled know_form.html if the lookup has not returned by then, and the lookup's
        // continuation cancels that fallback. A null template result also uses the bundled asset;
        // otherwise the result is loaded as the page URL.
        scheduleTimeout(formDefJson, formResJson);
        showCard();
        getLeaveRequestDetailDBHelper().getFormHtmlTemplate(getContext())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        cancelUpdateHandler();
                        hideCard();
                        if (task.isFaulted() || task.isCancelled()) {
                            showToast(getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                        } else {
                            if (task.getResult() == null) {
                                showFormInWebView(formDefJson, formResJson, "file:///android_asset/know_form.html");
                            } else {
                                showFormInWebView(formDefJson, formResJson, (String) task.getResult());
                            }
                        }
                        return null;
                    }
                });
    }

    private void saveVideoResponse(String message, String videoId, boolean uploadFailed) {
        Gson gson = GsonWrapper.createGson();
        String json = (String) videoResponses.get(videoId);
        final FormUserResponse response = (gson == null ? gson.fromJson(json, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, json, FormUserResponse.class));
        if (response != null) {
            ArrayList mediaResponse = new ArrayList();
            videoRef = buildStorageRef(response.getId());
            videoUrl = videoRef.toString();
            if (!uploadFailed) {
                if (message == null) {
                    mediaResponse.add(videoUrl);
                } else {
                    mediaResponse.add(message);
                }
            }
            response.setResponse(mediaResponse);
            // HTML escaping is off so characters such as "=" and "&" in URLs and Base64 stay
            // literal in the JSON sent to the page.
            Gson noEscapeGson = new GsonBuilder().disableHtmlEscaping().create();
            final String responseJson = (noEscapeGson == null ? noEscapeGson.toJson(response) : GsonInstrumentation.toJson(noEscapeGson, response));
            LogInstrumentation.d("LeaveRequestDetailView", "VideoResponse " + responseJson);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // JSONObject.quote wraps the JSON as a JavaScript string literal, so
                    // setResponse receives text to parse rather than an object.
                    webView.evaluateJavascript("javascript:setResponse(" + JSONObject.quote(responseJson) + ")", null);
                }
            });
        }
    }

    private StorageReference buildStorageRef(String responseFieldId) {
        FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(getContext()).getOptions();
        User user = DataUtils.getUser(getContext());
        return FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                .child(user.getOrganization())
                .child("forms")
                .child(formKey)
                .child(Helper.getUserUid(getContext()))
                .child(responseFieldId)
                .child("form_video_" + new Date().getTime() + ".mp4");
    }

    private Task fetchFileUrl(String gsPath) {
        // The returned task never faults. It completes with the download URL on success, and with
        // an empty string for an empty URL or any failure.
        final TaskCompletionSource source = new TaskCompletionSource();
        FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance()
                .getAppInstance(getContext()))
                .getReferenceFromUrl(gsPath)
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {
                        String result = downloadUrl.toString();
                        if (!result.isEmpty()) {
                            // Guards against setting a result twice, because TaskCompletionSource
                            // may refuse a second result.
                            if (!source.getTask().isCompleted()) {
                                source.setResult(result);
                            }
                        } else {
                            if (!source.getTask().isCompleted()) {
                                source.setResult("");
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (!source.getTask().isCompleted()) {
                            source.setResult("");
                        }
                    }
                });
        return source.getTask();
    }

    private void fetchLeaveBalance(double startDate, double endDate) {
        // Performs a request and response exchange through the database. A request node is pushed
        // under RPC/leaveBalance/request, and the answer is awaited under
        // RPC/leaveBalance/response using the same push key. A 10-second timer hides the spinner
        // and shows a no-internet toast unless a response arrives first.
        ProgressBar progressBar = findViewById(R.id.balance_progress);
        if (progressBar != null)
            progressBar.setVisibility(VISIBLE);

        Runnable timeoutHandler = new Runnable() {
            @Override
            public void run() {
                if (progressBar != null)
                    progressBar.setVisibility(GONE);
                showToast(R.string.msg_no_internet);
            }
        };
        Handler handler = new Handler();
        // The timer is posted before the organization check. With no organization, nothing is
        // sent, yet the toast still appears after 10 seconds.
        handler.postDelayed(timeoutHandler, 10 * 1000);
        String organization = DataUtils.getOrganization(getContext());
        if (organization != null && !organization.isEmpty()) {
            TimeZone timezone = TimeZone.getDefault();
            // The offset includes daylight saving at the current instant. For example, UTC+5:30
            // gives 19800000 ms, which becomes 19800 seconds.
            int timeOffsetInSeconds = timezone.getOffset(new Date().getTime()) / 1000;
            HashMap request = new HashMap();

            request.put("startDate", startDate);
            request.put("endDate", endDate);
            request.put("userId", Helper.getUserUid(getContext()));
            // A placeholder that the server replaces with its own write time.
            request.put("createdAt", ServerValue.TIMESTAMP);
            request.put("tzOffset", timeOffsetInSeconds);
            request.put("tz", timezone.getID());
            request.put("organization", organization);

            DatabaseReference mRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                    .getReference().child("RPC").child("leaveBalance").child("request").push();
            // This push key pairs the request with its response node.
            String leaveBalKey = mRef.getKey();
            mRef.setValue(request);

            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                    .getReference()
                    .child("RPC")
                    .child("leaveBalance")
                    .child("response")
                    .child(leaveBalKey)
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // addValueEventListener also fires while the response node is still
                            // empty. Only the first non-null value is handled, and handling it
                            // removes both the listener and the timer.
                            if (snapshot.getValue() != null) {
                                snapshot.getRef().removeEventListener(this);
                                if (handler != null && timeoutHandler != null) {
                                    handler.removeCallbacks(timeoutHandler);
                                }
                                LogInstrumentation.d("leavebalresdata", "" + snapshot.getValue());
                                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                Object value = snapshot.getValue();
                                String jsonMap = (gson == null ? gson.toJson(value) : GsonInstrumentation.toJson(gson, value));
                                if (webView != null) {
                                    webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (webView != null) {
                                                // The balance JSON is Base64-encoded and escaped so
                                                // it can sit inside a single-quoted JavaScript
                                                // string.
                                                webView.evaluateJavascript("javascript:setLeaveBalance('" + com.google.android.gms.common.util.JsonUtils.escapeString(encodeBase64(jsonMap)) + "')", new ValueCallback<String>() {
                                                    @Override
                                                    public void onReceiveValue(final String res) {
                                                        LogInstrumentation.d("callbackresult", res);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

        }
    }

    private void approveLeave(String comment) {

        // Needs both requestedUserId and leaveRequestId to be non-empty. Otherwise nothing is
        // written, though the calling dialog still finishes the activity.
        if (requestedUserId != null && !requestedUserId.isEmpty()) {
            if (leaveRequestId != null && !leaveRequestId.isEmpty()){
                getLeaveRequestDetailDBHelper().approveLeaveRequest(getContext(),requestedUserId,leaveRequestId,comment);
            }
        }
    }

    private void rejectLeave(String comment) {
        if (requestedUserId != null && !requestedUserId.isEmpty()) {
            if (leaveRequestId != null && !leaveRequestId.isEmpty()){
                getLeaveRequestDetailDBHelper().rejectLeaveRequest(getContext(),requestedUserId,leaveRequestId,comment);
            }
        }
    }

    private void cancelLeaveRequest() {
        // Needs leaveRequestId and managerId; without them nothing is written, while the dialog
        // still finishes the activity.
        if (leaveRequestId != null && !leaveRequestId.isEmpty()) {
            if (managerId != null && !managerId.isEmpty()){
                getLeaveRequestDetailDBHelper().cancelLeaveRequest(getContext(),leaveRequestId,managerId);
            }
        }
    }

    private void saveLeaveResponse(String message){
        LogInstrumentation.d("leaveResponse","message"+message);
        // Each non-empty message is first mirrored in memory, where parse errors are only printed,
        // and then saved under responseKey. formKey takes the value the helper returns.
        if(message != null && !message.isEmpty()) {
            try {
               storeFormResponse(message);
            } catch(Exception e){
                e.printStackTrace();
            }

            if (isEdit) {
                formKey = getLeaveRequestDetailDBHelper().updateFormResponse(getContext(), message, responseKey);
            } else {
                formKey = getLeaveRequestDetailDBHelper().updateFormResponse(getContext(), message, responseKey);
            }
        }else{
            LogHelper.logError("LeaveRequestDetailView", "Response null or empty");
        }
    }

    // Keeps responses in memory so they can be restored; ids like "x/0" are grouped under "x".
    private void storeFormResponse(String message) {
        // Worked example: "-manager-contact/0" with no "-manager-contact" entry stores a one-item
        // list under "-manager-contact". A later "-manager-contact/1" whose response is an
        // ArrayList is appended to that list, while a non-list response is dropped. A plain id
        // such as "-notes" simply overwrites its entry.
        Gson gson = GsonWrapper.createGson();
        FormUserResponse response = (gson == null ? gson.fromJson(message, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, message, FormUserResponse.class));
        if (responseMap == null) {
            responseMap = new HashMap<>();
        }
        // This branch runs only when the base key before "/" already exists; its result is added
        // to the list under the base key.
        if (response.getId().contains("/")
                && responseMap.get(response.getId().substring(0, response.getId().indexOf("/"))) != null) {
            if (response.getResponse() instanceof ArrayList) {
                ArrayList list = (ArrayList) responseMap.get(response.getId().substring(0, response.getId().indexOf("/")));
                list.add(response.getResponse());
                responseMap.put(response.getId().substring(0, response.getId().indexOf("/")), list);
            }
            return;
        }
        if (response.getId().contains("/")) {
            ArrayList list = new ArrayList<>();
            list.add(response.getResponse());
            responseMap.put(response.getId().substring(0, response.getId().indexOf("/")), list);
            return;
        }
        responseMap.put(response.getId(), response.getResponse());
    }

    public LeaveRequestDetailDBHelper getLeaveRequestDetailDBHelper() {
        // Created lazily, so calls made after cleanUp still get a fresh helper.
        if (dbHelper == null) {
            dbHelper = new LeaveRequestDetailDBHelper();
        }
        return dbHelper;
    }

    public void cleanUp() {
        dbHelper = null;
    }

    private void submitLeaveRequest() {
        // The edit and new branches differ only in the signature timestamp: the edit's
        // formTimestamp string versus pageOpenedTime. The listener hears submittedAt before the
        // helper writes, and the confirmation dialog follows either way.
        submitLastInputFieldResponse();
        if (isEdit) {
            submittedAt = System.currentTimeMillis();
            if (viewListener != null) {
                viewListener.onSubmitted(submittedAt);
            }
            getLeaveRequestDetailDBHelper().submitForm(getContext(), selectedManager, startDate, endDate, responseKey,halfDayType);
            saveSignature(Long.valueOf(formTimestamp));

        } else {

            submittedAt = System.currentTimeMillis();
            if (viewListener != null) {
                viewListener.onSubmitted(submittedAt);
            }

            getLeaveRequestDetailDBHelper().submitForm(getContext(), selectedManager, startDate, endDate, responseKey, halfDayType);
            saveSignature(pageOpenedTime);

        }
        showSubmitConfirmation();
    }


    private void saveSignature(Long formResponse) {
        // Skipped unless the form requires a signature and one was drawn. isSignatureRequired is
        // unboxed here, so it must not be null.
        if (isSignatureRequired) {
            if (signatureStr != null) {
                getLeaveRequestDetailDBHelper().saveSignature(getContext(),
                        formKey,
                        formResponse,
                        signatureStr,
                        responseKey);
            }
        }
    }

    private void sendSignatureResponse(String message, String signature) {
        Gson gson = GsonWrapper.createGson();
        FormUserResponse response = (gson == null ? gson.fromJson(message, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, message, FormUserResponse.class));
        if (response == null) {
            return;
        }
        ArrayList image = new ArrayList();
        image.add("data:image/jpeg;base64," + signature);
        response.setResponse(image);
        Gson noEscapeGson = new GsonBuilder().disableHtmlEscaping().create();
        final String json = ((noEscapeGson == null ? noEscapeGson.toJson(response) : GsonInstrumentation.toJson(noEscapeGson, response)));
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:setResponse(" + JSONObject.quote(json) + ")", null);
            }
        });
    }

    private void submitForm() {
        dismissKeyboard();
        // A failed validation stops here, with its message already shown.
        if (validateLeaveInput()) return;
        submitLeaveRequest();
    }

    private void dismissKeyboard() {
        if (getAppCompactActivity() != null) {
            Config.dismissKeyboard(getAppCompactActivity());
        }
    }

    private void openUserSearch() {
        // Opens a single-select search limited to supervisors. The result comes back with request
        // code 121 and goes to handleUserResult.
        Intent intent = new Intent(getContext(), UserSearchActivity.class);
        intent.putExtra("singleSelect", true);
        intent.putExtra("isSupervisor", true);
        intent.putExtra("viewName", "leave_request");
        getAppCompactActivity().startActivityForResult(intent, 121);
    }

    //endregion DB calls

    //region Permission Dialog Methods
    private void checkPermissionsAndPick(int code) {
        // With neither permission, it asks for both. With only storage, it asks for camera; with
        // only camera, it asks for storage. With both, code 1 opens the camera and any other code
        // opens the media picker.
        if (PermissionDialogHelper.checkCameraPermission(getContext()) || PermissionDialogHelper.checkStoragePermission(getContext())) {
            if (PermissionDialogHelper.checkCameraPermission(getContext())) {
                if (PermissionDialogHelper.checkStoragePermission(getContext())) {
                    if (code == 1) {
                        captureImage();
                    } else {
                        launchMediaPicker();
                    }
                } else {
                    new PermissionDialogHelper.Builder(getContext())
                            .setStoragePermission(true)
                            .build()
                            .showPermissionAlertDialog(getContext(), getContext().getString(R.string.need_storage_perm_rationale));
                }
            } else {
                new PermissionDialogHelper.Builder(getContext())
                        .setCameraPermission(true)
                        .build()
                        .showPermissionAlertDialog(getContext(), getContext().getString(R.string.need_camera_perm_rationale));
            }
        } else {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(R.string.need_camera_and_storage_perm_rationale));
        }
    }

    //endregion Permission Dialog Methods

    //region Setup

    private void getForm() {
        Bundle bundle = ((Activity) getContext()).getIntent().getExtras();
        // Without extras nothing loads, and only a failure toast appears.
        if (bundle == null) {
            showToast(getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
            return;
        }
        showCard();
        isEdit = bundle.getBoolean("is_edit");
        isNew = bundle.getBoolean("is_new");
        isNewRequest = bundle.getBoolean("isNewRequest");
        // is_my_responses defaults to true, which hides both the action row and the review button.
        isMyResponses = bundle.getBoolean("is_my_responses",true);
        isFromNotification = bundle.getBoolean("is_from_notification", false);
        userId = bundle.getString("userId", Helper.getUserUid(getContext()));
        requestedUserId = bundle.getString("requestedUserId","");
        leaveRequestId = bundle.getString("leaveRequestId","");
        managerId = bundle.getString("managerId","");
        isManagerReceived = bundle.getBoolean("isMangerReceivedApplication",false);
        leaveStatus = bundle.getString("leaveStatus","");
        submitterName = bundle.getString("submitterName","");
        submittedTo = bundle.getString("submittedTo","");
        comment = bundle.getString("comment", "");
        // Fills responseKey only when it is empty, so a value already set is kept.
        if (responseKey == null || responseKey.isEmpty())
            responseKey = LeaveRequestDetailDBHelper.getSubmitResponseKey(getContext());

        if (isMyResponses){
            actionLayout.setVisibility(GONE);
            reviewButton.setVisibility(GONE);
        }

        setupFormState();

        setToolbarName(submitterName.isEmpty() ? getContext().getString(R.string.leave_request_title) : submitterName);

        // Edit mode loads the saved response for formKey and requestedUserId; new mode loads the
        // blank definition for the UserForm extra. Both start the 10-second initial timeout.
        if (isEdit) {
            formKey = bundle.getString("form_id");
            formTimestamp = bundle.getString("form_timestamp");
            formName = bundle.getString("form_name","");
            if (formKey != null) {
                showCard();
                setInitialTimeOut(10 * 1000);
                getLeaveRequestDetailDBHelper().getLeaveResponse(getContext(), formKey, requestedUserId).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (task.getResult() != null && task.getResult() instanceof HashMap) {
                            applyFormResponse(task);
                        } else {
                            showToast(getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                        }
                        return null;
                    }
                });
            }
        } else {
            final UserForm userForm = (UserForm) bundle.getSerializable("user_form");
            if (userForm != null) {
                if (isFromNotification) {
                    setFormReadIfOpenedFromClickingNotification(userForm);
                }
                setInitialTimeOut(10 * 1000);
                getLeaveRequestDetailDBHelper().getFormHashMap(getContext()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        // Cancels the initial timeout whether or not the load succeeded.
                        cancelTimeoutHandler();
                        hideCard();
                        if (task.isFaulted() || task.isCancelled()) {
                            showToast(getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                        } else {
                            HashMap res = (HashMap) task.getResult();
                            setFormNameInToolbar(res);
                            setSignatureRequired(res);
                            // formKey comes from the UserForm only when its key is non-empty.
                            if (userForm != null && userForm.getKey() != null && !userForm.getKey().isEmpty()) {
                                formKey = userForm.getKey();
                            }
                            if (res != null && res.containsKey("questions")) {
                                HashMap questions = (HashMap) res.get("questions");
                                Gson gson = GsonWrapper.createGson();
                                String formDefJson = (gson == null ? gson.toJson(questions) : GsonInstrumentation.toJson(gson, questions));
                                loadFormHtml(formDefJson, null);
                            } else {
                                submitButton.setVisibility(GONE);
                                showErrorDialog(getContext().getString(R.string.ERROR), getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                            }
                        }
                        return null;
                    }
                });
            } else {
                LogHelper.logError("LeaveRequestDetailView", "userForm obj is null");
            }
        }
    }

    public void promptDialogAndFinish(final boolean isFromNotification) {
        // The exitSubmit button deletes the stored answers for responseKey and leaves the screen:
        // the forms list when opened from a notification, otherwise RESULT_OK and finish. Discard
        // only closes the dialog, except that from a notification it also opens the forms list.
        try {
            if (!getAppCompactActivity().isFinishing()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View layout = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_form_exit_dialog, null);
                TextView submit = (TextView) layout.findViewById(R.id.exitSubmit);
                TextView discard = (TextView) layout.findViewById(R.id.discard);
                builder.setView(layout);
                final AlertDialog dialog = builder.create();
                if (dialog != null && dialog.getWindow() != null) {
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    submit.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            getLeaveRequestDetailDBHelper().removeFormResponses(getContext(),
                                    responseKey);
                            if (isFromNotification) {
                                if (viewListener != null) {
                                    viewListener.openFormsListPage();
                                } else {
                                    getAppCompactActivity().setResult(Activity.RESULT_OK);
                                    getAppCompactActivity().finish();
                                }
                            } else {
                                getAppCompactActivity().setResult(Activity.RESULT_OK);
                                getAppCompactActivity().finish();
                            }
                        }
                    });
                    discard.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (isFromNotification) {
                                if (viewListener != null) {
                                    viewListener.openFormsListPage();
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setupFormState() {
    }

    //endregion Setup

    //region onActivityResult

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host must call this method. Any non-OK result is dropped, so cancelling a picker
        // changes nothing. Codes started by this view: 121 user search, 25 video capture, 102
        // camera, 103 annotation of a camera or single gallery file, 104 annotation of a single
        // gallery bitmap, 105 media picker.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 121) {
            handleUserResult(data);
        } else {
            switch (requestCode) {
                case 24:
                    handleImagePickerResult(resultCode, data);
                    break;
                case 25:
                    handleVideoCaptureResult(resultCode);
                    break;
                case 26:
                    handleUserResult(data);
                    break;
                case 100:
                    handleSignatureResult(data);
                    break;
                case 101:
                    handleMultiImageResult(data);
                    break;
                case 102:
                    handleCameraResult();
                    break;
                case 103:
                    if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                        // After a restore the WebView holds no form. When online, the form is
                        // reloaded first and the image applied once that completes; offline, it is
                        // applied directly.
                        if (isRestoring) {
                            getFormAfterImageCapture().continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) {
                                    handleEditedImageResult(data);
                                    return null;
                                }
                            });
                        } else {
                            handleEditedImageResult(data);
                        }
                    } else {
                        handleEditedImageResult(data);
                    }
                    break;
                case 104:
                    if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                        if (isRestoring) {
                            getFormAfterImageCapture().continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) {
                                    handleCapturedImage(data);
                                    return null;
                                }
                            });
                        } else {
                            handleCapturedImage(data);
                        }
                    } else {
                        handleCapturedImage(data);
                    }
                    break;
                case 105:
                    handleMediaPickResult(data);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleVideoCaptureResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            String videoFilePathOptimised = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + File.separator + "VID_TEMP_"
                    + new Date().getTime() + "_.mp4";
            Uri.fromFile(new File(videoFilePathOptimised));
            // Uploads the file that recordVideo told the camera to write to videoFilePath.
            uploadVideo(videoFilePath, true);
        }
    }

    private void handleUserResult(Intent data) {
        // The chosen user becomes the manager, fills the pending contact field and enables review.
        // A result without a user leaves everything unchanged.
        User user = null;
        if (data != null && data.getExtras() != null) {
            user = (User) data.getExtras().get("user");
        }
        if (user != null) {
            selectedManager = user;
            setSelectedMangerResponse(user);
            enableReviewButton();
        }
    }

    private void handleSignatureResult(Intent data) {
        if (data != null) {
            // A returned signature triggers submission immediately.
            signatureStr = data.getStringExtra("sign_str");
            submitLeaveRequest();
        }
    }

    private void handleMediaPickResult(Intent data) {
    }

    private void handleImagePickerResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only the first selection is used, and its path goes to the video upload. A missing
            // path extra becomes empty, and then nothing uploads.
            List imagesUri = MediaPicker.obtainResult(data);
            if (imagesUri != null && !imagesUri.isEmpty()) {
                Uri uri = (Uri) imagesUri.get(0);
                String imagePath;
                try {
                    imagePath = (String) ((ArrayList) data.getExtras().get("extra_result_selection_path")).get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    imagePath = "";
                }
                if (!imagePath.isEmpty()) {
                    uploadVideo(imagePath, false);
                }
            } else {
                showToast(R.string.no_image_picker_results);
            }

        }

    }

    private void onMediaPicked(Uri uri, String path) {
        // The URI is not used; the upload works from the file path.
        uploadVideo(path,false);
    }

    private void uploadVideo(String path, boolean fromCamera) {
        // Must run first, because it builds the videoRef whose path the service uploads to, and it
        // posts a placeholder response holding that reference. The service reports back through
        // VideoUploadReceiver on a Handler bound to the current thread.
        setVideoResponse(videoResponseId, false);
        Intent videoUploadIntent = new Intent(getContext(), VideoUploadService.class);
        videoUploadIntent.putExtra("receiverTag", new VideoUploadReceiver(new Handler()));
        videoUploadIntent.putExtra("actualVideoPath", path);
        videoUploadIntent.putExtra("videoResponseId", videoResponseId);
        videoUploadIntent.putExtra("isVideoFromCamera", fromCamera);
        videoUploadIntent.putExtra("videoStorageRefPath", videoRef.getPath());
        getContext().startForegroundService(videoUploadIntent);
    }

    @Instrumented public class VideoUploadReceiver extends ResultReceiver {
        public VideoUploadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Uses the videoResponseId echoed by the service, so the right field is updated even
            // if another video field was chosen meanwhile. A failure clears the field's response
            // list; a success sets the download URL.
            if (resultData != null) {
                boolean uploadFailed = resultData.getBoolean("failed");
                String videoId = resultData.getString("videoResponseId");
                LogInstrumentation.d("LeaveRequestDetailView", "videoId " + videoId);
                if (uploadFailed) {
                    setVideoResponse(videoId, true);
                } else {
                    String videoUrl = resultData.getString("videoUrl");
                    LogInstrumentation.d("LeaveRequestDetailView", "videoUrl " + videoUrl);
                    saveVideoResponse(videoUrl, videoId, false);
                }
            }
        }
    }

    private void setVideoResponse(String videoId, boolean uploadFailed) {
        saveVideoResponse(null, videoId, uploadFailed);
    }

    public void recordVideo() {
        // The camera writes to a FileProvider URI for a new VID_TEMP_ file. EXTRA_VIDEO_QUALITY 1
        // requests high quality, and the result arrives as request code 25.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoOutputUri = getOutputMediaFileUri();
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoOutputUri);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        getAppCompactActivity().startActivityForResult(takeVideoIntent, 25);
    }

    private Uri getOutputMediaFileUri() {
        // Also records the path in videoFilePath, which handleVideoCaptureResult then uploads.
        videoFilePath = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + File.separator + "VID_TEMP_"
                + new Date().getTime() + "_.mp4";
        return FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider",
                new File(videoFilePath));
    }

    //endregion onActivityResult

    //region Permission Handling

    private void checkPermissionsAndRecord(int code) {
        // Uses the same permission rules as checkPermissionsAndPick. Code 1 records a video; any
        // other code launches the system picker limited to videos.
        if (PermissionDialogHelper.checkCameraPermission(getContext()) || PermissionDialogHelper.checkStoragePermission(getContext())) {
            if (PermissionDialogHelper.checkCameraPermission(getContext())) {
                if (PermissionDialogHelper.checkStoragePermission(getContext())) {
                    if (code == 1) {
                        recordVideo();
                    } else {
                        launchVideoPicker();
                    }
                } else {
                    new PermissionDialogHelper.Builder(getContext())
                            .setStoragePermission(true)
                            .build()
                            .showPermissionAlertDialog(getContext(), getContext().getString(R.string.need_storage_perm_rationale_2));
                }
            } else {
                new PermissionDialogHelper.Builder(getContext())
                        .setCameraPermission(true)
                        .build()
                        .showPermissionAlertDialog(getContext(), getContext().getString(R.string.need_camera_perm_rationale_2));
            }
        } else {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(R.string.need_camera_and_storage_perm_rationale));
        }

    }

    //endregion Permission Handling

    //region Camera


    private void captureImage() {
        // The camera writes to a FileProvider URI for cameraFile. Result code 102 then sends that
        // file on to annotation.
        cameraFile = FileUtils.createImageFile(getContext(), "Submit Form");
        if (cameraFile != null) {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName()
                            + ".provider", cameraFile));
            getAppCompactActivity().startActivityForResult(takePhotoIntent, 102);
        } else {
            showToast(R.string.could_not_create_file);
        }
    }

    private void launchMediaPicker() {
        // The size limit from the image field goes along, and the picker's result returns as code
        // 105.
        Intent intent = new Intent(getContext(), MediaPickEmptyActivity.class);
        intent.putExtra("imageMaxSize",imageMaxSize);
        getAppCompactActivity().startActivityForResult(intent, 105);
    }

    private void launchVideoPicker() {
        if (mediaPickerHandle != null) {
            mediaPickerHandle.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                            .build()
            );
        }
    }

    private void handleCameraResult() {
        // Annotation receives the original path and a new output path for an edited copy; its
        // result arrives as code 103.
        if (cameraFile != null) {
            scanFile(cameraFile);
            Intent intent = new Intent(getContext(), ImageAnnotationActivity.class);
            intent.putExtra("image_path", Uri.fromFile(cameraFile).getPath());
            editedFile = FileUtils.createEditImageFile(getContext(), "Submit Form");
            intent.putExtra("edited_image_path", Uri.fromFile(editedFile).getPath());
            getAppCompactActivity().startActivityForResult(intent, 103);
        } else {
            showToast(R.string.image_error);
        }
    }


    private void handleEditedImageResult(Intent data) {
        if (data == null) {
            showToast(R.string.image_error);
        } else {
            // When is_edited is true, editedFile is uploaded; otherwise the original cameraFile is
            // uploaded.
            boolean edit = data.getBooleanExtra("is_edited", false);
            if (edit) {
                if (editedFile != null) {
                    scanFile(editedFile);
                    ArrayList<Uri> imageUri = new ArrayList<Uri>();
                    imageUri.add(Uri.fromFile(editedFile));
                    uploadImages(imageUri);
                } else {
                    showToast(R.string.image_error);
                }
            } else {
                scanFile(cameraFile);
                uploadCameraImage();
            }
        }
    }

    private void scanFile(File mediaFile) {
        // The flag suppresses exactly one following scan, whichever file that call receives.
        if (skipNextScan) {
            skipNextScan = false;
            return;
        }
        if (mediaFile != null) {
            // Makes the file visible to the media store; no path callback is registered.
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{mediaFile.getAbsolutePath()}, null,
                    null);
        } else {
            LogHelper.logError("LeaveRequestDetailView", "scanFile() failed because file is null");
        }
    }

    private Task getFormAfterImageCapture() {
        // Requires formKey to be set; otherwise the returned task never completes. The in-memory
        // answers are serialized first, then replaced by the saved response if fetching succeeds.
        // The task completes once loadFormDefinition has passed the definition to the page loader.
        final TaskCompletionSource source = new TaskCompletionSource();
        if (formKey != null) {
            showCard();
            setInitialTimeOut(10 * 1000);
            if (responseMap != null) {
                Gson gson = GsonWrapper.createGson();
                editedFormResponse = (gson == null ? gson.toJson(responseMap) : GsonInstrumentation.toJson(gson, responseMap));
            }
            LeaveRequestDetailDBHelper.getFormResponse(getContext(), formKey, requestedUserId).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    cancelTimeoutHandler();
                    hideCard();
                    if (!task.isFaulted() && !task.isCancelled()) {
                        showCard();
                        editedFormResponse = (String) task.getResult();
                        loadFormDefinition(source);
                    } else {
                        showToast(getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                    }
                    return null;
                }
            });
        }
        return source.getTask();
    }

    private void uploadCameraImage() {
        if (cameraFile != null) {
            ArrayList<Uri> imageUri = new ArrayList<Uri>();
            imageUri.add(Uri.fromFile(cameraFile));
            uploadImages(imageUri);
        } else {
            showToast(R.string.image_error);
        }
    }

    private void handleCapturedImage(Intent data) {
        if (data == null) {
            showToast(R.string.image_error);
        } else {
            boolean edit = data.getBooleanExtra("is_edited", false);
            if (edit) {
                if (editedFile != null) {
                    scanFile(editedFile);
                    ArrayList<Uri> imageUri = new ArrayList<Uri>();
                    imageUri.add(Uri.fromFile(editedFile));
                    uploadImages(imageUri);
                } else {
                    showToast(R.string.image_error);
                }
            } else {
                // An unedited gallery image uploads the bitmap kept by handleGalleryImages rather
                // than a file.
                ArrayList<Bitmap> imageBmps = new ArrayList<>();
                imageBmps.add(pendingBitmap);
                uploadImagesFromBitmaps(imageBmps);
            }
        }
    }

    private void handleGalleryImages(ArrayList<Uri> imageUris, ArrayList<Bitmap> imageBmps) {
        // One image goes to annotation (code 104), with its URI and bitmap kept for the result.
        // Several images upload together without annotation. A null or empty list does nothing.
        if (imageUris != null && imageUris.size() == 1) {
            Uri imageUri = imageUris.get(0);
            Intent intent = new Intent(getContext(), ImageAnnotationActivity.class);
            intent.putExtra("image_uri", imageUri);
            intent.putExtra("is_gallery_img", true);
            pendingImageUri = imageUri;
            pendingBitmap = imageBmps.get(0);
            cameraFile = new File(imageUri.toString());
            editedFile = FileUtils.createEditImageFile(getContext(), "Submit Form");
            intent.putExtra("edited_image_path", Uri.fromFile(editedFile).getPath());
            getAppCompactActivity().startActivityForResult(intent, 104);
        } else if (imageUris != null && imageUris.size() > 1) {
            uploadImagesFromBitmaps(imageBmps);
        }

    }

    private void uploadImagesFromBitmaps(final ArrayList<Bitmap> uriList) {
        prepareLoadingDialog();
        // Encoding runs in the background. The continuation runs on the UI thread because it
        // dismisses the dialog and touches the WebView.
        Task.callInBackground(new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                return FormViewHelper.encodeUriImages(getContext(), uriList);
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                dismissLoadingDialog();
                if (task.isFaulted() || task.isCancelled()) {
                    showToast(R.string.image_error);
                } else {
                    if (task.getResult() != null) {
                        setImageResponses((ArrayList) task.getResult());
                    } else {
                        showToast(R.string.image_error);
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void setImageResponses(ArrayList uploadedFiles) {
        // Each encoded image becomes a data:image/jpeg;base64 URL in the field's response list.
        // The JavaScript call runs one second after being posted.
        if (!imageResponseStr.isEmpty()) {
            Gson gson = GsonWrapper.createGson();
            FormUserResponse response = (gson == null ? gson.fromJson(imageResponseStr, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, imageResponseStr, FormUserResponse.class));
            if (response == null || response.getId() == null || response.getId().isEmpty()) {
                LogHelper.logError("LeaveRequestDetailView", "Could not save image response");
                showToast(R.string.could_not_save);
            } else {
                ArrayList mediaResponse = new ArrayList();
                Iterator it = uploadedFiles.iterator();
                while (it.hasNext()) {
                    mediaResponse.add("data:image/jpeg;base64," + (String) it.next());
                }
                response.setResponse(mediaResponse);
                try {
                    Gson noEscapeGson = new GsonBuilder().disableHtmlEscaping().create();
                    final String json = ((noEscapeGson == null ? noEscapeGson.toJson(response) : GsonInstrumentation.toJson(noEscapeGson, response)));
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript("javascript:setResponse(" + JSONObject.quote(json) + ")", null);
                                }
                            }, 1000);

                        }
                    });
                } catch (Exception e) {
                    LogHelper.logError("LeaveRequestDetailView", e.getMessage());
                }
            }
        } else {
            LogHelper.logError("LeaveRequestDetailView", "Could not save image response");
            showToast(R.string.could_not_save);
        }

    }

    private void uploadImages(final ArrayList<Uri> uriList) {
        prepareLoadingDialog();
        // Compression runs in the background, and the results come back on the UI thread through
        // the same setImageResponses path as bitmap uploads.
        Task.callInBackground(new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                return FormViewHelper.compressAndRecycleBitmaps(getContext(), uriList);
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                dismissLoadingDialog();
                if (task.isFaulted() || task.isCancelled()) {
                    showToast(R.string.image_error);
                } else {
                    if (task.getResult() != null) {
                        setImageResponses((ArrayList) task.getResult());
                    } else {
                        showToast(R.string.image_error);
                    }
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }


    //endregion Camera

    private void showCloseDialog() {
        // OK finishes the activity; cancel does nothing.
        AlertDialogHelper.showTitleMessageDialog(getContext(), R.string.ERROR, R.string.UNDER_CONSTRUCTION_COME_BACK_SOON, false, false, new AlertDialogHelper.OkCancelListener() {
            @Override
            public void onCancelClicked() {
            }

            @Override
            public void onOkClicked() {
                try {
                    getAppCompactActivity().finish();
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void showErrorDialog(String title, String error) {
        // OK finishes the activity. Nothing is shown when the activity is already finishing.
        try {
            if (!getAppCompactActivity().isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(getContext(), title, error, false, false, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onCancelClicked() { }

                    @Override
                    public void onOkClicked() {
                        getAppCompactActivity().finish();
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    private String getBetweenDays() {
        Date start = new Date();
        start.setTime(startDate * 1000L);
        Date end = new Date();
        end.setTime(endDate * 1000L);
        int days = (int) ((end.getTime() - start.getTime()) / 86400000L) / 1000 + 1;
        // A count of exactly 1 reads "day"; any other count reads "days".
        if (days == 1) {
            return days + " day";
        }
        return days + " days";
    }

    private void showSubmitConfirmation() {
       // For a single day, the text is "date | Full day", "AM" or "PM" by halfDayType, or empty
       // for any other value; for a range it is "start - end (N days)". If building the text
       // throws, for example with no selected manager, the generic confirmation string is used.
       // The negative button is share and calls onShareClicked; the positive one goes to
       // showSubmitSuccess.
       try{
           if (!((Activity) getContext()).isFinishing()) {
               String messageConfirmation = getContext().getString(R.string.are_you_sure_you_want_to_submit_form);
               try{
                   String dateA = DateTimeUtils.formatDayMonthYear(startDate);
                   String dateB = DateTimeUtils.formatDayMonthYear(endDate);
                   String datesFormatted;
                   if ((dateA.equals(dateB))){
                       if (halfDayType.equals("full")){
                           datesFormatted = dateA + " | "+ getContext().getString(R.string.full_day);
                       }else if (halfDayType.equals("am")){
                           datesFormatted = dateA + " | "+ getContext().getString(R.string.am);
                       }else if (halfDayType.equals("pm")){
                           datesFormatted = dateA + " | "+ getContext().getString(R.string.pm);
                       }else{
                           datesFormatted = "";
                       }
                   }else {
                       datesFormatted = dateA + " - " + dateB + " (" + getBetweenDays() + ") ";
                   }
                   messageConfirmation = getContext().getString(R.string.confirm_leave_request)+"\n"+datesFormatted+"\n"+getContext().getString(R.string.send_leave_request_to)+" "+selectedManager.getFirstName()+" "+selectedManager.getLastName();
               }catch (Exception e){
                   e.printStackTrace();
               }
               AlertDialogHelper.showTitleMessageDialogForm(getContext(),
                       R.string.submit_your_form, R.string.submit_done,
                       R.string.share, messageConfirmation,
                       false, false,
                       new AlertDialogHelper.OkCancelListener() {
                           @Override
                           public void onCancelClicked() {
                               if (viewListener != null)
                                   viewListener.onShareClicked();
                           }

                           @Override
                           public void onOkClicked() {
                               showSubmitSuccess();
                           }
                       });
           }
       }catch (Exception e){
           e.printStackTrace();
       }
    }

    private void showSubmitSuccess() {
        // Reports the submission as a "forms" nugget keyed by formKey. It then finishes with
        // RESULT_OK for new or edited forms, and otherwise finishes plainly through onBackPressed.
        Nugget n = new Nugget();
        n.setKey(formKey);
        n.setClassificationType("forms");
        n.setType("forms");
        GamificationNotifier.showGamificationReward(getContext(), n, "toast", getContext().getString(R.string.form_submitted), "submitted", new GamificationNotifier.OkCallback() {
            @Override
            public void onOkClicked() {
            }
        });
        if (isNew) {
            if (getAppCompactActivity() != null) {
                getAppCompactActivity().setResult(Activity.RESULT_OK);
                getAppCompactActivity().finish();
            }
        } else {
            if (isEdit) {
                if (getAppCompactActivity() != null) {
                    getAppCompactActivity().setResult(Activity.RESULT_OK);
                    getAppCompactActivity().finish();
                }
            } else {
                onBackPressed();
            }
        }

    }

    private void handleMultiImageResult(Intent data) {
        // One selected path goes to annotation (code 103) with skipNextScan set. Otherwise all
        // URIs are compressed and uploaded, and an empty selection shows an error.
        if (data != null) {
            List uriList = MediaPicker.obtainResult(data);
            ArrayList<Uri> imageUris = new ArrayList<>(uriList);
            List imagePaths = MediaPicker.getSelectedPaths(data);
            if (imagePaths != null && imagePaths.size() == 1) {
                skipNextScan = true;
                Intent intent = new Intent(getContext(), ImageAnnotationActivity.class);
                intent.putExtra("image_path", (String) imagePaths.get(0));
                cameraFile = new File((String) imagePaths.get(0));
                editedFile = FileUtils.createEditImageFile(getContext(), "Submit Form");
                intent.putExtra("edited_image_path", Uri.fromFile(editedFile).getPath());
                getAppCompactActivity().startActivityForResult(intent, 103);
            } else if (!imageUris.isEmpty()) {
                uploadImages(imageUris);
            } else {
                showToast(R.string.image_error);
            }
        }
    }

    //region UI Update Methods

    private void showLoadingDialog() {
        // Requires loadingDialog to have been created by prepareLoadingDialog.
        if (loadingDialog.getWindow() != null) {
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    private void hideCard() {
        // The card serves as the loading indicator for every form load.
        cardView.setVisibility(GONE);
    }

    private void showCard() {
        cardView.setVisibility(VISIBLE);
    }

    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    private void showFormInWebView(String formDefJson, String formResJson, String situp) {
        // Any response JSON, even an empty object, turns on preview mode; null renders a blank
        // form.
        if (formResJson != null) {
            setupWebView(formDefJson, formResJson, situp, true);
        } else {
            setupWebView(formDefJson, null, situp, false);
        }
    }

    //endregion UI Update Methods

    //region WebView

    private void setupWebView(final String formDefJson, final String formResJson, final String situp, final boolean needsPreview) {
        // The rendering pipeline: enable JavaScript and expose FormJavaScriptInterface as
        // KnowJSInterface. When the page finishes, call updateFormDefinitionBase64 with the
        // definition, the answers and the action buttons, each Base64-encoded and escaped for a
        // single-quoted string.
        if (webView == null) return;
        showCard();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new FormJavaScriptInterface(getContext()), "KnowJSInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Cleared so the saved answers are injected only once.
                editedFormResponse = null;
                hideCard();

                submitButton.setVisibility(VISIBLE);

                if (formDefJson != null && !formDefJson.isEmpty()) {
                    // A restore injects the definition and answers with preview false, so the form
                    // stays editable.
                    if (isRestoring) {
                        webView.evaluateJavascript("javascript:updateFormDefinitionBase64('"
                                        + com.google.android.gms.common.util.JsonUtils.escapeString(encodeBase64(formDefJson)) + "', '"
                                        + com.google.android.gms.common.util.JsonUtils.escapeString(encodeBase64(formResJson)) + "', '"
                                        + com.google.android.gms.common.util.JsonUtils.escapeString(buildActionsJson()) + "',false)",
                                null);
                    } else {
                        // Saved answers open in preview mode and then receive the status card from
                        // setApprovalStatus.
                        if (needsPreview) {
                            webView.evaluateJavascript("javascript:updateFormDefinitionBase64('"
                                            + com.google.android.gms.common.util.JsonUtils.escapeString(encodeBase64(formDefJson)) + "', '"
                                            + com.google.android.gms.common.util.JsonUtils.escapeString(encodeBase64(formResJson)) + "', '"
                                            + com.google.android.gms.common.util.JsonUtils.escapeString(buildActionsJson()) + "',true)",
                                    null);
                            setApprovalStatus();
                        } else {
                            // A blank form gets a constant response argument and no preview flag.
                            webView.evaluateJavascript("javascript:updateFormDefinitionBase64('"
                                            + com.google.android.gms.common.util.JsonUtils.escapeString(encodeBase64(formDefJson)) + "','e30=','"
                                            + com.google.android.gms.common.util.JsonUtils.escapeString(buildActionsJson()) + "')",
                                    null);
                        }
                    }
                    // New requests prefill the manager contact from the current user's manager id.
                    if (isNewRequest) {
                        fetchManagerContact();
                    }
                } else {
                    showToast(getContext().getString(R.string.FAILED_TRY_AGAIN_LATER));
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleWebError(errorCode, description);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError errors) {
                super.onReceivedError(webView, request, errors);
                handleWebError(errors.getErrorCode(), String.valueOf(errors.getDescription()));
            }
        });

        if (webView == null) {
            webView.loadUrl(situp);
        } else {
            WebViewInstrumentation.loadUrl(webView, situp);
        }
    }

    // Builds the Base64 encoded action buttons definition shown by the form page.
    private String buildActionsJson() {
        // Manager view: pending gives approve and reject. Approved with a start after today gives
        // a late reject only, while approved otherwise encodes an empty map; any other status
        // returns an empty string. Requester view: a status other than pending or approved, such
        // as a new request's empty default, gives preview, submit and edit. Pending or approved
        // starting today or later gives cancel, and earlier starts encode an empty map.
        HashMap actions = new HashMap<>();
        if (isManagerReceived) {
            if (leaveStatus.equalsIgnoreCase("pending")) {
                actions.put("type", "leave_approval");
                actions.put("approve", "APPROVE");
                actions.put("reject", "REJECT");
            } else {
                if (!leaveStatus.equalsIgnoreCase("approved")) {
                    return "";
                }
                if (!DateTimeUtils.isSameDay(Calendar.getInstance().getTimeInMillis(), rangeFrom)
                        && rangeFrom > Calendar.getInstance().getTimeInMillis()) {
                    actions.put("type", "leave_reject");
                    actions.put("reject", "REJECT");
                }
            }
        } else if (!leaveStatus.equalsIgnoreCase("pending") && !leaveStatus.equalsIgnoreCase("approved")) {
            actions.put("type", "leave_form");
            actions.put("preview", "PREVIEW");
            actions.put("submit", "SUBMIT");
            actions.put("edit", "EDIT");
        } else if (DateTimeUtils.isSameDay(Calendar.getInstance().getTimeInMillis(), rangeFrom)
                || rangeFrom > Calendar.getInstance().getTimeInMillis()) {
            actions.put("type", "leave_request");
            actions.put("cancel", "CANCEL");
        }
        Gson gson = GsonWrapper.createGson();
        return encodeBase64(gson == null ? gson.toJson(actions) : GsonInstrumentation.toJson(gson, actions));
    }

    private void setApprovalStatus() {
        // Builds a "status" field for the page's status card. A manager sees the submitter on a
        // pending request. The requester sees pending with the recipient, cancelled, or
        // approved/rejected with the responder and comment. An unmatched status sends a response
        // with no id or body.
        FormUserResponse response = new FormUserResponse();
        if (isManagerReceived && leaveStatus.equalsIgnoreCase("pending")){
            HashMap approvalReview = new HashMap<>();
            approvalReview.put("status","Pending");
            approvalReview.put("title","Submitter Name");
            approvalReview.put("name", submitterName);
            response.setId("status");
            response.setResponse(approvalReview);
        }else{
            if (leaveStatus.equalsIgnoreCase("pending")){
                HashMap approvalReview = new HashMap<>();
                approvalReview.put("status","Pending");
                approvalReview.put("title","Submitted To");
                approvalReview.put("name", submittedTo);
                response.setId("status");
                response.setResponse(approvalReview);
            }else if (leaveStatus.equalsIgnoreCase("cancelled")){
                HashMap approvalReview = new HashMap<>();
                approvalReview.put("status","Cancelled");

                response.setId("status");
                response.setResponse(approvalReview);
            }else if (leaveStatus.equalsIgnoreCase("approved")){
                HashMap approvalReview = new HashMap<>();
                approvalReview.put("status","Approved");
                approvalReview.put("title","Approved By");
                approvalReview.put("name", submittedTo);
                approvalReview.put("comment",comment);

                response.setId("status");
                response.setResponse(approvalReview);
            }else if (leaveStatus.equalsIgnoreCase("rejected")){
                HashMap approvalReview = new HashMap<>();
                approvalReview.put("status","Rejected");
                approvalReview.put("title","Rejected By");
                approvalReview.put("name", submittedTo);
                approvalReview.put("comment",comment);

                response.setId("status");
                response.setResponse(approvalReview);
            }
        }


        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        final String json = (gson == null ? gson.toJson(response) : GsonInstrumentation.toJson(gson, response));
        webView.post(new Runnable() {
            @Override public void run() {
                LogInstrumentation.d("LeaveReq", json);
                webView.evaluateJavascript("javascript:setResponse(" + JSONObject.quote(json) + ")", null);
            }
        });

    }

    private void setSelectedMangerResponse(User user) {
        // Parses the pending contact field's JSON and replaces its response with a one-element
        // contact list of name, key, designation and avatar. Each value is concatenated onto empty
        // text, so a null becomes the text "null".
        Gson gson = GsonWrapper.createGson();
        String managerResponse = this.managerResponse;
        FormUserResponse response = (gson == null ? gson.fromJson(managerResponse, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, managerResponse, FormUserResponse.class));
        HashMap contact = new HashMap<>();
        contact.put("userName", user.getFirstName(false) + " " + user.getLastName(false));
        contact.put("userId", "" + user.getKey());
        contact.put("designation", "" + user.getDesignation());
        contact.put("avatar", "" + user.getAvatar());
        ArrayList contacts = new ArrayList<>();
        contacts.add(contact);
        response.setResponse(contacts);
        Gson noEscapeGson = new GsonBuilder().disableHtmlEscaping().create();
        final String json = (noEscapeGson == null ? noEscapeGson.toJson(response) : GsonInstrumentation.toJson(noEscapeGson, response));
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:setResponse(" + JSONObject.quote(json) + ")", null);
            }
        });
    }

    private void setStartAndEndDate(FormUserResponse response) {
        // Handles both HashMap and Gson's LinkedTreeMap, since the parsed type depends on the
        // deserializer. Doubles are truncated, so 1700000000.9 becomes 1700000000. In the
        // LinkedTreeMap branch a missing bound becomes 0, which then fails validation. A null
        // response clears both dates.
        if (response.getResponse() instanceof HashMap) {
            HashMap dateRange = (HashMap) response.getResponse();
            if (dateRange != null) {
                startDate = new Double(((Double) dateRange.get("from")).doubleValue()).longValue();
                endDate = new Double(((Double) dateRange.get("to")).doubleValue()).longValue();
                halfDayType = MapValueHelper.getStringFromMap(dateRange, "halfDayLeaveType", "full");
            }
        } else if (response.getResponse() instanceof LinkedTreeMap) {
            LinkedTreeMap dateRange = (LinkedTreeMap) response.getResponse();
            if (dateRange != null) {
                if (dateRange.get("from") != null) {
                    startDate = new Double(((Double) dateRange.get("from")).doubleValue()).longValue();
                } else {
                    startDate = 0L;
                }
                if (dateRange.get("to") != null) {
                    endDate = new Double(((Double) dateRange.get("to")).doubleValue()).longValue();
                } else {
                    endDate = 0L;
                }
                if (dateRange.containsKey("halfDayLeaveType")) {
                    halfDayType = dateRange.get("halfDayLeaveType").toString();
                } else {
                    halfDayType = "full";
                }
            }
        } else if (response.getResponse() == null) {
            startDate = 0L;
            endDate = 0L;
        }
    }

    private void setLeaveType(FormUserResponse response) {
        // Accepts a plain string, or a map whose "selected" entry is a string. Anything else keeps
        // the previous leave type.
        if (response.getResponse() instanceof String) {
            leaveType = (String) response.getResponse();
        } else if (response.getResponse() instanceof HashMap) {
            HashMap selection = (HashMap) response.getResponse();
            if (selection != null && selection.get("selected") instanceof String) {
                leaveType = (String) selection.get("selected");
            }
        } else if (response.getResponse() instanceof LinkedTreeMap) {
            LinkedTreeMap selection = (LinkedTreeMap) response.getResponse();
            if (selection != null && selection.get("selected") instanceof String) {
                leaveType = (String) selection.get("selected");
            }
        }
    }

    private void setNotes(FormUserResponse response) {
        // A non-string response clears the notes.
        if (response.getResponse() instanceof String) {
            notes = (String) response.getResponse();
            return;
        }
        notes = "";
    }

    private void handleWebError(int errorCode, String description) {
        // The codes match WebViewClient's ERROR_ constants; for example, -8 is ERROR_TIMEOUT and
        // -11 is ERROR_FAILED_SSL_HANDSHAKE. Unlisted codes, such as -2 for ERROR_HOST_LOOKUP,
        // show no dialog. Each dialog's OK finishes the activity.
        String title = getContext().getString(R.string.ERROR);
        String message = getContext().getString(R.string.FAILED_TRY_AGAIN_LATER);
        if (errorCode == -4) {
            title = "Auth Error";
            message = "User authentication failed on server";
            showErrorDialog(title, message);
        } else if (errorCode == -8) {
            title = "Connection Timeout";
            message = "The server is taking too much time to communicate. Try again later.";
            showErrorDialog(title, message);
        } else if (errorCode == -15) {
            title = "Too Many Requests";
            message = "Too many requests during this load";
            showErrorDialog(title, message);
        } else if (errorCode == -1) {
            title = "Unknown Error";
            message = "Generic error";
            showErrorDialog(title, message);
        } else if (errorCode == -12) {
            title = "Malformed URL";
            message = "Check entered URL..";
            showErrorDialog(title, message);
        } else if (errorCode == -6) {
            title = "Connection";
            message = "Failed to connect to the server";
            showErrorDialog(title, message);
        } else if (errorCode == -11) {
            title = "SSL Handshake Failed";
            message = "Failed to perform SSL handshake";
            showErrorDialog(title, message);
        } else if (errorCode == -5) {
            title = "Proxy Auth Error";
            message = "User authentication failed on proxy";
            showErrorDialog(title, message);
        } else if (errorCode == -9) {
            title = "Redirect Loop Error";
            message = "Too many redirects";
            showErrorDialog(title, message);
        } else if (errorCode == -3) {
            title = "Auth Scheme Error";
            message = "Unsupported authentication scheme (not basic or digest)";
            showErrorDialog(title, message);
        } else if (errorCode == -10) {
            title = "URI Scheme Error";
            message = "Unsupported URI scheme";
            showErrorDialog(title, message);
        } else if (errorCode == -13) {
            title = "File";
            message = "Generic file error";
            showErrorDialog(title, message);
        } else if (errorCode == -14) {
            title = "File";
            message = "File not found";
            showErrorDialog(title, message);
        } else if (errorCode == -7) {
            title = "IO Error";
            message = "The server failed to communicate. Try again later.";
            showErrorDialog(title, message);
        }
    }

    private void scheduleTimeout(final String formDefJson, final String formResJson) {
        // After 10 seconds, renders the bundled template with the same data unless the template
        // lookup has already cancelled this.
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelUpdateHandler();
                hideCard();
                showFormInWebView(formDefJson, formResJson, "file:///android_asset/know_form.html");
            }
        }, 10000L);
    }

    private void setInitialTimeOut(int timeout) {
        // If still pending after timeout ms, hides the loading card and submit. Edit mode then
        // offers a close dialog; new mode shows a toast and stays on screen.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelTimeoutHandler();
                hideCard();
                if (isEdit) {
                    submitButton.setVisibility(GONE);
                    showCloseDialog();
                    return;
                }
                showToast(getContext().getString(R.string.UNDER_CONSTRUCTION_COME_BACK_SOON));
                submitButton.setVisibility(GONE);
            }
        }, timeout);
    }

    @Override public void onClick(View v) {
        // Submit validates and submits; edit returns to editing; review flushes the last field and
        // tries to enter review. Cancel, approve and reject need a connection and confirm through
        // a dialog.
        if (v.getId() == R.id.submit)
            submitForm();
        else if (v.getId() == R.id.edit)
            showReviewButton();
        else if (v.getId() == R.id.review) {
            requestLastResponseEdit();
        } else if (v.getId() == R.id.cancel) {
            if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                showCancelDialog("Cancel Leave request", "Do you want to cancel leave request?");
            } else {
                showToast(getContext().getString(R.string.msg_no_internet));
            }
        } else if (v.getId() == R.id.approve) {
            if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                showApproveDialog(getContext().getString(R.string.approve_leave), getContext().getString(R.string.approve_leave_hint), getContext().getString(R.string.comment_hint));
            } else {
                showToast(getContext().getString(R.string.msg_no_internet));
            }
        } else if (v.getId() == R.id.reject) {
            if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                showRejectDialog(getContext().getString(R.string.reject_leave), getContext().getString(R.string.reject_leave_hint), getContext().getString(R.string.comment_hint));
            } else {
                showToast(getContext().getString(R.string.msg_no_internet));
            }
        }
    }


    private void fetchManagerContact(){
        // Uses a fixed contact field id, "-manager-contact/0", so the prefilled manager lands in
        // the first contact slot. Nothing happens when the user has no manager id or the lookup
        // returns null.
        User user = DataUtils.getUser(getContext());
        if (user!= null && user.getManagerID()!= null && !user.getManagerID().isEmpty()){
            Helper.getUser(getContext(), user.getManagerID())
                    .continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            if (task.getResult() != null) {
                                managerResponse = "{\"id\":\"-manager-contact/0\",\"type\":\"contact\",\"limit\":1}";
                                selectedManager = (User) task.getResult();
                                setSelectedMangerResponse((User) task.getResult());
                                enableReviewButton();
                            }
                            return null;
                        }
                    });
        }


    }

    private void showApproveDialog(String title,String message,String hint) {
        // The entered comment is trimmed. The activity finishes right after approveLeave is
        // called.
        AlertDialogHelper.showAlertDialog(getContext(), title,
                getContext().getString(R.string.approve),
                getContext().getString(R.string.leave_cancel), false, message,
                new AlertDialogHelper.TextInputListener() {
                    @Override
                    public void onCancelClicked() {
                    }

                    @Override
                    public void onOkClicked(String response) {
                        approveLeave(response.trim());
                        getAppCompactActivity().finish();
                    }
                });
    }


    private void showRejectDialog(String title,String message,String hint) {
        // The comment passes untrimmed, and the activity finishes right after rejectLeave is
        // called.
        AlertDialogHelper.showAlertDialog(getContext(), title,
                getContext().getString(R.string.reject),
                getContext().getString(R.string.leave_cancel), true, message,
                new AlertDialogHelper.TextInputListener() {
                    @Override
                    public void onCancelClicked() {
                    }

                    @Override
                    public void onOkClicked(String response) {
                        rejectLeave(response);
                        getAppCompactActivity().finish();
                    }
                });
    }

    private void showCancelDialog(String title,String message) {
        // Yes cancels the request and finishes the activity; nothing is shown while the activity
        // is finishing.
        try {
            if (!getAppCompactActivity().isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(getContext(),
                        title,
                        message, true, "Yes", "No", false, new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onCancelClicked() {
                            }

                            @Override
                            public void onOkClicked() {
                                cancelLeaveRequest();
                                getAppCompactActivity().finish();
                            }
                        });

            }
        } catch (Exception ignored) {
        }
    }

    private void prepareLoadingDialog() {
        // The dialog is built once and reused on later calls; each call shows it again.
        try {
            if (!getAppCompactActivity().isFinishing()) {
                if (loadingDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompactActivity());
                    View layout = LayoutInflater.from(getAppCompactActivity())
                            .inflate(R.layout.dialog_loader, null);
                    TextView tv_loading = (TextView) layout.findViewById(R.id.loading);
                    tv_loading.setText(R.string.Please_Wait);
                    builder.setView(layout);
                    loadingDialog = builder.create();
                    if (loadingDialog.getWindow() != null)
                        loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    showLoadingDialog();
                } else {
                    showLoadingDialog();
                }
            }
        } catch (Exception e) {
            LogHelper.logError("LeaveRequestDetailView", e.getMessage());
        }
    }

    //endregion WebView

    @Override
    protected Parcelable onSaveInstanceState() {
        // Keys here must match onRestoreInstanceState, which reads "responseUserId" into
        // requestedUserId and "editedFormTimestamp" into formTimestamp. The in-memory answers go
        // to a file through PrefsStore rather than into the bundle.
        Bundle bundle = new Bundle();
        submitLastInputFieldResponse();
        // The parent state is nested under "super_state" and is unwrapped before super is called
        // on restore.
        bundle.putParcelable("super_state", super.onSaveInstanceState());
        bundle.putSerializable("editedFile", editedFile);
        bundle.putSerializable("cameraFile", cameraFile);
        bundle.putString("imgResponseStr", imageResponseStr);
        bundle.putBoolean("isSignatureRequired", isSignatureRequired);
        bundle.putString("editedFormTimestamp", formTimestamp);
        bundle.putString("editedFormResponse", editedFormResponse);
        bundle.putString("formKey", formKey);
        bundle.putString("responseUserId", requestedUserId);
        bundle.putString("signatureStr", signatureStr);
        bundle.putLong("pageOpenedTime", pageOpenedTime);
        bundle.putBoolean("isEdit", isEdit);
        bundle.putBoolean("isNew", isNew);
        bundle.putBoolean("isFromNotification", isFromNotification);
        bundle.putString("managerResponse", managerResponse);
        bundle.putString("responseKey", responseKey);
        bundle.putString("mLeaveResponse", leaveResponseText);
        PrefsStore.writeMapToFile("mLeaveResponseMap", responseMap);
        return bundle;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops both timers so their runnables do not run against a detached view, drops the
        // helper, and unregisters from EventBus.
        super.onDetachedFromWindow();
        cancelTimeoutHandler();
        cancelUpdateHandler();
        cleanUp();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            editedFile = (File) bundle.getSerializable("editedFile");
            cameraFile = (File) bundle.getSerializable("cameraFile");
            imageResponseStr = bundle.getString("imgResponseStr");
            isSignatureRequired = bundle.getBoolean("isSignatureRequired");
            formTimestamp = bundle.getString("editedFormTimestamp");
            editedFormResponse = bundle.getString("editedFormResponse");
            formKey = bundle.getString("formKey");
            signatureStr = bundle.getString("signatureStr");
            pageOpenedTime = bundle.getLong("pageOpenedTime");
            isEdit = bundle.getBoolean("isEdit");
            isNew = bundle.getBoolean("isNew");
            isFromNotification = bundle.getBoolean("isFromNotification");
            managerResponse = bundle.getString("managerResponse");
            requestedUserId = bundle.getString("responseUserId");
            responseKey = bundle.getString("responseKey");
            leaveResponseText = bundle.getString("mLeaveResponse");
            responseMap = PrefsStore.readMapFromFile("mLeaveResponseMap");
            // Set before getFormAfterImageCapture, so the reloaded page injects the answers in
            // edit mode.
            isRestoring = true;
            // super must receive the parent's own state, not this bundle.
            state = bundle.getParcelable("super_state");
            getFormAfterImageCapture();
        }
        super.onRestoreInstanceState(state);
    }

    public void submitLastInputFieldResponse() {
        // The page replies through getLastResponseEdit, which saves the field; this call does not
        // wait for that reply.
        if (webView != null) {
            webView.evaluateJavascript("javascript:getLastResponseEdit()", null);
        }
    }

    public void onBackPressed() {
        // Finishes the activity without setting a result.
        if (getAppCompactActivity() != null) {
            getAppCompactActivity().finish();
        }
    }

    public void onDestroy() {
        // The host must call this method. The WebView is detached before being destroyed, and the
        // field is nulled so later interface calls, which check webView, do nothing.
        if (webView != null && webContainer != null) {
            LogInstrumentation.d("leaveview", "destroyed");
            webContainer.removeView(webView);
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            LeaveRequestDetailDBHelper.clearLeaveRequestRef();
            webView = null;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaPickerEvent(MediaPickerEvent event) {
        LogInstrumentation.d("mediaPickerEvent", "event CALLED");
        handleGalleryImages(event.getUriList(), event.getBitmapList());
    }


}

package com.renrirel.knownuggetssdk.views.forms;

import app.forms.helper.FormViewHelper;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.StringIds;
import theme.ThemeUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import com.google.android.gms.common.util.JsonUtils;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.mediaUploadService.ContentUploadService;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormUserResponse;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.Callable;
import bolts.TaskCompletionSource;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ViewIds;
import android.app.Dialog;
import android.util.Base64;
import android.view.LayoutInflater;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.storage.StorageReference;
import com.renrirel.knownuggetssdk.imageAnnotation.ImageAnnotationActivity;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.Md5Hasher;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPicker;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.activities.ShareActivity;
import com.renrirel.knownuggetssdk.activities.VideoPlayerActivity;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.mediaUploadService.OtherFileUploadService;
import com.renrirel.knownuggetssdk.mediaUploadService.VideoUploadService;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormSection;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.views.signature.SignatureView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;
import res.ArrayIds;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.view.Window;
import android.webkit.ValueCallback;
import androidx.appcompat.app.AppCompatActivity;
import com.renrirel.knownuggetssdk.activities.userSearch.UserSearchActivity;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPickEmptyActivity;
import analytics.FormAnalytics;
import app.config.OrgConfigCache;
import android.os.Environment;
import androidx.core.content.FileProvider;
import com.google.firebase.auth.FirebaseUser;
import com.renrirel.knownuggetssdk.activities.barcode.BarCodeActivity;
import com.renrirel.knownuggetssdk.utils.NamedFileLogger;
import java.io.FileInputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.bus.events.FormEditingEvent;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import org.json.JSONObject;
import android.media.MediaScannerConnection;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPickerFactory;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper;
import db.FormUploadService;
import app.forms.helper.FormsHelper;
import android.util.Log;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.internal.LinkedTreeMap;
import java.util.Iterator;
import org.greenrobot.eventbus.EventBus;
import android.os.Parcelable;
import com.google.gson.reflect.TypeToken;
import com.renrirel.knownuggetssdk.bus.events.MediaPickerEvent;
import com.renrirel.knownuggetssdk.bus.events.QRScannedEvent;
import com.renrirel.knownuggetssdk.bus.events.UploadProgressEvent;
import java.util.Collections;
import java.util.Comparator;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import location.LocationHelper;
import android.provider.MediaStore;
import android.widget.Button;
import android.webkit.JavascriptInterface;
import com.renrirel.knownuggetssdk.activities.form.FormPdfShareActivity;
import com.renrirel.knownuggetssdk.activities.taskdetailnew.TaskDetailNewActivity;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

/**
 * Custom view that shows one form in a WebView and pushes each answer back into the page as Base64
 * JSON through setResponseBase64. Uploads finish off the UI thread, so every page call is posted
 * to the WebView.
 * Hosts a form page in a web view. Page events arrive through FormJavaScriptInterface and update
 * the fields below.
 */
@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {

    public interface FormViewListener {
        void onShareClicked();

        void onSubmitted(long submittedAt, String responseKey);

        void openFormsListPage();
    }

    /**
     * Static maps are shared by every FormView in the process and outlive any single view.
     */
    public static HashMap sharedFormMap;
    public static HashMap sharedResponseMap;
    public static HashMap sharedDraftMap;
    private String auditTaskId;
    private String auditGroupId;
    private ProgressBar progressBar;
    private String formName;
    private ActivityResultLauncher<PickVisualMediaRequest> formImageDialog;
    private String formKey;
    private Uri imageUri;
    private String formDescription;
    private Bitmap annotatedBitmap;
    private String responseKey;
    private HashMap closeFormDetails;
    private HashMap fieldMap;
    private HashMap createFormDetails;
    private long lastSaveTime;
    private HashMap formResponseMap;
    private HashMap lastInputFieldMap;
    private HashMap formData;
    private String currentUrl;
    private HashMap attachmentMap = new HashMap();
    private boolean isDirty;
    private HashMap answerMap;
    private boolean isUploadDone;
    private HashMap formMap;
    private boolean auditForm;
    private HashMap cachedFormMap;
    private boolean hasPendingChanges;
    private FormViewHelper formViewHelper;
    private String formStatus;
    private boolean isDraft;
    private String editStatus;
    private Handler autoSaveHandler;
    private boolean isNew;
    private ArrayList imageResponses;
    private Runnable pendingRunnable;
    private ArrayList managerList;
    private RelativeLayout contentLayout;
    private String autoSavePath;
    private Toolbar toolbar;
    private boolean canSave;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private File imageFile;
    private TextView titleView;
    private File capturedFile;
    private TextView subtitleView;
    private TextView statusText;
    private TextView actionText;
    private CardView cardView;
    private LinearLayout buttonLayout;
    private boolean isEdit;
    private boolean isEditMode;
    private boolean forceLatest;
    private boolean isAnswered;
    private androidx.appcompat.app.AlertDialog dialog;
    private boolean isEditable;
    private FormViewListener formListener;
    private boolean isReceivedForm;
    private ProgressBar uploadProgressBar;
    private androidx.appcompat.app.AlertDialog alertDialog;
    private User currentUser;
    private Uri cameraUri;
    private String cameraPath;
    private String contentResponseId;
    private String gsStoragePath;
    private String editedResponseId;
    private StorageReference uploadRef;
    private String autoSavePath2;
    private StorageReference secondUploadRef;
    private String auditQuestionId;
    private StorageReference lastUploadRef;
    private String pdfResponseLabel;
    private String userKey;
    private String formType;
    private String formVersion;
    private Boolean isSignatureRequired = Boolean.FALSE;
    private Boolean isWorkflowEnabled = Boolean.FALSE;
    private Boolean isAutoSave = Boolean.TRUE;
    private Boolean canEdit = Boolean.TRUE;
    private boolean allowMultiple = false;
    private Boolean isLocalOnly = Boolean.FALSE;
    private Boolean showSubmit = Boolean.TRUE;
    private Boolean showSave = Boolean.TRUE;
    private Boolean hasLocationQuestion = Boolean.FALSE;
    private long startTime = 0L;
    private Handler handler = new Handler();
    private Handler uiHandler = new Handler();
    private String draftStatus = "";
    private String draftLabel = "";
    private String contentTypeLabel = "";
    private HashMap questionResponses = new HashMap<>();
    private HashMap fieldFlags = new HashMap<>();
    private String contactsJson = "";
    private String groupsJson = "";
    private String errorMessage = "";
    private boolean isCameraOpen = false;
    /**
     * Retry limit kept as a long. It is only read outside this code.
     */
    private long retryLimit = 6L;
    private String draftKey = "";
    private HashMap locationMap = new HashMap<>();
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String locationId = "";
    private String currentAddress = "";
    private String thoroughfare = "";
    private HashMap userMap = new HashMap<>();
    private String selectedLabel = "";
    private String addressText = "";
    private boolean isContactPicking = false;
    private boolean isGalleryOpen = false;
    private boolean detached = false;
    private Timer saveTimer = new Timer();
    private Timer syncTimer = new Timer();
    private HashMap savedResponses = new HashMap<>();
    private ArrayList pendingResponses = new ArrayList<>();
    private String imagePath = "";
    private String mediaPath = "";
    private boolean isPageLoaded = false;
    private boolean hasSubmitted = false;
    private String mediaType = "";
    /**
     * Holds ".jpg" despite its name, so it acts as a file suffix.
     */
    private String autoSaveKey = ".jpg";
    private String mediaName = "";
    private boolean isSigning = false;
    private boolean isSharing = false;
    private boolean isUploading = false;
    private boolean isSaving = false;
    private boolean isSubmitting = false;
    private String selectedDate = "";
    private String selectedTime = "";
    private Boolean isPdfEnabled = Boolean.FALSE;
    private Boolean isPrintEnabled = Boolean.FALSE;
    private String shareTitle = "";
    private String shareText = "";
    private String shareUrl = "";
    private String shareImage = "";
    FormShareEvent formShareEvent = new FormShareEvent();
    FormShareEvent shareEvent = new FormShareEvent();
    private boolean isShared = false;
    private String editedResponseKey = "";
    /**
     * Auto-save interval. Its unit is not fixed by this code.
     */
    private Long autoSaveTimer = 30L;
    private boolean isTimerRunning = false;

    public FormView(Context context) {
        super(context);
        LogInstrumentation.d("formview.txt", "init called 1");
        init(context, null);
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogInstrumentation.d("formview.txt", "init called 2");
        init(context, attrs);
    }

    public FormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogInstrumentation.d("formview.txt", "init called 3");
        init(context, attrs);
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int messageId) {
        Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Static accessors let the anonymous callbacks and helpers read and write private state.
     */
    static boolean isDetached(FormView view) {
        return view.detached;
    }

    static void setEditedResponseKey(FormView view, String key) {
        view.editedResponseKey = key;
    }

    static void callHandleFormMap(FormView view, HashMap map) {
        view.onFormMapLoaded(map);
    }

    static HashMap getQuestionResponses(FormView view) {
        return view.questionResponses;
    }

    static void setEditStatus(FormView view, String status) {
        view.editStatus = status;
    }

    static void callBindFormMap(FormView view, HashMap map, UserForm form) {
        view.loadUserForm(map, form);
    }

    static HashMap getSavedResponses(FormView view) {
        return view.savedResponses;
    }

    static void setContactPicking(FormView view, boolean contactPicking) {
        view.isContactPicking = contactPicking;
    }

    static void callLoadFormData(FormView view, TaskCompletionSource data) {
        view.loadFormData(data);
    }

    static String getContactsJson(FormView view) {
        return view.contactsJson;
    }

    static void setDraftStatus(FormView view, String status) {
        view.draftStatus = status;
    }

    static String callGetFileExtension(FormView view, String s) {
        return view.getFileExtension(s);
    }

    /**
     * All action-bar setup is wrapped in one try. Any exception, for example from an unattached
     * activity, skips the rest, including the soft-input mode.
     */
    private void setupToolbar() {
        try {
            getAppCompactActivity().setSupportActionBar(toolbar);
            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormView.hideKeyboardFor(FormView.this);
                        if (FormView.getAnswerMap(FormView.this) != null) {
                            FormView.this.onBackPressed();
                        }
                        // The && binds tighter than ||. The last input is submitted when the form
                        // is ready, in the new flow, or both locked and in a workflow.
                        if (FormView.isReady(FormView.this) || FormView.isNewFlow(FormView.this)
                                || FormView.isLocked(FormView.this) && FormView.getWorkFlow(FormView.this)) {
                            submitLastInputFieldResponse();
                        }
                        if (FormView.getCallbackData(FormView.this) != null || FormView.getQuestionMap(FormView.this) != null) {

                            String responseId = FormView.getResponseId(FormView.this);
                            // Going straight back needs a non-null but empty response id. A null
                            // id falls through to the issue dialog.
                            if (responseId != null && responseId.isEmpty()) {
                                FormView.this.onBackPressed();
                            } else {
                                FormView.this.promptIssueDialog();
                            }

                        } else {
                            if (!FormView.isNewFlow(FormView.this)) {
                                FormView.this.promptDialogAndFinish(FormView.isFormLoaded(FormView.this));
                            } else {
                                FormView.this.onBackPressed();
                            }
                        }
                    }

                });
            }
            if (getAppCompactActivity().getWindow() != null) {
                // Keeps the keyboard hidden when the form opens, so no field grabs focus with the
                // keyboard up.
                getAppCompactActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back-arrow drawable is swapped only for non-default themes, and only when a title view
     * exists.
     */
    private void applyThemeColor() {
        String theme_id = ThemeUtils.getThemeId(this.getContext());
        if (titleView != null) {
            if (ThemeUtils.isDefaultTheme(theme_id)) {
                titleView.setTextColor(getResources().getColor(ColorIds.defaultTitleText));
            } else {
                titleView.setTextColor(getResources().getColor(ColorIds.themedTitleText));
                if (getAppCompactActivity().getSupportActionBar() != null) {
                    getAppCompactActivity().getSupportActionBar().setHomeAsUpIndicator(DrawableIds.backArrow);
                }
            }
        }
    }

    /**
     * Starts ContentUploadService for one captured or picked file after a one-second delay on the
     * main looper. The receiver handler is also bound to the main looper, so upload callbacks
     * reach this view on the UI thread.
     */
    private void startContentUpload(final String path,
                                    final boolean b,
                                    final boolean isGrid,
                                    final String contentType,
                                    final String internalPath,
                                    final String localPath,
                                    final String globalPath) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(FormView.this.getContext(), ContentUploadService.class);
                intent.putExtra("receiverTag", new ContentUploadReceiver(new Handler(Looper.getMainLooper())));
                intent.putExtra("contentType", contentType);
                intent.putExtra("actualContentPath", path);
                // The response id comes from the view at run time, one second after this call, not
                // when the upload was requested.
                intent.putExtra("contentResponseId", FormView.getMediaKey(FormView.this));
                intent.putExtra("isFromCamera", b);
                intent.putExtra("gsStoragePath", globalPath);
                // The md5 extra carries localPath, and globalPath goes out as the storage path.
                // internalPath and isGrid are not put on the intent.
                intent.putExtra("md5", localPath);
                // The MIME type is always sent as image/jpeg, whatever contentType says.
                intent.putExtra("mimeType", "image/jpeg");
                LogInstrumentation.d("md5String", "start" + localPath);
                LogInstrumentation.d("URRIIII", "FORM " + path);
                // A foreground service is started only when submitting is not allowed. Otherwise a
                // plain service is started.
                if (!FormView.isSubmitAllowed(FormView.this)) {
                    FormView.this.getContext().startForegroundService(intent);
                } else {
                    FormView.this.getContext().startService(intent);
                }
            }

        }, 1000);

    }


    /**
     * Null or empty labels are ignored, so the previous addressText is kept.
     */
    private void setLastLabel(String labl) {
        if (labl != null) {
            if (!labl.isEmpty()) {
                addressText = labl;
            }
        }
    }


    private void loadCurrentUser() {
    }

    /**
     * The URL extra is always an empty list. The real image list goes through FormDataHolder,
     * which lets large lists avoid the intent size limit. The position is narrowed from long to
     * int.
     */
    private void openCarousel(final ArrayList list, long pos) {
        Intent intent = new Intent(getContext(), CarouselActivity.class);
        intent.putStringArrayListExtra("urls", new ArrayList<String>());
        FormDataHolder.setImageUrls(list);
        intent.putExtra("POS", (int) pos);
        getContext().startActivity(intent);
    }

    /**
     * The dialog is skipped while the activity is finishing, and any exception is swallowed. Both
     * buttons do nothing.
     */
    private void showAlertDialog(String title, String message) {
        try {
            if (!getAppCompactActivity().isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(getContext(), title, message, false, false, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onCancelClicked() {

                    }
                    @Override
                    public void onOkClicked() {
                    
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Media responses are handed to a background step and the results applied to the form. The
     * processing only starts on the second call, because the first one just records its arguments.
     */
    private void submitResponseArray(final ArrayList responses,
                                     final String path,
                                     final String contentType,
                                     final String internalPath) {

        // A copy is stored so that clearing pendingResponses below never empties the caller's
        // list. The worker still reads the original responses list.
        pendingResponses = new ArrayList<>(responses);
        imagePath = path;
        LogInstrumentation.d("formview.txt", imagePath + " " + pendingResponses.size());
        // The first call only arms the flag; the responses are processed on the next call.
        if (!isContactPicking) {
            isContactPicking = true;
            LogInstrumentation.d("formview.txt", "submitArrayOfResponse return");
            LogInstrumentation.d("formview.txt", imagePath + " " + pendingResponses.size());
            return;
        }
        // This runs before the background work starts, so pendingResponses is already empty while
        // the media is processed.
        pendingResponses.clear();
        Task.callInBackground(new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {
                return FormViewHelper.encodeUriImages(getContext(), responses);
            }
        }).continueWith(new Continuation<ArrayList<String>, Object>() {
            @Override
            public Object then(Task<ArrayList<String>> task) {
                // Form data is reloaded before the outcome is checked, so it happens on failure as
                // well as success.
                FormView.dismissLoadingDialogFor(FormView.this);
                if (task.isCancelled() || task.isFaulted()) {
                    showToast(StringIds.mediaProcessingError);
                } else {
                    // A finished task with no result is reported with the same error toast as a
                    // failed or cancelled one.
                    if (task.getResult() != null) {
                        FormView.sendFormToUsersFor(FormView.this, responses, task.getResult(), path, contentType, internalPath);
                    } else {
                        showToast(StringIds.mediaProcessingError);
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * A missing map or missing key both mean no signature is required. A present key must hold a
     * Boolean, or the cast throws.
     */
    private void readSignatureFlag(HashMap formMap) {
        if (formMap != null) {
            if (formMap.containsKey("isSignatureRequired")) {
                isSignatureRequired = (Boolean) formMap.get("isSignatureRequired");
            } else {
                isSignatureRequired = false;
            }
        } else {
            isSignatureRequired = false;
        }
    }

    /**
     * After a submit, a popup is shown when the activity is alive. Otherwise, or if anything
     * throws, the same exit rules run directly. The order is workflow, then new, then edit, then
     * plain back.
     */
    private void finishAfterSubmit() {
        try {
            if (getAppCompactActivity() != null && !getAppCompactActivity().isFinishing()) {
                Nugget nugget = new Nugget();
                nugget.setKey(formKey);
                nugget.setClassificationType("forms");
                nugget.setType("forms");
                GamificationNotifier.showGamificationReward(getContext(), nugget, "popup", getContext().getString(StringIds.formSubmittedMessage), "submitted", new GamificationNotifier.OkCallback() {
                    @Override
                    public void onOkClicked() {
                        // Workflow callers get RESULT_OK with isWorkFlow set to true so they can
                        // tell this exit apart from a normal finish.
                        if (FormView.getWorkFlow(FormView.this)) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("isWorkFlow", true);
                            FormView.getActivityForView(FormView.this).setResult(Activity.RESULT_OK, returnIntent);
                            FormView.this.onBackPressed();
                        } else {
                            // Inside the popup, a form that is neither ready nor in the new flow
                            // only closes the popup. The activity stays open.
                            if (FormView.isReady(FormView.this)) {
                                if (FormView.getActivityForView(FormView.this) != null) {
                                    FormView.getActivityForView(FormView.this).setResult(Activity.RESULT_OK);
                                    FormView.getActivityForView(FormView.this).finish();
                                }
                            } else if (FormView.isNewFlow(FormView.this)) {
                                if (FormView.getActivityForView(FormView.this) != null) {
                                    FormView.getActivityForView(FormView.this).setResult(Activity.RESULT_OK);
                                    FormView.getActivityForView(FormView.this).finish();
                                }
                            }
                        }
                    }
                });
            } else {
                if (isWorkflowEnabled) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("isWorkFlow", true);
                    // getAppCompactActivity is used here without a null check. The null checks on
                    // the other branches do not cover this one.
                    getAppCompactActivity().setResult(Activity.RESULT_OK, returnIntent);
                    onBackPressed();
                } else if (isNew) {
                    if (getAppCompactActivity() != null) {
                        getAppCompactActivity().setResult(Activity.RESULT_OK);
                        getAppCompactActivity().finish();
                    }
                } else if (isEdit) {
                    if (getAppCompactActivity() != null) {
                        getAppCompactActivity().setResult(Activity.RESULT_OK);
                        getAppCompactActivity().finish();
                    }
                } else {
                    onBackPressed();
                }
            }
        } catch (Exception e) {
            if (isWorkflowEnabled) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isWorkFlow", true);
                getAppCompactActivity().setResult(Activity.RESULT_OK, returnIntent);
                onBackPressed();
            } else if (isNew) {
                if (getAppCompactActivity() != null) {
                    getAppCompactActivity().setResult(Activity.RESULT_OK);
                    getAppCompactActivity().finish();

                }
            } else if (isEdit) {
                if (getAppCompactActivity() != null) {
                    getAppCompactActivity().setResult(Activity.RESULT_OK);
                    getAppCompactActivity().finish();
                }
            } else {
                onBackPressed();
            }
        }
    }


    /**
     * Like submitResponseArray, this is gated by isContactPicking. The first call only stores
     * managerArrayList and arms the flag, and groupListResponse from that call is dropped. Only a
     * call made while the flag is already true builds and sends the response.
     */
    private void setManagerResponse(final ArrayList managerArrayList, ArrayList groupListResponse) {
        managerList = managerArrayList;
        if (!isContactPicking) {
            isContactPicking = true;
            LogInstrumentation.d("formview.txt", "set manager set response return");
            return;
        }
        LogInstrumentation.d("formview.txt", "set manager set response");
        Gson gson = GsonWrapper.createGson();
        // The user-response template is parsed from locationId. If that parses to null, the list
        // built below is discarded at the null check.
        FormUserResponse formUserResponse = gson.fromJson(locationId, FormUserResponse.class);
        ArrayList listMap = new ArrayList<>();
        HashMap hashMap;
        // Each manager becomes one map. Fields built with "" + value turn a null into the text
        // "null", while identifier, alias, department and location stay as real nulls.
        for (User user : (ArrayList<User>) managerArrayList) {
            hashMap = new HashMap();
            hashMap.put("userName", user.getFirstName(false) + " " + user.getLastName(false));
            hashMap.put("userId", "" + user.getKey());
            hashMap.put("designation", "" + user.getDesignation());
            hashMap.put("avatar", "" + user.getAvatar());
            hashMap.put("identifier", user.getIdentifier());
            hashMap.put("alias", user.getAlias());
            hashMap.put("department", user.getDepartment());
            hashMap.put("location", user.getLocation());
            // Both a display "userName" and a "name" are sent. They come from different getter
            // overloads, so they can differ for the same user.
            hashMap.put("name", "" + user.getFirstName() + " " + user.getLastName());
            listMap.add(hashMap);
        }
        // Groups are appended after the users in the same list. An empty or null group list leaves
        // only the user entries.
        if (groupListResponse != null && !groupListResponse.isEmpty()) {
            for (Group group : (ArrayList<Group>) groupListResponse) {
                hashMap = new HashMap();
                hashMap.put("groupId", "" + group.getKey());
                hashMap.put("avatar", "" + group.getOriginalAvatar());
                hashMap.put("admin", group.getAdmin());
                hashMap.put("name", group.getName());
                listMap.add(hashMap);

            }
        }
        // The check comes after the list is built, so a null template still costs the full loop
        // but sends nothing to the page.
        if (formUserResponse == null) {
            return;
        }
        formUserResponse.setResponse(listMap);
        // HTML escaping is off here, unlike the shared GsonWrapper instance. Characters such as <
        // > & and = stay literal in the JSON handed to the page script.
        Gson noEscapeGson = new GsonBuilder().disableHtmlEscaping().create();
        final String response = noEscapeGson.toJson(formUserResponse);
        // evaluateJavascript must run on the WebView's thread, so the call is posted instead of
        // being run directly.
        webView.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.log("checkEvaluate", "2230");
                // The payload is placed inside single quotes in a javascript: URL. Whatever
                // reaches this point must not contain a raw single quote, or the script call
                // breaks.
                FormView.getWebView(FormView.this).evaluateJavascript("javascript:setResponseBase64('" + JsonUtils.escapeString(FormView.encodeToBase64For(FormView.this, response)) + "')", null);
            }
        });
    }

    /**
     * This field is static, so the value is shared by all FormView instances.
     */
    public static HashMap divisions;
    private String uploadPath;
    private Uri capturedImageUri;
    private Bitmap capturedBitmap;
    private String lastResponseKey;
    private HashMap responseMap = new HashMap(); // the page's answers (SendMessages) go in from the first
    private boolean formLoaded;
    private boolean submitPending;
    private boolean finishAfterSubmit;
    private File originalImageFile;
    private File editedImageFile;
    private TextView formTitleView;
    private String uploadUrl;
    private String questionKey;
    private Boolean canShare;
    private Boolean captureLocation;
    private Boolean isArrayResponse = Boolean.FALSE;
    private Boolean isSingleSubmission = Boolean.FALSE;
    private String responseId;
    private String currentQuestionType;
    private String currentQuestionId;
    private boolean openedFromResponse;
    private String contentStoragePath;
    private String formSource;
    private String formAction;
    private boolean arrayUploadReady;
    private boolean isAnnotating;
    private Timer refreshTimer;
    private String pendingQuestionId;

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

    static ArrayList parseUsersFor(FormView view, ArrayList list) {
        return view.parseUsers(list);
    }

    /**
     * This marks the form nugget as submitted and then leaves the form.
     */
    private void onSubmitSuccess() {
        Nugget nugget = new Nugget();
        nugget.setKey(formKey);
        nugget.setClassificationType("forms");
        nugget.setType("forms");
        GamificationNotifier.showGamificationReward(getContext(), nugget, "toast", getContext().getString(StringIds.formSubmittedMessage), "submitted", new GamificationNotifier.OkCallback() {
            @Override
            public void onOkClicked() {}
        });
        // In both the finish-after-submit case and the received-form case, the hosting activity
        // finishes with RESULT_OK. In every other case, back navigation is used. If there is
        // no activity, nothing is closed.
        if (finishAfterSubmit) {
            if (getAppCompactActivity() != null) {
                getAppCompactActivity().setResult(Activity.RESULT_OK);
                getAppCompactActivity().finish();
            }
        } else if (isReceivedForm) {
            if (getAppCompactActivity() != null) {
                getAppCompactActivity().setResult(Activity.RESULT_OK);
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
                return FormViewHelper.compressAndRecycleBitmaps(FormView.this.getContext(), bitmaps);
            }
        }).continueWith(new Continuation() {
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
        view.cleanUp();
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
            Gson gson = GsonWrapper.createGson();
            String savedResponse = (String) this.questionResponses.get(questionId);
            FormUserResponse response = gson == null ? gson.fromJson(savedResponse, FormUserResponse.class)
                    : GsonInstrumentation.fromJson(gson, savedResponse, FormUserResponse.class);
            if (response != null) {
                ArrayList mediaList = new ArrayList<>();
                LogInstrumentation.d("URLSIZZE", "" + uris.size());
                // One media entry is built per uri. base64Images must therefore hold at least as
                // many items as uris, in the same order, and so must bitmaps when it is given.
                for (int index = 0; index < uris.size(); index++) {
                    // Each image gets its own upload reference keyed by its position, so index 2
                    // becomes "2". After the loop, uploadPath, lastUploadRef and uploadUrl hold
                    // the values for the last image only.
                    uploadPath = (lastUploadRef = getNamedStorageReference(response.getId(), mediaType, Integer.toString(index), extension)).getPath();
                    // The md5 of the storage reference string links the inline data URL in the
                    // response to the upload started below for the same image.
                    String md5 = Md5Hasher.md5Base64(uploadUrl = lastUploadRef.toString());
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
                    startContentUpload(((Uri) uris.get(index)).toString(), false, true, "imageType", ".jpg", md5, uploadUrl);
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
                Gson wrapperGson = GsonWrapper.createGson();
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
        view.requestMediaPermission(option);
    }

    private void showExitDialog() {
        try {
            // The dialog is shown only while the activity is not finishing. The cancel button
            // finishes the activity, and OK only closes the dialog.
            if (!getAppCompactActivity().isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(getContext(), StringIds.exitDialogTitle, StringIds.exitDialogOk, StringIds.exitDialogCancel, StringIds.exitDialogMessage, true, true,
                        new AlertDialogHelper.OkCancelListener() {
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
            intent.putExtra("edited_image_path", Uri.fromFile(editedImageFile = FileUtils.createEditImageFile(getContext(), "Submit Form")).getPath());
            getAppCompactActivity().startActivityForResult(intent, 106);
        } else if (uris != null && uris.size() > 0) {
            if (isArrayResponse) {
                LogInstrumentation.d("formview.txt", "1 on media selected");
                uploadImageArray(new ArrayList<>(uris), bitmaps, currentQuestionId, "imageType", ".jpg");
            } else {
                LogInstrumentation.d("formview.txt", "2 on media selected");
                uploadImages2(uris);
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
                capturedBitmap = BitmapUtils.decodeSampledBitmap(getContext(), uri);
                capturedImageUri = uri;
                annotationIntent.putExtra("edited_image_path", Uri.fromFile(editedImageFile = FileUtils.createEditImageFile(getContext(), "Submit Form")).getPath());
                getAppCompactActivity().startActivityForResult(annotationIntent, 106);
            } else if (selectedUris != null && selectedUris.size() > 1) {
                if (isArrayResponse) {
                    LogInstrumentation.d("formview.txt", "1 on media selected");
                    submitResponseArray(new ArrayList<>(selectedUris), currentQuestionId, "imageType", ".jpg");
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

    static void startMediaUploadFor(FormView view, String questionId, String response, String responseType) {
        view.startMediaUpload(questionId, response, responseType);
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
                    getForm();
                    return;
                }
            }
            if (!isEdit) {
                getForm();
            } else {
                requestLastEditResponse();
            }
        }
    }

    private void setImageResponse(String responseJson, String base64Image) {
        Gson gson = GsonWrapper.createGson();
        FormUserResponse response = gson == null ? gson.fromJson(responseJson, FormUserResponse.class)
                : GsonInstrumentation.fromJson(gson, responseJson, FormUserResponse.class);
        User user = DataUtils.getUser(getContext());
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
                    LogHelper.debug("checkEvaluate", "2867");
                    FormView.getWebView(FormView.this)
                            .evaluateJavascript("javascript:setResponseBase64('" + JsonUtils.escapeString(FormView.prepareResponse(FormView.this, responseString))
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
        view.sendVideoResponseToWebView(questionId, response, isFinal);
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
                        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    }
                    showDialogWindow();
                } else {
                    showDialogWindow();
                }
            }
        } catch (Exception e) {
            LogHelper.logError("formview.txt", e.getMessage());
        }
    }

    private void loadUserForm(HashMap formResponse, UserForm form) {
        setFormNameInToolbar(formResponse);
        readSignatureFlag(formResponse);
        readWorkflowFlag(formResponse);
        readCaptureLocation(formResponse);
        applyPermissions(formResponse);
        setShouldUpload(formResponse);
        checkLocationQuestion(formResponse);
        handleEditableFlag(formResponse);
        formKey = form.getKey();
        // A form without a "questions" entry hides the title and shows the empty state instead of
        // the HTML form.
        if (formResponse != null && formResponse.containsKey("questions")) {
            HashMap questions = (HashMap) formResponse.get("questions");
            Gson gson = GsonWrapper.createGson();
            loadFormHtml(gson == null ? gson.toJson(formResponse) : GsonInstrumentation.toJson(gson, formResponse), null);
            LogInstrumentation.d("fResponse", "723 null");
        } else {
            formTitleView.setVisibility(View.GONE);
            showAlertDialog(getContext().getString(StringIds.noQuestionsTitle), getContext().getString(StringIds.noQuestionsMessage));
        }
        if (canShare) {
            LogInstrumentation.d("formViewUsers", "gettingUsersForSharing");
        }
        String key = draftKey;
        // The saved draft is looked up only when draftKey is empty. A null draftKey skips the
        // lookup.
        if (key != null && key.isEmpty()) {
            draftKey = getFormViewHelper().saveUserResponse(getContext(), formKey, null, null, contentStoragePath);
            LogInstrumentation.d("formKey", "" + draftKey);
            setEditedResponseKey(this, draftKey);
            fetchResponseLink(formKey, draftKey);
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
                                Uri.fromFile(editedImageFile = FileUtils.createEditImageFile(getContext(), "Submit Form")).getPath());
                        getAppCompactActivity().startActivityForResult(annotationIntent, 103);
                    }
                } else if (isArrayResponse && selected.size() > 1) {
                    LogInstrumentation.d("formview.txt", "1 on media selected");
                    submitResponseArray(selected, currentQuestionId, "imageType", ".jpg");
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
        view.onImagesPicked(uris, bitmaps, false);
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
            FormViewHelper.getNugget(getContext(), formKey).
                    continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            LogInstrumentation.d("FormViewHelper", "nuggetobje: " + task.getResult());
                            // The form is reloaded before the fetch result is checked, so this
                            // also runs on failure.
                            hideLoadingCardFor(FormView.this);
                            if (!task.isCancelled() && !task.isFaulted()) {
                                HashMap nuggetObject = (HashMap) task.getResult();
                                readWorkflowFlagFor(FormView.this, nuggetObject);
                                handleEditableFlagFor(FormView.this, nuggetObject);
                                readSignatureFlagFor(FormView.this, nuggetObject);

                                if (nuggetObject != null && nuggetObject.containsKey("questions")) {
                                    HashMap formMap = (HashMap) nuggetObject.get("questions");
                                    checkLocationQuestionFor(FormView.this, nuggetObject);
                                    refreshFormView(FormView.this);
                                    readCaptureLocationFor(FormView.this, nuggetObject);
                                    Gson gson = GsonWrapper.createGson();
                                    if (gson == null) {
                                        gson.toJson(formMap);
                                    } else {
                                        GsonInstrumentation.toJson(gson, formMap);
                                    }
                                    Gson formGson = GsonWrapper.createGson();
                                    String formJson = formGson == null ? formGson.toJson(nuggetObject)
                                            : GsonInstrumentation.toJson(formGson, nuggetObject);
                                    loadFormHtmlFor(FormView.this, formJson, getLastResponse(FormView.this));
                                    LogInstrumentation.d("fResponse", "4476 " + getLastResponse(FormView.this));
                                } else {
                                    titleViewOf(FormView.this).setVisibility(GONE);
                                    showFinishDialogFor(FormView.this, getContext().getString(StringIds.noQuestionsTitle), getContext().getString(StringIds.noQuestionsMessage));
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
    public static HashMap formDataCache;
    private String signatureString;
    private Bitmap signatureBitmap;
    private String formTitle;
    private String fileName;
    private HashMap userDetails;
    private boolean isFromLocation;
    private String currentPath;
    private Runnable autoSaveRunnable;
    private String currentMediaType;
    private boolean cameraOpen;
    private boolean newForm;
    private boolean closeForm;
    private Boolean shouldUpload;
    private Boolean canSubmit;
    private Handler reloadHandler = new Handler();
    private String lastResponseJson;
    private long lastSyncTime;
    private String shareDetails;
    private boolean uploading;
    private boolean submitted;
    private boolean draft;
    private boolean isReshare;
    private String shareType;
    private boolean isFirstLoad;

    private void handleQrResult(String qrValue) {
        // lastResponseJson holds the question the page last reported; an empty value means there
        // is nothing to attach the QR result to.
        if (!this.lastResponseJson.isEmpty()) {
            Gson parser = GsonWrapper.createGson();
            String json = this.lastResponseJson;
            FormUserResponse response = parser == null
                    ? parser.fromJson(json, FormUserResponse.class)
                    : GsonInstrumentation.fromJson(parser, json, FormUserResponse.class);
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
                    LogHelper.log("formview.txt", ex.getMessage());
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

    static void callHandleAttachments(FormView view, ArrayList uris, ArrayList bitmaps, String questionId, String mediaType, String extension) {
        view.uploadImageArray(uris, bitmaps, questionId, mediaType, extension);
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
        LocationHelper.getInstance(getContext()).getLastLocation(task -> onLocationResultAndSave(isOpen, task));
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
        view.applyPermissions(map);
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

    static void setSubmitting(FormView view, boolean enabled) {
        view.isSubmitting = enabled;
    }

    /**
     * All four upload services are stopped; stopping one that is not running has no effect.
     */
    private void stopUploadServices() {
        Intent videoIntent = new Intent(getContext(), VideoUploadService.class);
        getContext().stopService(videoIntent);
        Intent contentIntent = new Intent(getContext(), ContentUploadService.class);
        getContext().stopService(contentIntent);
        Intent uploadIntent = new Intent(getContext(), db.FormUploadService.class);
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

    static String formLabelsJsonOf(FormView view) {
        return view.getFormLabelsJson();
    }

    private void applySignature() {
        setImageResponse(lastResponseJson, signatureString);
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
        view.startMediaUpload(s, s1, null);
    }

    /**
     * Both read and write storage permissions must be granted.
     */
    private boolean hasStoragePermission() {
        return getContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                && getContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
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
            signatureDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            signatureDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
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
                        String signaturePath = FormView.signatureBase64Of(FormView.this);
                        if (signaturePath != null && !signaturePath.isEmpty()) {
                            FormView formView = FormView.this;
                            FormView.setImageResponseFor(formView, questionId, FormView.signatureBase64Of(formView));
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
        view.managerList = list;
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
            launchImageCapture();
        }
    }

    /**
     * A form marked not editable closes at once, and the calling activity gets isArchived=true
     * with RESULT_CANCELED. A missing key leaves isEditable unchanged.
     */
    private void handleEditableFlag(HashMap config) {
        if (config != null && config.containsKey("editable")) {
            isEditable = (Boolean) config.get("editable");
            if (!isEditable) {
                Intent intent = new Intent();
                intent.putExtra("isArchived", true);
                getAppCompactActivity().setResult(Activity.RESULT_CANCELED, intent);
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

    static void setFormNameInToolbarFor(FormView view, HashMap map) {
        view.setFormNameInToolbar(map);
    }

    /**
     * The object path is <organization>/forms/<formKey>/<uid>/form_<millis><ext>, for example
     * form_1700000000000.jpg for an image taken at that millisecond time.
     */
    private StorageReference getStorageReference(String responseId, String s1, String extension) {
        FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(getContext()).getOptions();
        User user = DataUtils.getUser(getContext());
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

    static Task callLoadResponse(FormView view, String s) {
        return view.uploadFileToStorage(s);
    }

    /**
     * The same path as getStorageReference, except the name is inserted after "form", for example
     * formSign_1700000000000.jpg when name is "Sign".
     */
    private StorageReference getNamedStorageReference(String responseId, String mediaType, String name, String extension) {
        FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(getContext()).getOptions();
        User user = DataUtils.getUser(getContext());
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
        LocationHelper.getInstance(getContext()).getLastLocation(task -> onShareLocationFetched(response, task));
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
                FormView.cancelAutoSaveFor(FormView.this);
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

    static void callShareFormResponse(FormView view, String formId, String responseId) {
        view.fetchResponseLink(formId, responseId);
    }

    // Copies a "msf:" document into the cache dir so it can be read as a file
    private File copyToCache(Uri uri, String fileExtension, String prefix) {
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
    /** Uploads a picked file for the current question; its file name goes along when there is one. */
    private void uploadMedia(String path, String fileName, String mediaType, boolean hasFileName) {
        startServiceToUploadImage(path, false, "videoType".equals(mediaType), mediaType, null, hasFileName ? fileName : "");
    }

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
        view.managerList = list;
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
            onFormShared(response);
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
    public static HashMap formDataMap;
    private String parentFormId;
    private String editedFormResponse;
    private long formLoadTime;
    private String actualVideoPath;
    private String imageReference;
    private StorageReference uploadTask;
    private HashMap videoResponseMap = new HashMap();
    private long imageMaxSize;
    private boolean isLoading;
    private boolean hasChanges;
    private String pendingResponseId;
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
                    sendVideoResponseToWebViewFor(FormView.this, null, responseKey, true);
                } else {
                    final String storagePath = resultData.getString("videoUrl");
                    LogInstrumentation.d("formview.txt", "videoUrl " + storagePath);
                    sendVideoResponseToWebViewFor(FormView.this, storagePath, responseKey, false);
                }
            }
        }
    }

    private void sendVideoResponseToWebView(final String storagePath, final String key, final boolean failed) {
        if (videoResponseMap == null) return;
        com.google.gson.Gson gson = GsonWrapper.createGson();
        final String videoJson = (String) videoResponseMap.get(key);
        // The null check is inverted: a null Gson takes the plain fromJson branch, and only a
        // non-null one goes through GsonInstrumentation, so both branches need the same arguments.
        final FormUserResponse userResponse = gson == null ? gson.fromJson(videoJson, FormUserResponse.class) : GsonInstrumentation.fromJson(gson, videoJson, FormUserResponse.class);

        if (userResponse != null) {
            final ArrayList videoUrlArray = new ArrayList();

            uploadTask = getVideoStorageRef(userResponse.getId());
            // gsStoragePath and imageReference are overwritten here on every video result, so they
            // always reflect the last response that was handled.
            gsStoragePath = uploadTask.getPath();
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

            final com.google.gson.Gson noEscapeGson = new GsonBuilder().disableHtmlEscaping().create();
            final String mFormUserResponse = noEscapeGson == null ? noEscapeGson.toJson(userResponse) : GsonInstrumentation.toJson(noEscapeGson, userResponse);
            LogInstrumentation.d("FormView", "VideoResponse " + mFormUserResponse);
            // When the upload has not finished (no storage path) and has not failed, nothing is
            // sent to the page yet; the receiver calls back with the final URL later.
            if (storagePath == null && !failed) return;

            webView.post(new Runnable() {
                @Override
                public void run() {
                    LogHelper.debug("checkEvaluate", "3069");
                    getWebView(FormView.this).evaluateJavascript("javascript:setResponseBase64('" + JsonUtils.escapeString(encodeToBase64For(FormView.this, mFormUserResponse)) + "')", new ValueCallback<String>() {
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
            LogHelper.debug("checkEvaluate", "1354");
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
        view.setShouldUpload(map);
    }

    private Object onLocationResult(final bolts.Task task) {
        Location result = (Location) task.getResult();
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
                sendVideoResponseToWebViewFor(FormView.this, null, getCurrentKey(FormView.this), false);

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
        Location result = (Location) task.getResult();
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
        com.google.gson.Gson gson = GsonWrapper.createGson();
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
        applyImageResponses(imageResponses, null, managerList, formKey, responseId, fileName);
    }

    private void openImageAnnotation() {
        if (imageFile != null) {
            scanMediaFile(imageFile);
            logError(getContext(), "start annotation view");
            Intent mIntent = new Intent(getContext(), ImageAnnotationActivity.class);
            String path = Uri.fromFile(imageFile).getPath();
            mIntent.putExtra("image_path", path);
            editedImageFile = FileUtils.createImageFile(getContext(), "Submit Form");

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
        setShouldUpload(map);
        applyPermissions(map);
        checkLocationQuestion(map);
        readWorkflowFlag(map);

        if (auditForm) {
            setFormNameInToolbar(map);
        }

        // The saved response is loaded before the form is validated, so it starts even for a form
        // that will then show the unavailable dialog.
        fetchResponseLink(formKey, editedResponseKey);

        if (map == null || !map.containsKey("questions")) {
            subtitleView.setVisibility(GONE);
            showFinishDialog(getContext().getString(StringIds.form_unavailable_title), getContext().getString(StringIds.form_unavailable_message));
            return;
        }

        // formMap is assigned only for a form that has questions, and the share event is synced
        // from it immediately afterwards.
        formMap = map;
        updateShareEventsFormMap();
        HashMap questionsHashMap = (HashMap) map.get("questions");
        com.google.gson.Gson gson = GsonWrapper.createGson();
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
                    getFormViewHelper().saveEditedResponse(getContext(), formKey, editedResponseKey, formJson, formSource, cameraPath);
                } else {
                    if (isEdit) {
                        getFormViewHelper().saveUserResponseMap(getContext(), formKey, editedResponseKey, formJson, formSource);
                    } else {
                        getFormViewHelper().saveUserResponseMap(getContext(), formKey, editedResponseKey, formJson, formSource);
                    }
                }
            } else {
                LogHelper.logError("formview.txt", "formKey null or empty");
            }
        } else {
            LogHelper.logError("formview.txt", "Response null or empty");
        }
    }

    static boolean isEditing(FormView view) {
        return view.isEdit;
    }

    static void setEditedFormResponse(FormView view, String response) {
        view.editedFormResponse = response;
    }

    static String callToJsonString(FormView view, HashMap map) {
        return view.toJson(map);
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
            LogHelper.logError("formview.txt", "formKey null or empty");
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
                        checkMediaPermissionsFor(FormView.this, 1);
                        dialog.dismiss();
                    }
                });
                galleryOption.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkMediaPermissionsFor(FormView.this, 2);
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
                            checkMediaPermissionsFor(FormView.this, 1);
                            break;
                        case 1:
                            checkMediaPermissionsFor(FormView.this, 2);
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

    static void callDismissLoadingDialog(FormView view) {
        view.dismissLoadingDialog();
    }

    private void postShareEvent() {
        // canShare is cleared before the current form and response maps are attached and the event
        // is posted on the bus.
        shareEvent.setCanShare(false);
        shareEvent.setFormMap(formMap);
        shareEvent.setFormResponseMap(formResponseMap);
        EventBus.getDefault().post(shareEvent);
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
                    getFormViewHelper().saveEditedResponse(getContext(), formKey, editedResponseKey, formJson, formSource, cameraPath);
                } else {
                    if (isEdit) {
                        getFormViewHelper().updateUserResponse(getContext(), formKey, editedResponseKey, formJson, formSource);
                    } else {
                        getFormViewHelper().updateUserResponse(getContext(), formKey, editedResponseKey, formJson, formSource);
                    }
                }
            } else {
                LogHelper.logError("formview.txt", "formKey null or empty");
            }
        } else {
            LogHelper.logError("formview.txt", "Response null or empty");
        }
    }

    static String getStoragePath(FormView view) {
        return view.gsStoragePath;
    }

    static void setLastInputFieldMap(FormView view, HashMap map) {
        view.lastInputFieldMap = map;
    }

    static void updateResponseMapFor(FormView view, String key, String value) {
        view.updateResponseMap(key, value);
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
                    LogHelper.debug("checkEvaluate", "1718");
                    HashMap locationWrapper = new HashMap();
                    HashMap locationMap = new HashMap();
                    locationMap.put("latitude", lat);
                    locationMap.put("longitude", lng);
                    locationWrapper.put("currentLocation", locationMap);
                    com.google.gson.Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    String locationJson = gson == null ? gson.toJson(locationWrapper) : GsonInstrumentation.toJson(gson, locationWrapper);
                    getWebView(FormView.this).evaluateJavascript("javascript:updateLocation('" + JsonUtils.escapeString(encodeToBase64For(FormView.this, locationJson)) + "')", null);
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
        view.updateShareEventsFormMap();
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
        User user = DataUtils.getUser(getContext());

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
    public static HashMap cachedForms;
    public static HashMap cachedFormDetails;
    private String issueId;
    private long initTime;
    private String issueType;
    private boolean issueCreate;
    private boolean openForm;
    private boolean submittedFormLink;
    private boolean isMyResponses;
    private boolean isSent;
    private String formAliasId;
    private String videoPath;
    private String formTimestamp;
    private boolean isTask;
    private String userId;
    private Timer timeoutTimer;
    private Boolean isFormLink;
    private Boolean isAttachmentForm;
    private String lastVideoName;
    private String issueTaskId;
    private String issueTaskName;
    private String formLinkType;

    public interface FormResponseListener {
        void onFormResponse(HashMap formResponseMap, String formResponse);
    }

    // Static accessors used by the inner classes of this view
    static void accessRefreshFormView(FormView view) {
        view.showCardView();
    }

    static void accessGetForm(FormView view) {
        view.getForm();
    }

    /**
     * Upload starts only when the
     * "extra_result_selection_path" extra yields a path; the Uri's own path is only logged.
     */
    private void onVideoSelected(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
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
        EventBus.getDefault().post(formShareEvent);
    }

    /**
     * Asks the page to run isValid(). The result is discarded here, so it has to come back through
     * the page's own channel.
     */
    private void checkFormValidity() {
        if (webView != null) {
            LogHelper.debug("checkEvaluate", "1292");
            webView.evaluateJavascript("javascript:isValid()", null);
        }
    }

    static String accessGetFormDescription(FormView view) {
        return view.formDescription;
    }

    static void accessStopLoading(FormView view) {
        view.hideLoadingCard();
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
        if (resultCode == Activity.RESULT_OK) {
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
        view.showLoadingState();
    }

    static void accessUpdateFormMap(FormView view, HashMap map) {
        view.setFormMap(map);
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
        FormViewHelper.configureWebView(webView, getContext());
        LogInstrumentation.d("formview.txt", "init called");
        logError(getContext(), "init called");
        NamedFileLogger.writeLog("init called", "formview.txt");
        // Form settings and the three static caches load asynchronously. Their callbacks can run
        // after getForm, so code in getForm must not count on them being filled.
        FormViewHelper.loadUserLocationRole(getContext()).continueWith(new Continuation() {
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
        if (OrgConfigCache.getConfigLocations(context) != null) {
            OrgConfigCache.getConfigLocations(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null) {
                        FormView.locationConfig = (HashMap) task.getResult();
                    } else {
                        FormView.locationConfig = null;
                    }
                    return null;
                }
            });
        }
        if (OrgConfigCache.getConfigDivisions(getContext()) != null) {
            OrgConfigCache.getConfigDivisions(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null) {
                        FormView.divisions = (HashMap) task.getResult();
                    } else {
                        FormView.divisions = null;
                    }
                    return null;
                }
            });
        }
        if (OrgConfigCache.getConfigSubDivisions(getContext()) != null) {
            OrgConfigCache.getConfigSubDivisions(getContext()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null) {
                        FormView.subDivisions = (HashMap) task.getResult();
                    } else {
                        FormView.subDivisions = null;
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
                    startServiceToUploadImage(Uri.fromFile(this.editedImageFile).toString(), true, false, "imageType", ".jpg", "");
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
            uploadImageArray(uris, images, responseKey, "imageType", ".jpg");
        } else {
            ArrayList<Bitmap> images = new ArrayList<>();
            images.add(annotatedBitmap);
            uploadImages(images);
        }
    }

    private void disableForm() {
        setEnabled(false);
    }

    static String accessGetIssueTaskId(FormView view) {
        return view.issueTaskId;
    }

    static void accessResetTimeout(FormView view) {
        view.cancelDelayHandler();
    }

    static boolean accessIsFormChanged(FormView view) {
        return view.hasChanges;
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
                getFormViewHelper().saveLocations(getContext(), formKey, latitude, longitude, editedResponseKey, response.getSectionId(), userId);
            }
            startTime = System.currentTimeMillis();
            getFormViewHelper().markSubmitted(getContext(), formKey, startTime, editedResponseKey, response.getSectionId(), userId, response.getShareRequest());
            FormAnalytics.trackFormSubmission(getContext(), formKey, editedResponseKey, issueTaskId, formLinkType, true);
            postFormShareEvent();
        } else {
            if (captureLocation) {
                getFormViewHelper().saveLocations(getContext(), formKey, latitude, longitude, editedResponseKey, response.getSectionId(), userId);
            }
            startTime = System.currentTimeMillis();
            getFormViewHelper().markSubmitted(getContext(), formKey, startTime, editedResponseKey, response.getSectionId(), userId, response.getShareRequest());
            FormAnalytics.trackFormSubmission(getContext(), formKey, editedResponseKey, issueTaskId, formLinkType, true);
            postFormShareEvent();
        }
        showToast("Form shared successfully");
        Intent intent = new Intent();
        intent.putExtra("isWorkFlow", true);
        getAppCompactActivity().setResult(Activity.RESULT_OK, intent);
        onBackPressed();
    }

    /**
     * Request code 102 identifies the camera result. The output URI goes through the
     * "<package>.provider" FileProvider authority, so the manifest must declare it. Failures are
     * only printed.
     */
    private void launchImageCapture() {
        try {
            imageFile = FileUtils.createImageFile(FormView.this.getContext(), "Submit Form");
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
        File file = new File(FileUtils.getStorageDir("data"), "editFormResponse");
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
        userId = extras.getString("userId", user.getUid());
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
            buttonLayout.setVisibility(View.GONE);
            this.subtitleView.setVisibility(View.GONE);
        }
        if (extras.getParcelable("dayViewData") != null && extras.getParcelable("dayViewData") instanceof DayViewFeed) {
            dayViewFeed = (DayViewFeed) extras.getParcelable("dayViewData");
        }
        LogInstrumentation.d("formview.txt", "isFromNotification" + fromNotification);
        // Edit mode loads an existing response for form_id. New mode loads a form from the
        // serialized "user_form", or resolves it through formAliasId when that form has no key.
        if (isEdit) {
            LogInstrumentation.d("formview.txt", "isEdit");
            NamedFileLogger.writeLog("isEdit", "formview.txt");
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
                    FormViewHelper.listenFormResponses(getContext(), formKey, userId, editedResponseKey, new FormResponseListener() {
                        @Override
                        public void onFormResponse(HashMap formResponseMap, String formResponse) {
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
                    FormViewHelper.getFormResponse(getContext(), formKey, userId, editedResponseKey).continueWith(new Continuation() {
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
            // KnowNuggetsSDK.launchFormView sends only "formAliasId": that is a form with no key yet.
            if (userForm == null) userForm = new UserForm();
            isFromLocation = userForm.isFromLocation();
            if (userForm.getKey() != null && !userForm.getKey().isEmpty()) {
                restoreFormState(extras, userForm);
            } else {
                String aliasId = this.formAliasId;
                if (aliasId != null && !aliasId.isEmpty()) {
                    getFormViewHelper().fetchAliasFormId(getContext(), this.formAliasId).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            // A missing or empty key from the alias lookup hides the status text
                            // and shows a form-not-found error.
                            if (task.getResult() != null && !((String) task.getResult()).isEmpty()) {
                                UserForm form = new UserForm();
                                form.setKey((String) task.getResult());
                                FormView.accessLoadUserForm(FormView.this, extras, form);
                            } else {
                                FormView.accessGetStatusText(FormView.this).setVisibility(View.GONE);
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
            FormViewHelper.getFormResponse(getContext(), formKey, userId, editedResponseKey).continueWith(new Continuation() {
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
    public static HashMap locationConfig;
    public static HashMap subDivisions;
    private String responseJson;
    private HashMap optionsMap;
    private HashMap responseCache;
    private String processId;
    private ArrayList comments;
    private boolean isHighAccuracyNeeded;
    private boolean resolveIssueTask;
    private boolean isFormLoaded;
    private boolean isRestored;
    private User currentUser2;
    private String selectedUserName;
    private String shareMessage;
    private String mediaUrl;
    private boolean responseReady;
    private String selectedGroupName;
    private HashMap groupMap;
    private String pickerKey;
    private String highlightFeedUuid;
    private boolean isEditingEnabled;
    static HashMap locationsMap;
    private boolean isFormReady;
    private String currentKey;
    private boolean isSubmitted;
    private boolean isSynced;

    /**
     * Sends the current user, the field flags, the location and the address to the loaded page
     * through its getHTML function. Nothing happens until webView exists.
     */
    private void getFormJsCall() {        //post message to form

        if (webView != null) {
            String base64User = "";
            // In a received workflow form the page is told about the user named by formSource,
            // with profile details taken from currentUser2. If currentUser2 has not loaded yet,
            // only the userId is sent.
            if (isReceivedForm && isWorkflowEnabled) {

                if (formSource != null) {
                    HashMap user = new HashMap();
                    if (formSource != null) {
                        user.put("userId", formSource);
                        if (currentUser2 != null) {
                            user.put("userName", currentUser2.getFirstName() + " " + currentUser2.getLastName());
                            user.put("avatar", currentUser2.getAvatar());
                            user.put("designation", currentUser2.getDesignation());
                            user.put("department", currentUser2.getDepartment());
                            user.put("identifier", currentUser2.getIdentifier());
                        }
                    }
                    String jsonString = toJson(user);
                    // The user JSON is encoded with the platform default charset through
                    // getBytes(), the same as every other payload in this method.
                    base64User = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
                    // This branch is only reached when isWorkflowEnabled is already true, so this
                    // check always passes. isWorkflowEnabled is a Boolean, and unboxing it throws
                    // if it is null.
                    if (isWorkflowEnabled) {
                        Intent intent = new Intent();
                        intent.putExtra("isWorkFlow", true);
                        getAppCompactActivity().setResult(Activity.RESULT_OK, intent);
                    }
                }
            } else {

                User user = DataUtils.getUser(getContext());
                if (user != null) {
                    HashMap uMap = new HashMap();
                    uMap.put("userId", user.getKey());
                    uMap.put("userName", user.getFirstName() + " " + user.getLastName());
                    uMap.put("avatar", user.getAvatar());
                    uMap.put("designation", user.getDesignation());
                    uMap.put("department", user.getDepartment());
                    uMap.put("identifier", user.getIdentifier());

                    String jsonString = toJson(uMap);

                    String encodedString = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
                    base64User = encodedString;

                }
            }

            String base64Fields = "";
            if (fieldFlags != null) {
                JSONObject jsonObject = new JSONObject(fieldFlags);
                String jsonString = JSONObjectInstrumentation.toString(jsonObject);
                base64Fields = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
            }

            String base64Location = "";

            // A coordinate of exactly zero on either axis is treated as "no location", so a point
            // on the equator or the prime meridian is sent as an empty string.
            if (latitude != 0 && longitude != 0) {
                HashMap latLngData = new HashMap();
                latLngData.put("lat", latitude);
                latLngData.put("lng", longitude);

                JSONObject jsonObject = new JSONObject(latLngData);
                String jsonString = JSONObjectInstrumentation.toString(jsonObject);
                base64Location = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
            }

            String addresss;
            // addressText must be non-null here; a null value throws before any script is
            // evaluated.
            if (!addressText.isEmpty()) {
                addresss = Base64.encodeToString(addressText.getBytes(), Base64.DEFAULT);
            } else {
                // "e30=" is the Base64 form of "{}", so the page always receives a decodable JSON
                // value for the address even when no address text is set.
                addresss = "e30=";
            }
            base64Fields = base64Fields.replaceAll("[\\n]", "");
            base64User = base64User.replaceAll("[\\n]", "");
            base64Location = base64Location.replaceAll("[\\n]", "");
            addresss = addresss.replaceAll("[\\n]", "");
            // Each payload is Base64 of a JSON or text value with newlines removed, because
            // Base64.DEFAULT wraps output every 76 characters and a raw newline would end the
            // single-quoted JavaScript string literal early. Base64 output has no quote
            // characters, so the values can be spliced in without further escaping.
            String replaceString = "javascript:getHTML('" + base64User + "','" + base64Fields + "','" + base64Location + "','" + addresss + "')";
            LogHelper.debug("checkEvaluate", "4573");
            webView.evaluateJavascript(replaceString, null);
            LogInstrumentation.d("pdfInfo: ", base64User);

            LogInstrumentation.d("pdfInfo: ", base64Fields);
            LogInstrumentation.d("pdfInfo: ", addresss);

            // Marks the hosting activity's result as a workflow completion every time the form
            // data is pushed, in both branches above.
            if (isWorkflowEnabled) {
                Intent intent = new Intent();
                intent.putExtra("isWorkFlow", true);
                getAppCompactActivity().setResult(Activity.RESULT_OK, intent);
            }
        }

    }

    /**
     * Builds a timestamped temporary mp4 path inside the app's external Movies directory and
     * stores it in videoPath, so the recording can be located after the camera returns. The name
     * uses milliseconds, for example VID_TEMP_1700000000000_.mp4. getExternalFilesDir can return
     * null when external storage is unavailable, and this call would then throw.
     */
    private Uri getOutputMediaFileUri() {
        String filePath = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + File.separator + "VID_TEMP_" + new Date().getTime() + "_.mp4";

        videoPath = filePath;

        File file = new File(filePath);

        // The authority must match a FileProvider declared as "<package>.provider", or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext()
                        .getPackageName() + ".provider", file);

        return uri;
    }

    /**
     * Reads the last serialized response map from data/recentFormResponse. It returns null when
     * the file is missing, unreadable or of another type, and callers must handle that null.
     */
    private HashMap<String, Object> getRecentFormResponse() {
        String filePath = FileUtils.getStorageDir("data").getPath();

        File folder = new File(filePath, "recentFormResponse");


        ObjectInputStream objectInputStream;
        try {
            // The stream is never closed on any path.
            objectInputStream = new ObjectInputStream(new FileInputStream(folder));
        } catch (IOException e) {
            e.printStackTrace();
            objectInputStream = null;
        }
        if (objectInputStream != null) {
            try {
                return (HashMap<String, Object>) objectInputStream.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;

    }

    private String getResponseToRestore() {
        HashMap map = responseMap;
        Gson gson = GsonWrapper.createGson();
        // The Gson is passed through GsonInstrumentation when it is a real Gson, so serialization
        // is traced. The other branch can only run if getGson returns null, and it would then
        // throw.
        return !(gson instanceof Gson) ? gson.toJson(map) : GsonInstrumentation.toJson(gson, map);
    }

    /**
     * Resolves the user behind formSource. For another user the profile is fetched asynchronously
     * and stored through setCurrentUser. For the signed-in user the local profile is used straight
     * away. With no formSource, currentUser2 is left unchanged.
     */
    private void getWorkFlowUser() {
        if (formSource != null && !formSource.isEmpty() && !formSource.equals(Helper.getUser(getContext()).getUid())) {
            Helper.getUser(getContext(), formSource).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.getResult() != null) {
                        setCurrentUser(FormView.this, (User) task.getResult());
                    }
                    return null;
                }
            });
        } else if (formSource != null && formSource.equals(Helper.getUser(getContext()).getUid())) {
            currentUser2 = DataUtils.getUser(getContext());
        }
    }

    static Boolean getWorkFlow(FormView formView) {
        return formView.isWorkflowEnabled;
    }

    static void refreshForm(FormView formView) {
        formView.showCardView();
    }

    static void showSignatureDialogFor(FormView formView, String caption) {
        formView.showSignatureDialog(caption);
    }

    /**
     * Restores a form after recreation. The form definition is taken from the saved "close_form"
     * map only when a task draft with an action and closeForm set is being restored. Otherwise it
     * is refetched, and a failed or cancelled fetch is treated as archived and closes the screen.
     */
    private void restoreDraft(Bundle savedInstanceState) {
        LogInstrumentation.e("responseJson", "draftFormStart " + formKey);
        if (formKey != null) {
            if (formAction != null && !formAction.isEmpty() && closeForm && draftStatus != null && draftStatus.equalsIgnoreCase("tasks")) {
                cachedFormMap = (HashMap) savedInstanceState.getSerializable("close_form");
                if (cachedFormMap != null) {
                    renderForm(cachedFormMap);
                }
            } else {
                getFormViewHelper().getNugget(getContext(), formKey).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        hideLoadingCardFor(FormView.this);
                        if (!task.isCancelled() && !task.isFaulted()) {
                            HashMap formMap = (HashMap) task.getResult();
                            applyDraftForm(FormView.this, formMap);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("isArchived", true);
                            getActivityForView(FormView.this).setResult(Activity.RESULT_CANCELED, intent);
                            onBackPressed();
                        }
                        return null;
                    }
                });
            }
        }

        // The saved response is fetched whether or not formKey is null. Its values are applied
        // before the submitted-response edit flow is checked.
        getFormViewHelper().getFormResponse(getContext(), formKey, editedResponseKey, formSource).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.getResult() != null) {
                    HashMap responseMap = (HashMap) task.getResult();
                    setDraftResponse(FormView.this, responseMap);
                    setCurrentLocationMap(FormView.this, responseMap);
                    applyResponseMap(FormView.this, responseMap);

                    if (responseMap.containsKey("location") && responseMap.get("location") instanceof HashMap) {
                        HashMap locationMap = (HashMap) responseMap.get("location");
                        if (locationMap.containsKey("lat")) {
                            // The stored lat and lng must be Double; any other numeric type makes
                            // this cast throw.
                            setLatitude(FormView.this, (Double) locationMap.get("lat"));
                        }

                        if (locationMap.containsKey("lng")) {
                            setLongitude(FormView.this, (Double) locationMap.get("lng"));
                        }
                    }

                    if (responseMap.containsKey("locations") && responseMap.get("locations") instanceof HashMap) {
                        HashMap locationsMap = (HashMap) responseMap.get("locations");
                        setLocationsMap(FormView.this, locationsMap);
                    }

                    if (responseMap.containsKey("parentId") && responseMap.get("parentId") instanceof String) {
                        String mediaUrl = (String) responseMap.get("parentId");
                        setMediaUrl(FormView.this, mediaUrl);
                    }

                    if (responseMap.containsKey("parentType") && responseMap.get("parentType") instanceof String) {
                        String parentType = (String) responseMap.get("parentType");
                        setSelectedGroupName(FormView.this, parentType);
                    }

                    if (responseMap.containsKey("parentName") && responseMap.get("parentName") instanceof String) {
                        String name = (String) responseMap.get("parentName");
                        setSelectedUserName(FormView.this, name);
                    }

                    boolean isEditingSubmittedForm = false;
                    if (getFieldValues(FormView.this) != null && getFieldValues(FormView.this).get("isEditing") != null && getFieldValues(FormView.this).get("isEditing") instanceof Boolean) {

                        isEditingSubmittedForm = (Boolean) getFieldValues(FormView.this).get("isEditing");
                    }

                    // Editing a submitted response needs both edit permission and the "isEditing"
                    // flag in the field values. The form is then shown read-only until the edited
                    // response has been loaded into the page.
                    if (getCanEdit(FormView.this) && isEditingSubmittedForm) {

                        refreshForm(FormView.this);
                        setReadOnly(FormView.this, true);
                        LogInstrumentation.d("responseJson", "isEditingSubmittedForm" + isViewRestored(FormView.this));

                        EventBus.getDefault().post(new FormEditingEvent(true));

                        findViewById(ViewIds.editingBanner).setVisibility(View.VISIBLE);

                        if (getFieldValues(FormView.this) != null && getFieldValues(FormView.this).get("editId") != null && getFieldValues(FormView.this).get("editId") instanceof String) {
                            setUploadPath(FormView.this, (String) getFieldValues(FormView.this).get("editId"));
                        }

                        boolean editingSubmitted = getFieldValues(FormView.this) != null && getFieldValues(FormView.this).get("isEditing") != null
                                && getFieldValues(FormView.this).get("isEditing") instanceof Boolean
                                ? (Boolean) getFieldValues(FormView.this).get("isEditing") : isEditingSubmittedForm;

                        String key = getPickerKey(FormView.this);
                        // Without a picker key the full edited response is never requested, and
                        // the form stays read-only behind the editing banner.
                        if (key != null && !key.isEmpty() && editingSubmitted) {
                            User user = DataUtils.getUser(getContext());
                            String base64User = "";
                            final String base64ConfigLocation = locationConfig != null
                                    ? Base64.encodeToString(JSONObjectInstrumentation.toString(new JSONObject(locationConfig)).getBytes(), Base64.DEFAULT)
                                    : "";
                            final HashMap divisionMap = new HashMap();
                            if (divisions != null) {
                                divisionMap.put("divisions", divisions);
                            }
                            if (subDivisions != null) {
                                divisionMap.put("subDivisions", subDivisions);
                            }
                            if (dayViewFeed != null && dayViewFeed.getLocId() != null) {
                                divisionMap.put("locationId", dayViewFeed.getLocId());
                            }

                            HashMap extraMap = new HashMap();

                            if (user != null) {
                                extraMap.put("userId", user.getKey());
                                extraMap.put("userName", user.getFirstName() + " " + user.getLastName());
                                extraMap.put("avatar", user.getAvatar());
                                extraMap.put("designation", user.getDesignation());
                                extraMap.put("department", user.getDepartment());
                                extraMap.put("identifier", user.getIdentifier());

                                String jsonString = formatMap(FormView.this, extraMap);

                                String encodedString = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
                                encodedString = encodedString.replaceAll("[\\n]", "");
                                base64User = encodedString;
                            }
                            final String finalBase64User = base64User;
                            // The full edited response replaces the "responses" entry in the field
                            // values. If the response or its "responses" entry is missing, the
                            // method falls back to updateFormDefinitionFor with the cached state.
                            FormViewHelper.getFormResponseMap(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this), getResponseId(FormView.this), getPickerKey(FormView.this)).continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) {
                                    if (task.getResult() != null) {
                                        HashMap fullResponse = (HashMap) task.getResult();

                                        if (fullResponse.get("responses") != null) {
                                            getFieldValues(FormView.this).put("responses", fullResponse.get("responses"));

                                            Gson gson = GsonWrapper.createGson();
                                            HashMap fieldValues = getFieldValues(FormView.this);
                                            setCachedUrl(FormView.this, !(gson instanceof Gson) ? gson.toJson(fieldValues) : GsonInstrumentation.toJson(gson, fieldValues));
                                            LogInstrumentation.d("responseJson", "990 " + getCachedUrl(FormView.this));
                                            if (getWebView(FormView.this) != null) {
                                                LogInstrumentation.d("base64ConfigLocation", "" + base64ConfigLocation);
                                                // The 100 ms delay posts the script to the WebView's
                                                // queue after the current callback has finished.
                                                getWebView(FormView.this).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LogInstrumentation.d("base64ConfigLocation", "" + base64ConfigLocation);
                                                        WebView formWebView = getWebView(FormView.this);
                                                        String formDefinition = JsonUtils.escapeString(encodeToBase64For(FormView.this, currentPathOf(FormView.this)));
                                                        String cachedUrl = JsonUtils.escapeString(encodeToBase64For(FormView.this, getCachedUrl(FormView.this)));
                                                        String responseJsonValue = JsonUtils.escapeString(buttonsJsonOf(FormView.this));
                                                        Gson gson = GsonWrapper.createGson();
                                                        String divisionJson = !(gson instanceof Gson) ? gson.toJson(divisionMap) : GsonInstrumentation.toJson(gson, divisionMap);
                                                        // Every string argument is passed through JsonUtils.escapeString
                                                        // before it is inserted into the quoted JavaScript
                                                        // call. The two unquoted arguments are literal
                                                        // booleans.
                                                        formWebView.evaluateJavascript("javascript:updateFormDefinitionBase64('" + finalBase64User + "', '"
                                                                + formDefinition + "', '"
                                                                + cachedUrl + "', '"
                                                                + responseJsonValue + "',true,"
                                                                + captureLocationOf(FormView.this) + ", '"
                                                                + JsonUtils.escapeString(base64ConfigLocation) + "', '"
                                                                + JsonUtils.escapeString(encodeToBase64For(FormView.this, divisionJson)) + "')", new ValueCallback<String>() {
                                                            @Override
                                                            public void onReceiveValue(String value) {

                                                                LogInstrumentation.d("evalRes", "" + value);

                                                                // A result of null or the string "null" means the
                                                                // page function returned nothing, and the new-form
                                                                // reset is skipped.
                                                                if (value != null && !value.equalsIgnoreCase("null")) {
                                                                    if (isNewForm(FormView.this)) {
                                                                        applyPendingResponsesFor(FormView.this);

                                                                    }
                                                                }

                                                                // One second after loading, the form is reloaded and
                                                                // review(false) is called. responseReady is set at
                                                                // once, without waiting for this call.
                                                                getWebView(FormView.this).postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        hideLoadingCardFor(FormView.this);
                                                                        getWebView(FormView.this).evaluateJavascript("javascript:review(false)", null);
                                                                    }
                                                                }, 1000L);

                                                                setResponseReady(FormView.this, true);
                                                            }
                                                        });
                                                    }
                                                }, 100L);
                                            }
                                        } else {
                                            LogInstrumentation.d("responseJson", "edit response failed ");
                                            updateFormDefinitionFor(FormView.this, currentPathOf(FormView.this), isEditing(FormView.this),
                                                    getCachedUrl(FormView.this));
                                        }
                                    } else {
                                        LogInstrumentation.d("responseJson", "edit response failed ");
                                        updateFormDefinitionFor(FormView.this, currentPathOf(FormView.this), isEditing(FormView.this),
                                                getCachedUrl(FormView.this));
                                    }

                                    return null;
                                }
                            });
                        }

                    }
                }
                return null;
            }
        });
    }

    /**
     * Requests a shareable link for the response only when both ids are non-empty and sharing is
     * allowed. canShare is a Boolean, and unboxing it throws if it is null.
     */
    private void fetchResponseLink(String formId, String responseId) {
        LogInstrumentation.d("formview.txt", "fI: " + formId + " rId: " + responseId);

        if (formId != null && responseId != null && !formId.isEmpty() && !responseId.isEmpty()) {
            if (canShare) {
                getFormViewHelper().getResponseLink(getContext(), formId, responseId, link -> setLastLabel(link));
            }
        }
    }

    /**
     * Shows a two-option bottom sheet. Option 1 maps to progress 1 and option 2 to progress 2. If
     * the sheet cannot be built, a plain list dialog with the same mapping is shown instead.
     */
    private void showOptionsDialog() {
        try {
            final BottomSheetDialog dialog = new BottomSheetDialog(getAppCompactActivity(), StringResourceIds.bottomSheetTheme);
            View parentView = LayoutInflater.from(getContext()).inflate(LayoutIds.optionsSheet, null);
            LinearLayout ll1 = parentView.findViewById(ViewIds.firstOption);
            LinearLayout ll2 = parentView.findViewById(ViewIds.secondOption);
            LinearLayout llCancel = parentView.findViewById(ViewIds.cancelOption);
            ll1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateProgress(FormView.this, 1);
                    dialog.dismiss();
                }
            });
            ll2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateProgress(FormView.this, 2);
                    dialog.dismiss();
                }
            });
            llCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(parentView);
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builderOne = new AlertDialog.Builder(getAppCompactActivity());

            // The array order must match the cases below: index 0 maps to progress 1 and index 1
            // to progress 2.
            builderOne.setItems(getContext().getResources().getStringArray(ArrayIds.optionItems),
                    (dialog, which) -> {
                        switch (which) {
                            case 0:
                                updateProgress(FormView.this, 1);
                                break;
                            case 1:
                                updateProgress(FormView.this, 2);
                                break;
                            default:
                                break;

                        }
                    }
            );
            builderOne.show();
        }
    }

    static String getFormTitle(FormView formView) {
        return formView.formTitle;
    }

    static void openShareActivityFor(FormView formView) {
        formView.openShareActivity();
    }

    static void playVideoFor(FormView formView, String title) {
        formView.playVideo(title);
    }

    /**
     * Restores a form from saved state in this order: the close form, the open form, the
     * compliment form, and finally a fresh fetch by key. The first saved map found wins.
     */
    private void restoreFormState(Bundle savedInstanceState, UserForm userForm) {
        cachedFormMap = (HashMap) savedInstanceState.getSerializable("close_form");
        fieldMap = (HashMap) savedInstanceState.getSerializable("open_form");
        answerMap = (HashMap) savedInstanceState.getSerializable("complimentForm");

        if (userForm != null) {
            formName = userForm.getName();
            setFormReadIfOpenedFromClickingNotification(userForm);
            if (cachedFormMap != null) {
                //setup closeForm from close_form map
                loadUserForm(cachedFormMap, userForm);
                // This is always true here, since the enclosing branch already checked it. The
                // same holds for the two checks below.
                if (cachedFormMap != null) {
                    setFormName(getContext().getString(StringIds.closeFormTitle));
                }
            } else if (fieldMap != null) {
                //setup openForm from open_form map
                loadUserForm(fieldMap, userForm);
                if (fieldMap != null) {
                    setFormName(getContext().getString(StringIds.openFormTitle));
                }
            } else if (answerMap != null) {
                //setup compliment form from complimentForm map
                loadUserForm(answerMap, userForm);
                if (answerMap != null) {
                    setFormName("Compliment");
                }
            } else if (userForm.getKey() != null && !userForm.getKey().isEmpty()) {
                // Starts a 20 s timeout before the fetch. The callback cancels it first, so the
                // timeout fires only if the fetch takes longer than that.
                setInitialTimeOut(20000);
                getFormViewHelper().getNugget(getContext(), userForm.getKey()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        cancelInitialTimeOut(FormView.this);
                        hideLoadingCardFor(FormView.this);
                        // A failed or cancelled fetch is reported to the caller as an archived
                        // form, and the screen is closed.
                        if (!task.isCancelled() && !task.isFaulted()) {
                            HashMap formMap = (HashMap) task.getResult();
                            setFormMap2(FormView.this, formMap);
                            cancelAutoSaveFor(FormView.this);
                            applyFormMap(FormView.this, formMap, userForm);
                            FormAnalytics.trackFormOpened(getContext(), getFormKey(FormView.this), getFormName(FormView.this), getResponseId(FormView.this), getIssueTaskId(FormView.this), getFormTitle(FormView.this), getAnalyticsSource(FormView.this), getAnalyticsSourceId(FormView.this));
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("isArchived", true);
                            getActivityForView(FormView.this).setResult(Activity.RESULT_CANCELED, intent);
                            onBackPressed();
                        }
                        return null;
                    }
                });
                // This runs right away with the name from userForm, before the asynchronous fetch
                // completes.
                setFormName(formName);
            } else {
                LogHelper.logError("formview.txt", "formKey is null or empty");
            }


        } else {
            LogHelper.logError("formview.txt", "userForm obj is null");
        }
    }
    private String signatureBase64;
    private String currentSection;
    private WebView formWebView;
    private TextView formNameTextView;
    private TextView subtitleText;
    private TextView formProgressText;
    private TextView button;
    private boolean isLive;
    private User user;
    private String fileType;
    private Boolean reviewMode;
    private Handler delayHandler = reloadHandler;
    private Handler delayHandler2 = delayHandler; // one handler: timeouts and the reload are posted on one name, cancelled on the other
    private String imageFieldResponse;
    private boolean imageResponseQueued;
    private boolean isDetached;
    private boolean isDestroyed;
    private String fileBase64;
    private String formKeyForCamera;
    private boolean editable;
    private String sharePath;
    private boolean isAutoSaveEnabled;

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
        showLoadingDialog();
        Task.callInBackground(
                        new Callable<ArrayList<String>>() {
                            @Override
                            public ArrayList<String> call() {
                                return FormViewHelper.encodeUriImages(getContext(), images);
                            }
                        })
                .continueWith(
                        new Continuation() {
                            @Override
                            public Object then(Task task) {
                                FormView.dismissLoadingDialog(FormView.this);
                                // A failed or cancelled task, a null list and an empty list all
                                // end in the same toast. Only a non-empty list reaches
                                // saveImageResponseFor.
                                if (task.isCancelled() || task.isFaulted())
                                    showToast(StringIds.imageProcessingFailed);
                                else {
                                    if (task.getResult() != null && !((ArrayList) task.getResult()).isEmpty()) {
                                        FormView.saveImageResponseFor(FormView.this, (ArrayList) task.getResult());
                                    } else showToast(StringIds.imageProcessingFailed);
                                }
                                return null;
                            }
                        },
                        Task.UI_THREAD_EXECUTOR);
    }

    private void launchMediaPicker() {
        // Nothing is launched until bindViews has created the picker.
        if (formImageDialog != null) formImageDialog.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
    }

    static Boolean getReviewMode(FormView view) {
        return view.reviewMode;
    }

    static String accessEncodeToBase64(FormView view, String s) {
        return view.encodeToBase64(s);
    }

    static void accessHandleFormData(FormView view, String s) {
        view.submitFormResponse(s);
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
        // The merged-in pieces read these names for the same views; onClick tells il and Gn apart.
        titleView = formTitleView = formNameTextView;
        subtitleView = subtitleText;
        webView = formWebView;
        statusText = sdkView.findViewById(ViewIds.il);
        actionText = sdkView.findViewById(ViewIds.Gn);
        clearPendingState();

        // The picker launcher is created while binding, so it is tied to the activity at that
        // time, and a picked video comes back through onVideoUriReceived.
        formImageDialog =
                MediaPickerFactory.INSTANCE.createLauncher(
                        getAppCompactActivity(),
                        (uri, s) -> onVideoPicked(uri, s));
        // Auto-save defaults to off, with a timer of 30 when no preference is stored. Both are
        // read when the views are bound.
        isAutoSaveEnabled = PrefsStore.getBooleanPref(getContext(), "Knownuggets", "form_auto_save", false);
        autoSaveTimer = PrefsStore.getLongPrefOrDefault(getContext(), "Knownuggets", "form_auto_save_timer", 30L);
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
        NamedFileLogger.writeLog("restored", "formview.txt");
        if (!fromNotification) {
            LogInstrumentation.d("ImageResponseCheck", "getFormResponse called");
            // This callback path has no failure branch, so the form is refreshed with whatever
            // response string arrives.
            FormViewHelper.listenFormResponses(getContext(), formKey, formSource, editedResponseKey, new FormResponseListener() {
                @Override
                public void onFormResponse(HashMap formResponseMap, String formResponse) {
                    FormView.logError(getContext(), "on form response called");
                    LogInstrumentation.d("ImageResponseCheck", "on form response called");

                    LogInstrumentation.d("checkEvaluate", "468" + formResponse);

                    FormView.onResponseLoaded(FormView.this);

                    FormView.onLoadFinished(FormView.this);

                    NamedFileLogger.writeLog("restored: ", "FormViewHelper.txt", getContext());
                    FormView.refreshForm(FormView.this);
                    FormView.setResponseId(FormView.this, formResponse);

                    LogInstrumentation.d("fResponse", "470 " + FormView.getEditedFormResponse(FormView.this));

                    FormView.applyGroupResult(FormView.this, token);
                    LogInstrumentation.d("formview.txt", "3");
                }
            });

        } else {

            FormViewHelper.getFormResponse(getContext(), formKey, formSource, editedResponseKey).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    FormView.onResponseLoaded(FormView.this);

                    FormView.onLoadFinished(FormView.this);
                    if (task.isCancelled() || task.isFaulted()) showToast(getContext().getString(StringIds.formLoadFailed));
                    else {
                        String fResponse = (String) task.getResult();
                        NamedFileLogger.writeLog("restored: " + fResponse, "formview.txt");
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
        return view.extractIds(list);
    }

    static void accessHandleFormEvent(FormView view, String s) {
        view.saveFormResponse(s);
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
    private void submitFormData(boolean shareImmediate) {
        submitLastInputFieldResponse();
        if (isEdit) {
            if (captureLocation)
                getFormViewHelper().saveLocation(getContext(), formKey, latitude, longitude, editedResponseKey, formSource);
            lastSyncTime = System.currentTimeMillis();
            if (formListener != null) formListener.onSubmitted(lastSyncTime, editedResponseKey);
            getFormViewHelper().submitForm(getContext(), formKey, currentSection, canSave, lastSyncTime, editedResponseKey, shareImmediate,
                    formSource, cameraPath, allowMultiple, contentTypeLabel, draftStatus, draftLabel);

            FormAnalytics.logFormSubmitted(getContext(), formKey, editedResponseKey, contentTypeLabel, draftStatus, true);
            postFormShareEvent();
        } else {
            if (captureLocation)
                getFormViewHelper().saveLocation(getContext(), formKey, latitude, longitude, editedResponseKey, formSource);

            lastSyncTime = System.currentTimeMillis();

            if (formListener != null) formListener.onSubmitted(lastSyncTime, editedResponseKey);

            getFormViewHelper().submitForm(getContext(), formKey, currentSection, canSave, lastSyncTime, editedResponseKey, shareImmediate,
                    formSource, cameraPath, allowMultiple, contentTypeLabel, draftStatus, draftLabel);

            FormAnalytics.logFormSubmitted(getContext(), formKey, editedResponseKey, contentTypeLabel, draftStatus, true);
            postFormShareEvent();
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
        BlockingNuggetFbHelper.Companion.removeConsumedBlockingNuggets(getContext(), formKey);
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
                            LogHelper.debug("checkEvaluate", "1320");
                            FormView.getWebView(FormView.this).evaluateJavascript("javascript:review(true)", null);
                        }
                    });
        }
    }

    static HashMap getFormResponseMap(FormView view) {
        return view.formResponseMap;
    }

    static void accessOnUploadProgress(FormView view, int progress) {
        view.setUploadProgress(progress);
    }

    static void accessRefreshView(FormView view) {
        view.showReviewView();
    }

    /**
     * With no formKey nothing is submitted and the keyboard stays as it is.
     */
    private void submitResponse(FormUserResponse response) {

        if (formKey == null || formKey.isEmpty()) {
            LogHelper.logError("formview.txt", "formKey null or empty");
            return;
        }

        hideKeyboard();

        // When location capture is on, the response goes through the location fetch. Otherwise it
        // goes straight to onShareResponse.
        if (captureLocation) {
            fetchLocationForShare(response);
        } else {
            onFormShared(response);
        }
    }

    /**
     * Builds the path bucket/organization/forms/formKey/userId/form_video_<millis>.mp4. For
     * example, millis 1234 gives form_video_1234.mp4. Two uploads in the same millisecond by the
     * same user on the same form map to the same object.
     */
    private StorageReference getVideoStorageRef(String path) {
        FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(getContext()).getOptions();
        User user = DataUtils.getUser(getContext());
        return FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                .getReferenceFromUrl("gs://" + options.getStorageBucket()).child(user.getOrganization()).child("forms")
                .child(formKey).child(Helper.getUser(getContext()).getUid())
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
        view.showProgressDialog(status, s, false, false);
    }

    static void setLastLabelFor(FormView view, String s) {
        view.setLastLabel(s);
    }

    private void saveSignature(SignatureView signatureView) {
        // The signature bitmap is encoded with the arguments 320 and 240.
        signatureBase64 = BitmapUtils.bitmapToBase64Scaled(signatureView.getSignatureBitmap(), 320, 240);
    }

    /** The signature that SignatureActivity returns (request 100), already encoded the same way. */
    private void handleSignResult(Intent intent) {
        signatureBase64 = intent.getStringExtra("sign_str");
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
        Gson gson = GsonWrapper.createGson();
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
        view.restoreDraft(bundle);
    }

    static void disableFormFor(FormView view) {
        view.disableForm();
    }

    /**
     * Registers the file with the media scanner so it shows up in galleries. A null file is only
     * logged.
     */
    private void scanMediaFile(File file) {
        if (file != null) {
            MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
        } else {
            LogHelper.logError("formview.txt", "scanFile() failed because file is null");
        }
    }

    private void setUploadProgress(int progress) {
        if (uploadProgressBar != null) uploadProgressBar.setProgress(progress);
    }

    /**
     * Only the pending auto-save runnable is removed. Other messages on autoSaveHandler stay
     * queued.
     */
    private void cancelAutoSave() {
        if (autoSaveHandler != null) {
            if (autoSaveRunnable != null) autoSaveHandler.removeCallbacks(autoSaveRunnable);
        }
    }

    static boolean getIsDraft(FormView view) {
        return view.isDraft;
    }

    static String getSignatureBase64(FormView view) {
        return view.signatureBase64;
    }

    static void accessInitForm(FormView view, Bundle bundle, UserForm form) {
        view.restoreFormState(bundle, form);
    }

    static void accessShowContent(FormView view) {
        view.showCardView();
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
            copyToCache(data.getData(), fileExt, fn);
            startContentUpload(data.getData().toString(), false, type, "." + fileExt, type, fn, "");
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
        view.hideLoadingCard();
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

                    // When response is null the map is left as it was. The copied list, with the
                    // response appended, is stored only for a non-null response.
                    if (response != null) {
                        list.add(response);
                        responseMap.put(key.split("/")[0], list);
                    }
                } else {
                    if (response != null) {
                        list.add(response);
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
        view.setupToolbar();
    }

    /**
     * The page load is scheduled and the card shown before the JS code is fetched. When the fetch
     * returns null, the asset know_form.html resolved through resolveValue is used instead. When
     * the fetch fails, only a toast is shown.
     */
    private void loadFormHtml(String filePathForWebView, String title) {

        scheduleFormLoad(filePathForWebView, title);
        showCardView();

        FormViewHelper.getFormWebviewUrl(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                FormView.onJsCodeLoaded(FormView.this);

                FormView.onLoadFinished(FormView.this);
                if (task.isCancelled() || task.isFaulted()) showToast(getContext().getString(StringIds.formLoadFailed));
                else if (task.getResult() == null)
                    FormView.loadFormInWebView(FormView.this, filePathForWebView, title, FormView.resolveValue(FormView.this, "file:///android_asset/know_form.html"));
                else {
                    String androidJsCode = (String) task.getResult();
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
            NamedFileLogger.writeLog("set image response failed because of page not load", "formview.txt");
            return;
        }

        if (imageFieldResponse != null && !imageFieldResponse.isEmpty()) {
            Gson gson = GsonWrapper.createGson();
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
                    LogHelper.logError("formview.txt", e.getMessage());
                }

            } else {
                LogHelper.logError("formview.txt", "Could not save image response");
                showToast(StringIds.imageResponseSaveFailed);
            }
        }
    }

    static Handler getAutoSaveHandler(FormView view) {
        return view.autoSaveHandler;
    }

    static long getFormTimestamp(FormView view) {
        return view.formLoadTime;
    }

    static void accessLoadForm(FormView view, String formSource, String formData, String url, boolean hasData) {
        view.loadWebView(formSource, formData, url, hasData);
    }

    static void accessRestoreFormState(FormView view) {
        view.restoreFormState();
    }
    private String formResponseKey;
    private HashMap dataMap;
    private String cachedUrl;
    private String fallbackImageUrl;
    private String dateText;
    private boolean isLatest;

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

        LogHelper.logToFile("formview.txt", "loadWebView");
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
        view.hideProgressAndEnable();
    }

    /**
     * Rebuilds the stored attachment response for contentId with a single image entry and sends it
     * to the page. It does nothing when attachmentMap is null or the stored JSON parses to null.
     */
    private void saveImageResponse(String downloadUrl, String imageLabel, String contentId, boolean isLatestResult, String imageName, String imageKey, String md5) {
        if (attachmentMap != null) {
            Gson gson = GsonWrapper.createGson();
            String imageJsonString = (String) attachmentMap.get(contentId);
            FormUserResponse userResponse = gson.fromJson(imageJsonString, FormUserResponse.class);

            if (userResponse != null) {
                ArrayList result = new ArrayList();
                // The storage reference is rebuilt on every call, so contentStoragePath and
                // currentUrl always describe the most recent attachment.
                lastUploadRef = getStorageReference(userResponse.getId(), imageName, imageKey);
                contentStoragePath = lastUploadRef.getPath();
                currentUrl = lastUploadRef.toString();
                // An empty md5 falls back to a hash of the reference string, so the entry always
                // carries a non-empty md5.
                if (md5.isEmpty()) {
                    md5 = Md5Hasher.md5Base64(currentUrl);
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
                attachmentMap.put(contentId, GsonWrapper.createGson().toJson(userResponse));

                if (webView == null) return;
                String finalJsonString = jsonString;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String jsonString = encodeToBase64For(FormView.this, finalJsonString);

                        // The JSON is Base64-encoded before it goes into the single-quoted JS
                        // call, so quotes in the JSON cannot end the string literal.
                        String encodedString = JsonUtils.escapeString(jsonString);
                        webView.evaluateJavascript("javascript:setResponseBase64('" + encodedString + "')", null);

                    }
                });
            }
        }

    }

    /**
     * Resolves the download url of a storage path and returns that url. On failure, or when the md5
     * is empty, the task still completes with "" rather than faulting, so callers must treat "" as
     * missing.
     */
    private Task uploadFileToStorage(String filename) {
        TaskCompletionSource source = new TaskCompletionSource();

        com.google.firebase.storage.FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext())).getReferenceFromUrl(filename).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                String downloadUrl = uri.toString();
                String md5 = Md5Hasher.md5Base64(downloadUrl);
                if (!md5.isEmpty()) {
                    // Each guard keeps the task from being completed twice if both listeners fire.
                    if (!source.getTask().isCompleted()) {
                        source.trySetResult(downloadUrl);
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
            updateShareEventsFormMap();
            readCaptureLocation(value);
            setShouldUpload(value);

            GsonWrapper.createGson().toJson(questions);
            String formMapJson = GsonWrapper.createGson().toJson(value);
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
        new FormsHelper().markFormAsRead(getContext(), form);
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
        view.applyThemeColor();
    }

    /**
     * Works like saveImageResponse, but it reads from formData and builds a PDF storage reference.
     * The response is a plain url list, and with no download url it uses fallbackImageUrl.
     */
    private void saveFileReference(String downloadUrl, String contentId, boolean isLatestResult) {

        if (formData != null) {
            Gson gson = GsonWrapper.createGson();
            String imageJsonString = (String) formData.get(contentId);
            FormUserResponse userResponse = gson.fromJson(imageJsonString, FormUserResponse.class);

            if (userResponse != null) {
                ArrayList result = new ArrayList();
                secondUploadRef = createPdfStorageTask(userResponse.getId());
                parentFormId = secondUploadRef.getPath();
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
                        LogHelper.logToFile("checkEvaluate", "3442");

                        String jsonString = encodeToBase64For(FormView.this, finalJsonString);

                        String encodedString = JsonUtils.escapeString(jsonString);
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
        view.cancelDelayHandler();
    }

    /**
     * The response list holds plain url strings. With no download url it holds the storage
     * reference string.
     */
    private void saveMultiFileResponse(String downloadUrl, String contentId, boolean isLatestResult, String folder, String imageKey) {
        if (attachmentMap != null) {
            Gson gson = GsonWrapper.createGson();
            String imageJsonString = (String) attachmentMap.get(contentId);
            FormUserResponse userResponse = gson.fromJson(imageJsonString, FormUserResponse.class);

            if (userResponse != null) {
                ArrayList result = new ArrayList();
                ArrayList finalResult = new ArrayList();
                lastUploadRef = getStorageReference(userResponse.getId(), folder, imageKey);
                contentStoragePath = lastUploadRef.getPath();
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

                attachmentMap.put(contentId, GsonWrapper.createGson().toJson(userResponse));

                String finalJsonString = jsonString;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.logToFile("checkEvaluate", "3134");

                        String jsonString = encodeToBase64For(FormView.this, finalJsonString);

                        String encodedString = JsonUtils.escapeString(jsonString);
                        webView.evaluateJavascript("javascript:setResponseBase64('" + encodedString + "')", null);

                    }
                });
            }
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
            Gson gson = GsonWrapper.createGson();
            String imageJsonString = (String) attachmentMap.get(contentId);
            FormUserResponse userResponse = gson.fromJson(imageJsonString, FormUserResponse.class);

            if (userResponse != null) {
                ArrayList result = new ArrayList();
                HashMap map = new HashMap();
                lastUploadRef = getStorageReference(userResponse.getId(), fileName, extension);
                contentStoragePath = lastUploadRef.getPath();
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
                        LogHelper.logToFile("checkEvaluate", "3405");

                        String jsonString = encodeToBase64For(FormView.this, finalJsonString);

                        String encodedString = JsonUtils.escapeString(jsonString);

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
                AlertDialogHelper.showTitleMessageDialog(getContext(), title, msg, false, false, new AlertDialogHelper.OkCancelListener() {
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
                startServiceToUploadImage(Uri.fromFile(imageFile).toString(), false, false, "imageType", ".jpg", "");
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
        showLoadingDialog();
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
                        return FormViewHelper.encodeUriImages(FormView.this.getContext(), images);
                    }
                }).continueWith(
                new Continuation<ArrayList<String>, Object>() {

                    @Override
                    public Object then(Task<ArrayList<String>> task) {
                        // The reload runs before the outcome check, so it happens on success and
                        // on failure alike.
                        dismissLoadingDialogFor(FormView.this);
                        if (task.isFaulted() || task.isCancelled()) {
                            showToast(StringIds.cardview_saving_failed);
                        } else {
                            if (task.getResult() == null || task.getResult().isEmpty()) {
                                showToast(StringIds.cardview_saving_failed);
                            } else {
                                saveImageResponseFor(FormView.this, task.getResult());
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
        view.saveFileReference(downloadUrl, contentId, isLatestResult);
    }

    private void bindClickListeners() {
        subtitleView.setOnClickListener(this);
        statusText.setOnClickListener(this);
        actionText.setOnClickListener(this);

    }
    private String pendingSubject;
    private String feedId;
    private String createdBy;
    private String pendingContentPath;
    private boolean pendingFromCamera;
    private boolean pendingIsVideo;
    private String pendingContentType;
    private String pendingMimeType;
    private String pendingFileName;

    private void updateFormDefinition(String newQuestionDefinition, boolean scrollToBottom, String newResponse) {
        String configLocation = "";
        HashMap<String, Object> divisionsAndSubDivisions = new HashMap<>();
        User user = DataUtils.getUser(getContext());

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
            FormViewHelper.saveFormParent(getContext(), formKey, editedResponseKey, formSource, contentTypeLabel, draftStatus, draftLabel, isAnswered);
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

            String jsonUser = toJson(dictionary);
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

                NamedFileLogger.writeLog("page response set edit", "formview.txt");
                LogHelper.log("formview.txt", "page response set edit");

                if (hasSubmitted) {
                    LogHelper.log("checkEvaluate", "1162");

                    Gson gson = GsonWrapper.createGson();
                    // Runs only when the form was already submitted. The third positional flag is
                    // true, and the callback resets new-form state only when the script returned a
                    // non-null value. A null result or the string "null" leaves the state
                    // untouched.
                    webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + JsonUtils.escapeString(encodeToBase64(newQuestionDefinition)) + "', '" + JsonUtils.escapeString(encodeToBase64(newResponse)) + "', '" + JsonUtils.escapeString(buildButtonsJson()) + "',true" + "," + captureLocation + ", '" + JsonUtils.escapeString(configLocation) + "', '" + JsonUtils.escapeString(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(divisionsAndSubDivisions) : GsonInstrumentation.toJson(gson, divisionsAndSubDivisions))) + "')"), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            LogInstrumentation.d("evalRes", "" + s);
                            if (s != null && !s.equalsIgnoreCase("null")) {
                                if (isNewForm(FormView.this)) {
                                    applyPendingResponsesFor(FormView.this);
                                }
                            }


                        }
                    });

                } else if (editable) {
                    // A received form with workflow enabled goes through the same call with the
                    // flag false. Unboxing isWorkflowEnabled throws if it was never set.
                    if (isReceivedForm && isWorkflowEnabled) {
                        LogHelper.log("checkEvaluate", "1175");

                        Gson gson = GsonWrapper.createGson();
                        // Same non-null guard as the submitted branch: the new-form state resets
                        // only when the script result is neither null nor "null".
                        webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + JsonUtils.escapeString(encodeToBase64(newQuestionDefinition)) + "', '" + JsonUtils.escapeString(encodeToBase64(newResponse)) + "', '" + JsonUtils.escapeString(buildButtonsJson()) + "',false" + "," + captureLocation + ", '" + JsonUtils.escapeString(configLocation) + "', '" + JsonUtils.escapeString(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(divisionsAndSubDivisions) : GsonInstrumentation.toJson(gson, divisionsAndSubDivisions))) + "')"), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                                LogInstrumentation.d("evalRes", "" + s);
                                if (s != null && !s.equalsIgnoreCase("null")) {
                                    if (isNewForm(FormView.this)) {
                                        applyPendingResponsesFor(FormView.this);
                                    }
                                }
                            }
                        });
                    } else {
                        LogHelper.log("checkEvaluate", "1184");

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
                                editedResponseKey = getFormViewHelper().saveUserResponse(getContext(), formKey, null, null, formSource);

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

                        Gson gson = GsonWrapper.createGson();
                        // In this branch the callback resets new-form state without checking the
                        // result. It then asks the page to scroll to the task with the uploaded
                        // video's url, ref and file name before isCapturing runs.
                        webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + JsonUtils.escapeString(encodeToBase64(newQuestionDefinition)) + "', '" + JsonUtils.escapeString(encodeToBase64(newResponse)) + "', '" + JsonUtils.escapeString(buildButtonsJson()) + "',true" + "," + captureLocation + ", '" + JsonUtils.escapeString(configLocation) + "', '" + JsonUtils.escapeString(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(data) : GsonInstrumentation.toJson(gson, data))) + "')"), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                LogInstrumentation.d("evalRes", "" + s);
                                if (isNewForm(FormView.this)) {
                                    applyPendingResponsesFor(FormView.this);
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
                    LogHelper.log("checkEvaluate", " responseData" + newResponse);
                    LogHelper.log("checkEvaluate", " responseData m" + cachedUrl);

                    LogHelper.log("checkEvaluate", "1197");

                    Gson gson = GsonWrapper.createGson();
                    // This is the read-only path: the form is neither submitted nor editable. The
                    // flag is false, and the new-form reset runs whatever the script returns.
                    webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + JsonUtils.escapeString(encodeToBase64(newQuestionDefinition)) + "', '" + JsonUtils.escapeString(encodeToBase64(newResponse)) + "', '" + JsonUtils.escapeString(buildButtonsJson()) + "',false" + "," + captureLocation + ", '" + JsonUtils.escapeString(configLocation) + "', '" + JsonUtils.escapeString(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(divisionsAndSubDivisions) : GsonInstrumentation.toJson(gson, divisionsAndSubDivisions))) + "')"), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            LogInstrumentation.d("evalRes", "" + s);
                            if (isNewForm(FormView.this)) {
                                applyPendingResponsesFor(FormView.this);

                            }

                        }
                    });


                }

            } else {

                logError(getContext(), "update form definition called");

                LogHelper.log("formview.txt", "page response set new");
                NamedFileLogger.writeLog("page response set new", "formview.txt");


                LogInstrumentation.d("questionJSONStr", "" + newQuestionDefinition);
                LogInstrumentation.d("form_field", buildButtonsJson().replaceAll("[\\n]", ""));

                LogHelper.log("checkEvaluate", "1264");

                Gson gson = GsonWrapper.createGson();
                // A first load sends "e30=" as the response argument, which is the Base64 of "{}".
                // The buttons JSON is inlined with newlines removed, not passed through JsonUtils.escapeString, and
                // no callback is attached.
                webView.evaluateJavascript(("javascript:updateFormDefinitionBase64('" + userEncoded + "', '" + JsonUtils.escapeString(encodeToBase64(newQuestionDefinition)) + "','e30=','" + buildButtonsJson().replaceAll("[\\n]", "") + "',false" + "," + captureLocation + ", '" + JsonUtils.escapeString(configLocation) + "', '" + JsonUtils.escapeString(encodeToBase64(!(gson instanceof Gson) ? gson.toJson(divisionsAndSubDivisions) : GsonInstrumentation.toJson(gson, divisionsAndSubDivisions))) + "')"), null);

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

    static void saveImageResponseFor(FormView view, ArrayList list, long timestamp) {
        view.saveImageResponse(list);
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
                intent.putExtra("gsStoragePath", getStorageRefPath(FormView.this));
                intent.putExtra("mimeType", mimeType);
                intent.putExtra("fileName", fileName);
                // The md5 sent is the hash of the storage path string, not of the file contents.
                intent.putExtra("md5", Md5Hasher.md5Base64(getStorageRefPath(FormView.this)));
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

    static void uploadResponseImagesFor(FormView view, ArrayList uris, ArrayList bitmaps, ArrayList base64Images, String questionId, String mediaType, String extension) {
        view.applyImageResponses(uris, bitmaps, base64Images, questionId, mediaType, extension);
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
        ((Activity) getContext()).runOnUiThread(() -> {
            if (isVideo) startVideoUpload(contentPath, fromCamera, "");
            else startContentUpload(contentPath, fromCamera, contentType, null, mimeType, fileName, null);
        });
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
        FormViewHelper.raiseLeaderNotification(getContext(), formKey, editedResponseKey);
        showToast(StringIds.r6);
        if (getAppCompactActivity() != null) {
            getAppCompactActivity().setResult(Activity.RESULT_OK);
            getAppCompactActivity().finish();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogHelper.log("formview.txt", "init called onactivityresult");
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The request codes must match those used when the activities were started. 26 and 121
            // share a handler, as do 27 and 105.
            case 24:
                onVideoSelected(resultCode, intent);
                break;
            case 25:
                onVideoCaptured(resultCode);
                break;
            case 26:
                handleSelectedUsers(intent);
                break;
            case 27:
                onGalleryResult(intent);
                break;
            case 28:
                onFilePicked(intent);
                break;
            case 30:
                handleSelectedFile(intent);
                break;
            case 100:
                handleSignResult(intent);
                break;
            case 101:
                onMediaPicked(intent);
                break;
            case 102:
                openImageAnnotation();
                break;
            case 103:
                onImageAnnotated(intent);
                break;
            case 104:
                handleQrScanResult(intent);
                break;
            case 105:
                onGalleryResult(intent);
                break;
            case 106:
                onImageAnnotated(intent);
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
                hideLoadingCard();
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
        LogHelper.log("formview.txt", "init called detached");

        // Clears the cached form and cancels pending handlers, uploads and auto-save, so nothing
        // runs against a detached view.
        FormViewHelper.clearListener(getContext());
        NamedFileLogger.writeLog("detachf", "formview.txt");

        cancelDelayHandler();
        cancelDelayHandler2();

        stopUploadServices();

        cancelAutoSave();


        cleanUp();


    }

    public void onEditFormClicked() {
        // Editing always allows more than one submission of the same form.
        allowMultiple = true;
        if (this.currentSection != null && !this.currentSection.isEmpty()) {
            // Outside the "tasks" draft status, an edit of a sectioned form is stored under the
            // current user's id rather than the original source. The edit session below uses that
            // id.
            if (this.draftStatus != null && !this.draftStatus.equalsIgnoreCase("tasks")) {
                this.formSource = Helper.getUser(getContext()).getUid();
            }
        }

        LogInstrumentation.d("USERIDEDIT", FormView.this.formSource + "");
        findViewById(ViewIds.editModeLayout).setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new FormEditingEvent(false));

        User currentUser = DataUtils.getUser(getContext());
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
            String data = toJson(mapUserApp);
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

            FormViewHelper.getFormResponseMap(getContext(), formKey, formSource, editedResponseKey, cameraPath).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {

                    if (task.getResult() != null) {
                        HashMap hashMap = (HashMap) task.getResult();
                        if (hashMap.get("responses") != null) {
                            // Fetched answers replace the "responses" entry of the field values
                            // before the page is told to review, so the review call sees the
                            // fetched answers.
                            FormView.getFieldValues(FormView.this).put("responses", hashMap.get("responses"));
                            Gson gson = GsonWrapper.createGson();
                            FormView.setCachedUrl(FormView.this, gson == null ? gson.toJson(FormView.getFieldValues(FormView.this)) : GsonInstrumentation.toJson(gson, FormView.getFieldValues(FormView.this)));
                        }
                    }

                    if (FormView.getWebView(FormView.this) != null) {
                        LogHelper.debug("checkEvaluate", "1354");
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
                        FormView.hideLoadingCardFor(FormView.this);
                        FormView.getWebView(FormView.this).evaluateJavascript("javascript:review(" + false + ")", null);
                    }
                }, 100);
            }
        }

        // cameraPath is overwritten here with the id of the new edit session. The saveEditSession
        // and updateEditStatus calls that follow, and the later discard, keep-changes and save
        // handlers, all use that id.
        cameraPath = getFormViewHelper().saveEditedResponse(getContext(), formKey, editedResponseKey, cachedUrl, formSource, "");
        getFormViewHelper().startEditResponse(getContext(), formSource, formKey, editedResponseKey, cameraPath);
        getFormViewHelper().updateEditStatus(getContext(), formKey, formSource, editedResponseKey, cameraPath, "editing");
        // Pending last-input answers are saved and sent only when a section is active. That is the
        // same condition that switched formSource to the current user above.
        if (currentSection != null && !currentSection.isEmpty()) {
            getFormViewHelper().saveUserResponse(getContext(), formKey, editedResponseKey, lastInputFieldMap, formSource);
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

        ((Activity) getContext()).runOnUiThread(() -> requestLastEditResponse());
        getFormViewHelper().updateEditStatus(getContext(), formKey, formSource, editedResponseKey, cameraPath, "editing");
    }

    /**
     * The saved response is reloaded on the UI thread, and the session is marked "edited".
     */
    public void onEditedFormSaved() {
        ((Activity) getContext()).runOnUiThread(() -> requestLastResponse());
        getFormViewHelper().updateEditStatus(getContext(), formKey, formSource, editedResponseKey, cameraPath, "edited");
    }
    private TextView publishRightText, saveLeftText;
    private HashMap responseMap2;
    private String contentPath;
    private String fieldLabel;
    private boolean imageAvailable;

    private String editedFormTimestamp;
    private boolean uploadStarted;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaPickerEvent(MediaPickerEvent mediaPickerEvent) {
        LogInstrumentation.d("mediaPickerEvent", "event CALLED");
        onImagesPicked(mediaPickerEvent.getUriList(), mediaPickerEvent.getBitmapList(), mediaPickerEvent.isSingleImage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQRScanned(QRScannedEvent event) {
        handleQrResult(event.getScannedQrString());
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
            String attachmentMapJson = PrefsStore.getStringPref(getContext(), "KNOW_FORM", "mContentResponseStrMap", "");
            TypeToken<HashMap<String, String>> attachmentMapType = new TypeToken<HashMap<String, String>>() {
            };
            Gson gson = new Gson();
            attachmentMap = GsonInstrumentation.fromJson(gson, attachmentMapJson, attachmentMapType.getType());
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
                            FormSection parsedSection = parseSection(key, sections);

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

            AlertDialogHelper.showTitleMessageRemarkDialog(getContext(), StringIds.returnFormOk, StringIds.returnFormCancel, getResources().getString(StringIds.returnFormTitle), getResources().getString(StringIds.returnFormSubtitle), getResources().getString(StringIds.returnFormHint), true, true, formSectionslist, new AlertDialogHelper.FormSectionListener() {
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


                        FormViewHelper.sendReturnMessage(getContext(), FormView.getFormKey(FormView.this), FormView.getResponseId(FormView.this), input, FormView.getShareMessage(FormView.this), formSection2);
                        FormViewHelper.markReturned(getContext(), FormView.getFormKey(FormView.this), Helper.getUser(getContext()).getUid(), FormView.getResponseId(FormView.this));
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


            AlertDialogHelper.showTitleMessageRemarkDialog(getContext(), StringIds.returnFormOk, StringIds.returnFormCancel, getResources().getString(StringIds.returnFormTitle), getResources().getString(StringIds.returnFormSubtitle), getResources().getString(StringIds.returnFormHint), true, true, new AlertDialogHelper.TextInputListener() {
                @Override
                public void onCancelClicked() {

                }

                @Override
                public void onOkClicked(String input) {
                    LogInstrumentation.d("Edit_remark", input);
                    if (input != null && !input.trim().isEmpty()) {

                        // With one section or none, no target section is passed to the remark.
                        FormViewHelper.sendReturnMessage(getContext(), FormView.getFormKey(FormView.this), FormView.getResponseId(FormView.this), input, FormView.getShareMessage(FormView.this), null);
                        FormViewHelper.markReturned(getContext(), FormView.getFormKey(FormView.this), Helper.getUser(getContext()).getUid(), FormView.getResponseId(FormView.this));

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
        PrefsStore.putStringPref(getContext(), "KNOW_FORM", "mContentResponseStrMap", json);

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
            if (uploadProgressBar != null) {
                uploadProgressBar = null;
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
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View formExitLayout = LayoutInflater.from(getContext()).inflate(LayoutIds.dialogFormExit, null);

                TextView title = (TextView) formExitLayout.findViewById(ViewIds.exitDialogTitle);
                title.setText("You have not submitted this form");

                TextView closeWithoutSaving = (TextView) formExitLayout.findViewById(ViewIds.exitDialogDoNotSubmit);
                closeWithoutSaving.setText("Do not submit");
                TextView submitForm = (TextView) formExitLayout.findViewById(ViewIds.exitDialogSubmit);
                // The submit option is hidden, so only "Do not submit" and "Back" can be chosen
                // from this dialog.
                submitForm.setVisibility(GONE);
                TextView back = (TextView) formExitLayout.findViewById(ViewIds.exitDialogBack);
                back.setText("Back");
                builder.setView(formExitLayout);
                final AlertDialog alertDialog = builder.create();
                if (alertDialog != null && alertDialog.getWindow() != null) {
                    // The dialog cannot be dismissed by tapping outside it or pressing back, so
                    // one of the buttons must be used to close it.
                    alertDialog.setCancelable(false);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // requestFeature must be called before the dialog's content is created, so it
                    // comes before show().
                    alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                    submitForm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogHelper.log("FormView", lastSaveTimeOf(FormView.this) + "");
                            alertDialog.dismiss();
                            getActivityForView(FormView.this).setResult(Activity.RESULT_OK);
                            getActivityForView(FormView.this).finish();
                        }
                    });
                    closeWithoutSaving.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // The close is logged before the form is marked not submitted.
                            FormAnalytics.logFormClosed(getContext(), getFormKey(FormView.this), getResponseId(FormView.this), getIssueTaskId(FormView.this), getFormId(FormView.this), true);
                            String closedFormKey = getFormKey(FormView.this);
                            // The not-submitted mark is written only when there is a form key to
                            // write it under.
                            if (closedFormKey != null && !closedFormKey.isEmpty()) {
                                getFormViewHelper().markNotSubmitted(getContext(), getFormKey(FormView.this), lastSaveTimeOf(FormView.this), getResponseId(FormView.this), getShareMessage(FormView.this));
                            } else {
                                LogHelper.log("formview.txt", "formKey null or empty");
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
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    try {
                        // A failure to show the dialog is caught here so the close request does
                        // not crash the view.
                        alertDialog.show();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }


            }


        } catch (Exception e) {


        }


    }

    public interface FormPaperTrailListener {
        void onPaperTrailResponse(String message);
    }
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView infoTextView;
    private TextView statusTextView;
    private boolean isPreview;
    private boolean isTeamForm;
    private boolean isCameraOpen2;
    private String teamId;
    private String sectionKey;
    private String locationKey;
    private String pdfPath;

    private HashMap mResponseMap;
    private HashMap questionAnswerMap;
    private HashMap fieldValueMap;

    /**
     * Forms with an alias id take the confirm-close path; all others get a three-button dialog to
     * submit and close, save a draft and close, or stay on the form.
     */
    public void promptDialogAndFinish(boolean isShowFormsListPage) {
        if(formAliasId!=null && !formAliasId.isEmpty()){
            promptConfirmCloseDialog();
        }
        else{
            try {

                // Building a dialog over a finishing activity can fail, so no prompt is shown once
                // the activity is closing.
                if (getAppCompactActivity().isFinishing()) return;

                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                final View promptView = inflater.inflate(LayoutIds.forms_form_finish_alert_dialog_button_layout, null);

                final TextView firstBtn = promptView.findViewById(ViewIds.forms_first_btn_cl_page);
                final TextView secondBtn = promptView.findViewById(ViewIds.forms_second_btn_cl_page);
                final TextView thirdBtn = promptView.findViewById(ViewIds.forms_third_btn_cl_page);

                builder.setView(promptView);

                final androidx.appcompat.app.AlertDialog dialog = builder.create();

                if (dialog == null || dialog.getWindow() == null) return;

                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // FEATURE_NO_TITLE is requested before show(), since window features have to be
                // set before the window content is created.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                firstBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last field's answer is pushed from the WebView only when the form is
                        // ready, is in the new flow, or is locked while a workflow is active;
                        // otherwise the activity closes without it.
                        if (isReady(FormView.this) || isNewFlow(FormView.this) || (isLocked(FormView.this) && getWorkFlow(FormView.this))) {
                            submitLastInputFieldResponse();
                        }

                        LogHelper.log("FormView", "" + lastSaveTimeOf(FormView.this));
                        dialog.dismiss();

                        // When a listener is set, the host goes back to the forms list and the
                        // activity is left open; without a listener the activity is finished
                        // either way.
                        if (isShowFormsListPage) {
                            FormViewListener formViewListener = getListener(FormView.this);
                            if (formViewListener != null) {
                                formViewListener.openFormsListPage();
                            } else {
                                getActivityForView(FormView.this).setResult(Activity.RESULT_OK);
                                getActivityForView(FormView.this).finish();
                            }
                        } else {
                            getActivityForView(FormView.this).setResult(Activity.RESULT_OK);

                            getActivityForView(FormView.this).finish();
                        }
                    }
                });

                secondBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        FormAnalytics.logFormClosed(getContext(), getFormKey(FormView.this), getResponseId(FormView.this), getShareMessage(FormView.this), getFormId(FormView.this), false);

                        // A draft is saved only when there is a form key to store it under;
                        // otherwise the close is logged and the draft is skipped.
                        if (getFormKey(FormView.this) != null && !getFormKey(FormView.this).isEmpty()) {
                            getFormViewHelper();
                            FormViewHelper.saveFormDraft(getContext(), getFormKey(FormView.this), lastSaveTimeOf(FormView.this), getResponseId(FormView.this), getFormTitle(FormView.this));
                        } else {
                            LogHelper.log("formview.txt", "formKey null or empty");
                        }

                        if (isShowFormsListPage) {

                            FormViewListener formViewListener = getListener(FormView.this);
                            if (formViewListener != null) {
                                formViewListener.openFormsListPage();
                            } else {
                                getActivityForView(FormView.this).finish();
                            }
                        } else {
                            getActivityForView(FormView.this).finish();
                        }
                    }
                });

                thirdBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                try {
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called on back press when an edited form is open.
     */
    public void promptEditSubmittedFormDialog() {

        // If multiple responses are not allowed, there is no edited copy to keep or discard, so
        // back press goes ahead with no prompt.
        if (!allowMultiple) {
            onBackPressed();
            return;
        }

        try {

            if (getAppCompactActivity().isFinishing()) return;

            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final View promptView = inflater.inflate(LayoutIds.forms_form_edit_alert_dialog_button_layout, null);

            final TextView firstBtn = promptView.findViewById(ViewIds.forms_first_btn_edit);
            final TextView secondBtn = promptView.findViewById(ViewIds.forms_second_btn_edit);
            final TextView thirdBtn = promptView.findViewById(ViewIds.forms_third_btn_edit);

            builder.setView(promptView);

            final androidx.appcompat.app.AlertDialog dialog = builder.create();

            if (dialog == null || dialog.getWindow() == null) return;

            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            firstBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            // The keep and discard buttons are given the dialog so their handlers can dismiss it
            // themselves.
            secondBtn.setOnClickListener(v -> exitFromDialog(dialog, v));

            thirdBtn.setOnClickListener(v -> onDiscardClicked(dialog, v));

            try {
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
        }
    }

    public void promptIssueDialog() {
        try {
            // This assumes the view's context is an Activity; any other context throws
            // ClassCastException, which the outer catch swallows, so no dialog is shown.
            if (!((Activity) getContext()).isFinishing()){
                AlertDialogHelper.showTitleMessageDialog(getContext(), StringIds.issue_dialog_title,
                        StringIds.issue_dialog_positive, StringIds.issue_dialog_negative, StringIds.issue_dialog_message,
                        true, true, new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                // A draft is saved only when there is answered question data or
                                // callback data; the activity is finished in both cases.
                                if (getQuestionMap(FormView.this) != null || getCallbackData(FormView.this) != null) {
                                    getFormViewHelper();
                                    FormViewHelper.saveFormDraft(getContext(), getFormKey(FormView.this), lastSaveTimeOf(FormView.this), getResponseId(FormView.this), getFormTitle(FormView.this));
                                }
                                getActivityForView(FormView.this).finish();
                            }

                            @Override
                            public void onCancelClicked() {
                            }
                        });
            }
        } catch (Exception e) {
        }
    }

        public void raiseLatLong() {

        // Without location permission the user is shown the permission dialog and the location
        // request stops here; it has to be raised again once permission is granted.
        if (!PermissionDialogHelper.checkLocationPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext()).setLocationPermission(true).build()
                    .showPermissionAlertDialog(getContext(),
                            getContext().getString(StringIds.location_permission_message));
            return;
        }

        // On the first request, ask the user to turn on the location provider
        if (!PermissionDialogHelper.getOnetimeLocationPref(getContext())) {
            PermissionDialogHelper.setOnetimeLocationPref(getContext());
            checkLocationEnabled(getContext());
        }

        // Loading is shown only when a location request is really made; if the provider is off, no
        // spinner is left running.
        if (isLocationProviderEnabled(getContext())) {
            showLoadingState();
            LocationHelper.getInstance(getContext()).getLastLocation(task -> onLocationResult(task));
        }
    }

    public void recordVideo() {
        // create new Intent
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);// create a file to save the video
        // The output URI is kept in a field so the result handler for request code 25 can find the
        // recorded file.
        cameraUri = getOutputMediaFileUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        getAppCompactActivity().startActivityForResult(intent, 25);
    }

    public void showFormSubmitDialog(boolean isCancelEnabled) {

        try {

            if (((Activity) getContext()).isFinishing()) return;

            // When sharing is allowed, a three-option dialog also offers saving and sharing the
            // PDF and notifying location leaders; otherwise only share and close are offered.
            if (canShare) {

                AlertDialogHelper.showTitleMessageDialogForm(getContext(), StringIds.form_submit_title, StringIds.ok, StringIds.share, StringIds.close, StringIds.form_submit_message, true, false,
                        true, new AlertDialogHelper.LocationDialogListener() {

                            @Override
                            public void onFirstBtnClicked() {
                                onSaveAndSharePdfClicked();
                            }

                            @Override
                            public void onSecondBtnClicked() {
                                FormViewListener formViewListener = getListener(FormView.this);
                                if (formViewListener != null) {
                                    formViewListener.onShareClicked();
                                }
                            }

                            @Override
                            public void onThirdBtnClicked() {
                                // Close takes effect only when a listener is set; with no listener
                                // the button does nothing beyond what the dialog does by default.
                                FormViewListener formViewListener = getListener(FormView.this);
                                if (formViewListener != null) {
                                    onBackPressed();
                                    resetSession(FormView.this);
                                }
                            }

                            @Override
                            public void onLocationBtnClicked() {
                                notifyLocationLeaders();
                            }
                        });
            } else {

                AlertDialogHelper.showTitleMessageDialog(getContext(), StringIds.ok, StringIds.close, StringIds.share, StringIds.form_submit_message, isCancelEnabled, true,
                        new AlertDialogHelper.OkCancelListener() {

                    @Override
                    public void onCancelClicked() {
                        FormViewListener formViewListener = getListener(FormView.this);
                        if (formViewListener != null) {
                            formViewListener.onShareClicked();
                        }
                    }

                    @Override
                    public void onOkClicked() {
                        onBackPressed();
                        finishLoading(FormView.this);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgressDialog(int progress, String progressMsg, boolean isPdf, boolean isVideo) {

        // hide progress dialog when camera is open
        if (isCameraOpen2) return;

        if(isGalleryOpen)return;
        // if dialog already shown
        if (uploadProgressBar != null) {
            // for applying progress on horizontal progress bar
            setUploadProgress(progress);

            // At 100 the upload dialog closes itself, but a PDF download dialog stays open so the
            // user can close it with its OK button; uploadProgressBar is cleared so the next upload
            // builds a fresh dialog.
            if (progress == 100 && !isPdf) {
                if (dialog != null) {
                    dialog.dismiss();
                    uploadProgressBar = null;
                }
            }
            return;
        } else if (progress == 100 && !isPdf) {
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(LayoutIds.show_progress_dialog, null);

        TextView progressTextView = view.findViewById(ViewIds.progressText);
        Button stopCancelButton = view.findViewById(ViewIds.stopCancelButton);

        if (progressMsg != null && !progressMsg.isEmpty()) {
            progressTextView.setText(progressMsg);
        }

        // This runs after the caller's message so that, for a PDF, the downloading text always
        // replaces progressMsg.
        if (isPdf) {
            // set text and button name if pdf downloaded from forms
            progressTextView.setText(StringIds.pdf_downloading);
            stopCancelButton.setText(StringIds.ok);
        }

        if (stopCancelButton != null) {
            stopCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isVideo flag picks which upload service is stopped and which cancel flag
                    // is set; the flag is set before stopService so any code that reads it after
                    // the stop sees the cancel.
                    if (isVideo) {
                        setVideoUploadCancelled(FormView.this, true);
                        Intent intent=new Intent(getContext(), VideoUploadService.class);
                        getContext().stopService(intent);
                        LogInstrumentation.d("cancelservice","video");

                    } else {
                        setFileUploadCancelled(FormView.this, true);
                        Intent intent=new Intent(getContext(), OtherFileUploadService.class);
                        getContext().stopService(intent);
                        LogInstrumentation.d("cancelservice","pdf");
                    }


                    showToast(getContext().getString(StringIds.upload_cancelled));

                    // The dialog is closed one second after the cancel, on a Handler created on
                    // the calling thread, so the cancelled toast is shown while the dialog is
                    // still up.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setProgressBar(FormView.this, null);
                            AlertDialog progressDialog = getProgressDialog(FormView.this);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }, 1000);

                }
            });
        }

        // The bar is saved before the dialog is shown, so a call that arrives while show() is
        // running takes the update branch instead of opening a second dialog.
        uploadProgressBar = view.findViewById(ViewIds.progressBar);
        uploadProgressBar.setProgress(progress);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCancelable(false);

        // If the dialog has no window, uploadProgressBar was already set above, so later calls only
        // update a bar that was never shown.
        if (dialog == null || dialog.getWindow() == null) return;

        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the device back press once the form is rendered; currently only for normal share, not team forms.
     */
    public void submitLastInputFieldResponse() {
        // an edited form already holds its updated data, so it is not overridden
        if(allowMultiple) return;

        LogInstrumentation.d("formOnbackpressed","onbackpressed");
        if (webView != null) {
            LogHelper.debug("checkEvaluate","1966");
            // The result is ignored; the page is expected to send the last field's answer back
            // through its own bridge.
            webView.evaluateJavascript("javascript:getLastResponseEdit()", null);
        }
    }
    public static HashMap hashMap;
    private String selectedLocation;
    private String formId;
    private Uri selectedFileUri;
    private HashMap imageResponseMap;
    private long imageLimit;
    private HashMap fileResponseMap;
    private HashMap contactResponseMap;
    private boolean rejected;
    private boolean edited;
    private TextView formSubtitle;
    private boolean loaded;
    private boolean uploadInProgress;
    private StorageReference storageReference;
    private String imageResponseJson;
    private Boolean locationEnabled;
    private Boolean workflowEnabled;
    private Boolean shareEnabled;
    private Boolean editEnabled;
    private Boolean sending = false; // nothing sets it; postMessage reads it unboxed
    private String contactJson;
    private boolean viewRestored;
    private String initiatorId;
    private String qrResponseJson;
    private String videoKey;
    private String mediaKey;
    private boolean recording;
    private boolean downloading;
    private ArrayList fileList;
    private boolean pendingReset;
    private boolean locationPending;
    private String pdfFileName;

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
                AlertDialogHelper.showTitleMessageDialog(getContext(), "This content is not available", "The task you have selected is no longer available", false, true, new AlertDialogHelper.OkCancelListener() {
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
            LogHelper.logToFile("formview.txt", "open form message "+type);
            Gson gson = new Gson();
            // The message is parsed into a plain HashMap, so a missing key gives null rather than
            // an error.
            HashMap json = gson.fromJson(type, new HashMap().getClass());
            String action = (String) json.get("responseId");
            String triggeredBy = (String) json.get("initiatorId");
            setFormResponseKey(FormView.this, action);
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
                    showSignatureDialogFor(FormView.this,type);
                    setLastResponseJson(FormView.this, type);
                }
            });
        }

        @JavascriptInterface
        public void SendMessages(String type){
            LogHelper.logToFile("formview.txt", "send message "+type);
            setLastResponseJson(FormView.this, type);
            storeUserResponseFor(FormView.this, type);
            // A response is started only when nothing is being sent and the view is ready. This
            // keeps repeated page messages from starting a second response while one is in flight.
            if (!isSending(FormView.this) && isReady(FormView.this)){
                // The location-pending flag is set before the response starts, so it is already in
                // place when the response begins.
                setLocationPending(FormView.this,true);
                FormViewHelper.setFormStartedAt(context, getFormKey(FormView.this), getResponseId(FormView.this),getShareMessage(FormView.this));
                FormViewHelper.logFormStarted(context, getFormKey(FormView.this), getResponseId(FormView.this));

            }
        }

        @JavascriptInterface
        public void postMessage(String type){
            LogHelper.logToFile("formview.txt", "post message");
            setLastResponseJson(FormView.this, type);
            callApplyStoredValue(FormView.this, type);
            if (!isSending(FormView.this) && isReady(FormView.this)){
                setLocationPending(FormView.this,true);
                FormViewHelper.setFormStartedAt(context, getFormKey(FormView.this), getResponseId(FormView.this),getShareMessage(FormView.this));
                FormViewHelper.logFormStarted(context, getFormKey(FormView.this), getResponseId(FormView.this));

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
                                if (task.isFaulted() && task.isCompleted()){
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
            setLastResponseJson(FormView.this, qrSections);
            Gson gson = GsonWrapper.createGson();
            FormUserResponse userResponse = gson.fromJson(qrSections,FormUserResponse.class);
            setQrResponseJson(FormView.this,qrSections);
                    getActivityForView(FormView.this).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openBarcodeScannerFor(FormView.this);
            }
        });
        }

        @JavascriptInterface
        public void makePDF(String url){
            getActivityForView(FormView.this).runOnUiThread(() -> {
                saveAndSharePdfFor(FormView.this);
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
                        getFormViewHelper().updateEditStatus(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this),getResponseId(FormView.this),getPickerKey(FormView.this),"edited");
                    }
                }else {
                    getFormViewHelper().completeSubmission(getContext(), getFormKey(FormView.this), "",isUploadInProgress(FormView.this) , isReady(FormView.this), getPdfFileName(FormView.this),FormView.this.dayViewFeed);
                    if (isViewRestored(FormView.this)) {
                        getFormViewHelper().updateEditStatus(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this), getResponseId(FormView.this), getPickerKey(FormView.this), "edited");
                    }

                }
                submitForm(false);
            }
        });
        }

        @JavascriptInterface
        public void getLastResponseEdit(String json){
            LogHelper.logToFile("formview.txt", "last response message");
            setLastResponseJson(FormView.this, json);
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
                    setRejected(FormView.this,true);
                    Gson gson = GsonWrapper.createGson();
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
            Gson gson = GsonWrapper.createGson();
            FormUserResponse formUserResponse = gson.fromJson(json, FormUserResponse.class);
            // A multi-select response resets state. Otherwise the user and group lists are
            // filtered and applied together.
            if (formUserResponse.isMulti()) {
                openShareActivityFor(FormView.this);
            } else {
                ArrayList<String> filteredImages = filterResponseList(FormView.this, formUserResponse.getUsers());
                ArrayList<String> filteredGroups = callFilterResponses(FormView.this, formUserResponse.getGroups());
                openUserSearchFor(FormView.this, filteredImages, filteredGroups);
            }

        }

        @JavascriptInterface
        public void uploadImage(String json){
            setLastResponseJson(FormView.this, json);
            setContentPath(FormView.this, json);
            Gson gson = GsonWrapper.createGson();
            FormUserResponse userImageResponse = gson.fromJson(getContentPath(FormView.this), FormUserResponse.class);
            // The JSON is stored under the response id only when location is enabled. The limit is
            // still read whenever the response parses.
            if (getLocationEnabled(FormView.this) ) {
                getFileMap(FormView.this).put(userImageResponse.getId(), json);
                setMediaKey(FormView.this, userImageResponse.getId());
            }
            if (userImageResponse != null) {
                setImageLimit(FormView.this,userImageResponse.getLimit());
                LogInstrumentation.d("imageLimit","upload "+imageLimitOf(FormView.this));
            }
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (userImageResponse.isRestrictImagePicker()) {
                        checkMediaPermissionsFor(FormView.this, 1);
                    } else {
                        openMediaPickerFor(FormView.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void otherFileUpload(String json){
            // Without a network connection the call returns before any state changes.
            if (!NetworkUtils.isNetworkConnected(getContext())) {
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
            setLastResponseJson(FormView.this, json);

            Gson gson = GsonWrapper.createGson();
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
            Gson gson = GsonWrapper.createGson();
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
            Gson gson = GsonWrapper.createGson();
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
                openCarouselFor(FormView.this, imageUrlLists, formUserResponse.getStartIndex());
            }
        }

        @JavascriptInterface
        public void uploadVideo(String json){
            // Same gating as otherFileUpload: the network check comes first, then stale flags are
            // cleared. The JSON is kept in the response map under the field id.
            if (!NetworkUtils.isNetworkConnected(getContext())) {
                showToast(StringIds.noInternetConnection);
                return;
            }
            if (isUploading(FormView.this)){
                setUploading2(FormView.this,false);
            }
            if (isRecording(FormView.this)){
                setRecording(FormView.this,false);
            }
            setLastResponseJson(FormView.this, json);
            Gson gson = GsonWrapper.createGson();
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
                        launchMediaPickerFor(FormView.this);
                    }
                }
            });

        }

        @JavascriptInterface
        public void previewVideo(String json){
            setLastResponseJson(FormView.this, json);
            Gson gson = GsonWrapper.createGson();
            FormUserResponse userImageResponse = gson.fromJson(json, FormUserResponse.class);
            // A non-empty URL is used directly. Otherwise the storage path is URL-decoded and
            // resolved asynchronously, and a toast shows meanwhile. For example, "a%2Fb.mp4"
            // decodes to "a/b.mp4".
            if(userImageResponse.getUrl() != null && !userImageResponse.getUrl().isEmpty()) {
                playVideoFor(FormView.this, userImageResponse.getUrl());
            } else {
                try {
                    showToast(String.format(Locale.getDefault(), "%s %s", getContext().getString(StringIds.previewVideoTitle), getContext().getString(StringIds.previewVideoMessage)));
                    uploadFileToStorageFor(FormView.this, URLDecoder.decode(userImageResponse.getGsPath(), "UTF-8")).continueWith(task -> handleVideoResult(task));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        private Object handleVideoResult(Task<String> task) {
            // A faulted task, an unsuccessful task and an empty result all show the same failure
            // toast.
            if(task.isFaulted() || task.isCancelled() || task.getResult().isEmpty()){
                showToast("Failed to load video");
            } else {
                playVideoFor(FormView.this, task.getResult());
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
                    Gson gson = GsonWrapper.createGson();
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
            setSelectedLocation(FormView.this, locationId);

        }

        @JavascriptInterface
        public void pageLoaded(){
            LogHelper.logToFile("formview.txt", "pageLoaded");
        }
    }
    private boolean isOpenedFromResponse;

    public interface FormContentType {

    }

    public enum FormDataHolder {
        INSTANCE;

        private String previewData; // Store the passed data here
        private ArrayList<User> userList = new ArrayList<User>();
        private ArrayList<String> groups = new ArrayList<String>();
        private ArrayList<String> imageUrls = new ArrayList<String>();
        private ArrayList<com.renrirel.knownuggetssdk.views.share.model.Roles> roles = new ArrayList<>();

        private ArrayList<User> sharingMobileUsers;

        // Getter
        public static String getFormPreviewData() {
            String data = INSTANCE.previewData;
            // Each getter is read-once: it returns the held value and clears it, so a second call
            // returns null until the matching setter runs again.
            INSTANCE.previewData = null; // Reset it after returning
            return data;

        }

        public static ArrayList<User> getFormSharingMobileUsers() {
            ArrayList<User> data = INSTANCE.sharingMobileUsers;
            INSTANCE.sharingMobileUsers = null; // Reset it after returning
            return data;
        }

        public static ArrayList<String> getGroups() {
            ArrayList<String> data = INSTANCE.groups;
            // The lists start out non-null, but after the first read they stay null, so every
            // caller must handle a null result.
            INSTANCE.groups = null; // Reset it after returning
            return data;
        }

        public static ArrayList<com.renrirel.knownuggetssdk.views.share.model.Roles> getRoles() {
            ArrayList<com.renrirel.knownuggetssdk.views.share.model.Roles> data = INSTANCE.roles;
            INSTANCE.roles = null; // Reset it after returning
            return data;
        }

        public static ArrayList<String> getImageUrls() {
            ArrayList<String> data = INSTANCE.imageUrls;
            INSTANCE.imageUrls = null; // Reset it after returning
            return data;
        }

        public static ArrayList<User> getUsers() {
            ArrayList<User> data = INSTANCE.userList;
            INSTANCE.userList = null; // Reset it after returning
            return data;
        }

        /**
         * Only the preview data is checked here, so this can be false while users, groups or image
         * URLs are still held.
         */
        public static boolean hasData() {
            return INSTANCE.previewData != null;
        }

        // Setter
        public static void setFormPreviewData(String data) {
            INSTANCE.previewData = data;
        }

        public static void setFormSharingMobilelUsersData(ArrayList<User> data) {
            INSTANCE.sharingMobileUsers = data;
        }

        public static void setGroups(ArrayList<String> data) {
            INSTANCE.groups = data;
        }

        public static void setImageUrls(ArrayList<String> data) {
            INSTANCE.imageUrls = data;
        }

        public static void setUsers(ArrayList<User> data) {
            INSTANCE.userList = data;
        }

    }

    /**
     * Keeps the form page in place. It cancels navigation, saves the response once the page loads,
     * reports load errors, and rebuilds the WebView if its renderer dies.
     */
    @Instrumented
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is cancelled
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            logError(getContext(), "on PageFinished");
            LogInstrumentation.d("checkEvaluate", " init called on page" + url);
            LogInstrumentation.d("responseJson", "isEditingSubmittedForm " + isViewRestored(FormView.this));

            // A restored view already has its state, so the response is saved only on a fresh
            // load.
            if (!isViewRestored(FormView.this)) {
                updateFormDefinitionFor(FormView.this, currentPathOf(FormView.this), isEditing(FormView.this), getCachedUrl(FormView.this));

            }

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            onPageErrorFor(FormView.this,error.getErrorCode(),String.valueOf(error.getDescription()));
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Only a crash of this view's own renderer is handled. Returning false hands it to the
            // system, which ends the app process.
            if(getWebView(FormView.this).equals(view))
            {
                logError(getContext(), "on render process");
                LogInstrumentation.d("formview.txt","1527 on render process");
                recreateWebView();
                // The crash of our own renderer was handled here
                return true;
            } else {
                // Not handled here, so the system deals with it
                return false;
            }

        }

        // Replaces the crashed WebView with a fresh one and reloads the form
        private void recreateWebView() {
            // Find the parent layout
            ViewGroup container = getContainerLayout(FormView.this);

            // Safely remove and destroy the dead instance
            if (container != null) {
                // The dead view is detached from the layout before it is destroyed, so the
                // hierarchy never holds a destroyed WebView.
                View oldWebView = getWebView(FormView.this);
                if (oldWebView != null) {
                    container.removeView(oldWebView);
                   getWebView(FormView.this).removeAllViews();
                    getWebView(FormView.this).destroy();
                }
            }

            // Create the brand-new instance
            setWebView(FormView.this,new WebView(getContext()));
            // Add it back to the layout hierarchy
            container = getContainerLayout(FormView.this);
            // The container is looked up again after the swap, and the new view is added only if a
            // parent exists.
            if (container != null) {
                container.addView(getWebView(FormView.this));
            }

            // Re-apply the settings, bridge interface and client
            getWebView(FormView.this).getSettings().setJavaScriptEnabled(true);
            // The page's scripts call in through this name, so it must match the name the form
            // page uses.
            getWebView(FormView.this).addJavascriptInterface(new FormJavaScriptInterface(getContext()), "KnowJSInterface");
            // The replacement client cancels navigation the same way. If this renderer also
            // crashes, it marks the form as uploading and calls callLoadForm instead of rebuilding
            // the view again.
            getWebView(FormView.this).setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        hideLoadingCardFor(FormView.this);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        onPageErrorFor(FormView.this,error.getErrorCode(),error.getDescription().toString());


                    }
                    @Override
                    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                        // The null check matters here because the view may already have been
                        // replaced when this fires.
                        if(getWebView(FormView.this) !=null && getWebView(FormView.this).equals(view))
                        {
                            logError(getContext(), "on render process");
                            LogInstrumentation.d("formview.txt","1561 on render process");
                            setUploading(FormView.this,true);
                            NamedFileLogger.writeLog("on render process", "formview.txt");
                            callLoadForm(FormView.this);

                            return true;
                        } else {
                            return false;
                        }

                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every navigation is cancelled
                        return true;
                    }
                });
            // The form is fetched again for the same key, share message and response id, so the
            // new view shows the same form it had before the crash.
            FormViewHelper.getFormResponse(getContext(), getFormKey(FormView.this),getShareMessage(FormView.this),getResponseId(FormView.this)).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    // The bridge is set up and the form reloaded before the task result is
                    // checked, so they run on both success and failure.
                    callInitBridge(FormView.this);
                    hideLoadingCardFor(FormView.this);
                    // A task that is either faulted or cancelled only shows the load error toast.
                    // The form key and name are left unchanged.
                    if (task.isCancelled() || task.isFaulted()) {
                        showToast(getContext().getString(StringIds.form_load_error));
                    } else {
                        markFormLoaded(FormView.this);
                        setCachedUrl(FormView.this,(String) task.getResult());
                        String cachedUrl = getCachedUrl(FormView.this);
                        // Both branches make the same call. A missing cached URL is passed on as
                        // null.
                        if(cachedUrl!= null){
                            loadWebViewFor(FormView.this,currentPathOf(FormView.this),cachedUrl,FormView.this.dateText,isNewFlow(FormView.this));
                        }
                        else{
                            loadWebViewFor(FormView.this,currentPathOf(FormView.this),null,FormView.this.dateText,isNewFlow(FormView.this));

                        }
                    }
                    return null;
                }
            });



        }
        /**
         * This older callback form still reports errors through onPageErrorFor, using the raw code
         * and description.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            onPageErrorFor(FormView.this,errorCode,description);


        }
    }


    @Instrumented
    public class ContentUploadReceiver extends ResultReceiver {

        public ContentUploadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Results that arrive while recording are dropped and not queued.
            if(isRecording(FormView.this)){
                return;
            }

            if (resultData != null) {

                if (resultData.getBoolean("failed")) {
                    // failed
                    String responseId = resultData.getString("responseId");
                    String contentType = resultData.getString("contentType");
                    String mimeType = resultData.getString("mimeType","");
                    String fileName = resultData.getString("fileName","");
                    String md5 = resultData.getString("md5","");
                    LogInstrumentation.d("md5string", "receiver: "+md5);
                    LogInstrumentation.d("formview.txt","responseId "+responseId);
                    LogInstrumentation.d("formview.txt","contentType "+contentType);
                    // Without a WebView there is nowhere to deliver the result, so it is
                    // discarded.
                    if(getWebView(FormView.this) ==null){ return;}
                    // A non-empty MIME type with a content type other than "imageType" goes to the
                    // content path. Everything else, including a missing MIME type (read as ""),
                    // is treated as an image.
                    if(mimeType!=null && !mimeType.isEmpty() && contentType!=null && !contentType.equalsIgnoreCase("imageType")){
                        // On failure the URL is null and the failed flag is true. The translated
                        // content type is passed along for display.
                        saveContentResponseFor(FormView.this,null,responseId,true,contentType,fileExtensionFor(FormView.this,contentType),mimeType,fileName);

                    }
                    else{
                        saveImageResponseFor(FormView.this,null,null,responseId,true,contentType,fileExtensionFor(FormView.this,contentType), md5);
                    }

                } else {
                    // success
                    String responseId = resultData.getString("responseId");
                    String contentType = resultData.getString("contentType");
                    String mimeType = resultData.getString("mimeType","");
                    String fileName = resultData.getString("fileName","");
                    String md5 = resultData.getString("md5","");
                    LogInstrumentation.d("md5string", "receiver: "+md5);
                    LogInstrumentation.d("formview.txt","responseId "+responseId);
                    LogInstrumentation.d("formview.txt","contentType "+contentType);
                    if(getWebView(FormView.this) ==null){ return;}
                    if(mimeType!=null && !mimeType.isEmpty() && contentType!=null && !contentType.equalsIgnoreCase("imageType")){
                        // The URL is read only on success, and it may be null if the bundle lacks
                        // "url".
                        String imageUrl = resultData.getString("url");
                        LogInstrumentation.d("formview.txt","contentUrl "+imageUrl);
                        saveContentResponseFor(FormView.this,imageUrl,responseId,false,contentType,fileExtensionFor(FormView.this,contentType),mimeType,fileName);
                    }else{
                        String imageUrl = resultData.getString("url");
                        LogInstrumentation.d("formview.txt","contentUrl "+imageUrl);
                        saveImageResponseFor(FormView.this,imageUrl,null,responseId,false,contentType,fileExtensionFor(FormView.this,contentType), md5);

                    }

                }
            }
        }
    }

    @Instrumented
    class LoadListener {
        /**
         * Exposed to page scripts. The HTML it receives is only written to the log.
         */
        @JavascriptInterface
        public void processHTML(String html) {
            LogInstrumentation.e("result", html);

        }
    }

    // Field accessors that the inner classes call.
    static Activity getActivityForView(FormView view) {
        return (Activity) view.getContext();
    }

    static String getCachedUrl(FormView view) {
        return view.cachedUrl;
    }

    static String getContentPath(FormView view) {
        return view.contentPath;
    }

    static Boolean getLocationEnabled(FormView view) {
        return view.captureLocation;
    }

    static String getMediaKey(FormView view) {
        return view.mediaKey;
    }

    static String getMediaType(FormView view) {
        return view.mediaType;
    }

    static String getPdfFileName(FormView view) {
        return view.pdfFileName;
    }

    static String getResponseId(FormView view) {
        return view.responseId;
    }

    static HashMap getResponseMap(FormView view) {
        return view.videoResponseMap;
    }

    static String getShareMessage(FormView view) {
        return view.shareMessage;
    }

    static TextView getSubtitleText(FormView view) {
        return view.subtitleText;
    }

    static boolean isFormLoaded(FormView view) {
        return view.formLoaded;
    }

    static boolean isRecording(FormView view) {
        return view.recording;
    }

    static Boolean isSending(FormView view) {
        return view.sending;
    }

    static boolean isUploadInProgress(FormView view) {
        return view.uploadInProgress;
    }

    static boolean isViewRestored(FormView view) {
        return view.viewRestored;
    }

    static void setFormTitle(FormView view, String value) {
        view.formTitle = value;
    }

    static void setLocationPending(FormView view, boolean value) {
        view.locationPending = value;
    }

    static void setMediaKey(FormView view, String value) {
        view.mediaKey = value;
    }

    static void setRecording(FormView view, boolean value) {
        view.recording = value;
    }

    static void setShareMessage(FormView view, String value) {
        view.shareMessage = value;
    }

    static void setVideoKey(FormView view, String value) {
        view.videoKey = value;
    }

    // Members that the decompiled pieces call under another name
    private void showError(String title, String message) { showAlertDialog(title, message); }
    private String buildButtonsJson() { return getFormLabelsJson(); }
    /** The upload that waits for the page (startServiceToUploadImage) is dropped when the views are bound anew. */
    private void clearPendingState() {
        pendingContentPath = null;
        pendingContentType = null;
        pendingMimeType = null;
        pendingFileName = null;
    }

    // Accessors that the decompiled pieces call (each is named by its callers)
    static void callSubmitResponse(FormView view, FormUserResponse response) { view.submitResponse(response); }
    static void saveSignature(FormView view, SignatureView signatureView) { view.saveSignature(signatureView); }
    static Task uploadFileToStorageFor(FormView view, String gsPath) { return view.uploadFileToStorage(gsPath); }
    static void saveImageResponseFor(FormView view, String downloadUrl, String imageLabel, String contentId, boolean isLatestResult, String imageName, String imageKey, String md5) { view.saveImageResponse(downloadUrl, imageLabel, contentId, isLatestResult, imageName, imageKey, md5); }
    static void dismissLoadingDialog(FormView view) { view.dismissLoadingDialog(); }
    static void hideKeyboardFor(FormView view) { view.hideKeyboard(); }
    static boolean isReady(FormView view) { return view.isFormReady; }
    static boolean isNewFlow(FormView view) { return view.isNew; }
    static boolean isLocked(FormView view) { return view.isSubmitted; }
    static HashMap getCallbackData(FormView view) { return view.responseMap2; }
    static HashMap getQuestionMap(FormView view) { return view.questionAnswerMap; }
    static boolean isSubmitAllowed(FormView view) { return view.canSubmit == null || view.canSubmit; }
    static void dismissLoadingDialogFor(FormView view) { view.dismissLoadingDialog(); }
    static void sendFormToUsersFor(FormView view, ArrayList responses, ArrayList results, String path, String contentType, String internalPath) { view.sendFormToUsers(responses, results, path, contentType, internalPath); }
    static String encodeToBase64For(FormView view, String value) { return view.encodeToBase64(value); }
    static String prepareResponse(FormView view, String value) { return view.encodeToBase64(value); }
    static void hideProgress(FormView view) { view.hideLoadingCard(); }
    static void applyImageResponsesFor(FormView view, ArrayList uris, ArrayList bitmaps, ArrayList base64Images, String questionId, String mediaType, String extension) { view.applyImageResponses(uris, bitmaps, base64Images, questionId, mediaType, extension); }
    static void refreshFormState(FormView view) { view.syncFormStatus(); }
    static void hideLoadingCardFor(FormView view) { view.hideLoadingCard(); }
    static void readWorkflowFlagFor(FormView view, HashMap map) { view.readWorkflowFlag(map); }
    static void handleEditableFlagFor(FormView view, HashMap map) { view.handleEditableFlag(map); }
    static void readSignatureFlagFor(FormView view, HashMap map) { view.readSignatureFlag(map); }
    static void checkLocationQuestionFor(FormView view, HashMap map) { view.checkLocationQuestion(map); }
    static void refreshFormView(FormView view) { view.showCardView(); }
    static void readCaptureLocationFor(FormView view, HashMap map) { view.readCaptureLocation(map); }
    static void loadFormHtmlFor(FormView view, String formJson, String response) { view.loadFormHtml(formJson, response); }
    static String getLastResponse(FormView view) { return view.editedFormResponse; }
    static TextView titleViewOf(FormView view) { return view.titleView; }
    static void showFinishDialogFor(FormView view, String title, String message) { view.showFinishDialog(title, message); }
    static Long getAutoSaveInterval(FormView view) { return view.autoSaveTimer; }
    static String signatureBase64Of(FormView view) { return view.signatureBase64; }
    /** The signature drawn for a question (the page's response JSON) goes into that question's response. */
    static void setImageResponseFor(FormView view, String responseJson, String signatureBase64) { view.setImageResponse(responseJson, signatureBase64); }
    static void cancelAutoSaveFor(FormView view) { view.cancelAutoSave(); }
    static void clearWebView(FormView view) { if (view.webView != null) view.webView.clearHistory(); }
    static String resolvePageUrl(FormView view, String url) { return url; }
    static void loadFormPage(FormView view, String formSource, String formData, String url) { view.loadWebView(formSource, formData, url, formData != null && !formData.isEmpty()); }
    static void loadFormInWebView(FormView view, String formSource, String formData, String url) { view.loadWebView(formSource, formData, url, formData != null && !formData.isEmpty()); }
    static String resolveValue(FormView view, String url) { return url; }
    static void loadWebViewFor(FormView view, String formSource, String formData, String url, boolean hasData) { view.loadWebView(formSource, formData, url, hasData); }
    static void updateFormDefinitionFor(FormView view, String definition, boolean scrollToBottom, String response) { view.updateFormDefinition(definition, scrollToBottom, response); }
    static void sendVideoResponseToWebViewFor(FormView view, String storagePath, String key, boolean failed) { view.sendVideoResponseToWebView(storagePath, key, failed); }
    static String getCurrentKey(FormView view) { return view.currentKey; }
    static void checkMediaPermissionsFor(FormView view, int mediaType) { view.checkMediaPermissions(mediaType); }
    static void updateProgress(FormView view, int mediaType) { view.checkMediaPermissions(mediaType); }
    static void launchMediaPickerFor(FormView view) { view.launchMediaPicker(); }
    static void openMediaPickerFor(FormView view) { view.openMediaPicker(); }
    static void accessSetFormSettings(FormView view, HashMap map) { view.applyPermissions(map); }
    static boolean accessIsViewRestored(FormView view) { return view.viewRestored; }
    static void accessHideProgress(FormView view) { view.dismissLoadingDialog(); }
    static void accessCancelTimeout(FormView view) { view.cancelDelayHandler(); }
    static void cancelInitialTimeOut(FormView view) { view.cancelDelayHandler2(); }
    static void accessShowForm(FormView view) { view.showCardView(); }
    static void accessSetFormResponse(FormView view, String response) { setEditedFormResponse(view, response); }
    static void accessLoadEditedForm(FormView view, Bundle state) { view.restoreDraft(state); }
    static void accessLoadUserForm(FormView view, Bundle state, UserForm form) { view.restoreFormState(state, form); }
    static TextView accessGetStatusText(FormView view) { return view.statusText; }
    static void accessShowError(FormView view, String title, String message) { view.showAlertDialog(title, message); }
    static void accessCompleteFormReload(FormView view, TaskCompletionSource completer) { view.loadFormData(completer); }
    static void applyDraftForm(FormView view, HashMap map) { view.renderForm(map); }
    static void setDraftResponse(FormView view, HashMap map) { view.responseMap2 = map; }
    static void setCurrentLocationMap(FormView view, HashMap map) { view.locationMap = map; }
    static void applyResponseMap(FormView view, HashMap map) { view.onFormMapLoaded(map); }
    static void setLocationsMap(FormView view, HashMap map) { view.locationsMap = map; }
    static void setMediaUrl(FormView view, String value) { view.mediaUrl = value; }
    static void setSelectedGroupName(FormView view, String value) { view.selectedGroupName = value; }
    static void setSelectedUserName(FormView view, String value) { view.selectedUserName = value; }
    static HashMap getFieldValues(FormView view) { return view.fieldValueMap; }
    static void setReadOnly(FormView view, boolean readOnly) { view.isEditingEnabled = !readOnly; }
    static void setUploadPath(FormView view, String value) { view.uploadPath = value; }
    static String getPickerKey(FormView view) { return view.pickerKey; }
    static String formatMap(FormView view, HashMap map) { return view.toJson(map); }
    static void setCachedUrl(FormView view, String value) { view.cachedUrl = value; }
    static String currentPathOf(FormView view) { return view.currentPath; }
    static String buttonsJsonOf(FormView view) { return view.buildButtonsJson(); }
    static Boolean captureLocationOf(FormView view) { return view.captureLocation; }
    static boolean isNewForm(FormView view) { return view.newForm; }
    static void applyPendingResponsesFor(FormView view) { view.applyPendingResponses(); }
    static void setResponseReady(FormView view, boolean value) { view.responseReady = value; }
    static void setFormMap2(FormView view, HashMap map) { view.formMap = map; }
    static void applyFormMap(FormView view, HashMap map, UserForm form) { view.loadUserForm(map, form); }
    static String getIssueTaskId(FormView view) { return view.issueTaskId; }
    static String getAnalyticsSource(FormView view) { return view.formSource; }
    static String getAnalyticsSourceId(FormView view) { return view.feedId; }
    static void saveTextResponseFor(FormView view, String contentId, boolean isLatestResult) { view.saveFallbackFileReference(contentId, isLatestResult); }
    static void saveFileResponseFor(FormView view, String downloadUrl, String contentId, boolean isLatestResult) { view.saveFileReference(downloadUrl, contentId, isLatestResult); }
    static void saveContentResponseFor(FormView view, String downloadUrl, String contentId, boolean isLatestResult, String fileName, String extension, String mime, String method) { view.saveContentResponse(downloadUrl, contentId, isLatestResult, fileName, extension, mime, method); }
    static void saveImageResponseFor(FormView view, ArrayList images) { view.saveImageResponse(images); }
    static void onResponseLoaded(FormView view) { view.cancelDelayHandler(); }
    static void onLoadFinished(FormView view) { view.hideLoadingCard(); }
    static void onJsCodeLoaded(FormView view) { view.cancelDelayHandler2(); }
    static void applyGroupResult(FormView view, CancellationTokenSource token) { if (!token.isCancellationRequested()) view.applyPendingResponses(); }
    static View getFormLayout(FormView view) { return view.contentLayout; }
    static String getPdfResponseId(FormView view) { return view.contentResponseId; }
    static String getStorageRefPath(FormView view) { return view.contentStoragePath; }
    static boolean isAppInForeground(FormView view) { return !view.detached; }
    static void completeLoading(FormView view) { view.hideProgressAndEnable(); }
    static String getUploadedVideoUrl(FormView view) { return view.uploadUrl; }
    static String getVideoRef(FormView view) { return view.videoKey; }
    static String getVideoFileName(FormView view) { return view.lastVideoName; }
    static boolean isCapturing(FormView view) { return view.isCameraOpen; }
    static String getGsStoragePath(FormView view) { return view.gsStoragePath; }
    static long lastSaveTimeOf(FormView view) { return view.lastSaveTime; }
    static String getFormId(FormView view) { return view.formId; }
    static void resetSession(FormView view) { view.cleanUp(); }
    static void finishLoading(FormView view) { view.dismissLoadingDialog(); }
    static void setVideoUploadCancelled(FormView view, boolean cancelled) { if (cancelled) view.stopUploadServices(); }
    static void setFileUploadCancelled(FormView view, boolean cancelled) { if (cancelled) view.stopUploadServices(); }
    static androidx.appcompat.app.AlertDialog getProgressDialog(FormView view) { return view.dialog; }
    static void setFormResponseKey(FormView view, String value) { view.formResponseKey = value; }
    static void setLoading(FormView view, boolean value) { view.isLoading = value; }
    static void fetchFormAfterCapture(FormView view) { view.getFormAfterImageCapture(); }
    static void setLastResponseJson(FormView view, String message) { view.lastResponseJson = message; }
    static void storeUserResponseFor(FormView view, String message) { view.storeUserResponse(message); }
    /** The page's answer ({id, response}: postMessage, getLastResponseEdit) is written to the response in the database. */
    static void callApplyStoredValue(FormView view, String message) { accessHandleFormEvent(view, message); }
    static void setQrResponseJson(FormView view, String value) { view.qrResponseJson = value; }
    static void openBarcodeScannerFor(FormView view) { view.openBarcodeScanner(); }
    static void saveAndSharePdfFor(FormView view) { view.onSaveAndSharePdfClicked(); }
    static void callResetPendingState(FormView view) { view.submitPending = false; }
    static void handleValidForm(FormView view) { view.showReviewPage(); }
    static void setRejected(FormView view, boolean value) { view.rejected = value; }
    static ArrayList<String> filterResponseList(FormView view, ArrayList list) { return view.extractIds(list); }
    static ArrayList<String> callFilterResponses(FormView view, ArrayList list) { return view.extractIds(list); }
    static void openUserSearchFor(FormView view, ArrayList<String> users, ArrayList<String> groups) { view.openUserSearch(users, groups); }
    static void setContentPath(FormView view, String value) { view.contentPath = value; }
    static HashMap getFileMap(FormView view) { return view.attachmentMap; }
    static void setImageLimit(FormView view, long value) { view.imageLimit = value; }
    static long imageLimitOf(FormView view) { return view.imageLimit; }
    static void setUploading2(FormView view, boolean value) { view.uploading = value; }
    static void openCarouselFor(FormView view, ArrayList<String> images, long position) { view.openCarousel(images, position); }
    static void setSelectedLocation(FormView view, String value) { view.selectedLocation = value; }
    static void onPageErrorFor(FormView view, int errorCode, String description) { view.onPageError(errorCode, description); }
    static ViewGroup getContainerLayout(FormView view) { return view.contentLayout; }
    static void callLoadForm(FormView view) { view.getForm(); }
    static void callInitBridge(FormView view) { view.webView.addJavascriptInterface(view.new FormJavaScriptInterface(view.getContext()), "KnowJSInterface"); }
    static void markFormLoaded(FormView view) { view.formLoaded = true; }
    static String fileExtensionFor(FormView view, String value) { return view.getFileExtension(value); }
}

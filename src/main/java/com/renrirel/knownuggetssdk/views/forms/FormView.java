package com.renrirel.knownuggetssdk.views.forms;

import helpers.FormViewHelper;

import resources.ColorIds;
import resources.DrawableIds;
import resources.StringIds;

import theme.ThemeUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.android.gms.common.util.l_2;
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
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.DialogUtils;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.PopupUtils;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import i.b_2;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.Callable;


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
    private b_2 formImageDialog;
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
    private HashMap attachmentMap;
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
    private ProgressBar progressBar2;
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
        view.handleFormMap(map);
    }

    static HashMap getQuestionResponses(FormView view) {
        return view.questionResponses;
    }

    static void setEditStatus(FormView view, String status) {
        view.editStatus = status;
    }

    static void callBindFormMap(FormView view, HashMap map, UserForm form) {
        view.bindFormMap(map, form);
    }

    static HashMap getSavedResponses(FormView view) {
        return view.savedResponses;
    }

    static void setContactPicking(FormView view, boolean contactPicking) {
        view.isContactPicking = contactPicking;
    }

    static void callLoadFormData(FormView view, CancellationTokenSource data) {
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
                getAppCompactActivity().getSupportActionBar().t(true);
                getAppCompactActivity().getSupportActionBar().y(true);
                getAppCompactActivity().getSupportActionBar().v(false);
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormView.reloadForm(FormView.this);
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
                    getAppCompactActivity().getSupportActionBar().w(DrawableIds.backArrow);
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
                DialogUtils.showDialog(getContext(), title, message, false, false, new DialogUtils.DialogCallback() {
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
                return FormViewHelper.processMediaPaths(getContext(), responses);
            }
        }).j(new Continuation<ArrayList<String>, Object>() {
            @Override
            public Object then(Task<ArrayList<String>> task) {
                // Form data is reloaded before the outcome is checked, so it happens on failure as
                // well as success.
                FormView.reloadFormData(FormView.this);
                if (task.u() || task.w()) {
                    showToast(StringIds.mediaProcessingError);
                } else {
                    // A finished task with no result is reported with the same error toast as a
                    // failed or cancelled one.
                    if (task.s() != null) {
                        FormView.applyFormFields(FormView.this, responses, task.s(), path, contentType, internalPath);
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
                PopupUtils.showPopup(getContext(), nugget, "popup", getContext().getString(StringIds.formSubmittedMessage), "submitted", new PopupUtils.PopupCallback() {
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
        Gson gson = GsonWrapper.getGson();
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
                hashMap.put("avatar", "" + group.getAvatar());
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
        Gson gson1 = new GsonBuilder().disableHtmlEscaping().create();
        final String response = gson1.toJson(formUserResponse);
        // evaluateJavascript must run on the WebView's thread, so the call is posted instead of
        // being run directly.
        webView.post(new Runnable() {
            @Override
            public void run() {
                AppLog.log("checkEvaluate", "2230");
                // The payload is placed inside single quotes in a javascript: URL. Whatever
                // reaches this point must not contain a raw single quote, or the script call
                // breaks.
                FormView.getWebView(FormView.this).evaluateJavascript("javascript:setResponseBase64('" + l_2.a(FormView.callResolveRelativePath(FormView.this, response)) + "')", null);
            }
        });
    }

}

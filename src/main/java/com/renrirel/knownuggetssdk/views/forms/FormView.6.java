package com.renrirel.knownuggetssdk.views.forms;

import helpers.FormViewHelper;

import res.ArrayIds;
import res.LayoutIds;
import res.StringIds;
import res.ThemeIds;
import res.ViewIds;

import analytics.FormAnalytics;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.util.l_2;
import bolts.Continuation;
import bolts.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.bus.events.FormEditingEvent;
import com.renrirel.knownuggetssdk.bus.events.FormShareEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.AppLog;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.StorageUtils;
import com.renrirel.knownuggetssdk.utils.UserUtils;
import com.renrirel.knownuggetssdk.views.dayview.DayViewFeed;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import org.json.JSONObject;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {
    public static HashMap locationConfig;
    public static HashMap divisions;
    public static HashMap subDivisions;
    private String responseJson;
    private String formKey;
    private HashMap formMap;
    private HashMap cachedFormMap;
    private HashMap fieldMap;
    private HashMap optionsMap;
    private HashMap answerMap;
    private String formAction;
    private HashMap fieldFlags;
    private HashMap responseCache;
    private HashMap attachmentMap;
    private boolean closeForm;
    private String uploadPath;
    private boolean canEdit;
    private String processId;
    private ArrayList managerList;
    private Runnable pendingRunnable;
    private ArrayList comments;
    private String issueTaskId;
    private Toolbar toolbar;
    private boolean isHighAccuracyNeeded;
    public DayViewFeed dayViewFeed;
    private WebView webView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView statusText;
    private boolean resolveIssueTask;
    private boolean isFormLoaded;
    private boolean isReceivedForm;
    private AlertDialog alertDialog;
    private boolean isRestored;
    private User currentUser2;
    private Uri cameraUri;
    private String contentResponseId;
    private StorageReference lastUploadRef;
    private String selectedUserName;
    private String videoPath;
    private String shareMessage;
    private String mediaUrl;
    private Boolean isWorkflowEnabled;
    private boolean responseReady;
    private Boolean isAttachmentForm;
    private Boolean canShare;
    private String selectedGroupName;
    private HashMap userMap;
    private HashMap groupMap;
    private String pickerKey;
    private String highlightFeedUuid;
    private boolean isEditingEnabled;
    private String formSource;
    private HashMap locationsMap;
    private double latitude;
    private double longitude;
    private String formName;
    private HashMap responseMap;
    private String editedResponseKey;
    private String addressText;
    private boolean isFormReady;
    private Timer timeoutTimer;
    private Timer refreshTimer;
    private String currentKey;
    private boolean isSubmitted;
    private boolean isShared;
    private boolean isSynced;
    private Boolean captureLocation;
    private Boolean isFormLink;
    private String formTitle;
    private String draftStatus;
    FormShareEvent formShareEvent;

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
                    String jsonString = toJsonString(user);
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

                User user = UserUtils.getCurrentUser(getContext());
                if (user != null) {
                    HashMap uMap = new HashMap();
                    uMap.put("userId", user.getKey());
                    uMap.put("userName", user.getFirstName() + " " + user.getLastName());
                    uMap.put("avatar", user.getAvatar());
                    uMap.put("designation", user.getDesignation());
                    uMap.put("department", user.getDepartment());
                    uMap.put("identifier", user.getIdentifier());

                    String jsonString = toJsonString(uMap);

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
            AppLog.debug("checkEvaluate", "4573");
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
        String filePath = StorageUtils.getDirectoryPath("data");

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
        Gson gson = GsonWrapper.getGson();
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
        if (formSource != null && !formSource.isEmpty() && !formSource.equals(Helper.getUser(getContext()).B1())) {
            Helper.getUser(getContext(), formSource).i(new Continuation() {
                @Override
                public Object then(Task task) {
                    if (task.s() != null) {
                        setCurrentUser(FormView.this, (User) task.s());
                    }
                    return null;
                }
            });
        } else if (formSource != null && formSource.equals(Helper.getUser(getContext()).B1())) {
            currentUser2 = UserUtils.getCurrentUser(getContext());
        }
    }

    static Boolean getWorkFlow(FormView formView) {
        return formView.isWorkflowEnabled;
    }

    static void refreshForm(FormView formView) {
        formView.showCardView();
    }

    static void applyCaption(FormView formView, String caption) {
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
                getFormViewHelper().getForm(getContext(), formKey).i(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        reloadForm2(FormView.this);
                        if (!task.u() && !task.w()) {
                            HashMap formMap = (HashMap) task.s();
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
        getFormViewHelper().getFormResponse(getContext(), formKey, editedResponseKey, formSource).i(new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.s() != null) {
                    HashMap responseMap = (HashMap) task.s();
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

                        ff.c_2.getDefault().post(new FormEditingEvent(true));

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
                            User user = UserUtils.getCurrentUser(getContext());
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
                            // method falls back to saveResponseFor with the cached state.
                            FormViewHelper.getEditedResponse(getContext(), getFormKey(FormView.this), getShareMessage(FormView.this), getResponseId(FormView.this), getPickerKey(FormView.this)).i(new Continuation() {
                                @Override
                                public Object then(Task task) {
                                    if (task.s() != null) {
                                        HashMap fullResponse = (HashMap) task.s();

                                        if (fullResponse.get("responses") != null) {
                                            getFieldValues(FormView.this).put("responses", fullResponse.get("responses"));

                                            Gson gson = GsonWrapper.getGson();
                                            HashMap fieldValues = getFieldValues(FormView.this);
                                            setCurrentFormName(FormView.this, !(gson instanceof Gson) ? gson.toJson(fieldValues) : GsonInstrumentation.toJson(gson, fieldValues));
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
                                                        String formDefinition = l_2.a(callResolveRelativePath(FormView.this, getFormTitle2(FormView.this)));
                                                        String cachedUrl = l_2.a(callResolveRelativePath(FormView.this, getCachedUrl(FormView.this)));
                                                        String responseJsonValue = l_2.a(getResponseJsonValue(FormView.this));
                                                        Gson gson1 = GsonWrapper.getGson();
                                                        String divisionJson = !(gson1 instanceof Gson) ? gson1.toJson(divisionMap) : GsonInstrumentation.toJson(gson1, divisionMap);
                                                        // Every string argument is passed through l_2.a
                                                        // before it is inserted into the quoted JavaScript
                                                        // call. The two unquoted arguments are literal
                                                        // booleans.
                                                        formWebView.evaluateJavascript("javascript:updateFormDefinitionBase64('" + finalBase64User + "', '"
                                                                + formDefinition + "', '"
                                                                + cachedUrl + "', '"
                                                                + responseJsonValue + "',true,"
                                                                + isEditingSubmission(FormView.this) + ", '"
                                                                + l_2.a(base64ConfigLocation) + "', '"
                                                                + l_2.a(callResolveRelativePath(FormView.this, divisionJson)) + "')", new ValueCallback<String>() {
                                                            @Override
                                                            public void onReceiveValue(String value) {

                                                                LogInstrumentation.d("evalRes", "" + value);

                                                                // A result of null or the string "null" means the
                                                                // page function returned nothing, and the new-form
                                                                // reset is skipped.
                                                                if (value != null && !value.equalsIgnoreCase("null")) {
                                                                    if (isNewForm(FormView.this)) {
                                                                        resetFormState2(FormView.this);

                                                                    }
                                                                }

                                                                // One second after loading, the form is reloaded and
                                                                // review(false) is called. responseReady is set at
                                                                // once, without waiting for this call.
                                                                getWebView(FormView.this).postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        reloadForm2(FormView.this);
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
                                            saveResponseFor(FormView.this, getFormTitle2(FormView.this), isEditing(FormView.this),
                                                    getCachedUrl(FormView.this));
                                        }
                                    } else {
                                        LogInstrumentation.d("responseJson", "edit response failed ");
                                        saveResponseFor(FormView.this, getFormTitle2(FormView.this), isEditing(FormView.this),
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
    private void openFormResponse2(String formId, String responseId) {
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
            final BottomSheetDialog dialog = new BottomSheetDialog(getAppCompactActivity(), ThemeIds.bottomSheetTheme);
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
            builderOne.p();
        }
    }

    static String getFormTitle(FormView formView) {
        return formView.formTitle;
    }

    static void resetState(FormView formView) {
        formView.openShareActivity();
    }

    static void setCustomTitle(FormView formView, String title) {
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
                bindFormMap(cachedFormMap, userForm);
                // This is always true here, since the enclosing branch already checked it. The
                // same holds for the two checks below.
                if (cachedFormMap != null) {
                    setFormName(getContext().getString(StringIds.closeFormTitle));
                }
            } else if (fieldMap != null) {
                //setup openForm from open_form map
                bindFormMap(fieldMap, userForm);
                if (fieldMap != null) {
                    setFormName(getContext().getString(StringIds.openFormTitle));
                }
            } else if (answerMap != null) {
                //setup compliment form from complimentForm map
                bindFormMap(answerMap, userForm);
                if (answerMap != null) {
                    setFormName("Compliment");
                }
            } else if (userForm.getKey() != null && !userForm.getKey().isEmpty()) {
                // Starts a 20 s timeout before the fetch. The callback cancels it first, so the
                // timeout fires only if the fetch takes longer than that.
                setInitialTimeOut(20000);
                getFormViewHelper().getForm(getContext(), userForm.getKey()).i(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        cancelInitialTimeOut(FormView.this);
                        reloadForm2(FormView.this);
                        // A failed or cancelled fetch is reported to the caller as an archived
                        // form, and the screen is closed.
                        if (!task.u() && !task.w()) {
                            HashMap formMap = (HashMap) task.s();
                            setFormMap2(FormView.this, formMap);
                            resetFormState(FormView.this);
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
                AppLog.error("formview.txt", "formKey is null or empty");
            }


        } else {
            AppLog.error("formview.txt", "userForm obj is null");
        }
    }

}

/*
 * A task creation form, built as a RelativeLayout, that collects a name, notes, an external id, a
 * planned start, a deadline and an optional image, then creates a task nugget in Firebase and
 * opens the share screen. The camera, gallery and annotation screens are started from the host
 * activity with request codes 24, 25 and 115, and their results come back through the public
 * onActivityResult. On submit, validateAndSubmit builds one CreateTaskObject, submitTask creates
 * the nugget and uploadTaskAt adds the task. After that, either a text remark is written and
 * createNugget finishes, or the image is compressed, uploaded and attached through
 * createSharedTask2 before openShareScreen. The date parts are shared state: the update*Display
 * methods turn them into plannedStartMillis and deadlineMillis, and the time picker callbacks keep
 * the deadline after the planned start.
 */
package com.renrirel.knownuggetssdk.views.task;

import upload.UploadListener;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.ShareActivity;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.imageAnnotation.ImageAnnotationActivity;
import com.renrirel.knownuggetssdk.modelClasses.CreateTaskObject;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import app.task.TaskFbHelper;

import picker.PickerResult;

import app.theme.ColorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnClickListener itself, so bindViews can register this one object on every
 * tappable control and onClick can dispatch by view id.
 */
public class NewTaskView extends RelativeLayout implements View.OnClickListener {

    // ── Activity context ──────────────────────────────────────────────────────
    private Activity activity;

    // ── Firebase ──────────────────────────────────────────────────────────────
    private TaskFbHelper uploader = new TaskFbHelper();


    // ── Tasks ─────────────────────────────────────────────────────────────────
    private List taskObjects = new ArrayList();

    // ── Timestamps ────────────────────────────────────────────────────────────
    private OnTaskUploadListener uploadListener;
    /**
     * Starts true because the constructor fills both dates with defaults. clearPlannedStart sets
     * it false, a planned start date pick sets it true again, and validateAndSubmit refuses to
     * submit while it is false.
     */
    private boolean startDateSelected = true;

    /**
     * Follows the same rule for the deadline: clearDeadline sets it false and a deadline date pick
     * sets it true.
     */
    private boolean deadlineSelected = true;

    /**
     * Epoch milliseconds for the planned start and the deadline, rebuilt from the int date parts
     * by updatePlannedStartDisplay and updateDeadlineDisplay. These two longs, not the int parts,
     * go to createTaskNugget and into the share bundle.
     */
    private long plannedStartMillis = 0;
    private long deadlineMillis = 0;

    /**
     * Set once the nugget exists, so onBackPressed closes the screen without the discard prompt.
     * openShareScreen relies on it being set before it runs.
     */
    private boolean taskCreated = false;

    // ── Views — Header ────────────────────────────────────────────────────────

    public interface OnTaskUploadListener {
        /**
         * Callback type for a finished upload, exposed to the package only through
         * getUploadListener.
         */
        void taskUploaded(String taskViewBundle, Bundle nugget);
    }

    private Toolbar toolbar;
    /**
     * Gets the themed text color in the constructor, like uploadLabel.
     */
    private TextView progressLabel;

    // ── Views — Custom Fields ─────────────────────────────────────────────────
    private TextView fourthLabel, thirdLabel, secondLabel, firstLabel;
    /**
     * Free-text external id, sent as the last argument of createTaskNugget and as the nugget's ext
     * id. The first custom header replaces its hint.
     */
    private EditText externalIdInput;

    // ── Views — Date Fields ───────────────────────────────────────────────────
    private TextView plannedStartText, deadlineText;
    /**
     * bindViews hides the deadline clear button at start, while the planned start clear button
     * keeps its layout visibility.
     */
    private ImageView deadlineClearButton, plannedStartClearButton;

    // ── Views — Upload ────────────────────────────────────────────────────────
    private TextView uploadLabel;

    // ── Views — Fields ────────────────────────────────────────────────────────
    private EditText nameInput;
    private EditText notesInput;
    /**
     * The placeholder and the container swap visibility: a loaded thumbnail shows the container
     * and hides the placeholder, and clearImage does the reverse.
     */
    private LinearLayout thumbnailPlaceholder;
    private RelativeLayout thumbnailContainer;
    private SimpleDraweeView thumbnailView;

    // ── Image Upload State ────────────────────────────────────────────────────
    private Uri imageUri;
    /**
     * Last image picked from the gallery. handleEditResult falls back to it for the thumbnail when
     * no edit was made.
     */
    private Uri selectedImageUri;
    /**
     * File the annotation screen writes into, created just before that screen is launched in
     * handleAnnotationResult.
     */
    private File editedImageFile;
    /**
     * Target of the camera capture. openCamera creates it and hands it to the camera app through a
     * FileProvider uri.
     */
    private File cameraImageFile;
    /**
     * Set true for request codes 24 and 115, false for 25 and 112, and left unchanged for 23.
     * loadCompressedImage and deleteTempFiles read it.
     */
    private boolean fromCamera;
    /**
     * Absolute path of the camera file or the annotated file. clearImage resets it, and
     * validateAndSubmit stores it in the task object as the camera image path.
     */
    private String imagePath;

    // ── Progress Dialog ───────────────────────────────────────────────────────
    private AlertDialog progressDialog;
    private TextView progressTitle;
    private TextView progressMessage;
    /**
     * Acts as a cancel control once an image upload starts, because uploadTaskImageAt replaces its
     * click listener.
     */
    private Button uploadButton;
    /**
     * Token source for the createSharedTask2 write, created afresh in onSucceed and cancelled by
     * the upload button's cancel click.
     */
    private CancellationTokenSource uploadTask;

    // ── Nugget ────────────────────────────────────────────────────────────────
    private String nuggetKey;

    // ─────────────────────────────────────────────────────────────────────────
    //  Constructor
    // ─────────────────────────────────────────────────────────────────────────

    public NewTaskView(Context context) {
        super(context);
        // The context must be an Activity. This constructor inflates no layout and binds no views,
        // so the form methods need the two-argument constructor.
        this.activity = (Activity) context;

    }

    public NewTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (Activity) context;
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the findViewById calls in bindViews can find them.
        LayoutInflater.from(getContext()).inflate(ResourceIds2.newTaskView, this, true);
        bindViews();
        setupToolbar();

        // The order matters: initDeadline derives its date from plannedStartMillis, which
        // initPlannedStart must set first.
        initPlannedStart();
        initDeadline();

        // The custom labels arrive asynchronously, and the layout's own labels show until the read
        // completes. A null result leaves the labels unchanged.
        getTaskHeaders().continueWith(new Continuation() {

            @Override
            public Object then(Task task) {
                if (task.getResult() != null) {
                    setCustomLable((ArrayList) task.getResult());
                }
                return null;
            }

        });


        ColorUtils.setTextColorForTheme(getContext(), progressLabel);
        ColorUtils.setTextColorForTheme(getContext(), uploadLabel);

    }

    // ─────────────────────────────────────────────────────────────────────────
    // view binding
    // ─────────────────────────────────────────────────────────────────────────

    private void bindViews() {
        // Each id looked up here must exist in the inflated layout, because the lines below call
        // setVisibility and setOnClickListener on these views directly.
        toolbar = findViewById(ResourceIds.toolbar);

        progressLabel = findViewById(ResourceIds.progressLabel);
        fourthLabel = findViewById(ResourceIds.fourthLabel);
        thirdLabel = findViewById(ResourceIds.thirdLabel);
        secondLabel = findViewById(ResourceIds.secondLabel);
        firstLabel = findViewById(ResourceIds.firstLabel);

        plannedStartText = findViewById(ResourceIds.plannedStartText);
        deadlineText = findViewById(ResourceIds.deadlineText);
        externalIdInput = findViewById(ResourceIds.externalIdInput);
        uploadLabel = findViewById(ResourceIds.uploadLabel);
        nameInput = findViewById(ResourceIds.nameInput);
        notesInput = findViewById(ResourceIds.notesInput);

        thumbnailPlaceholder = findViewById(ResourceIds.thumbnailPlaceholder);
        thumbnailContainer = findViewById(ResourceIds.thumbnailContainer);
        thumbnailView = findViewById(ResourceIds.thumbnailView);

        deadlineClearButton = findViewById(ResourceIds.deadlineClearButton);
        plannedStartClearButton = findViewById(ResourceIds.plannedStartClearButton);
        // The close button is needed only as a click source, so it stays a local variable; onClick
        // matches it by id.
        ImageView closeImageButton = findViewById(ResourceIds.closeImageButton);
        deadlineClearButton.setVisibility(GONE);

        // Every click goes to onClick, which debounces for one second and dispatches by id.
        // firstLabel and secondLabel get no listener.
        thumbnailPlaceholder.setOnClickListener(this);
        closeImageButton.setOnClickListener(this);
        fourthLabel.setOnClickListener(this);
        deadlineText.setOnClickListener(this);
        thirdLabel.setOnClickListener(this);
        plannedStartText.setOnClickListener(this);
        uploadLabel.setOnClickListener(this);
        deadlineClearButton.setOnClickListener(this);
        plannedStartClearButton.setOnClickListener(this);
    }


    // ─────────────────────────────────────────────────────────────────────────
    // show toolbar
    // ─────────────────────────────────────────────────────────────────────────

    private void setupToolbar() {
        // Any failure here, including a context that is not an AppCompatActivity, is swallowed,
        // and the toolbar is then left without up navigation.
        try {
            getAppCompactActivity().setSupportActionBar(toolbar);
            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
                // The up arrow goes through onBackPressed, so it gets the same discard prompt when
                // text input is unsaved.
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
            if (getAppCompactActivity().getWindow() != null) {
                // Keeps the soft keyboard hidden when the screen opens.
                getAppCompactActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception ignored) {
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Results of the camera, gallery and annotation screens,
    // forwarded here by the host activity
    // ─────────────────────────────────────────────────────────────────────────
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatch is by request code alone; each handler checks resultCode and data itself.
        // fromCamera is set before the handler runs because the later compression step reads it.
        switch (requestCode) {
            case 24:          // camera capture
                fromCamera = true;
                handleAnnotationResult(resultCode, data);
                break;
            case 112:
                fromCamera = false;
                handleEditResult(resultCode, data);
                break;
            case 23:
                // fromCamera is not changed for this code, so it keeps whatever the previous
                // result set.
                handleImagesPicked(data);
                break;
            case 25:          // gallery pick
                fromCamera = false;
                handleGalleryResult(resultCode, data);
                break;
            case 115:         // image annotation
                fromCamera = true;
                handleCameraResult(resultCode, data);
                break;
        }
    }

    /**
     * Handles request 24, which follows openCamera. On success it registers the capture with the
     * media scanner, creates a fresh edit file and opens ImageAnnotationActivity with both paths;
     * that result returns as request 115. On a cancelled capture nothing changes, so imageUri and
     * imagePath still name the file openCamera created.
     */
    private void handleAnnotationResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && cameraImageFile != null) {
            scanMediaFile(cameraImageFile);
            Intent intent = new Intent(getContext(), ImageAnnotationActivity.class);
            intent.putExtra("image_path", Uri.fromFile(cameraImageFile).getPath());
            editedImageFile = FileUtils.createEditImageFile(getContext(), "New Task");
            intent.putExtra("edited_image_path", Uri.fromFile(editedImageFile).getPath());
            activity.startActivityForResult(intent, 115);
        }
    }

    /**
     * Handles request 112. In every branch imageUri ends up naming editedImageFile, and only the
     * thumbnail differs: it shows the edited file when is_edited is true and selectedImageUri
     * otherwise. A result other than OK with no selected image changes nothing.
     */
    private void handleEditResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getBooleanExtra("is_edited", false)) {
                    setImageThumbnail(Uri.fromFile(editedImageFile));
                    imageUri = Uri.fromFile(editedImageFile);
                } else {
                    setImageThumbnail(selectedImageUri);
                    imageUri = Uri.fromFile(editedImageFile);
                }
            }
        } else if (selectedImageUri != null) {
            setImageThumbnail(selectedImageUri);
            imageUri = Uri.fromFile(editedImageFile);
        }
    }

    /**
     * Handles the gallery pick, request 25. A uri in getData wins over clip data, and from clip
     * data only the first item is used. If neither is present, the thumbnail is loaded from the
     * previous imageUri, which is ignored when it is null.
     */
    private void handleGalleryResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                if (data.getData() != null) {
                    selectedImageUri = data.getData();
                    imageUri = selectedImageUri;
                } else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    selectedImageUri = data.getClipData().getItemAt(0).getUri();
                    imageUri = selectedImageUri;
                }
                setImageThumbnail(imageUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles request 115, the annotation result. With OK and is_edited true the annotated file is
     * used; otherwise the raw capture is used, and a result other than OK also falls back to the
     * raw capture. OK with null data returns and changes nothing. Only imagePath changes here;
     * imageUri keeps the FileProvider uri from openCamera.
     */
    private void handleCameraResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            if (data.getBooleanExtra("is_edited", false)) {
                scanMediaFile(editedImageFile);
                setImageThumbnail(Uri.fromFile(editedImageFile));
                imagePath = editedImageFile.getPath();
            } else {
                scanMediaFile(cameraImageFile);
                setImageThumbnail(Uri.fromFile(cameraImageFile));
                imagePath = cameraImageFile.getPath();
            }
        } else {
            scanMediaFile(cameraImageFile);
            setImageThumbnail(Uri.fromFile(cameraImageFile));
            imagePath = cameraImageFile.getPath();
        }
    }

    /**
     * Only the first uri from PickerResult is used. A null or empty list changes nothing, and any
     * exception is only printed.
     */
    private void handleImagesPicked(Intent data) {
        if (data != null) {
            try {
                List<Uri> returnedPhotos = PickerResult.getUris(data);
                if (returnedPhotos != null && !returnedPhotos.isEmpty()) {
                    setImageThumbnail(returnedPhotos.get(0));
                    imageUri = returnedPhotos.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the file with the media scanner so gallery apps can list it. No mime type and no
     * completion callback are passed.
     */
    private void scanMediaFile(File mediaFile) {
        if (mediaFile != null) {
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{mediaFile.getAbsolutePath()}, null, null);
        } else {
            LogHelper.logError("CreateTasksView", "scanFile() failed because file is null");
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // open date picker
    // ─────────────────────────────────────────────────────────────────────────

    private void showDatePicker(boolean isPlannedStart) {
        // A date pick only stores year, month and day and marks the field as chosen; the millis
        // and the display change only when showTimePicker accepts a time. If the time dialog is
        // dismissed, the int parts hold the new date while the display and the millis keep the old
        // one.
        try {
            totalDurationView.DatePickerDialog dialog = totalDurationView.DatePickerDialog.newInstance();
            dialog.setDatePickedListener(new totalDurationView.DatePickerDialog.DatePickedListener() {
                @Override
                public void onDatePicked(DatePicker datePicker, int mYear, int mMonth, int mDay) {
                    if (isPlannedStart) {
                        startDateSelected = true;
                        plannedStartYear = mYear;
                        plannedStartMonth = mMonth;
                        plannedStartDay = mDay;
                        showTimePicker(true);
                    } else {
                        deadlineSelected = true;
                        deadlineYear = mYear;
                        deadlineMonth = mMonth;
                        deadlineDay = mDay;
                        showTimePicker(false);
                    }
                }
            });
            // Needs an AppCompatActivity host for its fragment manager. Any failure here shows a
            // toast instead.
            dialog.show(getAppCompactActivity().getSupportFragmentManager(), "DatePickerFragment");
        } catch (Exception e) {
            showToast("Couldn't open date picker");
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // open deadline date
    // ─────────────────────────────────────────────────────────────────────────

    private void pickDeadline() {
        showDatePicker(false);
    }

    private void pickPlannedStart() {
        showDatePicker(true);
    }

    /**
     * Resets the date parts to 0 and restores the hint text and color, but keeps deadlineMillis,
     * the hour and the minute. deadlineYear 0 then makes getEndDate return 0.
     */
    private void clearDeadline() {
        deadlineSelected = false;
        deadlineClearButton.setVisibility(GONE);
        deadlineText.setText(ResourceIds3.deadlineHint);
        deadlineText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.colorUpperD));
        deadlineYear = 0;
        deadlineMonth = 0;
        deadlineDay = 0;
    }

    /**
     * Clears the planned start the same way clearDeadline clears the deadline; plannedStartMillis
     * is not reset.
     */
    private void clearPlannedStart() {
        startDateSelected = false;
        plannedStartClearButton.setVisibility(GONE);
        plannedStartText.setText(ResourceIds3.plannedStartHint);
        plannedStartText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.colorUpperD));

        plannedStartYear = 0;
        plannedStartMonth = 0;
        plannedStartDay = 0;

    }

    /**
     * Drops only the uri and the path. The files on disk, selectedImageUri, editedImageFile and
     * cameraImageFile remain until deleteTempFiles runs.
     */
    private void clearImage() {
        thumbnailPlaceholder.setVisibility(VISIBLE);
        thumbnailContainer.setVisibility(GONE);
        imageUri = null;
        imagePath = null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // validateAndSubmit
    // ─────────────────────────────────────────────────────────────────────────

    private void validateAndSubmit() {
        // Both tests check the same trimmed text for emptiness, so a name made only of spaces is
        // rejected.
        if (nameInput.getText().toString().trim().equals("") || nameInput.getText().toString().trim().isEmpty()) {
            showErrorDialog(ResourceIds3.nameRequiredTitle, ResourceIds3.nameRequiredMessage);
            return;
        }
        // The messages name each field by its current label, which may be a custom header set by
        // setCustomLable.
        if (!startDateSelected) {
            showMessageDialog("Field Required", "Please select " + thirdLabel.getText().toString());
            return;
        }
        if (!deadlineSelected) {
            showMessageDialog("Field Required", "Please select " + fourthLabel.getText().toString());
            return;
        }

        // The description is trimmed here, so notes made only of spaces count as empty in
        // uploadTaskAt's branches.
        CreateTaskObject taskObject = new CreateTaskObject();
        taskObject.setTaskDescription(notesInput.getText().toString().trim());
        taskObject.setUri(imageUri);
        taskObject.setCameraImagePath(imagePath);
        // The upload path only reads index 0, so the list holds just the entry of this submit.
        taskObjects.clear();
        taskObjects.add(taskObject);
        submitTask();
    }


    // ─────────────────────────────────────────────────────────────────────────
    // createNugget
    // ─────────────────────────────────────────────────────────────────────────

    private void createNugget() {
        // Runs on the text-only path. It shows a reward toast for a nugget built from the key and
        // two fixed type strings, then marks the task created and opens the share screen. The
        // reward's OK callback is empty, and the screen change does not wait for it.
        Nugget nuggetObj = new Nugget();
        nuggetObj.setKey(nuggetKey);
        nuggetObj.setClassificationType("tasklist");
        nuggetObj.setType("tasklist_shared");
        GamificationNotifier.showGamificationReward(getContext(), nuggetObj, "toast", getContext().getString(ResourceIds3.taskRewardLabel), "created", new GamificationNotifier.OkCallback() {
                    @Override
                    public void onOkClicked() {
                    }
                }
        );

        // Must come before openShareScreen, whose first step, onBackPressed, would otherwise show
        // the discard prompt.
        taskCreated = true;
        openShareScreen();
    }

    /**
     * Returns 0 when deadlineYear is 0, as after clearDeadline. Otherwise it returns
     * deadlineMillis, because setting and reading back the same millis through Calendar leaves the
     * value unchanged.
     */
    private long getEndDate() {
        if (deadlineYear == 0) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(deadlineMillis);
        return cal.getTimeInMillis();
    }

    private long getPlannedStartDate() {
        // This also tests deadlineYear, so clearing the deadline makes it return 0 as well.
        // Otherwise it returns plannedStartMillis as it is.
        if (deadlineYear == 0) {

            return 0;
        }
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(plannedStartMillis);
        return cal.getTimeInMillis();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // fetch custom field labels
    // ─────────────────────────────────────────────────────────────────────────
    private Task getTaskHeaders() {
        final DatabaseReference headersRef;
        final TaskCompletionSource taskSource = new TaskCompletionSource();

        // Reads config/tasks/uploadTemplateHeaders for the user's organization under the client
        // org reference, and wraps the single answer in a Bolts task.
        String org = DataUtils.getOrganization(getContext());

        headersRef = Helper.clientOrgRef(getContext()).child(org).child("config").child("tasks").child("uploadTemplateHeaders");
        // keepSynced asks the Firebase client to keep this node up to date locally, even while no
        // listener is attached.
        headersRef.keepSynced(true);

        headersRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // Removing the listener on the first callback turns this into a single read, so
                // setResult runs only once.
                headersRef.removeEventListener(this);
                if (dataSnapshot.getValue() != null) {
                    // Firebase delivers a JSON array as a List. Any other value type, such as a
                    // map or a single string, yields an empty list, as does a missing node.
                    if (dataSnapshot.getValue() instanceof ArrayList) {
                        taskSource.setResult((ArrayList) dataSnapshot.getValue());
                    } else {
                        taskSource.setResult(new ArrayList<String>());
                    }
                } else {
                    taskSource.setResult(new ArrayList<String>());
                }
            }

            // On cancellation the task never completes, so the constructor's continuation never
            // runs and the layout's labels stay.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });

        return taskSource.getTask();
    }

// ─────────────────────────────────────────────────────────────────────────
// show deadline
// ─────────────────────────────────────────────────────────────────────────

    private int deadlineYear;
    /**
     * Date parts of the deadline, in Calendar terms: the month is zero-based and the hour runs 0
     * to 23. A deadlineYear of 0 marks a cleared deadline.
     */
    private int deadlineMonth;
    private int deadlineDay;
    private int deadlineHour;
    private int deadlineMinute;

    /**
     * Date parts of the planned start. initPlannedStart fills them with the current time, with the
     * minute rounded up to a multiple of five.
     */
    private int plannedStartYear;
    private int plannedStartMonth;
    private int plannedStartDay;
    private int plannedStartHour;
    private int plannedStartMinute;


    /**
     * Builds the deadline on today's Calendar with these five fields overwritten, so the seconds
     * and milliseconds are those of the current moment. The default lenient Calendar normalizes
     * overflow: day 32 of month 0 becomes 1 February, and minute 60 becomes minute 0 of the next
     * hour. deadlineMillis is written even when deadlineText is null.
     */
    private void updateDeadlineDisplay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, deadlineYear);
        cal.set(Calendar.MONTH, deadlineMonth);
        cal.set(Calendar.DAY_OF_MONTH, deadlineDay);
        cal.set(Calendar.HOUR_OF_DAY, deadlineHour);
        cal.set(Calendar.MINUTE, deadlineMinute);
        deadlineMillis = cal.getTimeInMillis();

        if (deadlineText != null) {
            String displayText = "";
            try {
                // Uses a twelve-hour pattern with an am/pm marker, so 14:05 shows as 02:05 PM. If
                // formatting fails, the field is left blank.
                displayText = DateFormat.format("dd MMM yyyy, hh:mm a", cal.getTimeInMillis()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deadlineText.setText(displayText);
            // Switching to the filled color undoes the hint color set by clearDeadline.
            deadlineText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.colorH0));
        }
    }

    /**
     * Builds the planned start the same way updateDeadlineDisplay builds the deadline, overwriting
     * plannedStartMillis.
     */
    private void updatePlannedStartDisplay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, plannedStartYear);
        cal.set(Calendar.MONTH, plannedStartMonth);
        cal.set(Calendar.DAY_OF_MONTH, plannedStartDay);
        cal.set(Calendar.HOUR_OF_DAY, plannedStartHour);
        cal.set(Calendar.MINUTE, plannedStartMinute);
        plannedStartMillis = cal.getTimeInMillis();

        if (plannedStartText != null) {
            String displayText = "";
            try {
                displayText = DateFormat.format("dd MMM yyyy, hh:mm a", cal.getTimeInMillis()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            plannedStartText.setText(displayText);
            plannedStartText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.colorH0));
        }
    }

    /**
     * Maps the first four headers onto the four labels in order, and the first two also set hints
     * on the external id input and the name input. Extra entries are ignored, and missing ones
     * leave the layout's text. For the list Ref, Title, firstLabel shows Ref with the hint "Enter
     * Ref (optional)" and secondLabel shows Title.
     */
    private void setCustomLable(ArrayList<String> customeTags) {

        if (customeTags.size() > 0) {
            for (int i = 0; i < customeTags.size(); i++) {
                if (i == 0) {
                    firstLabel.setText(customeTags.get(i));
                    externalIdInput.setHint("Enter " + customeTags.get(i) + " (optional)");
                } else if (i == 1) {
                    secondLabel.setText(customeTags.get(i));
                    nameInput.setHint("Enter " + customeTags.get(i) + " (optional)");
                } else if (i == 2) {
                    thirdLabel.setText(customeTags.get(i));

                } else if (i == 3) {
                    fourthLabel.setText(customeTags.get(i));
                }


            }

        }


    }


    /**
     * Throws ClassCastException when the context is not an AppCompatActivity. setupToolbar
     * swallows it, and showDatePicker turns it into a toast.
     */
    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }


    // ─────────────────────────────────────────────────────────────────────────
    // show time date picker
    // ─────────────────────────────────────────────────────────────────────────

    private void showTimePicker(final boolean isPlannedStart) {
        try {
            // The dialog opens at the current time for the planned start, and at the planned start
            // plus five minutes for the deadline. For example, minute 58 plus 5 is 63, which the
            // lenient Calendar turns into minute 3 of the next hour.
            final Calendar cal = Calendar.getInstance();
            if (isPlannedStart) {
                cal.setTimeInMillis(System.currentTimeMillis());
            } else {
                cal.set(plannedStartYear, plannedStartMonth, plannedStartDay,
                        plannedStartHour, plannedStartMinute + 5);
            }

            TimePickerDialog picker = new TimePickerDialog(getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            if (isPlannedStart) {
                                Calendar selected = Calendar.getInstance();
                                Calendar now = Calendar.getInstance();
                                selected.set(plannedStartYear, plannedStartMonth, plannedStartDay, hour, minute);
                                // The check uses the exact picked minute, before rounding, against
                                // the current moment.
                                if (selected.getTimeInMillis() < now.getTimeInMillis()) {
                                    showToast(getContext().getString(ResourceIds3.invalidTime));
                                    return;
                                }
                                plannedStartHour = hour;
                                // Rounds up to a multiple of five: 7 gives ceil(1.4) × 5 = 10, 10
                                // stays 10, and 58 gives 60, which updatePlannedStartDisplay rolls
                                // into the next hour.
                                plannedStartMinute = (int) (Math.ceil(minute / 5.0) * 5);
                                selected.set(Calendar.MINUTE, plannedStartMinute);
                                // updatePlannedStartDisplay overwrites this value again,
                                // rebuilding it from the fields with the current seconds.
                                plannedStartMillis = selected.getTimeInMillis();
                                updatePlannedStartDisplay();
                                // Keeps the deadline after the start: if the new start reaches or
                                // passes the deadline, the deadline is reset to 23:55 on the day
                                // after the start.
                                if (deadlineMillis <= plannedStartMillis) initDeadline();
                            } else {

                                Calendar selected = Calendar.getInstance();
                                selected.set(deadlineYear, deadlineMonth, deadlineDay, hour, minute);
                                // The deadline must be strictly after the planned start. The test
                                // uses the unrounded minute, and the deadline is rounded up the
                                // same way below.
                                if (plannedStartMillis >= selected.getTimeInMillis()) {

                                    showToast(getContext().getString(ResourceIds3.invalidTime));
                                    return;
                                }
                                deadlineHour = hour;
                                deadlineMinute = (int) (Math.ceil(minute / 5.0) * 5);
                                selected.set(Calendar.MINUTE, deadlineMinute);
                                deadlineMillis = selected.getTimeInMillis();
                                updateDeadlineDisplay();
                            }
                        }
                    },
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
            picker.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from the current time with the minute rounded up to five: at 14:23 the fields become
     * 14:25, and at 14:58 the minute is 60, which displays as 15:00. plannedStartMillis holds the
     * unrounded time only until updatePlannedStartDisplay replaces it.
     */
    private void initPlannedStart() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        plannedStartDay = cal.get(Calendar.DAY_OF_MONTH);
        plannedStartMonth = cal.get(Calendar.MONTH);
        plannedStartYear = cal.get(Calendar.YEAR);
        plannedStartHour = cal.get(Calendar.HOUR_OF_DAY);
        plannedStartMinute = (int) (Math.ceil(cal.get(Calendar.MINUTE) / 5.0) * 5);
        plannedStartMillis = cal.getTimeInMillis();

        updatePlannedStartDisplay();
    }


    /**
     * Derives the deadline from plannedStartMillis as 23:55 on the following day, since ceil(50 /
     * 5) × 5 + 5 = 55. For a start on the 31st, day 32 is stored and updateDeadlineDisplay rolls
     * it to the 1st of the next month; for a start on 31 December, the rollover reaches January of
     * the next year. The millis set at the end are for the start day and are replaced by
     * updateDeadlineDisplay.
     */
    private void initDeadline() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(plannedStartMillis);

        deadlineDay = cal.get(Calendar.DAY_OF_MONTH) + 1;
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 50);
        deadlineMonth = cal.get(Calendar.MONTH);
        deadlineYear = cal.get(Calendar.YEAR);
        deadlineHour = cal.get(Calendar.HOUR_OF_DAY);
        deadlineMinute = (int) (Math.ceil(cal.get(Calendar.MINUTE) / 5.0) * 5) + 5;
        cal.set(Calendar.MINUTE, deadlineMinute);

        deadlineMillis = cal.getTimeInMillis();
        updateDeadlineDisplay();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // upload image helper
    // ─────────────────────────────────────────────────────────────────────────

    private void checkPermissionsAndPick() {
        dismissKeyboard();
        // Camera and storage permission are both required, even for a gallery pick. When both are
        // missing, one combined dialog asks for both; otherwise a dialog names the one that is
        // missing. The picker opens only when both are granted.
        if (!PermissionDialogHelper.checkCameraPermission(getContext())
                && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true).setStoragePermission(true).build();
            permissionDialogHelper.showPermissionAlertDialog(getContext(),
                    getContext().getString(ResourceIds3.cameraAndStoragePermission));
            return;
        }
        if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
            PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true).build();
            permissionDialogHelper.showPermissionAlertDialog(getContext(),
                    getContext().getString(ResourceIds3.cameraPermission));
            return;
        }
        if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
            PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper.Builder(getContext())
                    .setStoragePermission(true).build();
            permissionDialogHelper.showPermissionAlertDialog(getContext(),
                    getContext().getString(ResourceIds3.storagePermission));
            return;
        }
        showImagePicker();
    }

    private void showImagePicker() {
        // Item positions follow the imagePickerOptions string array: position 0 opens the camera,
        // 1 opens a chooser for any image type that returns as request 25, and any other position
        // does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(getContext().getResources().getStringArray(LayoutIds.imagePickerOptions),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openCamera();
                                break;
                            case 1:
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                activity.startActivityForResult(
                                        Intent.createChooser(intent, "Select Image"), 25);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Does nothing at all when no app can handle the capture intent.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            cameraImageFile = FileUtils.createImageFile(getContext(), "New Task");
            if (cameraImageFile != null) {
                imagePath = cameraImageFile.getAbsolutePath();
                // The content uri uses the package name plus ".provider" as its authority. Passed
                // as EXTRA_OUTPUT with a write grant, it makes the camera app write the full image
                // into cameraImageFile; the result returns as request 24.
                imageUri = FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext().getPackageName() + ".provider", cameraImageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, 24);
            } else {
                showToast(getContext().getString(ResourceIds3.cameraFileError));
            }
        }
    }

    /**
     * A null uri leaves the view unchanged. The image is loaded resized to 1024 by 720, and load
     * errors are only printed.
     */
    private void setImageThumbnail(Uri uri) {
        if (uri != null) {
            thumbnailContainer.setVisibility(VISIBLE);
            thumbnailPlaceholder.setVisibility(GONE);
            try {
                ImageLoaderUtils.loadUriResized(thumbnailView, uri, 1024, 720);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void submitTask() {
        String name = nameInput.getText().toString().trim();
        String notes = notesInput.getText().toString().trim();
        // First of the chained Firebase steps. It creates the task nugget from the name, notes,
        // deadline, planned start and external id, stores the returned key in nuggetKey and
        // continues with uploadTaskAt(0). A cancelled or faulted call shows the failure dialog and
        // goes no further.
        TaskFbHelper.createTaskNugget(getContext(), name, notes, "tasks", false, new ArrayList<>(),
                deadlineMillis, plannedStartMillis, externalIdInput.getText().toString().trim())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (task.isCancelled() || task.isFaulted()) {
                            dismissProgressDialog();
                            showMessageDialog(getContext().getString(ResourceIds3.taskCreateFailedTitle), getContext().getString(ResourceIds3.taskCreateFailedMessage));
                        } else {
                            nuggetKey = (String) task.getResult();
                            uploadTaskAt(0);
                        }
                        return null;
                    }
                });
    }

    /**
     * Adds the task, named by the name input, to nugget nuggetKey. A fault, a cancellation or any
     * result other than Boolean.TRUE deletes the nugget and reports failure. Otherwise the task
     * object at index picks the next step: any image goes to uploadTaskImageAt whatever the
     * description, and with no image the description is written as a remark, skipped when empty,
     * and createTask finishes at once.
     */
    private void uploadTaskAt(final int index) {
        final Nugget nugget = new Nugget();
        nugget.setKey(nuggetKey);
        TaskFbHelper.addTaskToNugget(getContext(), nuggetKey, nameInput.getText().toString().trim(),
                null, index).continueWith(new Continuation() {
                                   @Override
                                   public Object then(Task task) throws Exception {
                                       if (task.isFaulted() || task.isCancelled() || !Boolean.TRUE.equals(task.getResult())) {
                                           dismissProgressDialog();
                                           // The half-made nugget is removed and the failure is
                                           // reported to the user.
                                           if (uploader != null) {
                                               uploader.deleteNugget(getContext(), nuggetKey);
                                           }
                                           showMessageDialog(getContext().getString(ResourceIds3.taskCreateFailedTitle), getContext().getString(ResourceIds3.taskCreateFailedMessage));
                                       } else {
                                           if (!((CreateTaskObject) taskObjects.get(index)).getTaskDescription().isEmpty()
                                                   && ((CreateTaskObject) taskObjects.get(index)).getUri() != null) {
                                               uploadTaskImageAt(nugget, index);
                                           } else if (!((CreateTaskObject) taskObjects.get(index)).getTaskDescription().isEmpty()
                                                   && ((CreateTaskObject) taskObjects.get(index)).getUri() == null) {
                                               uploadTaskTextAt(null,
                                                       ((CreateTaskObject) taskObjects.get(index)).getTaskDescription(), nugget, index);
                                               // The remark is written without waiting for a
                                               // result, so the share screen opens right after it.
                                               dismissProgressDialog();
                                               createTask();
                                           } else if (((CreateTaskObject) taskObjects.get(index)).getTaskDescription().isEmpty()
                                                   && ((CreateTaskObject) taskObjects.get(index)).getUri() != null) {
                                               uploadTaskImageAt(nugget, index);
                                           } else {
                                               dismissProgressDialog();
                                               uploadTaskTextAt(null,
                                                       ((CreateTaskObject) taskObjects.get(index)).getTaskDescription(), nugget, index);
                                               createTask();
                                           }
                                       }
                                       return null;
                                   }
                               }
        );
    }

    /**
     * Text that is empty or made only of spaces writes nothing. The calls in this class pass null
     * as messageKey, so only the remark is written and uploadAttachment does not run.
     */
    private void uploadTaskTextAt(String messageKey, String text, Nugget nugget, int index) {
        if (!text.trim().isEmpty()) {
            TaskFbHelper.addSharedTaskRemarkWithoutInternet(getContext(), nugget, index, messageKey, text);
            if (messageKey != null) {
                uploadAttachment(messageKey, nugget, index);
            }
        }
    }

    /**
     * Updates the shared task's progress entry for messageKey through TaskFbHelper.
     */
    private void uploadAttachment(String messageKey, final Nugget nugget, int index) {
        TaskFbHelper.updateSharedTaskProgressWithoutInternet(getContext(), nugget, index, messageKey);
    }

    /**
     * Compresses the image of task object 0, stores the bytes on the object at index and starts
     * the storage upload with progressListener attached. On success, createSharedTask2 writes the
     * task entry with the stored path. Nothing is uploaded when the uri is null or the compressed
     * bytes are empty, and a failed compression only shows a toast.
     */
    private void uploadTaskImageAt(final Nugget nugget, final int index) {
        UploadListener progressListener = new UploadListener() {

            public void onCancelled() {
            }

            @Override
            public void onFailed(Exception exception, UploadTask task) {
                dismissProgressDialog();
                // The failure text depends on whether Wi-Fi or mobile data is up. After the
                // dialog, the storage task is cancelled and the nugget deleted.
                if (!NetworkUtils.isOnWifiOrMobile(getContext())) {
                    dismissProgressDialog();
                    showMessageDialog(getContext().getString(ResourceIds3.noInternetTitle), getContext().getString(ResourceIds3.noInternetMessage) + getContext().getString(ResourceIds3.noInternetHint));
                } else {
                    showMessageDialog(getContext().getString(ResourceIds3.uploadFailedTitle), getContext().getString(ResourceIds3.uploadFailedMessage));
                }
                if (task != null) {
                    task.cancel();
                }
                if (uploader != null) {
                    uploader.deleteNugget(getContext(), nugget.getKey());
                }
            }

            @Override
            public void onPaused(UploadTask.TaskSnapshot snap) {
                // A paused upload is reported as failed. Unlike onFailed, it keeps the nugget and
                // does not cancel the storage task.
                dismissProgressDialog();
                showMessageDialog(getContext().getString(ResourceIds3.uploadFailedTitle), getContext().getString(ResourceIds3.uploadFailedMessage));
            }

            @Override
            public void onProgress(double progress) {
                setProgressTextInDialog(progress);
            }

            @Override
            public void onSucceed(String path) {
                dismissProgressDialog();
                if (uploader != null) {
                    // A fresh token source is created for each success, so the upload button's
                    // cancel click cancels the current one.
                    uploadTask = new CancellationTokenSource();
                    uploader.createSharedTask2(getContext(), nugget, index, null,
                            ((CreateTaskObject) taskObjects.get(index)).getTaskDescription(), path, uploadTask.getToken())
                            .continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) {
                                    if (task.isCancelled()) {
                                        // On cancellation, the task's result is treated as the
                                        // DatabaseReference to remove.
                                        uploader.removeReference((DatabaseReference) task.getResult());
                                        showMessageDialog(getContext().getString(ResourceIds3.uploadFailedTitle), getContext().getString(ResourceIds3.uploadFailedMessage));
                                    } else if (task.isFaulted()) {
                                        showMessageDialog(getContext().getString(ResourceIds3.uploadFailedTitle), getContext().getString(ResourceIds3.uploadFailedMessage));
                                    } else {
                                        dismissProgressDialog();
                                        taskCreated = true;
                                        openShareScreen();
                                    }
                                    // Runs after every outcome of createSharedTask2, so the
                                    // temporary files are deleted even when the write failed.
                                    deleteTempFiles();
                                    return null;
                                }
                            });
                }
            }
        };

        // uploadTaskAt is only called with 0 in this class, so index and 0 name the same task
        // object.
        if (((CreateTaskObject) taskObjects.get(0)).getUri() != null) {
            TaskFbHelper.loadCompressedImage(getContext(),
                    ((CreateTaskObject) taskObjects.get(0)).getUri(), fromCamera,
                    ((CreateTaskObject) taskObjects.get(0)).getCameraImagePath())
                    .continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            if (task.isCancelled() || task.isFaulted()) {
                                dismissProgressDialog();
                                showToast(getContext().getString(ResourceIds3.imageLoadFailed));
                            } else if (((byte[]) task.getResult()).length > 0 && uploader != null) {
                                ((CreateTaskObject) taskObjects.get(index)).setTaskImage((byte[]) task.getResult());
                                showProgressViews();
                                uploader.setListener(progressListener);
                                final UploadTask storageTask = uploader.uploadSharedTaskImage(getContext(), nugget,
                                        ((CreateTaskObject) taskObjects.get(index)).getTaskImage());
                                if (uploadButton != null) {
                                    // Rebinds the upload button as a cancel control. It deletes
                                    // the nugget, cancels the current write token if there is one
                                    // and cancels the storage task, then shows a failure text
                                    // chosen by connectivity.
                                    uploadButton.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (uploader != null) {
                                                uploader.deleteNugget(getContext(), nugget.getKey());
                                            }
                                            if (uploadTask != null) {
                                                uploadTask.cancel();
                                            }
                                            if (storageTask != null) {
                                                storageTask.cancel();
                                            }
                                            dismissProgressDialog();
                                            if (!NetworkUtils.isOnWifiOrMobile(getContext())) {
                                                dismissProgressDialog();
                                                showMessageDialog(getContext().getString(ResourceIds3.noInternetTitle), getContext().getString(ResourceIds3.noInternetMessage) + getContext().getString(ResourceIds3.noInternetHint));
                                            } else {
                                                showMessageDialog(getContext().getString(ResourceIds3.uploadFailedTitle), getContext().getString(ResourceIds3.uploadFailedMessage));
                                            }
                                        }
                                    });
                                }
                            }
                            return null;
                        }
                    });
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Open share screen
    // ─────────────────────────────────────────────────────────────────────────

    private void openShareScreen() {
        // onBackPressed runs first. With taskCreated already true, it finishes the host activity
        // without the discard prompt, and the share screen is then started from the same context
        // with the nugget id, the user id and the task view bundle.
        onBackPressed();
        Intent shareIntent = new Intent(getContext(), ShareActivity.class);
        shareIntent.putExtra("nuggetId", nuggetKey);
        shareIntent.putExtra("authorId", Helper.getUserUid());
        shareIntent.putExtra("classificationType", "tasks");
        shareIntent.putExtra("toolbar_title", "task");
        shareIntent.putExtra("isFromTask", true);
        shareIntent.putExtra("taskViewBundle", getTaskViewBundle());
        shareIntent.putExtra("isIssueCreate", true);
        getContext().startActivity(shareIntent);
    }


    /**
     * Builds a Nugget snapshot from the form for the share screen instead of reading the nugget
     * back from Firebase. createdAt is the current time, and the author name joins the first and
     * last names with one space. The user is read twice: once for the name and once for the author
     * entry.
     */
    private Bundle getTaskViewBundle() {
        Bundle nuggetActivityBundle = new Bundle();
        User loggedInUser = DataUtils.getUser(getContext());
        Nugget nugget = new Nugget();
        nugget.setKey(nuggetKey);
        nugget.setCreatedAt(new Date().getTime());
        nugget.setName(nameInput.getText().toString().trim());
        nugget.setPlannedStartDate(plannedStartMillis);
        nugget.setClassificationType("tasks");
        nugget.setDeadline(deadlineMillis);
        nugget.setExtId(externalIdInput.getText().toString().trim());
        nugget.setNotes(notesInput.getText().toString().trim());
        nugget.setAuthorName(loggedInUser.getFirstName() + " " + loggedInUser.getLastName());

        nuggetActivityBundle.putSerializable("nugget", nugget);
        nuggetActivityBundle.putSerializable("author", DataUtils.getUser(getContext()));
        nuggetActivityBundle.putBoolean("isFromFeed", false);
        nuggetActivityBundle.putString("classificationType", "tasks");
        return nuggetActivityBundle;
    }

    /**
     * Both text-only branches of uploadTaskAt finish through here.
     */
    private void createTask() {
        createNugget();
    }

    /**
     * Each view is null-checked, so with no dialog views set these calls do nothing.
     */
    private void showProgressViews() {
        if (progressTitle != null) progressTitle.setVisibility(VISIBLE);
        if (uploadButton != null) uploadButton.setVisibility(VISIBLE);
    }


    /**
     * For example, progress 42.6 rounds to 43 and shows as the uploading message followed by "
     * 43%...". Math.round of a double returns a long, which %d accepts.
     */
    private void setProgressTextInDialog(final double progress) {
        if (progressTitle != null) progressTitle.setText(ResourceIds3.uploadingTitle);
        if (progressMessage != null) {
            progressMessage.setText(String.format("%s %d%%...",
                    getContext().getString(ResourceIds3.uploadingMessage), Math.round(progress)));
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Deletes the chosen image, the camera file and the edited file. The chosen image is deleted
     * only when it came from the camera.
     */
    private void deleteTempFiles() {
        if (imageUri != null && fromCamera) FileUtils.deleteFileFromUri(getContext(), imageUri);
        if (imagePath != null) FileUtils.deleteFileFromUri(getContext(), Uri.parse(imagePath));
        if (editedImageFile != null)
            FileUtils.deleteFileFromUri(getContext(), Uri.fromFile(editedImageFile));
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it, and OK does nothing else.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(ResourceIds3.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private void dismissKeyboard() {
        if (activity != null) Config.dismissKeyboard(activity);
    }

    /**
     * Shows the dialog before setting its message text.
     */
    private void setProgressMessage(String message) {
        if (progressDialog != null) progressDialog.show();
        if (progressMessage != null) progressMessage.setText(message);
    }

    /**
     * Only the three text inputs count; a chosen image or changed dates alone do not trigger the
     * discard prompt.
     */
    private boolean hasUnsavedInput() {
        return !nameInput.getText().toString().trim().isEmpty()
                || !externalIdInput.getText().toString().trim().isEmpty()
                || !notesInput.getText().toString().trim().isEmpty();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Error dialog
    // ─────────────────────────────────────────────────────────────────────────

    private void showErrorDialog(int titleRes, int messageRes) {
        try {
            // The dialog is skipped while the activity is finishing. Any exception, including one
            // from a context that is not an Activity, is swallowed, and both dialog buttons do
            // nothing.
            if (!((Activity) getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(
                        getContext(),
                        ResourceIds3.ok,
                        ResourceIds3.cancel,
                        titleRes,
                        messageRes,
                        false,
                        false,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                            }

                            @Override
                            public void onCancelClicked() {
                            }
                        });
            }
        } catch (Exception ignored) {
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Back and click handling
    // ─────────────────────────────────────────────────────────────────────────

    public void onBackPressed() {
        // The discard prompt appears only when there is unsaved text and no task has been created.
        // Confirming finishes the activity, and cancelling keeps the form. If showing the prompt
        // throws, the exception is swallowed and the screen stays open.
        if (hasUnsavedInput() && !taskCreated) {
            try {
                AlertDialogHelper.showDiscardDialog(getContext(),
                        ResourceIds3.discardTitle, ResourceIds3.discardMessage,
                        ResourceIds3.discardConfirm, ResourceIds3.discardCancel,
                        true, true,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                getAppCompactActivity().finish();
                            }

                            @Override
                            public void onCancelClicked() {
                            }
                        });
            } catch (Exception ignored) {
            }
        } else {
            getAppCompactActivity().finish();
        }
    }

    /**
     * Time of the last accepted click on the elapsedRealtime clock, used by the debounce in
     * onClick.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View view) {
        // Clicks less than 1000 ms after the last accepted one are dropped and do not reset the
        // timer. After a click accepted at 5000, a click at 5600 is ignored and one at 6000 is
        // accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
        lastClickTime = SystemClock.elapsedRealtime();

        if (view.getId() == ResourceIds.thumbnailPlaceholder) {
            checkPermissionsAndPick();
        } else if (view.getId() == ResourceIds.closeImageButton) {
            clearImage();
        } else if (view.getId() == ResourceIds.uploadLabel) {
            validateAndSubmit();
        } else if (view.getId() == ResourceIds.fourthLabel || view.getId() == ResourceIds.deadlineText) {
            pickDeadline();
        } else if (view.getId() == ResourceIds.thirdLabel || view.getId() == ResourceIds.plannedStartText) {
            pickPlannedStart();
        } else if (view.getId() == ResourceIds.deadlineClearButton) {
            clearDeadline();
        } else if (view.getId() == ResourceIds.plannedStartClearButton) {
            clearPlannedStart();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Accessors for the listener classes of this package
    // ─────────────────────────────────────────────────────────────────────────

    static OnTaskUploadListener getUploadListener(NewTaskView view) {
        // These static package-level accessors take the instance explicitly, letting the listener
        // classes in this package read and set private state.
        return view.uploadListener;
    }

    /**
     * The setters store raw values with no rounding or range check. The update methods below
     * rebuild the millis and the display from them.
     */
    static void setPlannedStartHour(NewTaskView view, int hour) {
        view.plannedStartHour = hour;
    }

    static void setPlannedStartMinute(NewTaskView view, int minute) {
        view.plannedStartMinute = minute;
    }

    static void setDeadlineHour(NewTaskView view, int hour) {
        view.deadlineHour = hour;
    }

    static void setDeadlineMinute(NewTaskView view, int minute) {
        view.deadlineMinute = minute;
    }

    static void updatePlannedStartDisplayFor(NewTaskView view) {
        view.updatePlannedStartDisplay();
    }

    static void updateDeadlineDisplayFor(NewTaskView view) {
        view.updateDeadlineDisplay();
    }

    static ImageView getPlannedStartClearButton(NewTaskView view) {
        return view.plannedStartClearButton;
    }

    static ImageView getDeadlineClearButton(NewTaskView view) {
        return view.deadlineClearButton;
    }

    static void showToastFor(NewTaskView view, String message) {
        view.showToast(message);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle and instance state
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle made by onSaveInstanceState is unpacked. The super state is taken back out
        // of super_state, so View receives exactly the Parcelable it produced. The sYear, sMonth
        // and sDay keys hold the deadline date; the hour, the minute and the planned start are not
        // restored.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            imageUri = bundle.getParcelable("imageUri");
            selectedImageUri = bundle.getParcelable("selectedImageUri");
            editedImageFile = (File) bundle.getSerializable("editedImageFile");
            cameraImageFile = (File) bundle.getSerializable("cameraImageFile");
            deadlineYear = bundle.getInt("sYear");
            deadlineMonth = bundle.getInt("sMonth");
            deadlineDay = bundle.getInt("sDay");
            state = bundle.getParcelable("super_state");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Never called from inside this class. Afterwards uploader is null, so the uploader checks in
     * pending callbacks skip further Firebase writes.
     */
    public void onDestroy() {
        deleteTempFiles();
        if (uploader != null) {
            uploader.clearListener();
            uploader = null;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The keys must match those read in onRestoreInstanceState, and each File is stored as a
        // Serializable.
        bundle.putParcelable("super_state", super.onSaveInstanceState());
        bundle.putParcelable("imageUri", imageUri);
        bundle.putParcelable("selectedImageUri", selectedImageUri);
        bundle.putSerializable("editedImageFile", editedImageFile);
        bundle.putSerializable("cameraImageFile", cameraImageFile);
        bundle.putInt("sYear", deadlineYear);
        bundle.putInt("sMonth", deadlineMonth);
        bundle.putInt("sDay", deadlineDay);
        return bundle;
    }
}

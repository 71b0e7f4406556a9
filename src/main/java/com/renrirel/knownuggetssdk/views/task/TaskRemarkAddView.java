/*
 * Collects a text remark and a progress percentage for one task of a nugget, then saves it
 * locally, online or as an upload with images. The nugget and task index come from the host
 * activity's intent extras. The host must be an AppCompatActivity that implements
 * TaskRemarkAddListener, and it must pass back-press and activity results to the public
 * onBackPressed and onActivityResult. For "tasklist_shared" nuggets, images picked from the
 * gallery or taken with the camera (with an optional annotation step) are kept as JPEG bytes in
 * mediaMap, keyed by URI, and those bytes are the upload payload. Other nugget types skip
 * attachments; a chain of Bolts tasks checks stored history, progress and remark before choosing a
 * local or online save.
 */
package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;
import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.renrirel.knownuggetssdk.ArrayIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.ViewIds;
import com.renrirel.knownuggetssdk.bus.events.TaskRemarkAddEvent;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.imageAnnotation.ImageAnnotationActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TaskRemark;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import app.task.TaskFbHelper;

import attachments.ImageAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The constructing context is both the listener and the activity whose extras seed the form, so
 * this view can only be inflated directly inside such an activity.
 */
@Instrumented
public class TaskRemarkAddView extends RelativeLayout implements View.OnClickListener, ImageAdapter.RemoveListener {
    private Toolbar toolbar;
    private TextView submitButton;
    private TextView progressLabel;
    private SeekBar progressBar;
    private EditText remarkInput;
    private FrameLayout progressOverlay;
    private Nugget nugget;
    /**
     * Task position inside the nugget; every Helper and TaskFbHelper save call receives it
     * together with the nugget.
     */
    private int index;
    private RecyclerView mediaList;
    private LinearLayout attachButton;
    /**
     * Maps each attached image URI to its compressed JPEG bytes. Only the values are sent on
     * upload, so an image counts as attached exactly when its URI is a key here.
     */
    private HashMap mediaMap = new HashMap<Uri, byte[]>();
    /**
     * File URIs of camera photos (original or annotated); after a non-empty submit the files at
     * these paths are deleted.
     */
    private ArrayList cameraUris = new ArrayList<Uri>();
    /**
     * URIs from the picker and from edited images. They are kept for restoring state and are also
     * passed to the temp-file cleanup on submit.
     */
    private ArrayList galleryUris = new ArrayList<Uri>();
    private ImageAdapter imageAdapter;
    /**
     * Camera output file. It is written into the saved state so the capture result can still find
     * it if the activity is recreated while the camera app is open.
     */
    private File imageFile;
    /**
     * Destination path handed to the annotation activity; the edited-result handlers read the
     * image back from here.
     */
    private File editedImageFile;
    /**
     * Fallback image that addPendingImage attaches when an edit result is not an edited image; if
     * it is null, nothing is attached.
     */
    private Uri pendingUri;

    private TaskRemarkAddListener listener;

    /**
     * Granularity for snapping a tap on the seek bar: with a step of 5, a tap landing on 38
     * becomes 40.
     */
    private int progressStep = 5;
    /**
     * Progress and remark read back by fetchTaskProgress and checkRemarkAvailable; both are
     * cleared after the online add finishes.
     */
    private String taskProgress;
    private String remarkText;

    /**
     * onSaveBtnClicked can fire more than once per submit: once when saving starts and again when
     * a save path completes.
     */
    public interface TaskRemarkAddListener {
        void onCancelBtnClicked();
        void onSaveBtnClicked();
    }

    public TaskRemarkAddView(Context context) {
        super(context);
        initView(context, null);
    }

    public TaskRemarkAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public TaskRemarkAddView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * If the intent has no extras, the method returns before inflating, so the view stays empty
     * and its child fields stay null.
     */
    private void initView(Context context, AttributeSet attrs) {
        if (!(context instanceof TaskRemarkAddListener)) {
            throw new RuntimeException(getContext().toString() + " must implement TaskRemarkAddListener");
        } else {
            listener = (TaskRemarkAddListener) context;
        }

        // Throws ClassCastException if the context is not an Activity.
        Activity activity = ((Activity) context);
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle == null) return;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.view_task_remark_add, this, true);
        bindViews(view);

        setupActionBar();

        // The "nugget" extra must be present, because getType() is called on it below without a
        // null check.
        nugget = (Nugget) bundle.getSerializable("nugget");
        index = bundle.getInt("index");

        setupProgressSeekBar();

        // Only shared task lists show the attachment list and the attach button; submitRemark
        // branches on the same type string.
        if (nugget.getType().equals("tasklist_shared")) {
            mediaList.setVisibility(VISIBLE);
            attachButton.setVisibility(VISIBLE);
        } else {
            mediaList.setVisibility(GONE);
            attachButton.setVisibility(GONE);
        }
    }

    /**
     * Counts change events since the last touch began. The first event is the jump caused by the
     * touch itself and is not shown. A drag produces more events, so the label follows it live. A
     * tap produces exactly one event and is snapped when the touch ends.
     */
    private void setupProgressSeekBar() {
        final int[] tempProgress = {0};
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                tempProgress[0]++;

                if (tempProgress[0] > 1) {
                    seekBar.setProgress(progress);
                    progressLabel.setText(" " + progress + "%");
                    progressLabel.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tempProgress[0] = 0;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // a single change event means a tap, so snap it to the nearest step
                if (tempProgress[0] == 1) {
                    // Rounds to the nearest multiple of progressStep: a tap at 37 gives 37/5 =
                    // 7.4, which rounds to 7, so 35; a tap at 38 gives 7.6, which rounds to 8, so
                    // 40.
                    int progress = Math.round((float) progressBar.getProgress() / progressStep) * progressStep;
                    seekBar.setProgress(progress);
                    progressLabel.setText(" " + progress + "%");
                    // Making the label visible is what makes submitRemark send a progress value;
                    // if the bar is never touched, progress is sent as null.
                    progressLabel.setVisibility(VISIBLE);
                } else {
                    int progress = seekBar.getProgress();
                    seekBar.setProgress(seekBar.getProgress());
                    progressLabel.setText(" " + progress + "%");
                    progressLabel.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Any failure, such as a context that is not an AppCompatActivity, is printed and ignored so
     * the form still works without the toolbar setup.
     */
    private void setupActionBar() {
        try {
            getAppCompatActivity().setSupportActionBar(toolbar);
            if (getAppCompatActivity().getSupportActionBar() != null) {
                getAppCompatActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompatActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            if (getAppCompatActivity().getWindow() != null) {
                // Pan mode shifts the window to keep the focused remark field above the keyboard
                // instead of resizing the layout.
                getAppCompatActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View view) {
        toolbar = (Toolbar) view.findViewById(ViewIds.toolbar);
        submitButton = (TextView) view.findViewById(ViewIds.submit);
        progressLabel = (TextView) view.findViewById(ViewIds.progress_label);
        progressBar = (SeekBar) view.findViewById(ViewIds.progress_bar);
        remarkInput = (EditText) view.findViewById(ViewIds.remark_input);
        progressOverlay = (FrameLayout) view.findViewById(ViewIds.loc_pb_overlay);
        mediaList = (RecyclerView) view.findViewById(ViewIds.media_list);

        attachButton = (LinearLayout) view.findViewById(ViewIds.attach);

        // Until the seek bar is touched, the label shows a placeholder string rather than a
        // percentage.
        progressLabel.setText(String.format(" %s", getContext().getString(StringIds.taskProgress)));

        submitButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
    }

    /**
     * Android saves a view's state only if the view has an id. The parent's state is nested under
     * "super_state" so restore can unwrap it, and the URI lists and byte map are stored as
     * Serializable.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super_state", super.onSaveInstanceState());
        bundle.putSerializable("editedImageFile", editedImageFile);
        bundle.putSerializable("imageFile", imageFile);
        bundle.putSerializable("cameraUris", cameraUris);
        bundle.putSerializable("galleryUris", galleryUris);
        bundle.putSerializable("mediaMap", mediaMap);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        LogInstrumentation.d("TaskRemarkView", "OnRestore");
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // The two helpers below decode each attachment from its own URI.
            imageFile = (File) bundle.getSerializable("imageFile");
            editedImageFile = (File) bundle.getSerializable("editedImageFile");
            mediaMap = (HashMap) bundle.getSerializable("mediaMap");

            // The camera helper runs first and rebuilds mediaMap; the gallery helper adds to it.
            // Each re-adds its URIs to the adapter.
            restoreCameraUris(bundle);

            restoreGalleryUris(bundle);

            // Unwraps the parent's own state before passing it on; View.onRestoreInstanceState
            // rejects a state object of the wrong class, such as this Bundle.
            state = bundle.getParcelable("super_state");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Rebuilds the bytes for each camera photo from its file path. Duplicate URIs in the list get
     * one map entry but one adapter thumbnail each, because the adapter loop is separate.
     */
    private void restoreCameraUris(Bundle bundle) {
        if (cameraUris == null) {
            cameraUris = new ArrayList<>();
        }
        cameraUris.clear();
        // Replaces the cleared list with the restored one, which is null if the key is missing;
        // the later loops check for that null.
        cameraUris = (ArrayList<Uri>) bundle.getSerializable("cameraUris");

        if (mediaMap == null) {
            mediaMap = new HashMap<Uri, byte[]>();
        }
        mediaMap.clear();

        if (cameraUris != null) {
            for (Uri uri : (ArrayList<Uri>) cameraUris) {
                // Camera files are decoded through BitmapUtils.decodeFileScaled, as on every
                // camera path, while gallery URIs are decoded from a content stream.
                Bitmap bitmap = BitmapUtils.decodeFileScaled(uri.getPath(), 3);
                if (!mediaMap.containsKey(uri)) {
                    mediaMap.put(uri, BitmapUtils.bitmapToJpegBytes(bitmap, 60));
                }
            }
        }

        if (cameraUris != null) {
            for (Uri uri : (ArrayList<Uri>) cameraUris) {
                setImageUriInAdapter(uri);
            }
        }
    }

    /**
     * Does not clear mediaMap, so the camera entries rebuilt just before are kept.
     */
    private void restoreGalleryUris(Bundle bundle) {
        if (galleryUris == null) {
            galleryUris = new ArrayList<>();
        }
        galleryUris.clear();
        galleryUris = (ArrayList<Uri>) bundle.getSerializable("galleryUris");

        if (mediaMap == null) {
            mediaMap = new HashMap<Uri, byte[]>();
        }

        if (galleryUris != null) {
            for (Uri uri : (ArrayList<Uri>) galleryUris) {
                Bitmap bitmap = null;
                try {
                    // A URI that can no longer be opened leaves a null bitmap. Its thumbnail is
                    // still added below, but it has no bytes and is left out of the upload.
                    bitmap = BitmapFactoryInstrumentation.decodeStream(getContext().getContentResolver().openInputStream(uri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap != null && !mediaMap.containsKey(uri)) {
                    mediaMap.put(uri, BitmapUtils.bitmapToJpegBytes(bitmap, 60));
                }
            }
        }

        if (galleryUris != null) {
            for (Uri uri : (ArrayList<Uri>) galleryUris) {
                setImageUriInAdapter(uri);
            }
        }
    }

    /**
     * Non-empty trimmed text asks whether to discard. Any exception, such as remarkInput being
     * null when the view was never inflated, just finishes the activity.
     */
    public void onBackPressed(){
        try {
            if (!remarkInput.getText().toString().trim().isEmpty() ) {
                showDiscardDialog();
            } else {
                finishActivity();
            }
        } catch (Exception e){
            finishActivity();
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard first so it does not cover the attach dialog or the result toast.
        int id = v.getId();
        if (id == ViewIds.submit) {
            hideKeyboard(remarkInput.getWindowToken(), 0);
            submitRemark();
        } else if (id == ViewIds.attach) {
            hideKeyboard(remarkInput.getWindowToken(), 0);
            showAttachDialog();
        }
    }

    private void hideKeyboard(IBinder token, int flags) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getAppCompatActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(token, flags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches reject an empty trimmed remark with a toast. Shared nuggets save offline when
     * nothing is attached and upload the image bytes otherwise. Other nuggets run the asynchronous
     * Helper chain. Temp files are removed only after a non-empty submit.
     */
    private void submitRemark() {
        String progress = null;
        if (progressLabel.getVisibility() == VISIBLE)
            progress = String.valueOf(progressBar.getProgress());

        final String remark = remarkInput.getText().toString().trim();
        if (!nugget.getType().equals("tasklist_shared")) {
            if (remark.isEmpty()) {
                showToast(getContext().getString(StringIds.enter_remark));
                return;
            } else {

                progressOverlay.setVisibility(VISIBLE);
                progressOverlay.setVisibility(INVISIBLE);

                if (listener != null) {
                    listener.onSaveBtnClicked();
                }
                final String finalProgress = progress;
                // If remark history already exists, the remark is saved locally straight away.
                // Otherwise the stored progress and remark are fetched first, and the choice is
                // made in checkRemarkAvailable.
                Helper.isRemarkHistoryAvailable(getContext(), nugget, index).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if ((Boolean) task.getResult()) {
                            saveRemarkWithoutInternet(finalProgress, remark);
                        } else {
                            fetchTaskProgress();
                        }
                        return null;
                    }
                });
            }
        } else {
            if (remark.isEmpty()) {
                showToast(getContext().getString(StringIds.enter_remark));
                return;
            } else {
                if (mediaMap == null || mediaMap.isEmpty()) {
                    progressOverlay.setVisibility(VISIBLE);
                    saveRemarkOffline(progress, remark);
                } else {
                    // The upload uses the in-memory bytes, so deleting the source files afterwards
                    // does not affect the data passed in.
                    ArrayList<byte[]> fileDataList = new ArrayList<byte[]>(mediaMap.values());
                    uploadSharedRemark(progress, remark, fileDataList);
                    if (cameraUris != null && cameraUris.size() > 0) {
                        try {
                            deleteTempFiles(cameraUris);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
        // Deletes the files behind the attachment URIs. It runs only when submit did not return
        // early on an empty remark.
        if (cameraUris != null && !cameraUris.isEmpty()) {
            deleteTempFiles(cameraUris);
        }
        if (galleryUris != null && !galleryUris.isEmpty()) {
            deleteTempFiles(galleryUris);
        }
    }

    /**
     * Treats each URI path as a local file path; content URIs whose path is not a real file are
     * skipped by the exists check. An exception stops the loop and leaves the remaining files in
     * place.
     */
    private void deleteTempFiles(ArrayList<Uri> uris) {
        try {
            for (Uri uri : uris) {
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the remark to local storage and then runs the update step, which notifies the listener
     * and posts TaskRemarkAddEvent.
     */
    private void saveRemarkWithoutInternet(String progress, String remark) {
        Helper.addRemarkWithoutInternet(getContext(), nugget, index, progress, remark);
        updateRemarkWithoutInternet(progress, remark);
    }

    /**
     * Stores the shared remark offline; progress is stored as well only when the seek bar was
     * touched.
     */
    private void saveRemarkOffline(String progress, String remark) {
        TaskFbHelper.addSharedTaskRemarkWithoutInternet(getContext(), nugget, index, progress, remark);
        if (progress == null)
            notifySaveCompleted();
        else
            saveRemarkWithMedia(progress);
    }

    private void saveRemarkWithMedia(String progress) {

        TaskFbHelper.updateSharedTaskProgressWithoutInternet(getContext(), nugget, index, progress);
        notifySaveCompleted();

    }

    /**
     * Ends a shared offline save: removes the overlay, confirms with a toast and tells the host;
     * the event is posted only for non-shared types.
     */
    private void notifySaveCompleted() {

        progressOverlay.setVisibility(GONE);
        showToast(getContext().getString(StringIds.remark_saved));

        if (listener != null) {
            listener.onSaveBtnClicked();
            if (!nugget.getType().equals("tasklist_shared")) {
                EventBus.getDefault().post(new TaskRemarkAddEvent());
            }
        }
    }

    /**
     * Passes null as the last argument and finishes the activity without waiting, so this view
     * never sees the upload's outcome.
     */
    private void uploadSharedRemark(String progress, String remark, List<byte[]> fileDataList) {

        showToast(getContext().getString(StringIds.uploading_remark));
        Helper.uploadSharedTaskRemarkImages(getContext(), nugget, index, progress, remark, fileDataList, null);

        finishActivity();
    }

    /**
     * After the online call returns, the toast appears only on a true result. In every case the
     * stored values are cleared and the current input is saved locally, using the seek bar's raw
     * value even if it was never touched.
     */
    private void addRemarkOnline(final String progress, final String remark) {
        Helper.addRemark(getContext(), nugget, index, progress, remark).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if ((Boolean) task.getResult()) {
                    showToast(getContext().getString(StringIds.remark_saved));
                }
                taskProgress = null;
                remarkText = null;
                saveRemarkWithoutInternet(String.valueOf(progressBar.getProgress()), remarkInput.getText().toString());
                return null;
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts TaskRemarkAddEvent only when a listener is set; the listener is always set once
     * initView has returned without throwing.
     */
    private void updateRemarkWithoutInternet(String progress, String remark) {
        Helper.updateRemarkWithoutInternet(getContext(), nugget, index, progress, remark);
        if (listener != null) {
            listener.onSaveBtnClicked();
            EventBus.getDefault().post(new TaskRemarkAddEvent());
        }
    }

    private void finishActivity() {
        if (getAppCompatActivity() != null) {
            getAppCompatActivity().finish();
        }
    }

    /**
     * First step of the check chain: stores the existing task progress (null if there is none),
     * then checks the stored remark.
     */
    private void fetchTaskProgress() {
        Helper.isTaskProgressAvailable(getContext(), nugget, index).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                taskProgress = (String) task.getResult();
                checkRemarkAvailable();
                return null;
            }
        });
    }

    /**
     * With no stored progress and no stored remark, the new input is saved locally. Otherwise the
     * stored values are pushed online first; for example, stored progress "40" with no remark
     * sends ("40", "No Remarks") before the new input is saved locally.
     */
    private void checkRemarkAvailable() {
        Helper.isTaskRemarkAvailable(getContext(), nugget, index).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                remarkText = (String) task.getResult();

                if (taskProgress == null && remarkText == null) {
                    saveRemarkWithoutInternet(String.valueOf(progressBar.getProgress()), remarkInput.getText().toString());
                } else {
                    // fall back to a default text when no remark is stored
                    if (remarkText == null || remarkText.isEmpty()) {
                        remarkText = "No Remarks";
                    }
                    addRemarkOnline(taskProgress, remarkText);
                }
                return null;
            }
        });
    }

    /**
     * Checks the combined case first so that a user missing both permissions gets one prompt; each
     * missing permission returns before the chooser is shown.
     */
    private void showAttachDialog() {

        if ((!PermissionDialogHelper.checkCameraPermission(getContext()) && !PermissionDialogHelper.checkStoragePermission(getContext()))) {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .setStoragePermission(true)
                    .build().showPermissionAlertDialog(getContext(), getContext().getString(StringIds.camera_storage_permission));
            return;
        }

        if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .build().showPermissionAlertDialog(getContext(), getContext().getString(StringIds.camera_permission));
            return;
        }

        if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setStoragePermission(true)
                    .build().showPermissionAlertDialog(getContext(), getContext().getString(StringIds.storage_permission));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompatActivity());
        builder.setItems(
                getContext().getResources().getStringArray(ArrayIds.attach_options),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions follow the order of the attach_options string array: 0 opens
                        // the image picker (request 10), 1 opens the camera (request 100).
                        switch (which) {
                            case 0:
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                getAppCompatActivity().startActivityForResult(Intent.createChooser(intent, getContext().getString(StringIds.select_image)), 10);
                                break;
                            case 1:
                                imageFile = FileUtils.createImageFile(getContext(), "Shared Task Progress");
                                if (imageFile != null) {
                                    Intent intentActivity = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The authority is the package name plus ".provider", so a
                                    // FileProvider with that authority must be declared for the
                                    // camera app to be able to write to imageFile.
                                    Uri photoURI = FileProvider.getUriForFile(
                                            getContext(),
                                            getContext().getApplicationContext().getPackageName() + ".provider",
                                            imageFile);
                                    intentActivity.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    getAppCompatActivity().startActivityForResult(intentActivity, 100);
                                } else {
                                    showToast(getContext().getString(StringIds.image_file_error));
                                }
                                break;
                        }
                    }
                });

        builder.show();
    }

    /**
     * Requests 10 and 100 are started by showAttachDialog and 115 by handleCameraResult; 112 goes
     * to the edit handler, and any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                handleCameraResult(resultCode, data);
                break;
            case 10:
                handleGalleryResult(resultCode, data);
                break;
            case 112:
                handleEditResult(resultCode, data);
                break;
            case 115:
                handleEditedCameraResult(resultCode, data);
                break;
        }

    }

    /**
     * Takes a single URI from getData, or else only the first ClipData item. The thumbnail is
     * added before decoding, and the URI is recorded even when decoding fails.
     */
    private void handleGalleryResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    setImageUriInAdapter(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactoryInstrumentation.decodeStream(getContext().getContentResolver().openInputStream(uri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        if (mediaMap == null) {
                            mediaMap = new HashMap<Uri, byte[]>();
                        }
                        mediaMap.put(uri, BitmapUtils.bitmapToJpegBytes(bitmap, 60));
                    }
                    if (galleryUris == null) {
                        galleryUris = new ArrayList<>();
                    }
                    galleryUris.add(uri);
                } else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    Uri uri = data.getClipData().getItemAt(0).getUri();
                    setImageUriInAdapter(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactoryInstrumentation.decodeStream(getContext().getContentResolver().openInputStream(uri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        if (mediaMap == null) {
                            mediaMap = new HashMap<Uri, byte[]>();
                        }
                        mediaMap.put(uri, BitmapUtils.bitmapToJpegBytes(bitmap, 60));
                    }
                    if (galleryUris == null) {
                        galleryUris = new ArrayList<>();
                    }
                    galleryUris.add(uri);
                }
            }
        }
    }

    /**
     * Used when the annotation step does not return an edited image: attaches the original photo
     * the same way handleEditedCameraResult attaches the edited one.
     */
    private void addCameraImage() {
        scanMediaFile(imageFile);
        Bitmap bitmap = BitmapUtils.decodeFileScaled(imageFile.getPath(), 3);
        if (mediaMap == null) {
            mediaMap = new HashMap<Uri, byte[]>();
        }
        mediaMap.put(Uri.fromFile(imageFile), BitmapUtils.bitmapToJpegBytes(bitmap, 60));
        if (cameraUris == null) {
            cameraUris = new ArrayList<>();
        }

        cameraUris.add(Uri.fromFile(imageFile));
        setImageUriInAdapter(Uri.fromFile(imageFile));

    }

    /**
     * After a capture, the photo is scanned into the media store and opened in the annotation
     * activity with source and destination paths. The URI added before the launch is removed
     * again, so the photo is attached only when result 115 arrives.
     */
    private void handleCameraResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (imageFile != null) {
                scanMediaFile(imageFile);
                cameraUris.add(Uri.fromFile(imageFile));
                Intent intentAnnotation = new Intent(getContext(), ImageAnnotationActivity.class);
                intentAnnotation.putExtra("image_path", Uri.fromFile(imageFile).getPath());
                editedImageFile = FileUtils.createEditImageFile(getContext(), "Shared Task Progress");
                intentAnnotation.putExtra("edited_image_path", Uri.fromFile(editedImageFile).getPath());
                getAppCompatActivity().startActivityForResult(intentAnnotation, 115);
                cameraUris.remove(Uri.fromFile(imageFile));
            }
        }
    }

    /**
     * An edited image is attached as a gallery entry, decoded through the content resolver. A
     * cancelled or unedited result falls back to pendingUri.
     */
    private void handleEditResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getBooleanExtra("is_edited", false)) {
                    setImageUriInAdapter(Uri.fromFile(editedImageFile));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactoryInstrumentation.decodeStream(getContext().getContentResolver().openInputStream(Uri.fromFile(editedImageFile)));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        if (mediaMap == null) {
                            mediaMap = new HashMap<>();
                        }
                        mediaMap.put(Uri.fromFile(editedImageFile), BitmapUtils.bitmapToJpegBytes(bitmap, 60));
                    }
                    if (galleryUris == null) {
                        galleryUris = new ArrayList<Uri>();
                    }
                    galleryUris.add(Uri.fromFile(editedImageFile));
                } else {
                    addPendingImage();
                }
            }
        } else {
            addPendingImage();
        }

    }

    /**
     * An edited image replaces the original photo as the camera entry. A cancelled result, or one
     * without is_edited, attaches the original photo through addCameraImage. A result that is OK
     * but carries no data attaches nothing.
     */
    private void handleEditedCameraResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getBooleanExtra("is_edited", false)) {
                    scanMediaFile(editedImageFile);
                    Bitmap bitmap = BitmapUtils.decodeFileScaled(editedImageFile.getPath(), 3);
                    if (mediaMap == null) {
                        mediaMap = new HashMap<Uri, byte[]>();
                    }
                    mediaMap.put(Uri.fromFile(editedImageFile), BitmapUtils.bitmapToJpegBytes(bitmap, 60));
                    if (cameraUris == null) {
                        cameraUris = new ArrayList<Uri>();
                    }
                    cameraUris.add(Uri.fromFile(editedImageFile));
                    setImageUriInAdapter(Uri.fromFile(editedImageFile));
                } else {
                    addCameraImage();
                }
            }
        } else {
            addCameraImage();
        }

    }
    /**
     * Repeats the gallery attach steps for pendingUri: thumbnail, bytes when decodable, then the
     * URI list.
     */
    private void addPendingImage() {
        if (pendingUri != null) {
            setImageUriInAdapter(pendingUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactoryInstrumentation.decodeStream(getContext().getContentResolver().openInputStream(pendingUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                if (mediaMap == null) {
                    mediaMap = new HashMap<Uri, byte[]>();
                }
                mediaMap.put(pendingUri, BitmapUtils.bitmapToJpegBytes(bitmap, 60));
            }
            if (galleryUris == null) {
                galleryUris = new ArrayList<>();
            }
            galleryUris.add(pendingUri);
        }
    }
    /**
     * Removing an image from the adapter drops only its bytes, so it leaves the upload. Its URI
     * stays in the lists, so its file is still deleted on submit.
     */
    @Override
    public void onRemoved(Uri uri) {
        if (!mediaMap.isEmpty()) {
            mediaMap.remove(uri);
        }
    }

    /**
     * Creates the adapter and a horizontal layout manager on the first image; later images are
     * appended to the same adapter.
     */
    private void setImageUriInAdapter(Uri uri) {

        if (imageAdapter == null) {
            imageAdapter = new ImageAdapter();
            imageAdapter.setListener(this);
            imageAdapter.setImage(uri);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            mediaList.setLayoutManager(layoutManager);
            mediaList.setAdapter(imageAdapter);
        } else {
            imageAdapter.addImage(uri);
        }
    }

    /**
     * Shows a custom, non-cancelable dialog: Discard finishes without saving, Save runs the normal
     * submit, and Cancel only closes the dialog.
     */
    private void showDiscardDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.dialog_save_discard, null);

        TextView discard = (TextView) view.findViewById(ViewIds.label_discard);
        TextView save = (TextView) view.findViewById(ViewIds.label_save);
        TextView cancel = (TextView) view.findViewById(ViewIds.label_cancel);


        builder.setView(view);
        final AlertDialog dialog = builder.create();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The feature request has to happen before show(), because the dialog sets its content
            // view when it is first shown.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            discard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finishActivity();
                }
            });

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    submitRemark();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Throws ClassCastException if the context is not an AppCompatActivity; the callers in try
     * blocks catch that.
     */
    private AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) getContext();
    }

    /**
     * Continuation that fills the form from a loaded TaskRemark. The view field must be set before
     * it runs, and the remark's progress must be a decimal integer string, or Integer.valueOf
     * throws.
     */
    static class LoadCallback implements Continuation {
        TaskRemarkAddView view;

        @Override
        public Object then(Task task) {
            view.progressOverlay.setVisibility(GONE);
            // The overlay is removed first, so it disappears even when loading was cancelled or
            // failed; the fields are filled only on success.
            if (!task.isCancelled() && !task.isFaulted()) {
                TaskRemark remark = (TaskRemark) task.getResult();
                view.progressBar.setProgress(Integer.valueOf(remark.getProgress()));
                view.remarkInput.setText(remark.getRemark());
            }

            return null;

        }
    }

    /**
     * Asks the platform media scanner to index the file so the photo shows up in gallery apps; a
     * null file is only logged.
     */
    private void scanMediaFile(File photo) {
        if (photo != null) {
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{photo.getAbsolutePath()}, null,
                    null);
        } else {
            LogHelper.logError("TaskRemarkAddView", "scanFile() failed because file is null");
        }
    }
}

/*
 * Hosts a form for composing a message with a name, a body, comma- or space-separated tags and at
 * most one kind of attachment: up to ten images, one video or one recorded audio clip. Each
 * attachment button switches a mode held in mediaType that greys out the other kinds. Chosen media
 * is kept in mediaMap, keyed by URI path, and shown either in a three-column grid or in a video
 * preview. Camera, annotation and capture results are started from the host activity, so they
 * reach onActivityResult only if the host passes them on, while gallery picks arrive through
 * MediaPicker callbacks. On send, the mode picks a path that saves the nugget through
 * NewMessageViewHelper, starts the matching media upload, shows a status popup and opens a created
 * dialog that can notify the host and finish the activity.
 */
package com.renrirel.knownuggetssdk.views.nugget;

import bolts.Continuation;
import bolts.Task;

import app.nuggets.NewMessageViewHelper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioRecorderDialog;
import ui.AppBottomSheetDialog;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.customViews.AudioPlayerView;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.imageAnnotation.ImageAnnotationActivity;
import com.renrirel.knownuggetssdk.mediaPicker.MediaPicker;
import com.renrirel.knownuggetssdk.modelClasses.Media;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import picker.PickerResult;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.ActivityResultLauncher;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import app.theme.ColorUtils;
import adapters.MediaAdapter;

@Instrumented
public class NewMessageView extends RelativeLayout implements View.OnClickListener, MediaAdapter.Listener, Serializable {

    private Toolbar toolbar;
    private TextView titleText;
    private TextView sendButton;
    private TextView statusText;
    private EditText messageEditText;
    private EditText nameEditText;
    private EditText tagsEditText;

    private ImageView audioImageView;
    private ImageView imageImageView;
    private ImageView videoImageView;
    private AudioPlayerView audioPlayerView;

    // for media preview views
    private RecyclerView recyclerView;
    private RelativeLayout mediaContainer;
    private TextView headerText;
    private TextView audioTextView;
    private TextView imageTextView;
    private TextView videoTextView;
    private FrameLayout videoContainer;
    private FrameLayout progressContainer;
    private VideoView videoView;
    /**
     * Status banner shown after a save; dismissed by PopupWindowTimeOutHandler five seconds later
     * or by onDestroy, whichever comes first.
     */
    private PopupWindow popupWindow;
    /**
     * Source image for annotation: the file the camera writes into, or a File built from a picked
     * path or URI. It is put into the saved state so it survives a process restart during the
     * camera round trip.
     */
    private File cameraFile;
    /**
     * Target file that the annotation screen writes the edited image to; it is used instead of the
     * source only when the result reports is_edited.
     */
    private File editedFile;
    // for media adapter
    private MediaAdapter mediaAdapter;
    /**
     * Raw list filled by getTags; every send path reads its entries as Strings and lower-cases
     * them before saving.
     */
    private List tags;
    /**
     * Selected media keyed by Uri.getPath(), so adding the same URI twice is a no-op; removal also
     * accepts a media URL as the key. It is a raw HashMap so it can go into the saved-state Bundle
     * as a Serializable. Its size drives the image limit, and its values feed the adapter, the
     * video preview and the image upload.
     */
    private HashMap mediaMap = new HashMap();

    /**
     * Set by each media mode method and cleared by text-only mode and the delete dialogs;
     * onBackPressed combines it with hasUnsavedContent to decide whether to ask before leaving.
     */
    private boolean hasMedia = false; // Tracks if any media selected

    public NewMessageView(Context context) {
        super(context);
        init(context, null);
    }

    public NewMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NewMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The host activity itself, cast in init. It is only told about a new nugget from the created
     * dialog's OK button, and only when the key is non-empty.
     */
    NewMessageListener listener;

    /**
     * Key returned by createNuggetOffline. The send callbacks set it before onNuggetSaved so the
     * created dialog and the gamification Nugget can use it.
     */
    String nuggetKey = "";
    /**
     * Exact string matched by the switch in onSendClicked; the mode methods only ever set one of
     * the four values that switch handles.
     */
    private String mediaType = "text-only";
    /**
     * Compared against SystemClock.elapsedRealtime so that a send within 1000 ms of the previous
     * one is dropped.
     */
    private long lastSendTime = 0;
    /**
     * Free image slots out of ten. addMedia subtracts one per new image, removing an item adds one
     * back, clearing media resets it to 10, and checkImageLimitAndPick refuses to open the picker
     * at exactly 0.
     */
    private int remainingImageCount = 10;
    /**
     * Shared by every button in onClick, so any two taps less than a second apart count as one.
     */
    private long lastClickTime = 0;
    /**
     * Set once the host has been given the new key, so onBackPressed then finishes without the
     * discard prompt.
     */
    boolean isCreated = false;
    /**
     * Set by addPickedImages. While it is set, setImageFromAnnotationResult skips the media scan
     * that is otherwise run on camera files.
     */
    private boolean isImageFromGallery = false;

    private ActivityResultLauncher imagePickerLauncher;
    private ActivityResultLauncher videoPickerLauncher;
    /**
     * Video to upload when it did not come from the camera. It is set by recordVideo before
     * launch, by the video picker and by onAudioFilesPicked.
     */
    private Uri videoUri;
    /**
     * Same path as the file behind getOutputMediaFileUri, so a camera recording can be read back
     * as a plain File in onVideoTaskResult and deleted in cleanupTempFiles. It is static, so every
     * instance shares it and the last bindViews call wins.
     */
    public static String tempVideoPath;
    /**
     * Chooses in onVideoTaskResult between the temp recording file (true) and videoUri (false).
     */
    private boolean isVideoFromCamera;

    /**
     * Fails before any inflation if the host cannot receive onNewMessageCreated.
     * getAppCompactActivity casts the raw context, so a context that is not itself an
     * AppCompatActivity, such as a wrapper, throws ClassCastException on that cast before the
     * check can run. Views are bound first because the listener, toolbar, grid and video setup
     * that follow all use the bound fields.
     */
    private void init(Context context, AttributeSet attrs) {

        if (!(getAppCompactActivity() instanceof NewMessageListener)) {
            throw new RuntimeException(context.toString() + " must implement NewMessageListener");
        }
        listener = (NewMessageListener) getAppCompactActivity();

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        if (layoutInflater != null) {
            View view = layoutInflater.inflate(R.layout.view_new_message, this, true);
            if (view != null) {
                bindViews(view);
                setClickListeners();
                setupToolbar();
                setupRecyclerView();
                setupVideoListeners();
                tags = new ArrayList();
                ColorUtils.setTextColorForTheme(getContext(), titleText);
                ColorUtils.setTextColorForTheme(getContext(), sendButton);
            }
        }
        initMediaPickers();
    }

    public interface NewMessageListener {
        void onNewMessageCreated(String nuggetKey);
    }

    /**
     * Every activity-level call in the view goes through this cast of the view's own context.
     */
    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }

    private NewMessageViewHelper newMessageViewHelper;

    /**
     * Created on first use and reused afterwards. It never returns null, so the null checks in the
     * send methods always pass.
     */
    private NewMessageViewHelper getNewMessageViewHelper() {
        if (null == this.newMessageViewHelper) {
            newMessageViewHelper = new NewMessageViewHelper();
        }
        return newMessageViewHelper;
    }

    private void bindViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        titleText = view.findViewById(R.id.title);
        sendButton = view.findViewById(R.id.sendButton);
        statusText = view.findViewById(R.id.statusText);
        messageEditText = view.findViewById(R.id.message);
        nameEditText = view.findViewById(R.id.name);
        tagsEditText = view.findViewById(R.id.tags);
        audioImageView = view.findViewById(R.id.audioImageView);
        imageImageView = view.findViewById(R.id.imageImageView);
        videoImageView = view.findViewById(R.id.videoImageView);
        audioPlayerView = view.findViewById(R.id.audioPlayerView);
        recyclerView = view.findViewById(R.id.verticalRecyclerView);
        mediaContainer = view.findViewById(R.id.recycler_view_container);
        headerText = view.findViewById(R.id.headerText);
        audioTextView = view.findViewById(R.id.audioTextView);
        imageTextView = view.findViewById(R.id.imageTextView);
        videoTextView = view.findViewById(R.id.videoTextView);
        videoContainer = view.findViewById(R.id.video_view_container);
        progressContainer = view.findViewById(R.id.progress_container);
        videoView = view.findViewById(R.id.videoView);

        // While the body field has focus, this stops the scrolling parent from taking the touch,
        // so a drag scrolls the text inside the field. Returning false still lets the EditText
        // handle the event itself. An ACTION_SCROLL event hands interception back to the parent
        // and is consumed.
        messageEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (messageEditText.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });

        // Must match the file built in getOutputMediaFileUri, because the camera writes through
        // that URI and the upload reads this path.
        tempVideoPath = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString()
                + File.separator + "VID_TEMP.mp4";
    }

    /**
     * All eight targets go to onClick, which tells them apart by id. Each media kind has both an
     * icon and a label that act the same.
     */
    private void setClickListeners() {
        sendButton.setOnClickListener(this);
        audioImageView.setOnClickListener(this);
        audioTextView.setOnClickListener(this);
        imageImageView.setOnClickListener(this);
        imageTextView.setOnClickListener(this);
        videoImageView.setOnClickListener(this);
        videoTextView.setOnClickListener(this);
        headerText.setOnClickListener(this);
    }

    /**
     * Makes the inflated toolbar the activity's action bar with an up arrow that goes through
     * onBackPressed, so the discard check also applies to it. The window starts with the soft
     * keyboard hidden. Any failure here is swallowed.
     */
    private void setupToolbar() {
        try {
            getAppCompactActivity().setSupportActionBar(toolbar);
            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            if (getAppCompactActivity().getWindow() != null) {
                getAppCompactActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception e) {
        }
    }


    /**
     * True when any of name, body or tags has a non-blank value; whitespace alone counts as empty.
     * Attached media is tracked separately by hasMedia.
     */
    private boolean hasUnsavedContent() {
        return !nameEditText.getText().toString().trim().equals("") ||
                !messageEditText.getText().toString().trim().equals("") ||
                !tagsEditText.getText().toString().trim().equals("");
    }

    /**
     * Pauses only a preview that is currently playing, so it is safe to call when no video has
     * been loaded.
     */
    private void pauseVideo() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    private void pauseAudioPlayer() {
        if (audioPlayerView != null) {
            audioPlayerView.pause();
        }
    }

    private void showAudioPlayer() {
        audioPlayerView.setVisibility(View.VISIBLE);
    }

    private void hideAudioPlayer() {
        audioPlayerView.setVisibility(View.GONE);
    }

    /**
     * Package-private so NewMessageViewOkCallback can finish the activity through the view.
     */
    void finishActivity() {
        if (null != getAppCompactActivity()) {
            getAppCompactActivity().finish();
        }
    }

    private void dismissKeyboard() {
        if (getAppCompactActivity() != null) {
            Config.dismissKeyboard(getAppCompactActivity());
        }
    }

    /**
     * Debounce across all buttons: a tap on the image icon at 5000 ms followed by a tap on send at
     * 5600 ms is ignored, because only 600 ms have passed. A tap at 6000 ms or later goes through
     * and restarts the window.
     */
    @Override
    public void onClick(View view) {
        if ((SystemClock.elapsedRealtime() - lastClickTime) >= 1000) {
            lastClickTime = SystemClock.elapsedRealtime();

            if (view.getId() == R.id.sendButton) {
                dismissKeyboard();
                onSendClicked();
            } else if (view.getId() == R.id.audioImageView || view.getId() == R.id.audioTextView) {
                onAudioButtonClicked();
            } else if (view.getId() == R.id.imageImageView || view.getId() == R.id.imageTextView) {
                showImagePickerDialog();
            } else if (view.getId() == R.id.videoImageView || view.getId() == R.id.videoTextView) {
                showCameraOrVideoDialog();
            }else if(view.getId() == R.id.headerText){
                showClearMediaDialog();
            }

        }
    }

    /**
     * Request codes matched in onActivityResult, so each must stay distinct. EDIT annotates a
     * camera photo or an Intent-delivered pick, and EDIT_GALLERY annotates a single image from
     * MediaPicker.
     */
    private final int REQUEST_IMAGE_CAPTURE = 100;
    private final int REQUEST_IMAGE_CAPTURE_EDIT = 115;
    private final int REQUEST_IMAGE_CAPTURE_EDIT_GALLERY = 116;
    private final int SELECT_VIDEO = 23;
    private final int SELECT_AUDIO = 24;
    private final int REQUEST_VIDEO_CAPTURE = 25;


    /**
     * Creates the destination file first and hands the camera a FileProvider content URI through
     * EXTRA_OUTPUT, so the full-size photo lands in cameraFile and onImageCaptured reads that file
     * rather than the returned intent. The authority packageName + ".provider" must match the
     * FileProvider declared in the app manifest. A null file shows an error toast and launches
     * nothing.
     */
    private void launchCameraCapture() {
        cameraFile = FileUtils.createImageFile(getContext(), "New Message");

        if (cameraFile != null) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Use FileProvider URI
            Uri cameraUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getApplicationContext().getPackageName() + ".provider",
                    cameraFile);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            getAppCompactActivity().startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
        } else {
            showToastRes(R.string.error_creating_file);
        }
    }

    /**
     * Offers camera or gallery only while fewer than ten items are in mediaMap; at ten or more it
     * shows the over-limit toast. mediaMap holds every media kind, so its size equals the image
     * count only in image mode.
     */
    private void showImagePickerDialog() {
        if(mediaMap!= null){
            if (mediaMap.size() < 10) {
                try {
                    // If the bottom sheet cannot be built or shown, the catch falls back to a
                    // plain list dialog with the same two choices.
                    final AppBottomSheetDialog dialog = new AppBottomSheetDialog(getAppCompactActivity(), R.style.BottomSheetDialogTheme);
                    View bottomView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_select_photo, null);

                    LinearLayout layoutCamera = bottomView.findViewById(R.id.layoutCamera);
                    LinearLayout layoutGallery = bottomView.findViewById(R.id.layoutGallery);
                    LinearLayout layoutCancel = bottomView.findViewById(R.id.layoutCancel);

                    layoutCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleCaptureOption(1);
                            dialog.dismiss();
                        }
                    });

                    layoutGallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleCaptureOption(2);
                            dialog.dismiss();
                        }
                    });

                    layoutCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(bottomView);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Fallback for issues with AppBottomSheetDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompactActivity());
                    // Positions in photo_options map 0 to camera and 1 to gallery; any other
                    // position does nothing.
                    builder.setItems(getContext().getResources().getStringArray(R.array.photo_options), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    handleCaptureOption(1);
                                    break;
                                case 1:
                                    handleCaptureOption(2);
                                    break;
                            }
                        }
                    });
                    builder.show();
                }

            } else {
               showToast(getContext().getString(R.string.image_overlimit));
            }
        } else {
           showToast(getContext().getString(R.string.image_overlimit));
        }

    }

    // 1 opens the camera, any other value the image picker
    private void handleCaptureOption(int actionType) {
        // Permissions are checked in order: both missing gives one combined prompt, then camera
        // alone, then storage alone. Only with both granted does it go on, so the gallery choice
        // also needs camera permission.
        if (!PermissionDialogHelper.checkCameraPermission(getContext()) && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(R.string.new_message_storage_camera_permission));
        } else {
            if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
                new PermissionDialogHelper.Builder(getContext())
                        .setCameraPermission(true)
                        .build()
                        .showPermissionAlertDialog(getContext(), getContext().getString(R.string.camera_permission_capture));
            } else if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
                new PermissionDialogHelper.Builder(getContext())
                        .setStoragePermission(true)
                        .build()
                        .showPermissionAlertDialog(getContext(), getContext().getString(R.string.storage_permission_attachfile));
            } else {
                if (actionType == 1) {
                    launchCameraCapture();
                } else {
                    checkImageLimitAndPick();
                }
            }
        }
    }

    /**
     * Opens the video-only system picker. Its result arrives in handleVideoSelected through the
     * callback built in initMediaPickers. It does nothing if the launcher was never created.
     */
    private void launchVideoPicker() {
        if (videoPickerLauncher != null) {
            videoPickerLauncher.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(PickVisualMedia.VideoOnly.INSTANCE)
                            .build()
            );
        }
    }

    /**
     * Pauses any playing preview, then repeats the permission sequence of handleCaptureOption with
     * different messages. The picked images come back through the callback from initMediaPickers
     * into handleImageSelection.
     */
    private void launchImagePicker(int remainingImageCount) {

        pauseVideo();

        if (!PermissionDialogHelper.checkCameraPermission(getContext()) && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(R.string.new_message_storage_camera_permission));
        } else {
            if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
                new PermissionDialogHelper.Builder(getContext())
                        .setCameraPermission(true)
                        .build()
                        .showPermissionAlertDialog(getContext(), getContext().getString(R.string.camera_permission_analytics));
            } else if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
                new PermissionDialogHelper.Builder(getContext())
                        .setStoragePermission(true)
                        .build()
                        .showPermissionAlertDialog(getContext(), getContext().getString(R.string.new_story_storage_permission));
            } else {
                if (imagePickerLauncher != null) {
                    imagePickerLauncher.launch(
                            new PickVisualMediaRequest.Builder()
                                    .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                                    .build()
                    );
                }
            }
        }
    }

    /**
     * Routes results by request code and ignores any other code. The video source flag is set here
     * before handing off: SELECT_AUDIO marks the video as picked and REQUEST_VIDEO_CAPTURE marks
     * it as camera-recorded, which onVideoTaskResult later uses to find the file. SELECT_VIDEO
     * results are handled as image picks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                onImageCaptured(resultCode, data);
                break;

            case REQUEST_IMAGE_CAPTURE_EDIT:
                onImageAnnotated(resultCode, data);
                break;

            case REQUEST_IMAGE_CAPTURE_EDIT_GALLERY:
                onVideoAnnotated(resultCode, data);
                break;

            case SELECT_VIDEO:
                addPickedImages(data, "image");
                break;

            case SELECT_AUDIO:
                isVideoFromCamera = false;
                onAudioFilesPicked(resultCode, data);
                break;

            case REQUEST_VIDEO_CAPTURE:
                isVideoFromCamera = true;
                onVideoRecorded(resultCode, data);
                break;
        }

    }

    /**
     * The condition groups as (nothing typed and no media) or already created. For example, a
     * typed name with isCreated false leads to the discard dialog, while the same name after a
     * successful save finishes at once.
     */
    public void onBackPressed() {
        if (!hasUnsavedContent() && !hasMedia || isCreated) {
            pauseVideo();
            pauseAudioPlayer();
            try {
                getAppCompactActivity().finish();
            } catch (Exception e) {
            }
        } else {
            try {
                // No dialog is shown while the activity is already finishing. Errors from the cast
                // or the dialog are swallowed, and the screen stays open.
                if (!((android.app.Activity) getContext()).isFinishing()) {
                    AlertDialogHelper.showDiscardDialog(
                            getContext(),
                            R.string.discard,
                            R.string.close,
                            R.string.yes,
                            R.string.no,
                            true, true,
                            new AlertDialogHelper.OkCancelListener() {
                                @Override
                                public void onOkClicked() {
                                    // Only this confirmed-discard branch deletes the temp files;
                                    // the direct finish above leaves them in place.
                                    cleanupTempFiles();
                                    pauseVideo();
                                    pauseAudioPlayer();
                                    try {
                                        getAppCompactActivity().finish();
                                    }catch (Exception e){}
                                }

                                @Override
                                public void onCancelClicked() {

                                }
                            });
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Deletes the camera and annotation files, the fixed temp recording and the recorder's static
     * output path. Null or empty paths are skipped, so no File is built from them.
     */
    private void cleanupTempFiles() {
        FileUtils.deleteFiles(getContext(), cameraFile, editedFile);

        if (tempVideoPath != null && !tempVideoPath.isEmpty()) {
            FileUtils.deleteFilesSilently(new File(tempVideoPath));
        }

        if (AudioRecorderDialog.outputPath != null && !AudioRecorderDialog.outputPath.isEmpty()) {
            FileUtils.deleteFilesSilently(new File(AudioRecorderDialog.outputPath));
        }
    }

    /**
     * Three-column grid. Fixed size tells the RecyclerView that item changes never resize the list
     * itself.
     */
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
    }

    /**
     * remainingImageCount is passed by value while it is still 10, so later changes to the field
     * do not reach this launcher. A single annotated result is wrapped in a one-element list, so
     * it goes back through handleImageSelection and its annotation step. An empty selection does
     * nothing.
     */
    private void initMediaPickers() {
        MediaPicker mediaPicker = MediaPicker.INSTANCE;

        imagePickerLauncher = mediaPicker.createImagePicker(
                getAppCompactActivity(),
                remainingImageCount,
                new MediaPicker.ResultCallback() {
                    @Override
                    public void uploadImageUris(ArrayList<Uri> uris) {
                        handleImageSelection(uris);
                    }

                    @Override
                    public void launchImageAnnotation(Uri imageUri) {

                        if (imageUri != null) {
                            ArrayList<Uri> uris = new ArrayList<>();
                            uris.add(imageUri);
                            handleImageSelection(uris); // Reuse handler
                        } else {
                           showToastRes(R.string.error_processing_image);
                        }
                    }

                    @Override
                    public void noImageSelected() {
                      }
                }
        );

        videoPickerLauncher = mediaPicker.createVideoPicker(
                getAppCompactActivity(),
                new MediaPicker.VideoResultCallback() {
                    @Override
                    public void uploadVideo(Uri videoUri, String videoTitle) {
                        handleVideoSelected(videoUri);
                    }
                }
        );
    }

    /**
     * A chosen video replaces all existing media: the map is cleared, the one URI is added with
     * type video, and the preview is shown, which also switches to video mode. With
     * isVideoFromCamera false, the upload later reads videoUri and sizes it with getVideoFileSize.
     */
    private void handleVideoSelected(Uri videoUri) {
        if (videoUri != null) {
            this.videoUri = videoUri;
            isVideoFromCamera = false;
            mediaMap.clear();
            List videoList = new ArrayList();
            videoList.add(videoUri);
            addMedia(videoList, "video");
            showVideoPreview();
        } else {
           showToastRes(R.string.video_selection_failed);
        }
    }

    /**
     * Switches to image mode as soon as a non-null list arrives. Exactly one URI goes to the
     * annotation screen with is_gallery_img set and a fresh edit target, and the result returns
     * under REQUEST_IMAGE_CAPTURE_EDIT_GALLERY to onVideoAnnotated. Two or more URIs, or zero, go
     * straight to addImagesFromList, where zero adds nothing.
     */
    private void handleImageSelection(ArrayList<Uri> imageUris) {

        if (imageUris != null) {
            setImageTextMode();

            if (!imageUris.isEmpty() && imageUris.size() == 1) {
                Intent imageAnnotationActivity = new Intent(getContext(), ImageAnnotationActivity.class);
                imageAnnotationActivity.putExtra("image_path", imageUris.get(0));
                imageAnnotationActivity.putExtra("image_uri", imageUris.get(0));
                imageAnnotationActivity.putExtra("is_gallery_img", true);

                Uri imageData = imageUris.get(0);
                // Kept so the untouched original can be added when annotation reports no edit or
                // is cancelled.
                galleryImageUri = imageUris.get(0);
                cameraFile = new File(imageData.toString());

                editedFile = FileUtils.createEditImageFile(getContext(), "New Issue");
                imageAnnotationActivity.putExtra("edited_image_path", Uri.fromFile(editedFile).getPath());

                getAppCompactActivity().startActivityForResult(imageAnnotationActivity, REQUEST_IMAGE_CAPTURE_EDIT_GALLERY);
            } else {
                addImagesFromList(imageUris, "image");
            }

        }
    }
    /**
     * Original URI of a single MediaPicker image, added in place of the edited file when the edit
     * is skipped.
     */
    private Uri galleryImageUri;

    @Override
    public void onMediaItemClicked(Media media, int position) {

    }

    /**
     * Removes an item by the same key addMedia used (URI path), or by media URL when the item has
     * no URI. The adapter then gets a list rebuilt from the map, whose order is the HashMap's own
     * and not the order of selection. The container hides and the mode returns to text-only only
     * when the removed position was 0 and nothing is left. A slot is given back to
     * remainingImageCount on every removal while an adapter exists.
     */
    @Override
    public void onMediaRemoveEditClicked(Media media, int position) {
        if (mediaMap != null && !mediaMap.isEmpty()) {
            if(media.getUri() !=null){
                mediaMap.remove(media.getUri().getPath()); // Uri path as key
            }else if(media.getMediaUrl()!=null){
                mediaMap.remove(media.getMediaUrl()); // media URL as key
            }

            if (mediaAdapter != null) {
                ArrayList<Media> updatedList = new ArrayList<>(mediaMap.values());
                mediaAdapter.setMediaList(updatedList);
                mediaAdapter.notifyItemRemoved(position);

                // If list becomes empty after removing item
                if (position == 0 && mediaAdapter.getItemCount() == 0) {
                    mediaContainer.setVisibility(GONE);
                    setTextOnlyMode(); // resets UI to text-only mode
                }

                remainingImageCount++; // frees an image slot
            }
        }
    }


    /**
     * Handles picker results delivered as an Intent and read through PickerResult. A single path
     * goes through annotation, flagged as from the gallery so it is not rescanned, and returns
     * under REQUEST_IMAGE_CAPTURE_EDIT to onImageAnnotated. Otherwise all URIs are added as one
     * batch. Null data does nothing, not even a mode change.
     */
    private void addPickedImages(Intent data, String mediaType) {
        if (data != null) {

            setImageTextMode();

            List<String> pickedImages = PickerResult.getImagePaths(data);

            if (pickedImages != null && pickedImages.size() == 1) {
                Intent imageAnnotationActivity = new Intent(getContext(), ImageAnnotationActivity.class);
                imageAnnotationActivity.putExtra("image_path", pickedImages.get(0));

                isImageFromGallery = true;

                cameraFile = new File(pickedImages.get(0));
                editedFile = FileUtils.createEditImageFile(getContext(), "New Message");
                imageAnnotationActivity.putExtra("edited_image_path", Uri.fromFile(editedFile).getPath());

                getAppCompactActivity().startActivityForResult(imageAnnotationActivity, REQUEST_IMAGE_CAPTURE_EDIT);
            } else {
                addImagesFromList(data, mediaType);
            }
        }
    }

    private void showToastRes(int string) {
        Toast.makeText(getContext(), string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rejects the whole batch once existing items plus new ones reach 11. With 8 held, 3 more (11)
     * are refused, while 2 more (10) are added. Only the type "image" is handled; any other type
     * is ignored silently.
     */
    private void addImagesFromList(ArrayList<Uri> imageUris, String mediaType) {
        if (mediaType.equalsIgnoreCase("image")) {
            if ((mediaMap.size() + imageUris.size()) >= 11) {
                showToast(getContext().getString(R.string.image_overlimit));
            } else {
                addMedia(imageUris, mediaType);
                refreshMediaList();
            }
        }
    }

    /**
     * Same as the list overload, but it refuses only above 11, so 9 held plus 2 picked (11) is
     * accepted. The count includes URIs that addMedia will later skip as duplicates.
     */
    private void addImagesFromList(Intent data, String mediaType) {
        List<Uri> imageUris = PickerResult.getUris(data);

        if (mediaType.equalsIgnoreCase("image")) {
            if ((mediaMap.size() + imageUris.size()) > 11) {
                showToast(getContext().getString(R.string.image_overlimit));
            } else {
                addMedia(imageUris, mediaType);
                refreshMediaList();
            }
        }
    }


    /**
     * Refresh RecyclerView with updated mediaMap
     */
    private void refreshMediaList() {

        // An empty map leaves every view as it is; callers that empty the map hide the container
        // themselves. Showing the grid also hides the video preview and sets the header to the
        // edit label.
        if (mediaMap != null && !mediaMap.isEmpty()) {
            mediaContainer.setVisibility(View.VISIBLE);
            headerText.setText(R.string.edit);
            recyclerView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);

            // The adapter is created once, with remove and edit enabled and this view as its
            // listener. Later calls swap in a fresh list built from the map and redraw every item.
            if (mediaAdapter == null) {
                mediaAdapter = new MediaAdapter();
                mediaAdapter.setListener(NewMessageView.this);
                mediaAdapter.setRemoveEnabled(true);
                mediaAdapter.setEditEnabled(true);
                ArrayList<Media> mediaList = new ArrayList<>(mediaMap.values());
                mediaAdapter.setMediaList(mediaList);
                recyclerView.setAdapter(mediaAdapter);
            } else {
                ArrayList<Media> updatedList = new ArrayList<>(mediaMap.values());
                mediaAdapter.setMediaList(updatedList);
                mediaAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each URI becomes a Media of the given type, keyed by its path. Duplicates are skipped and
     * cost no slot. For example, three image URIs of which one is already held add two entries and
     * take remainingImageCount from 10 to 8. Video entries never touch the count.
     */
    private void addMedia(List imageUris, String mediaType) {
        for (Uri uri : (List<Uri>) imageUris) {
            Media media = new Media();
            media.setUri(uri);
            media.setMediaType(mediaType);

            // Prevent duplicates by checking Uri
            if (!mediaMap.containsKey(uri.getPath())) {
                mediaMap.put(uri.getPath(), media);

                if (mediaType.equalsIgnoreCase("image")) {
                    remainingImageCount--;
                }
            }
        }
    }


    /**
     * Only an exact 0 blocks the picker. After ten images have been added the count is 0, and the
     * over-limit toast shows instead.
     */
    private void checkImageLimitAndPick() {
        if (remainingImageCount == 0) {
            showToast(getContext().getString(R.string.image_overlimit));
            return;
        }

        launchImagePicker(remainingImageCount);
    }

    /**
     * Hides the send button before anything else so it cannot be tapped again while saving. It
     * comes back on a failed name check (from the error dialog's OK) or from the failure branches
     * of the send callbacks. This 1000 ms guard adds to the one in onClick, and when it trips the
     * button stays hidden. A mediaType outside the four cases sends nothing.
     */
    private void onSendClicked() {

        pauseAudioPlayer();
        pauseVideo();
        hideSendButton();

        if ((SystemClock.elapsedRealtime() - lastSendTime) < 1000) {
            return;
        }

        lastSendTime = SystemClock.elapsedRealtime();
        boolean isValidData = validateNuggetName();

        if (isValidData) {

            switch (mediaType) {

                case "text-only":
                    sendTextNugget();
                    break;
                case "image-text":
                    sendImageTextNugget();
                    break;
                case "video-only":
                    sendVideoNugget();
                    break;
                case "audio-only":
                    sendAudioNugget();
                    break;
            }
        } else {
            showSendButton();
        }
    }

    private boolean validateNuggetName() {
        // A blank or whitespace-only name is refused with a dialog; trimming makes both checks
        // true for the same input.
        if (nameEditText.getText().toString().trim().equals("") || nameEditText.getText().toString().trim().isEmpty()) {
            showErrorDialog(R.string.no_title, R.string.no_name_message);
            return false;
        }
        return true;
    }

    /**
     * The dialog cannot be cancelled, and its OK restores the send button that onSendClicked hid.
     * Nothing is shown while the activity is finishing, and errors are swallowed.
     */
    private void showErrorDialog(int title, int text) {
        try {
            if (!((android.app.Activity) getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(
                        getContext(),
                        title,
                        text,
                        false, false,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                showSendButton();
                            }

                            @Override
                            public void onCancelClicked() {

                            }
                        });
            }
        } catch (Exception e) {

        }
    }


    /**
     * Returns the name untrimmed. Only a fully empty field gets the "New Message @ time" default.
     */
    private String getNuggetName() {
        String title = nameEditText.getText().toString();
        if (title.equals("")) {
            title = "New Message" + " @ " + DateTimeUtils.getCurrentTimeHm();
        }
        return title;
    }

    /**
     * Each comma and each space is a separator, and empty tokens are skipped, so "work, Urgent,x"
     * yields work, Urgent and x. Tokens are appended to the field list rather than replacing it.
     */
    private void getTags() {
        String tagString = tagsEditText.getText().toString().trim();
        StringTokenizer st = new StringTokenizer(tagString, ", ");
        while (st.hasMoreTokens()) {
            tags.add(st.nextToken());
        }
    }

    /**
     * Shows progress, lower-cases the collected tags, then saves offline with the mode string. The
     * continuation hides progress and branches on failure. Success needs a non-empty String
     * result, and text has no upload step. The audio, image and video paths follow the same
     * pattern.
     */
    private void sendTextNugget() {
        if (getNewMessageViewHelper() != null) {
            showProgress(R.string.nugget_progress_creation);
            getTags();
            List<String> lowerCaseTags = new ArrayList<>();
            for (int i = 0; i < tags.size(); ++i) {
                lowerCaseTags.add(((String) tags.get(i)).toLowerCase());
            }
            String nuggetName = getNuggetName();
            getNewMessageViewHelper().createNuggetOffline(
                            getContext(), nuggetName, messageEditText.getText().toString(),
                            "text-only", true, lowerCaseTags)
                    .continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            hideProgress();
                            if (task.isCancelled() || task.isFaulted()) {
                                showToast(getContext().getString(R.string.add_nugget_failed));
                                showSendButton();
                            } else {
                                // A null or empty key counts as not saved and only brings the send
                                // button back. No toast is shown for it.
                                if (task.getResult() != null && !((String) task.getResult()).isEmpty()) {
                                    nuggetKey = (String) task.getResult();
                                    onNuggetSaved();
                                } else {
                                    showSendButton();
                                }
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * The body text is lower-cased before saving, unlike in the other send paths. A cancelled or
     * failed save shows add_nugget_failed; otherwise onAudioTaskResult attaches the recording. The
     * continuation returns null as the next task.
     */
    private void sendAudioNugget() {
        if (getNewMessageViewHelper() != null) {
            showProgress(R.string.nugget_progress_creation);
            getTags();
            List<String> lowerCaseTags = new ArrayList<>();
            for (int i = 0; i < tags.size(); ++i) {
                lowerCaseTags.add(((String) tags.get(i)).toLowerCase());
            }
            String nuggetName = getNuggetName();
            getNewMessageViewHelper().createNuggetOffline(getContext(), nuggetName, messageEditText.getText().toString().toLowerCase(), "audio-only", true, lowerCaseTags)
                    .continueWithTask(new Continuation() {
                        @Override
                        public Task then(Task task) {
                            hideProgress();
                            if (task.isCancelled() || task.isFaulted()) {
                                showToast(getResources().getString(R.string.add_nugget_failed));
                                showSendButton();
                            } else {
                                onAudioTaskResult(task);
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * Failure shows create_nugget_failed; success moves to onImageTaskResult, which attaches the
     * images to the new key.
     */
    private void sendImageTextNugget() {
        if (getNewMessageViewHelper() != null) {
            showProgress(R.string.nugget_progress_creation);
            getTags();
            List<String> lowerCaseTags = new ArrayList<>();
            for (int i = 0; i < tags.size(); ++i) {
                lowerCaseTags.add(((String) tags.get(i)).toLowerCase());
            }
            String nuggetName = getNuggetName();
            getNewMessageViewHelper().createNuggetOffline(
                    getContext(), nuggetName, messageEditText.getText().toString(),
                    "image-text", true, lowerCaseTags)
                    .continueWithTask(new Continuation() {
                        @Override
                        public Task then(Task task) {
                            hideProgress();
                            if (task.isCancelled() || task.isFaulted()) {
                                showToast(getResources().getString(R.string.create_nugget_failed));
                                showSendButton();
                            } else {
                                onImageTaskResult(task);
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * Same flow for video, logging each step under the Video_attach tag; success moves to
     * onVideoTaskResult.
     */
    private void sendVideoNugget() {
        if (getNewMessageViewHelper() != null) {
            showProgress(R.string.nugget_progress_creation);
            getTags();
            List<String> lowerCaseTags = new ArrayList<>();
            for (int i = 0; i < tags.size(); ++i) {
                lowerCaseTags.add(((String) tags.get(i)).toLowerCase());
            }
            String nuggetName = getNuggetName();
            getNewMessageViewHelper().createNuggetOffline(
                    getContext(), nuggetName, messageEditText.getText().toString(),
                    "video-only", true, lowerCaseTags)
                    .continueWithTask(new Continuation() {
                        @Override
                        public Task then(Task task) {
                            hideProgress();
                            LogInstrumentation.e("Video_attach", "On Task completed");
                            if (task.isCancelled() || task.isFaulted()) {
                                showToast(getResources().getString(R.string.create_nugget_failed));
                                showSendButton();
                            } else {
                                onVideoTaskResult(task);
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * The upload starts only once a non-empty key exists, because the images are attached to that
     * key. buildImageDataList turns the current mediaMap into the upload payload, and cameraFile
     * and editedFile are passed along. The status popup and created dialog follow at once; nothing
     * here waits on the upload's outcome.
     */
    private void onImageTaskResult(Task task) {
        if (task.getResult() != null) {
            nuggetKey = (String) task.getResult();
            if (nuggetKey == null || nuggetKey.isEmpty()) {
                LogHelper.logError("NewMessageView", "nugget id is null or empty");
                showToastRes(R.string.image_processing_failed);
                showSendButton();
            } else {
                getNewMessageViewHelper().uploadImages(getContext(), nuggetKey, getNewMessageViewHelper().buildImageDataList(getContext(), mediaMap),
                        cameraFile, editedFile);
                showCreationStatus();
                onNuggetSaved();
            }
        } else {
            LogHelper.logError("NewMessageView", "task.getResult() is null");
            showToastRes(R.string.image_processing_failed);
            showSendButton();
        }
    }

    /**
     * Adds one image that came back through the gallery annotation path. It is refused only when
     * the total would exceed 11, so with 10 held one more (11) is still added. The file is scanned
     * first unless the image came from a gallery pick.
     */
    private void setImageFromAnnotationResult(Uri fileUri) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        imageUris.add(fileUri);

        if ((mediaMap.size() + imageUris.size()) > 11) {
            showToast(getContext().getString(R.string.image_overlimit));
        } else {
            if (!isImageFromGallery) {
                scanFile(new File(fileUri.getPath()));
                isImageFromGallery = false;
            }
            addMedia(imageUris, "image");
            refreshMediaList();
        }

    }

    /**
     * Adds one annotated or original image file. With >= 11, 10 held plus this one is refused with
     * the over-limit toast, while 9 held is accepted.
     */
    private void setImageFromAnnotationResult(File file) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        imageUris.add(Uri.fromFile(file));

        if ((mediaMap.size() + imageUris.size()) >= 11) {
            showToast(getContext().getString(R.string.image_overlimit));
        } else {
            if (!isImageFromGallery) {
                scanFile(file);
                isImageFromGallery = false;
            }

            addMedia(imageUris, "image");
            refreshMediaList();
        }
    }

    /**
     * Camera recordings are read back from tempVideoPath as a File, which gives a file URI and an
     * exact length. Picked videos use videoUri and getVideoFileSize, which yields 0 when no file
     * path can be resolved. The duration comes from the preview VideoView, whose getDuration gives
     * -1 while the player is not prepared.
     */
    private void onVideoTaskResult(Task task) {
        LogInstrumentation.e("Video_attach", "onPostVideoNuggetSuccess called");
        if (task.getResult() != null) {
            LogInstrumentation.e("Video_attach", "task not null");
            nuggetKey = (String) task.getResult();
            if (nuggetKey != null && !nuggetKey.isEmpty()) {
                LogInstrumentation.e("Video_attach", "task not null");

                if (isVideoFromCamera) {
                    File videoFile = new File(tempVideoPath);
                    if (videoFile.exists()) {
                        LogInstrumentation.e("Video_attach", "videoFile exist");
                        Uri videoUri = Uri.fromFile(videoFile);

                        if (videoUri != null) {
                            LogInstrumentation.e("Video_attach", "videoUri not null");
                            getNewMessageViewHelper().uploadVideoOffline(getContext(), nuggetKey, videoUri, videoView.getDuration(), videoFile.length());
                            showCreationStatus();
                            onNuggetSaved();
                        } else {
                            LogHelper.logError("NewMessageView", "video uri is null");
                            showToastRes(R.string.audio_uploading_failed);
                        }
                    } else {
                        LogHelper.logError("NewMessageView", "video file does not exists");
                        showToastRes(R.string.audio_uploading_failed);
                    }
                } else {
                    if (videoUri != null) {
                        getNewMessageViewHelper().uploadVideoOffline(getContext(), nuggetKey, videoUri, videoView.getDuration(), getVideoFileSize(videoUri));
                        showCreationStatus();
                        onNuggetSaved();
                    } else {
                        LogHelper.logError("NewMessageView", "video uri is null");
                        showToastRes(R.string.audio_uploading_failed);
                    }
                }
            } else {
                LogHelper.logError("NewMessageView", "nugget id is null or empty");
                showToastRes(R.string.video_processing_failed);
                showSendButton();
            }
        } else {
            LogHelper.logError("NewMessageView", "task.getResult() is null");
            showToastRes(R.string.video_processing_failed);
            showSendButton();
        }
    }

    /**
     * Resolves the URI to a file path and returns its length. It returns 0 for a null URI, an
     * unresolved path or any exception.
     */
    private long getVideoFileSize(Uri videoUri) {
        long videoFileSize = 0;
        try {
            if (videoUri != null) {
                String videoPath = FileUtils.getRealPathFromUri(getContext(), videoUri);
                if (videoPath != null && !videoPath.isEmpty()) {
                    File file = new File(videoPath);
                    videoFileSize = file.length();
                }
            }
        } catch (Exception e) {
        }
        return videoFileSize;
    }

    /**
     * The recording is taken from the recorder dialog's static outputPath, which the dialog filled
     * before audio mode was set. Duration is read from the absolute path through AppUtils, and
     * size from the file length. A missing file or empty path only shows a toast.
     */
    private void onAudioTaskResult(Task task) {
        if (task.getResult() != null) {
            nuggetKey = (String) task.getResult();
            if (nuggetKey == null || nuggetKey.isEmpty()) {
                LogHelper.logError("NewMessageView", "nugget id is null or empty");
                showToastRes(R.string.audio_uploading_failed);
                showSendButton();
            } else {
                if (!AudioRecorderDialog.outputPath.isEmpty()) {
                    File audioFile = new File(AudioRecorderDialog.outputPath);
                    if (audioFile.exists()) {
                        Uri audioPathUri = Uri.fromFile(audioFile);
                        if (audioPathUri != null) {
                            getNewMessageViewHelper().uploadAudioOffline(getContext(), nuggetKey, audioPathUri, AppUtils.getVideoDurationSeconds(audioFile.getAbsolutePath()), audioFile.length());
                            showCreationStatus();
                            onNuggetSaved();
                        } else {
                            LogHelper.logError("NewMessageView", "audio uri is null");
                            showToastRes(R.string.audio_uploading_failed);
                        }
                    } else {
                        LogHelper.logError("NewMessageView", "audio file does not exists");
                        showToastRes(R.string.audio_uploading_failed);
                    }
                } else {
                    LogHelper.logError("NewMessageView", "audio file path empty");
                    showToastRes(R.string.audio_uploading_failed);
                }
            }
        } else {
            LogHelper.logError("NewMessageView", "task.getResult() is null");
            showToastRes(R.string.audio_uploading_failed);
            showSendButton();
        }

    }

    private void onNuggetSaved() {
        showNuggetCreatedDialog();
    }


    /**
     * Shows the overlay with the given status text; every send callback hides it as its first
     * step.
     */
    private void showProgress(int text) {
        progressContainer.setVisibility(VISIBLE);
        statusText.setText(text);
    }

    private void hideProgress() {
        progressContainer.setVisibility(GONE);
    }

    // Setup video listeners for preview
    private void setupVideoListeners() {

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.pause();
            }
        });
        // On prepare the player starts, seeks to 10 ms and pauses, so the preview holds near its
        // start until the user plays it through the MediaController.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.seekTo(10);
                mp.pause();
            }
        });
    }

    /**
     * Disables, unclicks and hides the button, so neither a visible tap nor a queued click can
     * start another send.
     */
    private void hideSendButton() {
        sendButton.setEnabled(false);
        sendButton.setClickable(false);
        sendButton.setVisibility(GONE);
    }

    private void showSendButton() {
        sendButton.setEnabled(true);
        sendButton.setClickable(true);
        sendButton.setVisibility(VISIBLE);
    }

    /**
     * Each of the four mode methods sets all three media controls: the allowed kind at full
     * opacity and clickable, the others at 0.3 and not clickable. It then records mediaType for
     * onSendClicked. The label TextViews only change clickability and alpha, not their enabled
     * state.
     */
    private void setAudioOnlyMode() {
        // Enable audio
        audioImageView.setEnabled(true);
        audioImageView.setClickable(true);
        audioTextView.setClickable(true);
        audioImageView.setAlpha(1.0f);
        audioTextView.setAlpha(1.0f);

        // Disable image
        imageImageView.setEnabled(false);
        imageImageView.setClickable(false);
        imageTextView.setClickable(false);
        imageImageView.setAlpha(0.3f);
        imageTextView.setAlpha(0.3f);

        videoImageView.setEnabled(false);
        videoImageView.setClickable(false);
        videoTextView.setClickable(false);
        videoImageView.setAlpha(0.3f);
        videoTextView.setAlpha(0.3f);

        mediaType = "audio-only";
        hasMedia = true;
    }

    /**
     * Image mode keeps the image button live so more images can be added up to the limit.
     */
    private void setImageTextMode() {

        audioImageView.setEnabled(false);
        audioImageView.setClickable(false);
        audioTextView.setClickable(false);
        audioImageView.setAlpha(0.3f);
        audioTextView.setAlpha(0.3f);

        // Enable image
        imageImageView.setEnabled(true);
        imageImageView.setClickable(true);
        imageTextView.setClickable(true);
        imageImageView.setAlpha(1.0f);
        imageTextView.setAlpha(1.0f);

        videoImageView.setEnabled(false);
        videoImageView.setClickable(false);
        videoTextView.setClickable(false);
        videoImageView.setAlpha(0.3f);
        videoTextView.setAlpha(0.3f);

        mediaType = "image-text";
        hasMedia = true;
    }

    /**
     * Video mode locks every button, including audio and image, to the one selected video;
     * replacing it goes through the video button or the clear-media header.
     */
    private void setVideoOnlyMode() {
        // Disable audio
        audioImageView.setEnabled(false);
        audioImageView.setClickable(false);
        audioTextView.setClickable(false);
        audioImageView.setAlpha(0.3f);
        audioTextView.setAlpha(0.3f);

        // Disable image
        imageImageView.setEnabled(false);
        imageImageView.setClickable(false);
        imageTextView.setClickable(false);
        imageImageView.setAlpha(0.3f);
        imageTextView.setAlpha(0.3f);


        videoImageView.setEnabled(true);
        videoImageView.setClickable(true);
        videoTextView.setClickable(true);
        videoImageView.setAlpha(1.0f);
        videoTextView.setAlpha(1.0f);

        mediaType = "video-only";
        hasMedia = true;
    }

    /**
     * Opens all three kinds again and clears hasMedia. It leaves mediaMap, the preview views and
     * the audio file to the caller.
     */
    private void setTextOnlyMode() {
        audioImageView.setEnabled(true);
        audioImageView.setClickable(true);
        audioTextView.setClickable(true);
        audioImageView.setAlpha(1.0f);
        audioTextView.setAlpha(1.0f);

        imageImageView.setEnabled(true);
        imageImageView.setClickable(true);
        imageTextView.setClickable(true);
        imageImageView.setAlpha(1.0f);
        imageTextView.setAlpha(1.0f);

        videoImageView.setEnabled(true);
        videoImageView.setClickable(true);
        videoTextView.setClickable(true);
        videoImageView.setAlpha(1.0f);
        videoTextView.setAlpha(1.0f);

        mediaType = "text-only";
        hasMedia = false;
    }

    /**
     * Holds the view weakly so a pending timeout does not keep a closed screen alive. When the
     * message fires, it dismisses whichever popupWindow is current. It does nothing if the view is
     * gone or onDestroy already cleared the popup.
     */
    private static class PopupWindowTimeOutHandler extends Handler {
        private WeakReference<NewMessageView> viewRef;

        PopupWindowTimeOutHandler(NewMessageView popupWindowHelper) {
            viewRef = new WeakReference<>(popupWindowHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            NewMessageView popupWindowHelper = viewRef.get();
            if (popupWindowHelper != null) {
                if (null != popupWindowHelper.popupWindow) {
                    popupWindowHelper.popupWindow.dismiss();
                }
            }
        }
    }

    /**
     * The nugget has already been saved offline either way; only the banner differs. With a Wi-Fi
     * or mobile connection it shows success, otherwise the unable-to-connect message.
     */
    private void showCreationStatus() {
        if (NetworkUtils.isOnWifiOrMobile(getContext())) {
            showStatusPopup(R.string.pop_window_won, R.string.tag_style_new_status_success, true);
        } else {
            showStatusPopup(R.string.unable_to_connect, R.string.please_try_later, false);
        }
    }

    /**
     * Inflates a full-width, non-focusable banner at the top of this view, coloured by the success
     * flag, and schedules its dismissal 5000 ms later. Each call replaces popupWindow, so any
     * timeout dismisses the newest popup at that moment. Errors are printed and the banner is
     * skipped.
     */
    private void showStatusPopup(int headerText, int bodyText, boolean success) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            if (null != layoutInflater) {
                View popupView = layoutInflater.inflate(R.layout.gamification_feedback_popup_status, null);
                if (success) {
                    popupView.findViewById(R.id.frmContainer).setBackgroundColor(ContextCompat.getColor(
                            getContext(), R.color.popup_success));
                } else {
                    popupView.findViewById(R.id.frmContainer).setBackgroundColor(ContextCompat.getColor(
                            getContext(), R.color.popup_error));
                }

                TextView txtHeader = popupView.findViewById(R.id.txt_header);
                TextView txtText = popupView.findViewById(R.id.txtText);

                txtHeader.setText(headerText);
                txtText.setText(bodyText);

                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                popupWindow.setOutsideTouchable(false);
                popupWindow.setFocusable(false);
                popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.showAtLocation(this, Gravity.TOP, 0, 0);
                PopupWindowTimeOutHandler timeOutHandler = new PopupWindowTimeOutHandler(this);
                timeOutHandler.sendMessageDelayed(new Message(), 5000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires the gamification reward for the new nugget, typed by the current mediaType, then shows
     * the take-me-there dialog. Both buttons finish the activity. Only OK with a non-empty key
     * first sets isCreated and hands the key to the host. Any exception is swallowed without
     * feedback.
     */
    private void showNuggetCreatedDialog() {
        try {
            Nugget nugget = new Nugget();
            nugget.setKey(nuggetKey);
            nugget.setClassificationType("general");
            nugget.setType(mediaType);

            GamificationNotifier.showGamificationReward(getContext(),
                    nugget, "toast",
                    getContext().getString(R.string.label_nugget), "created",
                    new GamificationNotifier.OkCallback() {
                        @Override
                        public void onOkClicked() {

                        }
                    });

            if (!((android.app.Activity) getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(
                        getContext(),
                        R.string.dialog_title,
                        R.string.dialog_message,
                        R.string.take_me_there,
                        R.string.dismiss,
                        true, false,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                if (listener != null) {
                                    if (null != nuggetKey && !nuggetKey.isEmpty()) {
                                        isCreated = true;
                                        listener.onNewMessageCreated(nuggetKey);
                                    }
                                }
                                finishActivity();
                            }

                            @Override
                            public void onCancelClicked() {
                                finishActivity();
                            }
                        });
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Dismisses a still-showing status popup so it is not left attached to a destroyed window.
     * Dropping the reference makes a later timeout do nothing.
     */
    public void onDestroy() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
    }

    /**
     * Pauses only the audio player; the video preview is paused by the send and back paths.
     */
    public void onPause() {
        AudioPlayerView playerView = this.audioPlayerView;
        if (playerView != null) {
            playerView.pause();
        }
    }


    /**
     * Android calls this only for a view that has an id and has saving enabled. The bundle holds
     * the super state under super_state, plus both image files and mediaMap as Serializables.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super_state", super.onSaveInstanceState());

        bundle.putSerializable("editedFile", editedFile);
        bundle.putSerializable("cameraFile", cameraFile);
        bundle.putSerializable("mediaListMap", mediaMap);

        return bundle;
    }

    /**
     * State not produced above is passed straight to super. A restored non-empty map is redrawn in
     * the grid through refreshMediaList, whatever the media type of its entries.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable parcelable = state;
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            editedFile = (File) bundle.getSerializable("editedFile");
            cameraFile = (File) bundle.getSerializable("cameraFile");

            mediaMap = (HashMap) bundle.getSerializable("mediaListMap");

            if (mediaMap != null && mediaMap.size() > 0) {
                refreshMediaList();
            }

            parcelable = bundle.getParcelable("super_state");
        }
        super.onRestoreInstanceState(parcelable);
    }

    /**
     * Asks the media scanner to index the file so it shows up in galleries, with no MIME type and
     * no completion callback. A null file is only logged.
     */
    private void scanFile(File file) {
        if (file != null) {

            MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
        } else {
            LogHelper.logError("NewMessageView", "scanFile() failed because file is null");
        }
    }


    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pauses any preview, then runs the same permission sequence as the image path. With both
     * permissions granted it offers recording or picking in a bottom sheet. If the sheet fails, a
     * list dialog is used instead, where video_options position 0 records and 1 picks.
     */
    private void showCameraOrVideoDialog() {
        pauseVideo();
        if (!PermissionDialogHelper.checkCameraPermission(getContext()) && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(R.string.new_message_storage_camera_permission));
        } else {
            if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
                new PermissionDialogHelper.Builder(getContext())
                        .setCameraPermission(true)
                        .build()
                        .showPermissionAlertDialog(getContext(), getContext().getString(R.string.camera_permission_analytics));
            } else if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
                new PermissionDialogHelper.Builder(getContext())
                        .setStoragePermission(true)
                        .build()
                        .showPermissionAlertDialog(getContext(), getContext().getString(R.string.new_story_storage_permission));
            } else {
                try {
                    final AppBottomSheetDialog dialog = new AppBottomSheetDialog(getAppCompactActivity(), R.style.BottomSheetDialogTheme);
                    View bottomView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_select_video, null);

                    LinearLayout layoutCamera = bottomView.findViewById(R.id.layoutVideoCamera);
                    LinearLayout layoutGallery = bottomView.findViewById(R.id.layoutVideoGallery);
                    LinearLayout layoutCancel = bottomView.findViewById(R.id.layoutCancel);

                    layoutCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recordVideo();
                            dialog.dismiss();
                        }
                    });

                    layoutGallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchVideoPicker();
                            dialog.dismiss();
                        }
                    });

                    layoutCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(bottomView);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Fallback for issues with AppBottomSheetDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompactActivity());
                    builder.setItems(getContext().getResources().getStringArray(R.array.video_options), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    recordVideo();
                                    break;
                                case 1:
                                    launchVideoPicker();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Each missing-permission case returns right after its prompt. If a recording is already shown
     * in the player, the player is paused and recording again needs confirmation; otherwise the
     * recorder opens directly.
     */
    private void onAudioButtonClicked() {
        if (!PermissionDialogHelper.checkAudioPermission(getContext()) && !PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setAudioPermission(true)
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(R.string.audio_storage_permission));
            return;
        }
        if (!PermissionDialogHelper.checkAudioPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setAudioPermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(R.string.audio_permission));
            return;
        }
        if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(R.string.storage_permission_audio));
            return;
        }
        if (audioPlayerView.getVisibility() == View.VISIBLE) {
            pauseAudioPlayer();
            try {
                if (!((android.app.Activity) getContext()).isFinishing()) {
                    AlertDialogHelper.showTitleMessageDialog(
                            getContext(),
                            R.string.dialog_title,
                            R.string.dialog_message,
                            R.string.yes_rerecord_audio,
                            R.string.no_rerecord_audio,
                            true, false,
                            new AlertDialogHelper.OkCancelListener() {
                                @Override
                                public void onOkClicked() {
                                    showAudioRecorderDialog();
                                }

                                @Override
                                public void onCancelClicked() {

                                }
                            });
                }
            } catch (Exception e) {

            }
            return;
        }
        showAudioRecorderDialog();
    }

    /**
     * The recorder writes to its static outputPath, which this view later plays, uploads and
     * deletes. On confirmation the form switches to audio-only mode and the player plays that
     * path, with its delete button wired to showDeleteRecordingDialog. Touching outside does not
     * dismiss the recorder.
     */
    private void showAudioRecorderDialog() {
        try {
            AudioRecorderDialog recorderDialog = new AudioRecorderDialog(getContext(), R.style.BottomSheetDialogTheme);
            recorderDialog.setListener(new AudioRecorderDialog.ConfirmListener() {
                @Override
                public void onYesClicked() {
                    setAudioOnlyMode();
                    showAudioPlayer();
                    audioPlayerView.setVisibility(View.VISIBLE);
                    audioPlayerView.playUrl(AudioRecorderDialog.outputPath);
                    audioPlayerView.setmAudioPlayerViewListener(new AudioPlayerView.DeleteListener() {
                        @Override
                        public void onDeleteButtonClicked() {
                            showDeleteRecordingDialog();
                        }
                    });
                }
            });
            recorderDialog.setCanceledOnTouchOutside(false);
            recorderDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK deletes the recorded file at the static path, hides the player and reopens every media
     * kind. Nothing is shown while the activity is finishing.
     */
    private void showDeleteRecordingDialog() {
        try {
            if (!((android.app.Activity) getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(
                        getContext(),
                        R.string.dialog_title,
                        R.string.dialog_message,
                        R.string.yes_del_rec_audio,
                        R.string.no_del_rec_audio,
                        true, true,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                FileUtils.deleteFile(AudioRecorderDialog.outputPath);
                                hideAudioPlayer();
                                setTextOnlyMode();
                                hasMedia = false;
                            }

                            @Override
                            public void onCancelClicked() {

                            }
                        });
            }
        } catch (Exception e) {

        }
    }

    /**
     * A cancelled capture or a null cameraFile does nothing. Otherwise the new photo is scanned,
     * image mode is set, and the photo goes to annotation with a fresh edit target; the result
     * returns under REQUEST_IMAGE_CAPTURE_EDIT.
     */
    private void onImageCaptured(int resultCode, Intent data) {
        LogInstrumentation.d("onImageCaptured", "onImageCaptured called");
        if (resultCode == Activity.RESULT_OK && cameraFile != null) {
            scanFile(cameraFile);
            setImageTextMode();
            Intent annotationIntent = new Intent(getContext(), ImageAnnotationActivity.class);
            annotationIntent.putExtra("image_path", Uri.fromFile(cameraFile).getPath());
            editedFile = FileUtils.createEditImageFile(getContext(), "New Message");
            annotationIntent.putExtra("edited_image_path", Uri.fromFile(editedFile).getPath());
            getAppCompactActivity().startActivityForResult(annotationIntent, REQUEST_IMAGE_CAPTURE_EDIT);
        }
    }

    /**
     * Relies on videoUri having been set in recordVideo before launch, since the camera wrote into
     * that content URI. A successful recording replaces all other media.
     */
    private void onVideoRecorded(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && videoUri != null) {
            List videoList = new ArrayList();
            videoList.add(videoUri);
            mediaMap.clear();
            addMedia(videoList, "video");
            showVideoPreview();
        }
    }

    /**
     * Plays the first of the map's values, so it expects the video to be the only entry; every
     * caller clears the map before adding. It switches to video mode, turns the header into the
     * delete-media label, hides the grid, stops any earlier playback and attaches a fresh
     * controller before loading the URI.
     */
    private void showVideoPreview() {
        if (mediaMap != null && !mediaMap.isEmpty()) {
            setVideoOnlyMode();
            mediaContainer.setVisibility(View.VISIBLE);
            headerText.setText(R.string.yes_del_rec_media);
            recyclerView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            if (videoView != null) {
                videoView.stopPlayback();
            }
            MediaController mediaController = new MediaController(getContext());
            videoView.setMediaController(mediaController);
            mediaController.setMediaPlayer(videoView);
            mediaController.show();
            videoView.setVideoURI(((Media) new ArrayList(mediaMap.values()).get(0)).getUri());
            videoView.requestFocus();
        }
    }

    /**
     * EXTRA_VIDEO_QUALITY 1 asks the camera app for high quality. The same fixed file is reused
     * for every recording, so a new one overwrites the last.
     */
    public void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri photoURI = getOutputMediaFileUri();
        videoUri = photoURI;
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        getAppCompactActivity().startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
    }

    /**
     * Builds the same path as tempVideoPath and wraps it as a FileProvider content URI under the
     * packageName + ".provider" authority, which the camera app can write to.
     */
    private Uri getOutputMediaFileUri() {
        String authority = getContext().getApplicationContext().getPackageName() + ".provider";
        File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString()
                + File.separator + "VID_TEMP.mp4");

        return FileProvider.getUriForFile(getContext(), authority, file);
    }

    /**
     * Handles the result of annotating a single MediaPicker image. OK without data adds nothing.
     * OK with is_edited adds the edited file. OK without is_edited, or any other result code such
     * as cancel, adds the original galleryImageUri, so cancelling the editor still attaches the
     * picked image.
     */
    private void onVideoAnnotated(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }

            boolean isImageEdited = data.getBooleanExtra("is_edited", false);

            if (isImageEdited) {
                setImageFromAnnotationResult(editedFile);
            } else {
                setImageFromAnnotationResult(galleryImageUri);
            }
        } else {
            setImageFromAnnotationResult(galleryImageUri);
        }
    }

    /**
     * Same rules for a camera photo or an Intent-delivered pick: the edited file when is_edited is
     * true, otherwise cameraFile, including on cancel. OK with null data adds nothing.
     */
    private void onImageAnnotated(int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            boolean isImageEdited = data.getBooleanExtra("is_edited", false);

            if (isImageEdited) {
                setImageFromAnnotationResult(editedFile);
            } else {
                setImageFromAnnotationResult(cameraFile);
            }
        } else {
            setImageFromAnnotationResult(cameraFile);
        }
    }

    /**
     * Treats the picked URIs as video. The first becomes videoUri for the upload, the map is
     * cleared, every URI is added with type video, and the preview plays the map's first value.
     * Non-OK results do nothing; OK with no URIs shows the selection-failed toast.
     */
    private void onAudioFilesPicked(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            List<Uri> uris = PickerResult.getUris(data);
            if (uris != null && !uris.isEmpty()) {
                videoUri = uris.get(0);
                mediaMap.clear();
                addMedia(uris, "video");
                showVideoPreview();
            } else {
                showToastRes(R.string.video_selection_failed);
            }
        }
    }

    /**
     * Opened from the header label. OK empties the map, hides the grid and the preview, detaches
     * the controller, stops playback, reopens all kinds and resets the image slots to 10. A
     * recorded audio clip and its player are left as they are.
     */
    private void showClearMediaDialog() {
        try {
            if (!((android.app.Activity) getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(
                        getContext(),
                        R.string.dialog_title,
                        R.string.dialog_message,
                        R.string.yes_del_rec_media,
                        R.string.no_del_rec_media,
                        true, true,
                        new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                if (mediaMap != null) {
                                    mediaMap.clear();
                                    mediaContainer.setVisibility(GONE);
                                    recyclerView.setVisibility(GONE);
                                    videoContainer.setVisibility(GONE);
                                    if(videoView != null){
                                        videoView.setMediaController(null);
                                        videoView.stopPlayback();
                                    }
                                    setTextOnlyMode();
                                    remainingImageCount = 10;
                                }
                                hasMedia = false;
                            }

                            @Override
                            public void onCancelClicked() {
                            }
                        });
            }
        } catch (Exception e) {
        }
    }

}

/*
 * Shows a nugget's tasks one at a time and lets the user start, pause and finish them, attach an
 * image, or add a remark. initialize must be called before anything else: it stores the nugget,
 * user and activity, inflates the layout, binds views and builds taskObjects from either the plain
 * task list or the complex task items. The server's task status then marks started tasks, drops
 * finished ones and calls refreshTasksOrFinish. That method shows the first remaining task or,
 * when none remain, records completion, removes the feed entry and leaves the activity. Swipes
 * move currentIndex through taskObjects, and every button action passes through onClick, which
 * acts only once the task is known to be shared.
 */
package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.ArrayIds;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.ViewIds;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TaskItem;
import com.renrirel.knownuggetssdk.modelClasses.TaskObject;
import com.renrirel.knownuggetssdk.modelClasses.TaskStatus;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.SwipeTouchListener;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.carouselView.CarouselView;
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds the current task index and the list taskObjects, which navigation, the status callback and
 * the button handlers all read and change.
 */
@Deprecated
public class TaskView extends LinearLayout implements View.OnClickListener {

    Nugget nugget;
    User user;
    TextView nameText;
    TextView timeAgoText;
    TextView taskText;
    TextView deadlineText;
    TextView plannedStartText;
    LinearLayout tasksLayout;
    TextView startView;
    TextView finishView;
    TextView pauseView;
    private View rootView;
    Activity activity;
    CarouselView carousel;
    ImageView thumbnailView;

    /**
     * Starts false and is set when the shared-state check started in initialize completes; until
     * then onClick only shows the not-shared toast.
     */
    public boolean taskShared;

    private List tasks = new ArrayList(); // Tasks created from the payload's plain task list
    private List complexTasks = new ArrayList(); // Tasks created from the payload's complex tasks
    /**
     * Ordered TaskObjects for display. Each keeps its original position as its task ID, so after
     * finished entries are removed, server calls use getTaskID rather than the list position.
     */
    public List taskObjects = new ArrayList();
    ImageView nextButton;
    ImageView previousButton;
    /**
     * Position in taskObjects of the task on screen; navigation clamps it back into 0 to taskCount
     * - 1.
     */
    public int currentIndex = 0;
    /**
     * Cached size of taskObjects, refreshed in initialize and refreshTasksOrFinish; navigation
     * bounds use this rather than the list size.
     */
    public int taskCount = 0;
    RelativeLayout containerLayout;
    public ImageButton imageSelectButton;
    public ImageButton helpButton;
    public ImageButton remarkButton;
    /**
     * Set by getFile to the camera output path so getPath can return it after the capture.
     */
    String imagePath;

    /**
     * Shows the nugget thumbnail, or the user's avatar when the nugget thumbnail is an empty
     * string. A loader IllegalArgumentException leaves the view without a new image.
     */
    public void setThumbnail() {
        thumbnailView.setVisibility(View.VISIBLE);
        String nuggetThumbnail = nugget.getThumbnail();
        String finalUrl;
        if (nuggetThumbnail.equals("")) {
            finalUrl = user.getAvatar();
        } else {
            finalUrl = nuggetThumbnail;
        }
        try {
            ImageLoaderUtils.loadImage((SimpleDraweeView) thumbnailView, finalUrl);

        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Set only by the two-argument constructor, and only when the context implements the
     * interface; otherwise it stays null.
     */
    OnAddRemarkButtonListener remarkListener;

    /**
     * Receives the remark request with the current task's name, image URL and task ID.
     */
    public interface OnAddRemarkButtonListener {
        void OnAddRemarkButtonIsClicked(User user, Nugget nugget, String taskName, String taskImageUrl, int taskID);
    }


    public TaskView(Context context) {
        super(context);

    }

    public TaskView(Context context, AttributeSet attrs) {
        super(context, attrs);


        // The hosting context doubles as the remark listener when it implements the callback.
        if (getContext() instanceof OnAddRemarkButtonListener)
            remarkListener = (OnAddRemarkButtonListener) getContext();


    }


    /**
     * Picks the image for a complex task: the given URL when non-empty, else the nugget
     * placeholder when non-empty, else the nugget thumbnail.
     */
    public void setThumbnail(String url) {
        thumbnailView.setVisibility(View.VISIBLE);
        String placeholder = nugget.getPlaceholder();

        try {
            if (url.equals("")) {
                if (!placeholder.equals("")) {
                    ImageLoaderUtils.loadImage((SimpleDraweeView) thumbnailView, placeholder);

                } else {
                    ImageLoaderUtils.loadImage((SimpleDraweeView) thumbnailView, nugget.getThumbnail());

                }


            } else {
                ImageLoaderUtils.loadImage((SimpleDraweeView) thumbnailView, url);

            }
        } catch (IllegalArgumentException e) {

        }
    }


    /**
     * Advances currentIndex by one; if that passes the end it clamps back to the last task, so
     * with taskCount 3 and currentIndex 2 the index goes to 3, returns to 2 and the same task is
     * shown again. With one task both arrows end up hidden. Does nothing when the list is empty.
     */
    private void showNextTask() {
        if (taskCount > 0) {
            currentIndex++;
            if (currentIndex < taskCount) {
                if (currentIndex == taskCount - 1) {
                    previousButton.setVisibility(GONE);
                    nextButton.setVisibility(View.VISIBLE);

                } else {
                    previousButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
                clearSwipeState();
                setTaskNugget(currentIndex);
            } else {
                // Past the end: stay on the last task.
                currentIndex = taskCount - 1;
                if (currentIndex == 0) {
                    previousButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(GONE);
                    setTaskNugget(0);
                } else {
                    previousButton.setVisibility(GONE);
                    nextButton.setVisibility(View.VISIBLE);
                    setTaskNugget(currentIndex);
                }
            }
            if (taskCount == 1) {
                previousButton.setVisibility(GONE);
                nextButton.setVisibility(GONE);
            }
        }
    }

    private void clearSwipeState() {

    }

    private void resetSwipeState() {

    }


    /**
     * Steps currentIndex back by one; from 0 it becomes -1 and is reset to 0, so the first task is
     * shown again. A single task hides both arrows afterwards.
     */
    private void showPreviousTask() {
        if (taskCount > 0) {
            currentIndex--;
            if (currentIndex == 0) {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(GONE);
                resetSwipeState();
                setTaskNugget(0);
            } else if (currentIndex == -1) {
                currentIndex = 0;
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                setTaskNugget(0);
            } else if (currentIndex > 0) {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                resetSwipeState();
                setTaskNugget(currentIndex);
            } else {
                currentIndex = 0;
            }

            if (taskCount == 1) {
                previousButton.setVisibility(GONE);
                nextButton.setVisibility(GONE);
            }

        }

    }

    /**
     * Looks up every child view and fills the date labels from the nugget, so the layout must be
     * inflated and nugget set first, as initialize does. All navigation and action views route
     * their clicks to onClick.
     */
    private void bindViews() {

        tasksLayout = findViewById(ViewIds.task_text_layout);
        nameText = (TextView) findViewById(ViewIds.name_text);
        timeAgoText = (TextView) findViewById(ViewIds.time_ago_text);
        taskText = (TextView) findViewById(ViewIds.task_text);
        carousel = (CarouselView) findViewById(ViewIds.carousel);
        thumbnailView = (ImageView) findViewById(ViewIds.thumbnail_view);
        startView = (TextView) findViewById(ViewIds.start_button);
        pauseView = (TextView) findViewById(ViewIds.stop_button);
        finishView = (TextView) findViewById(ViewIds.finish_button);
        containerLayout = (RelativeLayout) findViewById(ViewIds.container_layout);
        nextButton = (ImageView) findViewById(ViewIds.next_button);
        previousButton = (ImageView) findViewById(ViewIds.previous_button);
        imageSelectButton = (ImageButton) findViewById(ViewIds.image_select_button);
        helpButton = (ImageButton) findViewById(ViewIds.help_button);
        remarkButton = (ImageButton) findViewById(ViewIds.remark_button);
        deadlineText = (TextView) findViewById(ViewIds.deadline_text);
        plannedStartText = (TextView) findViewById(ViewIds.planned_start_text);

        // Timestamps are epoch milliseconds; zero or negative shows N/A. The pattern gives the
        // abbreviated month, day and 12-hour time with an AM/PM marker in the device's time zone.
        if (nugget.getDeadline() > 0) {
            Date dateStringToDate = new Date(nugget.getDeadline());
            DateFormat hrFormat = new SimpleDateFormat("MMM dd hh:mm aaa");

            hrFormat.setTimeZone(TimeZone.getDefault());
            String hrFormattedDate = hrFormat.format(dateStringToDate);
            deadlineText.setText(hrFormattedDate + "");
        } else {
            deadlineText.setText("N/A");
        }

        // Same rule and format as the deadline.
        if (nugget.getPlannedStartDate() > 0) {
            Date dateStringToDate = new Date(nugget.getPlannedStartDate());
            DateFormat hrFormat = new SimpleDateFormat("MMM dd hh:mm aaa");

            hrFormat.setTimeZone(TimeZone.getDefault());
            String hrFormattedDate = hrFormat.format(dateStringToDate);
            plannedStartText.setText(hrFormattedDate + "");
        } else {
            plannedStartText.setText("N/A");
        }

        imageSelectButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        remarkButton.setOnClickListener(this);
        startView.setOnClickListener(this);
        pauseView.setOnClickListener(this);
        finishView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);


    }

    /**
     * Static entry points used by the swipe listeners; each just forwards to the instance method.
     */
    static void swipeToNext(TaskView taskView) {
        taskView.showNextTask();
    }

    static void swipeToPrevious(TaskView taskView) {
        taskView.showPreviousTask();
    }


    /**
     * Called after taskObjects changes, both from the initial status load and from a confirmed
     * finish.
     */
    static void onTasksChanged(TaskView taskView) {
        taskView.refreshTasksOrFinish();
    }

    /**
     * Always restarts paging at the first task. With more than one task the previous arrow is
     * shown and the next arrow hidden, the same state as the index-0 branch of showPreviousTask.
     */
    private void refreshTasksOrFinish() {


        currentIndex = 0;
        if (taskObjects.size() > 0) {
            taskCount = taskObjects.size();

            if (taskCount == 1) {
                previousButton.setVisibility(GONE);
                nextButton.setVisibility(GONE);

            } else {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(GONE);
            }

            resetSwipeState();
            setTaskNugget(0);
        } else {
            // All tasks are finished: record completion, drop the feed entry and leave the screen
            Helper.recordConsumptionEvent(getContext(), nugget);
            Helper.recordTaskCompletionEvent(getContext(), nugget.getKey());
            // Removes feed/<user uid>/<nugget key> in the database of the SDK's app instance; the
            // removal is not awaited before the activity goes back.
            FirebaseDatabase
                    .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(getContext()))
                    .getReference()
                    .child("feed")
                    .child(Helper.getUserUid()).child(nugget.getKey()).removeValue();
            activity.onBackPressed();
        }
    }


    /**
     * Shows the task text and start/pause state for the entry at index. Per-task thumbnails apply
     * only when the payload has no plain task list; the image button is made visible each time.
     */
    private void setTaskNugget(int index) {
        taskText.setText(((TaskObject) taskObjects.get(index)).getTask().toString());
        if (nugget.getPayload().getTasks() == null) {
            setThumbnail(((TaskObject) taskObjects.get(index)).get_taskItem().getDownloadUrl());
        }


        // A started task shows the pause control instead of start.
        if (((TaskObject) taskObjects.get(index)).isStarted()) {

            startDisabled();

        } else {
            startEnabled();
        }


        imageSelectButton.setVisibility(VISIBLE);


    }

    /**
     * Compresses the bitmap as JPEG at quality 50 into memory and returns the bytes.
     */
    public byte[] BitmapToByte(Bitmap image) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayBitmapStream);
        return byteArrayBitmapStream.toByteArray();
    }


    /**
     * Dialog with two source choices: option 0 starts a content picker with request code 10,
     * option 1 starts the camera with request code 100 and an output file from getFile, so a
     * result handler can tell them apart by code.
     */
    public void ImageSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringIds.image_source_title);
        builder.setItems(getContext().getResources().getStringArray(ArrayIds.image_source_options), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        activity.startActivityForResult(Intent.createChooser(intent, getContext().getString(StringIds.image_chooser_title)), 10);
                        break;
                    case 1:
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getFile()));
                        activity.startActivityForResult(takePictureIntent, 100);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Makes the TaskImage folder if missing and names the file image plus the current milliseconds
     * plus .jpg, so calls in different milliseconds give new names; the path is also kept in
     * imagePath.
     */
    public File getFile() {
        File folder = new File("/sdcard/TaskImage");
        if (!folder.exists()) {
            folder.mkdir();
        }
        final String timeStamp = "image" + System.currentTimeMillis() + ".jpg";
        imagePath = "/sdcard/TaskImage/" + timeStamp;
        File image_file = new File(folder, timeStamp);
        return image_file;
    }


    public String getPath() {
        return imagePath;
    }


    /**
     * Must run once before the view is used. Order matters: nugget, user and activity are stored
     * before bindViews because it reads the nugget's dates, and the layout is inflated into this
     * view before any lookup.
     */
    public void initialize(final Nugget nugget, User user, final Activity activity) {
        this.nugget = nugget;
        this.user = user;
        this.activity = activity;


        // Locks the host activity to portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setOrientation(LinearLayout.VERTICAL);

        rootView = LayoutInflater.from(getContext()).inflate(LayoutIds.task_view, this, true);
        bindViews();

        // Only plain task lists are marked as seen.
        if (this.nugget.getPayload().getTasks() != null) {
            Helper.markTaskListAsSeen(getContext(), this.nugget);
        }

        nameText.setTypeface(Typefaces.get(getContext(), Config.FONT_LIGHT));
        timeAgoText.setTypeface(Typefaces.get(getContext(), Config.FONT_LIGHT));


        nameText.setText(this.user.getFirstName() + " " + this.user.getLastName());
        timeAgoText.setText(TimeAgo.getTimeAgo(getContext(), this.nugget.getCreatedAt()));

        // Completes in the background; taskShared stays false until the result arrives.
        Helper.checkTaskIsShared(getContext(), nugget).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {

                taskShared = (Boolean) task.getResult();
                return null;
            }
        });

        // Plain tasks win when both lists exist. Their images use the carousel when present,
        // otherwise a single thumbnail.
        if (this.nugget.getPayload().getTasks() != null) {

            if (this.nugget.getPayload().getImages() == null) {
                setThumbnail();
            } else {
                setCarousel();

            }
            tasks.addAll(this.nugget.getPayload().getTasks());

            // Each task gets its list position as task ID, the ID later sent with start, pause and
            // done updates.
            for (int i = 0; i < tasks.size(); i++) {
                TaskObject obj = new TaskObject();
                obj.setTaskID(i);
                obj.setTask(tasks.get(i).toString());
                taskObjects.add(obj);
            }

            if (tasks.size() > 0) {
                previousButton.setVisibility(View.VISIBLE);

            } else {
                previousButton.setVisibility(GONE);

            }
            taskCount = taskObjects.size();
            // The first task's text is only shown when the list is not empty.
            if (taskCount > 0) {
                taskText.setText(((TaskObject) taskObjects.get(currentIndex)).getTask().toString());
            }

            // Swipe left goes forward, swipe right goes back.
            tasksLayout.setOnTouchListener(new SwipeTouchListener(activity) {

                @Override
                public void onSwipeLeft() {
                    swipeToNext(TaskView.this);
                }

                @Override
                public void onSwipeRight() {
                    swipeToPrevious(TaskView.this);
                }
            });


        } else if (this.nugget.getPayload().getComplexTasks() != null) {
            // Complex items keep a reference to their TaskItem, which supplies the per-task image
            // URL and the remark image.
            complexTasks.addAll(this.nugget.getPayload().getComplexTasks());

            for (int i = 0; i < complexTasks.size(); i++) {
                TaskObject obj = new TaskObject();
                obj.setTaskID(i);
                obj.setTask(((TaskItem) complexTasks.get(i)).getTitle().toString());
                obj.set_taskItem(((TaskItem) complexTasks.get(i)));
                taskObjects.add(obj);
            }


            if (complexTasks.size() > 0) {
                previousButton.setVisibility(View.VISIBLE);

            } else {
                previousButton.setVisibility(GONE);

            }


            taskCount = taskObjects.size();
            if (taskCount > 0) {
                taskText.setText(((TaskObject) taskObjects.get(currentIndex)).getTask().toString());
            }
            tasksLayout.setOnTouchListener(new SwipeTouchListener(activity) {

                @Override
                public void onSwipeLeft() {
                    swipeToNext(TaskView.this);
                }

                @Override
                public void onSwipeRight() {
                    swipeToPrevious(TaskView.this);
                }
            });

        }
        // The progress dialog stays up until the saved status of the tasks arrives.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getContext().getString(StringIds.loading_tasks_message));
        progressDialog.show();

        // The i-th status entry is matched to the i-th TaskObject, so statuses are taken to be in
        // the same order as the tasks.
        Helper.getTaskStatus(getContext(), this.nugget.getKey()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {

                List<TaskStatus> list = (List<TaskStatus>) task.getResult();
                progressDialog.dismiss();
                List<Integer> completedList = new ArrayList<>();
                // Mark started tasks and drop the finished ones
                for (int i = 0; i < list.size(); i++) {
                    String status = list.get(i).getStatus();

                    // Finished entries are replaced with null rather than removed, so later
                    // indexes still line up with the status list; all nulls are removed at once
                    // afterwards. For statuses In Progress, Done, In Progress on three tasks, the
                    // list ends with tasks 0 and 2, still carrying IDs 0 and 2.
                    switch (status) {
                        case "In Progress":
                            ((TaskObject) taskObjects.get(i)).setStarted(true);
                            startDisabled();
                            break;
                        case "Done":
                            ((TaskObject) taskObjects.get(i)).setFinished(true);
                            taskObjects.set(i, null);
                            break;

                    }

                }
                taskObjects.removeAll(Collections.singleton(null));

                // Re-syncs paging, or finishes the nugget if every task was done.
                onTasksChanged(TaskView.this);
                return null;
            }
        });


    }

    /**
     * Every action is ignored, with a toast, until the task is known to be shared.
     */
    @Override
    public void onClick(View v) {

        if (taskShared) {
            if (v.getId() == ViewIds.start_button) {

                // Sends the task's original ID, not currentIndex, so the right task is flagged
                // after finished ones are removed; the view switches to pause only when the call
                // completes.
                Helper.markTaskAsStarted(getContext(), nugget, ((TaskObject) taskObjects.get(currentIndex)).getTaskID()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        ((TaskObject) taskObjects.get(currentIndex)).setStarted(true);
                        startDisabled();
                        return null;
                    }
                });

            } else if (v.getId() == ViewIds.finish_button) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(StringIds.finish_task_title);
                builder.setMessage(StringIds.finish_task_message);
                builder.setPositiveButton(StringIds.finish_task_confirm, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirmed task is captured here, so paging before the
                                // server answers does not change which task is flagged.
                                final TaskObject doneTask = (TaskObject) taskObjects.get(currentIndex);
                                Helper.markTaskAsDone(getContext(), nugget, doneTask.getTaskID()).continueWith(new Continuation() {
                                    @Override
                                    public Object then(Task task) {
                                        if (task.isFaulted() || task.isCancelled()) {
                                            return null;
                                        }
                                        doneTask.setFinished(true);
                                        // Removing by object drops the confirmed task. Paging is
                                        // then re-synced from the start.
                                        taskObjects.remove(doneTask);
                                        onTasksChanged(TaskView.this);
                                        return null;
                                    }
                                });
                            }
                        })
                        .setNegativeButton(StringIds.finish_task_cancel, null).show();
            } else if (v.getId() == ViewIds.previous_button) {
                showNextTask();
            } else if (v.getId() == ViewIds.next_button) {
                showPreviousTask();
            } else if (v.getId() == ViewIds.stop_button) {
                // Once the pause call completes the start control comes back.
                Helper.markTaskAsPaused(getContext(), nugget, ((TaskObject) taskObjects.get(currentIndex)).getTaskID()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        startEnabled();
                        return null;
                    }
                });
            } else if (v.getId() == ViewIds.image_select_button) {
                ImageSelector();
            } else if (v.getId() == ViewIds.help_button) {
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getContext().getString(StringIds.help_progress_message));
                progressDialog.show();
            } else if (v.getId() == ViewIds.remark_button) {

                // If reading the task item's download URL throws, for example when a task has no
                // task item, the nugget thumbnail is sent instead.
                try {
                    remarkListener.OnAddRemarkButtonIsClicked(user, nugget, ((TaskObject) taskObjects.get(currentIndex)).getTask(), ((TaskObject) taskObjects.get(currentIndex)).get_taskItem().getDownloadUrl(),
                            ((TaskObject) taskObjects.get(currentIndex)).getTaskID());
                } catch (Exception e) {
                    remarkListener.OnAddRemarkButtonIsClicked(user, nugget, ((TaskObject) taskObjects.get(currentIndex)).getTask(), nugget.getThumbnail(),
                            ((TaskObject) taskObjects.get(currentIndex)).getTaskID());
                }
            }
        } else {
            Toast.makeText(getContext(), StringIds.task_not_shared_message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Needs a non-empty image list, since the first item's content type is read. When that type
     * contains gif in any letter case, the carousel is made visible but gets no page count or
     * listener.
     */
    public void setCarousel() {
        carousel.setVisibility(View.VISIBLE);

        if (!nugget.getPayload().getImages().get(0).getContentType().toLowerCase().contains("gif")) {


            // Loads each page's image by position and opens the full-screen carousel on tap.
            ImageListener imageListener = new ImageListener() {
                @Override
                public void setImageForPosition(final int position, final ImageView imageView, FrameLayout child) {


                    try {
                        ImageLoaderUtils.loadImage((SimpleDraweeView) imageView, nugget.getPayload().getImages().get(position).getUrl());

                    } catch (IllegalArgumentException e) {

                    }


                    imageView.setAdjustViewBounds(true);

                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the nugget key, the tapped position and all image URLs in
                            // payload order.
                            Intent intent = new Intent(activity, CarouselActivity.class);
                            intent.putExtra("nuggetId", nugget.getKey());
                            ArrayList<String> list = new ArrayList<>();

                            for (ImageItem imageItem : nugget.getPayload().getImages()) {
                                list.add(imageItem.getUrl());
                            }

                            intent.putExtra("POS", position);
                            intent.putStringArrayListExtra("urls", list);

                            getContext().startActivity(intent);
                        }
                    });


                }

                @Override
                public void rotateImage(int pos, float rotation, ImageView imageView) {

                }

                @Override
                public void downloadImage(int pos, ImageView imageView) {


                }
            };


            // Page count matches the payload's image count so each position maps to one image.
            carousel.setPageCount(nugget.getPayload().getImages().size());
            carousel.setImageListener(imageListener);
            carousel.setFillColor(ColorIds.carousel_indicator);

            carousel.setStrokeColor(ColorIds.carousel_indicator);


        }
    }

    /**
     * Hides start and shows the pause control with its own background.
     */
    public void startDisabled() {

        startView.setVisibility(View.GONE);
        pauseView.setVisibility(View.VISIBLE);
        pauseView.setBackground(getResources().getDrawable(DrawableIds.stop_button_background));
    }

    /**
     * Reverses startDisabled, re-enabling start with its background and white text and hiding
     * pause.
     */
    public void startEnabled() {

        startView.setEnabled(true);
        startView.setBackground(getResources().getDrawable(DrawableIds.start_button_background));
        startView.setTextColor(Color.WHITE);
        startView.setVisibility(View.VISIBLE);
        pauseView.setVisibility(View.GONE);
    }


}

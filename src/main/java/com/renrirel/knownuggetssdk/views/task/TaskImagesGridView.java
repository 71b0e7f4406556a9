/*
 * Shows a task's images in a two-column RecyclerView grid and switches between the grid, an
 * empty-state text and a progress overlay. Images come in three ways: setImagesList replaces them
 * directly, refreshImagesList loads them through Helper for the current nugget and task, and an
 * EventBus event appends new remark images once their user is loaded. Tapping an image opens
 * CarouselActivity with every image URL in the adapter and the tapped position. setNugget and
 * setTaskObject must be called before refreshImagesList or an image click can do anything.
 */
package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;

import tasks.TaskImageAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutResources;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.bus.events.SharedTaskNewRemarkImageEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;
import com.renrirel.knownuggetssdk.modelClasses.TaskObject;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskImagesGridView extends LinearLayout implements TaskImageAdapter.OnImageClickListener {

    private RecyclerView imagesGrid;
    private TextView emptyText;
    private FrameLayout progressContainer;

    private TaskImageAdapter adapter;

    /**
     * Set only through the setters. Both must be non-null for refreshImagesList to run, and nugget
     * must be non-null before an image is clicked.
     */
    private Nugget nugget;
    private TaskObject taskObject;

    public TaskImagesGridView(Context context) {
        super(context);
        init(context, null);
    }

    public TaskImagesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TaskImagesGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    // Accessors used by the image-loading continuation ImageUserAttacher (nested below)
    static FrameLayout progressContainerOf(TaskImagesGridView view) {
        return view.progressContainer;
    }

    static TaskImageAdapter adapterOf(TaskImagesGridView view) {
        return view.adapter;
    }

    static void showImagesGridOf(TaskImagesGridView view) {
        view.showImagesGrid();
    }

    static void showEmptyStateOf(TaskImagesGridView view) {
        view.showEmptyState();
    }

    /**
     * bindViews must run before setupRecycler, because setupRecycler configures the imagesGrid
     * that bindViews looks up.
     */
    private void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(getContext()).inflate(LayoutResources.task_images_grid_view, this, true);
        bindViews(view);
        setupRecycler();
    }

    /**
     * Casts the context, so this view must be created with an Activity context; setupRecycler
     * depends on this for the screen width.
     */
    private Activity getActivity() {
        return (Activity) getContext();
    }

    private void bindViews(View view) {
        progressContainer = view.findViewById(ResourceIds.progress_layout);
        imagesGrid = view.findViewById(ResourceIds.images_recycler_view);
        emptyText = view.findViewById(ResourceIds.empty_text_view);
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void addImagesToAdapter(List<TaskImage> images) {
        for (TaskImage image : images) {
            adapter.addImage(image);
        }
    }

    private ArrayList<String> extractUrls(List<TaskImage> images) {
        ArrayList<String> urls = new ArrayList<>();

        for (TaskImage image : images) {
            urls.add(image.getUrl());
        }

        return urls;
    }

    private void showImagesGrid() {
        imagesGrid.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        imagesGrid.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter reports clicks back to this view through onImageClicked. Its image width is set
     * to the full screen width, and the grid has two columns.
     */
    private void setupRecycler() {
        adapter = new TaskImageAdapter();
        adapter.setImageWidth(UIUtils.getScreenWidth(getActivity()));
        adapter.setOnImageClickListener(this);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        imagesGrid.setLayoutManager(manager);
        imagesGrid.setAdapter(adapter);
    }

    /**
     * Shows the grid even when no images arrive. The images are copied into a new list and added
     * one at a time, and the grid is then scrolled back to position 0.
     */
    private void setToAdapter(SharedTaskNewRemarkImageEvent event) {
        if (adapter != null) {
            if (imagesGrid.getVisibility() == View.GONE) {
                showImagesGrid();
            }
            if (event.getImages() != null && !event.getImages().isEmpty()) {
                if (adapter != null) {
                    List<TaskImage> temp = new ArrayList<>();
                    temp.addAll(event.getImages());
                    addImagesToAdapter(temp);
                    imagesGrid.scrollToPosition(0);
                }
            }
        }
    }

    /**
     * The view receives SharedTaskNewRemarkImageEvent only while it is attached. The matching
     * unregister in onDetachedFromWindow keeps the bus from holding a detached view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The list of URLs covers every image in the adapter, not just the tapped one, so the carousel
     * can page through them starting at position.
     */
    @Override
    public void onImageClicked(TaskImage image, int position) {
        List<TaskImage> data = adapter.getImages();
        if (data == null || data.isEmpty()) {
            String t = getContext().getString(StringIds.noImagesFound);
            showToast(t);
            return;
        }
        ArrayList<String> urls = extractUrls(data);
        Intent intent = new Intent(getContext(), CarouselActivity.class);
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("POS", position);
        intent.putExtra("nuggetId", nugget.getKey());
        getContext().startActivity(intent);
    }

    /**
     * Runs on the main thread, as the Subscribe annotation sets, because the result ends up
     * updating views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewRemarkImagesEvent(SharedTaskNewRemarkImageEvent event) {
        // With bolts onSuccess, the continuation is skipped when the user lookup fails or is
        // cancelled, so in that case nothing is added to the grid. On success, the same User is
        // set on every image and on the remark.
        Helper.getUser(getContext(), event.getRemark().getUserID()).onSuccess(new Continuation() {
            @Override
            public Void then(Task task) {
                for (int i = 0; i < event.getImages().size(); i++) {
                    event.getImages().get(i).setUser((User) task.getResult());
                }
                event.getRemark().setUser((User) task.getResult());
                setToAdapter(event);
                return null;
            }
        });
    }

    /**
     * Does nothing unless both nugget and taskObject are set and the nugget type is not
     * "tasklist_shared". The progress overlay is shown before the request starts and hidden first
     * in the continuation, on failure as well as on success.
     */
    public void refreshImagesList() {
        if (nugget != null) {
            if (taskObject != null) {
                if (!nugget.getType().equals("tasklist_shared")) {
                    progressContainer.setVisibility(VISIBLE);
                    Helper.getProgressImagesOfSubTask(getContext(), nugget.getKey(), taskObject.getTaskID()).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            progressContainer.setVisibility(GONE);
                            if (task.isFaulted() || task.getResult() == null) {
                                showEmptyState();
                                return null;
                            }
                            // Reverses the loaded list in place before it is shown. A faulted task
                            // or a null result has already returned above with the empty state.
                            Collections.reverse((List) task.getResult());
                            if (((ArrayList) task.getResult()).size() > 0) {
                                showImagesGrid();
                                adapter.setImages((List) task.getResult());
                                adapter.notifyDataSetChanged();
                            } else {
                                showEmptyState();
                            }
                            return null;
                        }
                    });
                }
            }
        }
    }

    /**
     * A null list and an empty list both show the empty state. Otherwise the adapter takes the
     * list and is told that the whole data set changed.
     */
    public void setImagesList(ArrayList<TaskImage> list) {
        if (list == null) {
            showEmptyState();
            return;
        }
        if (!list.isEmpty()) {
            showImagesGrid();
            adapter.setImages(list);
            adapter.notifyDataSetChanged();
        } else {
            showEmptyState();
        }
    }

    public void setNugget(Nugget nugget) {
        this.nugget = nugget;
    }

    public void setTaskObject(TaskObject taskObject) {
        this.taskObject = taskObject;
    }

    // Attaches the loaded users to the images and shows them newest first
    static class ImageUserAttacher implements Continuation {
        /**
         * Both fields must be set before then runs. images is reversed in place, so the caller's
         * list changes too.
         */
        ArrayList images;
        TaskImagesGridView view;

        @Override
        public Void then(Task task) {
            // Pairs users and images by index: the i-th User in the task result goes to the i-th
            // image. The result therefore needs at least as many entries as images.
            for (int i = 0; i < images.size(); i++) {
                ((TaskImage) images.get(i)).setUser((User) ((List) task.getResult()).get(i));
            }
            TaskImagesGridView.progressContainerOf(view).setVisibility(View.GONE);
            if (images.size() > 0) {
                Collections.reverse(images);
                TaskImagesGridView.showImagesGridOf(view);
                TaskImagesGridView.adapterOf(view).setImages(images);
                TaskImagesGridView.adapterOf(view).notifyDataSetChanged();
            } else {
                TaskImagesGridView.showEmptyStateOf(view);
            }
            return null;
        }
    }
}

package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;

import android.view.View;

import com.renrirel.knownuggetssdk.modelClasses.TaskImage;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Attaches the loaded users to the images and shows them newest first
class TaskImagesGridView$3 implements Continuation {
    ArrayList images;
    TaskImagesGridView view;

    @Override
    public Void then(Task task) {
        for (int i = 0; i < images.size(); i++) {
            ((TaskImage) images.get(i)).setUser((User) ((List) task.getResult()).get(i));
        }
        TaskImagesGridView.progressContainerOf(view).setVisibility(View.GONE);
        if (images.size() > 0) {
            // Reversal happens after the users are attached, so the index pairing above is
            // unaffected.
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

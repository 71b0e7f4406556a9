/*
 * Registers an AndroidX PickVisualMedia launcher on the activity and routes its one result through
 * deliver; createLauncher must run before the activity is STARTED, as registerForActivityResult
 * requires.
 */
package com.renrirel.knownuggetssdk.mediaPicker;

import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import files.UriFileUtils;

/**
 * The system photo picker as a launcher for one item (FormView asks it for a video). The picked
 * uri goes to the callback with its file path; nothing is called when nothing is picked or the
 * path cannot be resolved, as with MediaPicker's video picker.
 */
public final class MediaPickerFactory {

    public static final MediaPickerFactory INSTANCE = new MediaPickerFactory();

    private MediaPickerFactory() {
    }

    public ActivityResultLauncher<PickVisualMediaRequest> createLauncher(AppCompatActivity activity, MediaPicker.VideoResultCallback callback) {
        return activity.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> deliver(activity, callback, uri));
    }

    private static void deliver(AppCompatActivity activity, MediaPicker.VideoResultCallback callback, Uri uri) {
        // A null uri means the user left the picker without choosing.
        if (uri == null) {
            return;
        }
        // If getPath throws, path keeps this initial value, which the check below rejects.
        String path = "";
        try {
            path = UriFileUtils.getPath(activity.getApplicationContext(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both null and empty paths are dropped, so uploadVideo only ever gets a non-empty path.
        if (path != null && !path.isEmpty()) {
            callback.uploadVideo(uri, path);
        }
    }
}

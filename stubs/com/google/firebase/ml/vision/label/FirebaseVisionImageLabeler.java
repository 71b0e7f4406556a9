package com.google.firebase.ml.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase ML Vision's on-device AutoML image labeler (not served). The trained model
 * and its inference engine can't be had here, so no label reaches the options' confidence
 * threshold: processImage gives an empty list, which the caller reads as "no label found".
 */
public class FirebaseVisionImageLabeler {
    private final FirebaseVisionOnDeviceAutoMLImageLabelerOptions options;

    private FirebaseVisionImageLabeler(FirebaseVisionOnDeviceAutoMLImageLabelerOptions options) {
        this.options = options;
    }

    public static FirebaseVisionImageLabeler create(FirebaseVisionOnDeviceAutoMLImageLabelerOptions options) {
        return new FirebaseVisionImageLabeler(options);
    }

    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        if (image == null || image.getBitmap() == null) {
            return Tasks.forException(new IllegalArgumentException("No image to label"));
        }
        return Tasks.forResult(new ArrayList<FirebaseVisionImageLabel>());
    }
}

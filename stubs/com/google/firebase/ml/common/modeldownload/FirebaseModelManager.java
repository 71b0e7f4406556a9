package com.google.firebase.ml.common.modeldownload;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.automl.FirebaseAutoMLRemoteModel;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Firebase ML's model manager (Firebase ML Vision is not served, and no model can be
 * fetched here): it keeps, for this process, the names of the models that were "downloaded";
 * download marks the model as there at once.
 */
public class FirebaseModelManager {
    private static final FirebaseModelManager INSTANCE = new FirebaseModelManager();
    private final Set<String> downloaded = new HashSet<>();

    public static FirebaseModelManager getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Boolean> isModelDownloaded(FirebaseAutoMLRemoteModel model) {
        return Tasks.forResult(downloaded.contains(model.getModelName()));
    }

    public synchronized Task<Void> download(FirebaseAutoMLRemoteModel model, FirebaseModelDownloadConditions conditions) {
        // The conditions argument is ignored here, while Firebase ML waits for the conditions
        // before it downloads.
        downloaded.add(model.getModelName());
        return Tasks.forResult(null);
    }
}

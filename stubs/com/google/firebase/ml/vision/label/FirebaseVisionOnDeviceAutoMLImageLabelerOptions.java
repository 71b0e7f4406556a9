package com.google.firebase.ml.vision.label;

import com.google.firebase.ml.vision.automl.FirebaseAutoMLRemoteModel;

/** Stand-in for Firebase ML Vision's AutoML labeler options (not served): the model and the threshold. */
public class FirebaseVisionOnDeviceAutoMLImageLabelerOptions {
    final FirebaseAutoMLRemoteModel model;
    final float confidenceThreshold;

    private FirebaseVisionOnDeviceAutoMLImageLabelerOptions(FirebaseAutoMLRemoteModel model, float confidenceThreshold) {
        this.model = model;
        this.confidenceThreshold = confidenceThreshold;
    }

    public static class Builder {
        private final FirebaseAutoMLRemoteModel model;
        private float confidenceThreshold;

        /**
         * Only a remote model is taken here, while the Firebase ML Vision builder also takes a
         * local AutoML model.
         */
        public Builder(FirebaseAutoMLRemoteModel model) {
            this.model = model;
        }

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public FirebaseVisionOnDeviceAutoMLImageLabelerOptions build() {
            return new FirebaseVisionOnDeviceAutoMLImageLabelerOptions(model, confidenceThreshold);
        }
    }
}

package com.google.firebase.ml.vision.automl;

/** Stand-in for Firebase ML Vision's AutoML remote model (not served): a model known by its name. */
public class FirebaseAutoMLRemoteModel {
    private final String modelName;

    private FirebaseAutoMLRemoteModel(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public static class Builder {
        private final String modelName;

        public Builder(String modelName) {
            this.modelName = modelName;
        }

        public FirebaseAutoMLRemoteModel build() {
            return new FirebaseAutoMLRemoteModel(modelName);
        }
    }
}

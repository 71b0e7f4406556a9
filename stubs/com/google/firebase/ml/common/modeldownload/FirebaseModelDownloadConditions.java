package com.google.firebase.ml.common.modeldownload;

/**
 * Stand-in for Firebase ML's model download conditions (Firebase ML Vision is not served): the
 * stand-in's downloads have no conditions to meet.
 */
public class FirebaseModelDownloadConditions {

    public static class Builder {
        public FirebaseModelDownloadConditions build() {
            return new FirebaseModelDownloadConditions();
        }
    }
}

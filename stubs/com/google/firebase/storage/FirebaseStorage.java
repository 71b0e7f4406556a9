/*
 * Stand-in (stubs/) for com.google.firebase.storage.FirebaseStorage of firebase-storage (not served):
 * files are kept in a local folder, named by the system property "firebase.storage.dir" (default:
 * <java.io.tmpdir>/firebase-storage), one sub-folder per bucket; download URLs are file: URIs.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private final String bucket;
    final android.content.Context context;

    private FirebaseStorage(String bucket, android.content.Context context) {
        this.bucket = bucket == null || bucket.isEmpty() ? "default-bucket" : bucket;
        this.context = context;
    }

    static File root() {
        return new File(System.getProperty("firebase.storage.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }

    public static FirebaseStorage getInstance() {
        FirebaseApp app;
        try {
            app = FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            return new FirebaseStorage(null, null);
        }
        return getInstance(app);
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        return new FirebaseStorage(app.getOptions().getStorageBucket(), app.getApplicationContext());
    }

    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(bucketOf(url), null);
    }

    public static FirebaseStorage getInstance(FirebaseApp app, String url) {
        return new FirebaseStorage(bucketOf(url), app.getApplicationContext());
    }

    private static String bucketOf(String url) {
        return url.replaceFirst("^gs://", "").replaceFirst("/.*$", "");
    }

    public StorageReference getReference() {
        return new StorageReference(this, bucket, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        String path = fullUrl.replaceFirst("^gs://[^/]*", "");
        return new StorageReference(this, bucketOf(fullUrl), "").child(path);
    }

    /**
     * These retry limits are ignored here because local writes never retry. Firebase Storage uses
     * them to bound its network retries.
     */
    public void setMaxUploadRetryTimeMillis(long millis) {
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
    }
}

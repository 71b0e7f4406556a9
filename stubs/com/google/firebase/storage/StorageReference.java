/*
 * Stand-in (stubs/) for com.google.firebase.storage.StorageReference of firebase-storage (not served):
 * a file under the local storage folder (see FirebaseStorage).
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StorageReference {

    /** Metadata given with each upload, by file. */
    static final Map<File, StorageMetadata> METADATA = new ConcurrentHashMap<>();

    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    File file() {
        return new File(new File(FirebaseStorage.root(), bucket), path);
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) continue;
            if (p.length() > 0) p.append('/');
            p.append(s);
        }
        return new StorageReference(storage, bucket, p.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    public String getBucket() {
        return bucket;
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    public StorageReference getParent() {
        if (path.isEmpty()) return null;
        int i = path.lastIndexOf('/');
        return new StorageReference(storage, bucket, i < 0 ? "" : path.substring(0, i));
    }

    public StorageReference getRoot() {
        return new StorageReference(storage, bucket, "");
    }

    public UploadTask putBytes(byte[] bytes) {
        return putBytes(bytes, null);
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(this, bytes, metadata);
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        // The whole file is read and written on the calling thread before this returns, whereas
        // Firebase Storage uploads in the background.
        try (InputStream in = openUri(uri)) {
            return new UploadTask(this, readAll(in), metadata);
        } catch (IOException e) {
            return new UploadTask(this, e);
        }
    }

    public UploadTask putStream(InputStream stream) {
        try {
            return new UploadTask(this, readAll(stream), null);
        } catch (IOException e) {
            return new UploadTask(this, e);
        }
    }

    private InputStream openUri(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null || storage.context == null) {
            return Files.newInputStream(new File(uri.getPath()).toPath());
        }
        InputStream in = storage.context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException(uri.toString());
        return in;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public Task<Uri> getDownloadUrl() {
        File f = file();
        // A missing object fails here with a FileNotFoundException, while Firebase Storage fails
        // with a StorageException that carries an error code, so code that reads that code gets
        // nothing here.
        if (!f.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + getPath()));
        return Tasks.forResult(Uri.fromFile(f));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File f = file();
        try {
            if (f.length() > maxDownloadSizeBytes) throw new IOException("The maximum allowed buffer size was exceeded.");
            return Tasks.forResult(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<StorageMetadata> getMetadata() {
        File f = file();
        if (!f.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + getPath()));
        StorageMetadata m = METADATA.get(f);
        return Tasks.forResult(m != null ? m.forFile(this, f.length()) : new StorageMetadata.Builder().build().forFile(this, f.length()));
    }

    public Task<Void> delete() {
        File f = file();
        METADATA.remove(f);
        if (!f.delete()) return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + getPath()));
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}

/*
 * Stand-in (stubs/) for com.google.firebase.storage.UploadTask of firebase-storage (not served): the
 * bytes are written to the local storage folder at once; progress and success listeners are then
 * called on the main looper, with the whole size transferred. A Task of play-services-tasks.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public class TaskSnapshot {
        private final long bytes;
        private final StorageMetadata metadata;

        TaskSnapshot(long bytes, StorageMetadata metadata) {
            this.bytes = bytes;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }

        public StorageReference getStorage() {
            return reference;
        }

        public UploadTask getTask() {
            return UploadTask.this;
        }

        public Exception getError() {
            return inner.getException();
        }
    }

    private final StorageReference reference;
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> inner = source.getTask();
    private TaskSnapshot snapshot;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The file is written on the calling thread during construction, so the task is already
     * complete before any listener is added. Failures such as an uncreatable folder surface as
     * IOException, not as the StorageException Firebase Storage gives.
     */
    UploadTask(StorageReference reference, byte[] bytes, StorageMetadata metadata) {
        this.reference = reference;
        File f = reference.file();
        try {
            File dir = f.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            Files.write(f.toPath(), bytes);
            StorageMetadata m = (metadata != null ? metadata : new StorageMetadata.Builder().build()).forFile(reference, bytes.length);
            StorageReference.METADATA.put(f, m);
            snapshot = new TaskSnapshot(bytes.length, m);
            source.setResult(snapshot);
        } catch (IOException e) {
            snapshot = new TaskSnapshot(0, null);
            source.setException(e);
        }
    }

    UploadTask(StorageReference reference, Exception error) {
        this.reference = reference;
        snapshot = new TaskSnapshot(0, null);
        source.setException(error);
    }

    public TaskSnapshot getSnapshot() {
        return snapshot;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        // Each listener is called exactly once with the final snapshot, even when the write failed
        // and the snapshot holds 0 bytes. Firebase Storage calls it repeatedly as bytes are sent.
        main.post(() -> listener.onProgress(snapshot));
        return this;
    }

    /** Uploads here never pause. */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    /** The upload is finished when the task is made: nothing left to cancel, pause or resume. */
    public boolean cancel() {
        return false;
    }

    public boolean pause() {
        return false;
    }

    public boolean resume() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isInProgress() {
        return false;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener l) {
        inner.addOnFailureListener(l);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity a, OnFailureListener l) {
        inner.addOnFailureListener(a, l);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor e, OnFailureListener l) {
        inner.addOnFailureListener(e, l);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) {
        inner.addOnSuccessListener(l);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) {
        inner.addOnSuccessListener(a, l);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) {
        inner.addOnSuccessListener(e, l);
        return this;
    }

    @Override
    public UploadTask addOnCanceledListener(OnCanceledListener l) {
        inner.addOnCanceledListener(l);
        return this;
    }

    @Override
    public UploadTask addOnCanceledListener(Activity a, OnCanceledListener l) {
        inner.addOnCanceledListener(a, l);
        return this;
    }

    @Override
    public UploadTask addOnCanceledListener(Executor e, OnCanceledListener l) {
        inner.addOnCanceledListener(e, l);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> l) {
        inner.addOnCompleteListener(t -> l.onComplete(this));
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(Activity a, OnCompleteListener<TaskSnapshot> l) {
        inner.addOnCompleteListener(a, t -> l.onComplete(this));
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(Executor e, OnCompleteListener<TaskSnapshot> l) {
        inner.addOnCompleteListener(e, t -> l.onComplete(this));
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Continuation<TaskSnapshot, R> c) {
        // The continuation receives the inner task rather than this UploadTask, so casting its
        // argument to UploadTask fails here. Firebase Storage hands over the UploadTask itself.
        return inner.continueWith(c);
    }

    @Override
    public <R> Task<R> continueWith(Executor e, Continuation<TaskSnapshot, R> c) {
        return inner.continueWith(e, c);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> c) {
        return inner.continueWithTask(c);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor e, Continuation<TaskSnapshot, Task<R>> c) {
        return inner.continueWithTask(e, c);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<TaskSnapshot, R> c) {
        return inner.onSuccessTask(c);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<TaskSnapshot, R> c) {
        return inner.onSuccessTask(e, c);
    }

    @Override
    public Exception getException() {
        return inner.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return inner.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return inner.getResult(type);
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return inner.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return inner.isSuccessful();
    }
}

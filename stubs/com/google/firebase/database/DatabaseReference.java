/*
 * Stand-in (stubs/) for com.google.firebase.database.DatabaseReference of firebase-database (not
 * served): a path in the in-memory LocalTree of one FirebaseApp; child paths, push keys,
 * set/update/remove with completion listeners (called on the main looper), transactions.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(LocalTree tree, List<String> path) {
        super(tree, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(LocalTree.segments(pathString));
        return new DatabaseReference(tree, p);
    }

    public DatabaseReference push() {
        return child(nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(tree, new ArrayList<>(path.subList(0, path.size() - 1)));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(tree, new ArrayList<>());
    }

    public FirebaseDatabase getDatabase() {
        return FirebaseDatabase.forTree(tree);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    // ---------------------------------------------------------------- writes

    public Task<Void> setValue(Object value) {
        return write(singlePath(ValueCodec.toPlain(value)), null);
    }

    public Task<Void> setValue(Object value, Object priority) {
        // The priority is dropped, unlike firebase-database, which stores it with the value.
        return setValue(value);
    }

    public void setValue(Object value, CompletionListener listener) {
        write(singlePath(ValueCodec.toPlain(value)), listener);
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value, listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return write(updatePaths(update), null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        write(updatePaths(update), listener);
    }

    public Task<Void> removeValue() {
        return write(singlePath(null), null);
    }

    public void removeValue(CompletionListener listener) {
        write(singlePath(null), listener);
    }

    private Map<String, Object> singlePath(Object plain) {
        Map<String, Object> m = new HashMap<>();
        m.put(pathString(), plain);
        return m;
    }

    private Map<String, Object> updatePaths(Map<String, Object> update) {
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            m.put(child(e.getKey()).pathString(), ValueCodec.toPlain(e.getValue()));
        }
        return m;
    }

    private Task<Void> write(Map<String, Object> pathValues, CompletionListener listener) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The task is already complete when returned, and any listener always gets a null error,
        // since the write only touches memory; firebase-database completes both once its server
        // confirms the write.
        tree.write(pathValues);
        source.setResult(null);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
        }
        return source.getTask();
    }

    // ---------------------------------------------------------------- transactions

    public void runTransaction(Transaction.Handler handler) {
        runTransaction(handler, true);
    }

    public void runTransaction(Transaction.Handler handler, boolean fireLocalEvents) {
        // doTransaction runs once, on the main looper, and fireLocalEvents is ignored;
        // firebase-database may call doTransaction several times, off the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            Transaction.Result result;
            DatabaseError error = null;
            synchronized (tree) {
                MutableData data = new MutableData(getKey(), tree.copy(pathString()));
                try {
                    result = handler.doTransaction(data);
                } catch (RuntimeException e) {
                    result = Transaction.abort();
                    error = DatabaseError.fromException(e);
                }
                if (result.isSuccess()) tree.set(pathString(), result.data.plain());
            }
            handler.onComplete(error, error == null && result.isSuccess(), new DataSnapshot(this, tree.copy(pathString()), null));
        });
    }

    // ---------------------------------------------------------------- misc

    @Override
    public String toString() {
        // The host is made from the app name and is no real database address; getReferenceFromUrl
        // drops the host, so the string still maps back to this path.
        return "https://" + tree.appName + ".local-firebaseio/" + pathString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    /** 20 characters: 8 of time, then 12 random ones, counted up within one millisecond, so keys sort by creation. */
    static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameMs = now == lastPushTime;
        lastPushTime = now;
        char[] time = new char[8];
        for (int i = 7; i >= 0; i--) {
            time[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameMs) {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        StringBuilder id = new StringBuilder(new String(time));
        for (int r : lastRandom) id.append(PUSH_CHARS.charAt(r));
        return id.toString();
    }
}

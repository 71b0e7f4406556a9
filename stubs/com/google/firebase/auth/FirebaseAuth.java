/*
 * Stand-in (stubs/) for com.google.firebase.auth.FirebaseAuth of firebase-auth (not served), a
 * sign-in service: signInWithCustomToken signs in the user that the token names (see CustomTokens),
 * one signed-in user per FirebaseApp name, kept for the process. Auth state listeners are called on
 * the main looper when added and when the user changes.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Map<String, FirebaseAuth> INSTANCES = new ConcurrentHashMap<>();

    private final String appName;
    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseAuth(String appName) {
        this.appName = appName;
    }

    public static FirebaseAuth getInstance() {
        String name;
        try {
            name = FirebaseApp.getInstance().getName();
        } catch (IllegalStateException e) {
            // With no initialized default FirebaseApp this stub falls back to the default app
            // name, where firebase-auth throws IllegalStateException.
            name = FirebaseApp.DEFAULT_APP_NAME;
        }
        return INSTANCES.computeIfAbsent(name, FirebaseAuth::new);
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app.getName(), FirebaseAuth::new);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String uid = CustomTokens.uidOf(token);
        if (uid == null) {
            source.setException(new IllegalArgumentException("The custom token format is incorrect."));
            return source.getTask();
        }
        FirebaseUser user = new FirebaseUser(uid, token);
        // The user is set, and the task completed, before the method returns; firebase-auth
        // completes the task later, after a round trip to its server.
        currentUser = user;
        fireChanged();
        source.setResult(() -> user);
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
        fireChanged();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void fireChanged() {
        main.post(() -> {
            for (AuthStateListener l : listeners) l.onAuthStateChanged(this);
        });
    }
}

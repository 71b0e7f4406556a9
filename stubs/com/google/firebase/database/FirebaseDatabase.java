/*
 * Stand-in (stubs/) for com.google.firebase.database.FirebaseDatabase of firebase-database (not
 * served): the entry point to the in-memory database, one tree per FirebaseApp name. Persistence
 * settings are accepted and change nothing (the data lives in memory for the process).
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;

public class FirebaseDatabase {

    private final LocalTree tree;

    private FirebaseDatabase(LocalTree tree) {
        this.tree = tree;
    }

    static FirebaseDatabase forTree(LocalTree tree) {
        return new FirebaseDatabase(tree);
    }

    public static FirebaseDatabase getInstance() {
        String name;
        try {
            name = FirebaseApp.getInstance().getName();
        } catch (IllegalStateException e) {
            name = FirebaseApp.DEFAULT_APP_NAME;
        }
        return new FirebaseDatabase(LocalTree.forApp(name));
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return new FirebaseDatabase(LocalTree.forApp(app.getName()));
    }

    public static FirebaseDatabase getInstance(FirebaseApp app, String url) {
        return getInstance(app);
    }

    public static FirebaseDatabase getInstance(String url) {
        // The URL is ignored, so every URL gives the tree of the default app, where
        // firebase-database keeps one database per URL.
        return getInstance();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(tree, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        String path = url.replaceFirst("^[a-z]+://[^/]*", "");
        return getReference(path);
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public void setPersistenceCacheSizeBytes(long cacheSizeInBytes) {
    }

    /**
     * Empty, unlike firebase-database, which reconnects to its server.
     */
    public void goOnline() {
    }

    public void goOffline() {
    }

    public void purgeOutstandingWrites() {
    }
}

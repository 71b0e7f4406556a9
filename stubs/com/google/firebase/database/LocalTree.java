/*
 * Stand-in (stubs/): the data store behind the Firebase Realtime Database stand-in, which replaces
 * com.google.firebase:firebase-database (not served by any registry). One JSON tree per FirebaseApp
 * name, held in memory. At first use the tree is loaded from the JSON file named by the system
 * property "firebase.database.json.<app name>" or else "firebase.database.json" (if set). Writes
 * notify the value and child listeners on the main looper. Each new tree is handed to the backend
 * stand-in (package backend), which answers the requests written under RPC/<name>/request.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class LocalTree {

    private static final Map<String, LocalTree> TREES = new ConcurrentHashMap<>();

    final String appName;
    private Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private LocalTree(String appName) {
        this.appName = appName;
        String file = System.getProperty("firebase.database.json." + appName, System.getProperty("firebase.database.json"));
        if (file != null && new File(file).isFile()) {
            try {
                Object json = fromJson(new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8)));
                if (json instanceof Map) {
                    //noinspection unchecked
                    root = (Map<String, Object>) json;
                }
            } catch (Exception e) {
                throw new DatabaseException("Cannot read " + file + ": " + e.getMessage());
            }
        }
    }

    static LocalTree forApp(String appName) {
        LocalTree tree = TREES.get(appName);
        if (tree != null) return tree;
        synchronized (TREES) {
            tree = TREES.get(appName);
            if (tree == null) {
                tree = new LocalTree(appName);
                TREES.put(appName, tree);
                backend.Backend.attach(FirebaseDatabase.forTree(tree).getReference());
            }
            return tree;
        }
    }

    static Object fromJson(Object json) throws org.json.JSONException {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = fromJson(o.get(k));
                if (v != null) map.put(k, v);
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < a.length(); i++) {
                Object v = fromJson(a.get(i));
                if (v != null) map.put(String.valueOf(i), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (json == JSONObject.NULL) return null;
        return ValueCodec.toPlain(json);
    }

    // ---------------------------------------------------------------- paths

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        if (path == null) return out;
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static String join(List<String> segs) {
        return String.join("/", segs);
    }

    /** The plain value at path (shared, do not modify), or null. */
    synchronized Object get(String path) {
        Object node = root;
        for (String s : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    /** A deep copy of the value at path. */
    synchronized Object copy(String path) {
        return deepCopy(get(path));
    }

    static Object deepCopy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), deepCopy(e.getValue()));
            return out;
        }
        return v;
    }

    // ---------------------------------------------------------------- writes

    /** Sets the plain value (null removes) at each path, then notifies once. */
    void write(Map<String, Object> pathValues) {
        synchronized (this) {
            for (Map.Entry<String, Object> e : pathValues.entrySet()) {
                Object v = ServerValue.resolve(e.getValue(), get(e.getKey()));
                putInternal(segments(e.getKey()), deepCopy(v));
            }
        }
        notifyListeners();
    }

    void set(String path, Object plain) {
        Map<String, Object> m = new HashMap<>();
        m.put(path, plain);
        write(m);
    }

    @SuppressWarnings("unchecked")
    private void putInternal(List<String> segs, Object value) {
        if (segs.isEmpty()) {
            // Setting a non-map value at the root leaves an empty tree, where firebase-database
            // stores a plain value at the root.
            root = value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
            return;
        }
        Map<String, Object> node = root;
        List<Map<String, Object>> chain = new ArrayList<>();
        for (int i = 0; i < segs.size() - 1; i++) {
            chain.add(node);
            Object next = node.get(segs.get(i));
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new HashMap<String, Object>();
                node.put(segs.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = segs.get(segs.size() - 1);
        if (value == null) node.remove(last); else node.put(last, value);
        // empty parents vanish, as in Firebase
        for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
            chain.get(i).remove(segs.get(i));
            node = chain.get(i);
        }
    }

    // ---------------------------------------------------------------- listeners

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean single;
        Object lastValue;
        boolean delivered;
        List<Map.Entry<String, Object>> lastChildren = new ArrayList<>();

        Registration(Query query, ValueEventListener v, ChildEventListener c, boolean single) {
            this.query = query;
            this.valueListener = v;
            this.childListener = c;
            this.single = single;
        }
    }

    void addValueListener(Query q, ValueEventListener l, boolean single) {
        Registration r = new Registration(q, l, null, single);
        registrations.add(r);
        main.post(() -> deliver(r));
    }

    void addChildListener(Query q, ChildEventListener l) {
        Registration r = new Registration(q, null, l, false);
        registrations.add(r);
        main.post(() -> deliver(r));
    }

    void remove(Query q, Object listener) {
        for (Registration r : registrations) {
            if ((r.valueListener == listener || r.childListener == listener) && r.query.getPath().equals(q.getPath())) {
                registrations.remove(r);
            }
        }
    }

    private void notifyListeners() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the listeners fire before the write call returns;
            // firebase-database raises its events later, from its own queue.
            for (Registration r : registrations) deliver(r);
        } else {
            main.post(() -> {
                for (Registration r : registrations) deliver(r);
            });
        }
    }

    /** Compares the query's current result with what the registration last saw and fires. */
    private void deliver(Registration r) {
        if (!registrations.contains(r)) return;
        List<Map.Entry<String, Object>> children = r.query.evaluate();
        if (r.valueListener != null) {
            Object value = r.query.resultValue(children);
            if (r.delivered && Objects.equals(value, r.lastValue)) return;
            r.delivered = true;
            r.lastValue = value;
            if (r.single) registrations.remove(r);
            r.valueListener.onDataChange(new DataSnapshot(r.query.getRef(), value, children));
            return;
        }
        ChildEventListener l = r.childListener;
        Map<String, Object> before = new HashMap<>();
        for (Map.Entry<String, Object> e : r.lastChildren) before.put(e.getKey(), e.getValue());
        Map<String, Object> after = new HashMap<>();
        for (Map.Entry<String, Object> e : children) after.put(e.getKey(), e.getValue());
        r.lastChildren = children;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                l.onChildRemoved(new DataSnapshot(r.query.getRef().child(e.getKey()), e.getValue(), null));
            }
        }
        // onChildMoved is never called here, even when a child's position in the order changes,
        // where firebase-database reports reorderings through it.
        String previous = null;
        for (Map.Entry<String, Object> e : children) {
            DataSnapshot s = new DataSnapshot(r.query.getRef().child(e.getKey()), e.getValue(), null);
            if (!before.containsKey(e.getKey())) {
                l.onChildAdded(s, previous);
            } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                l.onChildChanged(s, previous);
            }
            previous = e.getKey();
        }
    }
}

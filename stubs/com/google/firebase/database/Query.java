/*
 * Stand-in (stubs/) for com.google.firebase.database.Query of firebase-database (not served):
 * ordering (by child, key, value), range filters (startAt, startAfter, endAt, endBefore, equalTo) and
 * limits, evaluated over the in-memory LocalTree; listeners fire on the main looper.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each ordering, range or limit call returns a changed copy of this query. evaluate then sorts,
 * filters and trims a fresh copy of the node taken from LocalTree.
 */
public class Query {

    private static final int BY_KEY = 0, BY_CHILD = 1, BY_VALUE = 2;

    final LocalTree tree;
    final List<String> path;
    private int orderBy = BY_KEY;
    private String orderChild;
    private Object startValue, endValue;
    private String startKey, endKey;
    private boolean hasStart, hasEnd, startExclusive, endExclusive;
    private int limit = -1;
    private boolean limitFromLast;

    Query(LocalTree tree, List<String> path) {
        this.tree = tree;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(tree, path);
        q.orderBy = orderBy;
        q.orderChild = orderChild;
        q.startValue = startValue;
        q.endValue = endValue;
        q.startKey = startKey;
        q.endKey = endKey;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.startExclusive = startExclusive;
        q.endExclusive = endExclusive;
        q.limit = limit;
        q.limitFromLast = limitFromLast;
        return q;
    }

    String pathString() {
        return LocalTree.join(path);
    }

    String getPath() {
        return pathString();
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(tree, path);
    }

    // ---------------------------------------------------------------- listeners

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        tree.remove(this, listener);
    }

    /**
     * Completes at once from the in-memory tree, where firebase-database's get() asks the server
     * before falling back to its cache.
     */
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        List<Map.Entry<String, Object>> children = evaluate();
        source.setResult(new DataSnapshot(getRef(), resultValue(children), children));
        return source.getTask();
    }

    /** Everything is in memory: nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }

    // ---------------------------------------------------------------- ordering

    public Query orderByChild(String childPath) {
        // A second orderBy call replaces the earlier one here, where firebase-database throws when
        // ordering calls are combined.
        Query q = copy();
        q.orderBy = BY_CHILD;
        q.orderChild = childPath;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderBy = BY_KEY;
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.orderBy = BY_VALUE;
        return q;
    }

    /**
     * Orders by key, whereas firebase-database orders by each child's priority.
     */
    public Query orderByPriority() {
        return orderByKey();
    }

    // ---------------------------------------------------------------- ranges

    private Query start(Object value, String key, boolean exclusive) {
        Query q = copy();
        q.hasStart = true;
        q.startValue = ValueCodec.toPlain(value);
        q.startKey = key;
        q.startExclusive = exclusive;
        return q;
    }

    private Query end(Object value, String key, boolean exclusive) {
        Query q = copy();
        q.hasEnd = true;
        q.endValue = ValueCodec.toPlain(value);
        q.endKey = key;
        q.endExclusive = exclusive;
        return q;
    }

    public Query startAt(String value) { return start(value, null, false); }
    public Query startAt(double value) { return start(value, null, false); }
    public Query startAt(boolean value) { return start(value, null, false); }
    public Query startAt(String value, String key) { return start(value, key, false); }
    public Query startAt(double value, String key) { return start(value, key, false); }
    public Query startAt(boolean value, String key) { return start(value, key, false); }
    public Query startAfter(String value) { return start(value, null, true); }
    public Query startAfter(double value) { return start(value, null, true); }
    public Query startAfter(boolean value) { return start(value, null, true); }
    public Query endAt(String value) { return end(value, null, false); }
    public Query endAt(double value) { return end(value, null, false); }
    public Query endAt(boolean value) { return end(value, null, false); }
    public Query endAt(String value, String key) { return end(value, key, false); }
    public Query endAt(double value, String key) { return end(value, key, false); }
    public Query endAt(boolean value, String key) { return end(value, key, false); }
    public Query endBefore(String value) { return end(value, null, true); }
    public Query endBefore(double value) { return end(value, null, true); }
    public Query endBefore(boolean value) { return end(value, null, true); }

    public Query equalTo(String value) { return start(value, null, false).end(value, null, false); }
    public Query equalTo(double value) { return start(value, null, false).end(value, null, false); }
    public Query equalTo(boolean value) { return start(value, null, false).end(value, null, false); }
    public Query equalTo(String value, String key) { return start(value, key, false).end(value, key, false); }

    /**
     * Any int is taken: zero keeps no children and a negative value means no limit (see evaluate).
     * firebase-database instead throws for a limit that is not positive or for a second limit
     * call.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitFromLast = false;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitFromLast = true;
        return q;
    }

    // ---------------------------------------------------------------- evaluation

    private boolean filtered() {
        return hasStart || hasEnd || limit >= 0 || orderBy != BY_KEY;
    }

    /** The children at the path that the query selects, in query order, with copied values. */
    List<Map.Entry<String, Object>> evaluate() {
        Object node = tree.copy(pathString());
        List<Map.Entry<String, Object>> out = new ArrayList<>();
        if (!(node instanceof Map)) return out;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            out.add(new java.util.AbstractMap.SimpleEntry<>((String) e.getKey(), e.getValue()));
        }
        out.sort((a, b) -> {
            int c = compareValues(sortValue(a), sortValue(b));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        List<Map.Entry<String, Object>> ranged = new ArrayList<>();
        for (Map.Entry<String, Object> e : out) {
            if (hasStart) {
                int c = compareBound(e, startValue, startKey);
                if (c < 0 || (c == 0 && startExclusive)) continue;
            }
            if (hasEnd) {
                int c = compareBound(e, endValue, endKey);
                if (c > 0 || (c == 0 && endExclusive)) continue;
            }
            ranged.add(e);
        }
        if (limit >= 0 && ranged.size() > limit) {
            ranged = limitFromLast ? new ArrayList<>(ranged.subList(ranged.size() - limit, ranged.size()))
                    : new ArrayList<>(ranged.subList(0, limit));
        }
        return ranged;
    }

    /** The value a value listener sees: the node itself, or the selected children in order. */
    Object resultValue(List<Map.Entry<String, Object>> children) {
        Object node = tree.copy(pathString());
        if (!(node instanceof Map) || !filtered()) return node;
        if (children.isEmpty()) return null;
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) m.put(e.getKey(), e.getValue());
        return m;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        if (orderBy == BY_KEY) return e.getKey();
        if (orderBy == BY_VALUE) return e.getValue();
        Object v = e.getValue();
        for (String s : LocalTree.segments(orderChild)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        }
        return v;
    }

    private int compareBound(Map.Entry<String, Object> e, Object value, String key) {
        // With orderByKey, a numeric or boolean bound is compared as its string form, so
        // startAt(5.0) compares against "5.0"; firebase-database rejects non-string bounds for key
        // ordering.
        if (orderBy == BY_KEY) return compareKeys(e.getKey(), String.valueOf(value));
        int c = compareValues(sortValue(e), value);
        if (c != 0 || key == null) return c;
        return compareKeys(e.getKey(), key);
    }

    /** Firebase order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Keys that are 32-bit integers come first, in numeric order; then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(k);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }
}

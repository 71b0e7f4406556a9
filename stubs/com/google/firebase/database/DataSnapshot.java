/*
 * Stand-in (stubs/) for com.google.firebase.database.DataSnapshot of firebase-database (not served):
 * an immutable copy of the data at a reference; getValue() gives HashMap / ArrayList / String / Long /
 * Double / Boolean, getValue(Class) maps onto a POJO as Firebase does.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;
    private final List<Map.Entry<String, Object>> ordered;

    DataSnapshot(DatabaseReference ref, Object plainValue, List<Map.Entry<String, Object>> orderedChildren) {
        this.ref = ref;
        this.value = plainValue;
        this.ordered = orderedChildren;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return ValueCodec.toJava(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueCodec.convert(value, valueType);
    }

    public Object getPriority() {
        // Always null, since this stub stores no priorities, where firebase-database returns the
        // priority stored with the value.
        return null;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String s : LocalTree.segments(path)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        }
        return new DataSnapshot(ref.child(path), v, null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (ordered != null) {
            for (Map.Entry<String, Object> e : ordered) out.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        } else if (value instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object k : ((Map<?, ?>) value).keySet()) keys.add((String) k);
            keys.sort(Query::compareKeys);
            for (String k : keys) out.add(new DataSnapshot(ref.child(k), ((Map<?, ?>) value).get(k), null));
        }
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}

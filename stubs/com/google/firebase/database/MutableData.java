/*
 * Stand-in (stubs/) for com.google.firebase.database.MutableData of firebase-database (not served):
 * the data a Transaction.Handler reads and changes.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the node as one plain value and converts it through ValueCodec. Unlike firebase-database's
 * MutableData, it has no getPriority or setPriority, and getChildren orders keys with
 * Query.compareKeys.
 */
public class MutableData {

    private final String key;
    private Object value;

    MutableData(String key, Object plainValue) {
        this.key = key;
        this.value = plainValue;
    }

    Object plain() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return ValueCodec.toJava(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueCodec.convert(value, valueType);
    }

    public void setValue(Object newValue) {
        value = ValueCodec.toPlain(newValue);
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** A child view; changes made through it are written back into this data. */
    public MutableData child(String path) {
        List<String> segs = LocalTree.segments(path);
        MutableData parent = this;
        Object v = value;
        for (String s : segs) v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        return new MutableData(segs.isEmpty() ? key : segs.get(segs.size() - 1), v) {
            @Override
            @SuppressWarnings("unchecked")
            public void setValue(Object newValue) {
                super.setValue(newValue);
                Map<String, Object> map = parent.value instanceof Map ? (Map<String, Object>) parent.value : new HashMap<>();
                parent.value = map;
                for (int i = 0; i < segs.size() - 1; i++) {
                    Object next = map.get(segs.get(i));
                    if (!(next instanceof Map)) {
                        next = new HashMap<String, Object>();
                        map.put(segs.get(i), next);
                    }
                    map = (Map<String, Object>) next;
                }
                if (plain() == null) map.remove(segs.get(segs.size() - 1)); else map.put(segs.get(segs.size() - 1), plain());
            }
        };
    }

    public Iterable<MutableData> getChildren() {
        List<MutableData> out = new ArrayList<>();
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object k : ((Map<?, ?>) value).keySet()) keys.add((String) k);
            keys.sort(Query::compareKeys);
            for (String k : keys) out.add(child(k));
        }
        return out;
    }
}

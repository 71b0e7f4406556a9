/*
 * Stand-in (stubs/) for com.google.firebase.database.ServerValue of firebase-database (not served):
 * placeholders that the in-memory database replaces at write time (the time in ms, an increment).
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    public static Object increment(long delta) {
        return Collections.singletonMap(".sv", Collections.singletonMap("increment", delta));
    }

    public static Object increment(double delta) {
        return Collections.singletonMap(".sv", Collections.singletonMap("increment", delta));
    }

    /** Replaces the placeholders in a plain value; current is what the path holds before the write. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object plain, Object current) {
        if (!(plain instanceof Map)) return plain;
        Map<String, Object> map = (Map<String, Object>) plain;
        Object sv = map.get(".sv");
        // The timestamp comes from the device clock at write time, not from the server's clock as
        // in firebase-database.
        if ("timestamp".equals(sv)) return System.currentTimeMillis();
        if (sv instanceof Map && ((Map<?, ?>) sv).containsKey("increment")) {
            Number delta = (Number) ((Map<?, ?>) sv).get("increment");
            Number base = current instanceof Number ? (Number) current : 0L;
            return ValueCodec.toPlain(delta instanceof Long && base instanceof Long
                    ? (Object) (base.longValue() + delta.longValue()) : (Object) (base.doubleValue() + delta.doubleValue()));
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object cur = current instanceof Map ? ((Map<?, ?>) current).get(e.getKey()) : null;
            out.put(e.getKey(), resolve(e.getValue(), cur));
        }
        return out;
    }
}

/*
 * Stand-in (stubs/): converts between Java objects and the plain JSON-like values of the Firebase
 * Realtime Database stand-in (replaces firebase-database's class mapping): Map / List / String /
 * Long / Double / Boolean, and POJOs through public fields and getters/setters, as Firebase does.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ValueCodec {

    private ValueCodec() {
    }

    /** Java value -> plain tree value (null for nothing). Lists become maps keyed "0", "1", ... */
    static Object toPlain(Object v) {
        if (v == null) return null;
        if (v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Character) return String.valueOf(v);
        if (v instanceof Number) {
            if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15) return (long) d;
                return d;
            }
            return ((Number) v).longValue();
        }
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) v;
            if (in.containsKey(".sv")) return new HashMap<>(in.entrySet().stream()
                    .collect(java.util.stream.Collectors.toMap(e -> String.valueOf(e.getKey()), Map.Entry::getValue)));
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                Object c = toPlain(e.getValue());
                if (c != null) out.put(String.valueOf(e.getKey()), c);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (v instanceof Collection) list.addAll((Collection<?>) v);
            else for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) list.add(java.lang.reflect.Array.get(v, i));
            Map<String, Object> out = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                Object c = toPlain(list.get(i));
                if (c != null) out.put(String.valueOf(i), c);
            }
            return out.isEmpty() ? null : out;
        }
        return toPlain(beanToMap(v));
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m) && !out.containsKey(f.getName())) {
                    try {
                        out.put(f.getName(), f.get(bean));
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
        for (Method method : bean.getClass().getMethods()) {
            String prop = getterProperty(method);
            if (prop == null || out.containsKey(prop)) continue;
            try {
                out.put(prop, method.invoke(bean));
            } catch (Exception e) {
                throw new DatabaseException("Failed to read property " + prop + " of " + bean.getClass().getName() + ": " + e);
            }
        }
        return out;
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class
                || m.getReturnType() == void.class || m.isBridge() || m.isSynthetic()) return null;
        PropertyName named = m.getAnnotation(PropertyName.class);
        if (named != null) return named.value();
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) return decap(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return decap(n.substring(2));
        }
        return null;
    }

    private static String decap(String s) {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(1)) && Character.isUpperCase(s.charAt(0))) return s;
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** Plain tree value -> what DataSnapshot.getValue() returns: HashMap, ArrayList, String, Long, Double, Boolean. */
    static Object toJava(Object plain) {
        if (!(plain instanceof Map)) return plain;
        Map<?, ?> map = (Map<?, ?>) plain;
        boolean allInts = !map.isEmpty();
        int max = -1;
        for (Object k : map.keySet()) {
            String key = (String) k;
            if (!key.matches("0|[1-9][0-9]{0,8}")) {
                allInts = false;
                break;
            }
            max = Math.max(max, Integer.parseInt(key));
        }
        if (allInts && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toJava(map.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> out = new HashMap<>(); // the SDK gives a plain HashMap (callers test getClass() == HashMap.class)
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toJava(e.getValue()));
        return out;
    }

    /** Plain tree value -> an instance of type (a class, or a parameterized List/Map type). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T convert(Object plain, Type type) {
        if (plain == null) return null;
        Class<?> raw = rawClass(type);
        if (raw == Object.class) return (T) toJava(plain);
        if (raw == String.class) {
            if (plain instanceof String) return (T) plain;
            throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName() + " to String");
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (plain instanceof Boolean) return (T) plain;
            throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName() + " to boolean");
        }
        if (Number.class.isAssignableFrom(raw) || raw.isPrimitive()) {
            if (!(plain instanceof Number)) {
                throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName() + " to " + raw.getName());
            }
            Number n = (Number) plain;
            // A Long outside int range is narrowed by intValue() here, so 3000000000 becomes
            // -1294967296. The Firebase mapper instead throws a DatabaseException for a value
            // outside the 32-bit range.
            if (raw == Integer.class || raw == int.class) return (T) Integer.valueOf(n.intValue());
            if (raw == Long.class || raw == long.class) return (T) Long.valueOf(n.longValue());
            if (raw == Double.class || raw == double.class) return (T) Double.valueOf(n.doubleValue());
            if (raw == Float.class || raw == float.class) return (T) Float.valueOf(n.floatValue());
            if (raw == Short.class || raw == short.class) return (T) Short.valueOf(n.shortValue());
            if (raw == Byte.class || raw == byte.class) return (T) Byte.valueOf(n.byteValue());
            if (raw == Number.class) return (T) n;
        }
        if (raw.isEnum()) {
            if (plain instanceof String) return (T) Enum.valueOf((Class<Enum>) raw, (String) plain);
            throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName() + " to enum " + raw.getName());
        }
        if (List.class.isAssignableFrom(raw) || raw == Collection.class || raw == Iterable.class) {
            Type item = typeArg(type, 0);
            List<Object> out = new ArrayList<>();
            if (!(plain instanceof Map)) {
                throw new DatabaseException("Expected a List while deserializing, but got a " + plain.getClass());
            }
            Map<?, ?> m = (Map<?, ?>) plain;
            for (Object o : toJava(plain) instanceof List ? listOf(m) : new ArrayList<>(m.values())) out.add(convert(o, item));
            return (T) out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(plain instanceof Map)) {
                throw new DatabaseException("Expected a Map while deserializing, but got a " + plain.getClass());
            }
            Type item = typeArg(type, 1);
            HashMap<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) out.put((String) e.getKey(), convert(e.getValue(), item));
            return (T) out;
        }
        if (!(plain instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + plain.getClass().getName() + " to type " + raw.getName());
        }
        return (T) toBean((Map<String, Object>) plain, raw);
    }

    private static List<Object> listOf(Map<?, ?> map) {
        int max = -1;
        for (Object k : map.keySet()) max = Math.max(max, Integer.parseInt((String) k));
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) list.add(map.get(String.valueOf(i)));
        return list;
    }

    private static Object toBean(Map<String, Object> map, Class<?> cls) {
        Object bean;
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            bean = c.newInstance();
        } catch (Exception e) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor.");
        }
        // Like the SDK's mapper: a setter whose property differs from a getter's only in case is refused.
        Method[] methods = cls.getMethods();
        List<String> getterProperties = new ArrayList<>();
        for (Method getter : methods) {
            String got = getterProperty(getter);
            if (got != null) getterProperties.add(got);
        }
        for (Method setter : methods) {
            if (setter.getParameterCount() != 1 || !setter.getName().startsWith("set") || setter.getName().length() == 3) continue;
            String prop = decap(setter.getName().substring(3));
            for (String got : getterProperties) {
                if (got.equalsIgnoreCase(prop) && !got.equals(prop)) {
                    throw new DatabaseException("Found setter on " + cls.getName() + " with invalid case-sensitive name: " + setter.getName());
                }
            }
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String prop = e.getKey();
            Method setter = findSetter(cls, prop);
            try {
                if (setter != null) {
                    setter.invoke(bean, (Object) convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                // A key with neither a setter nor a matching field is dropped without any notice
                // here. The Firebase mapper also skips such a key, but logs a "No setter/field"
                // warning for it.
                Field f = findField(cls, prop);
                if (f != null) {
                    f.setAccessible(true);
                    f.set(bean, convert(e.getValue(), f.getGenericType()));
                }
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new DatabaseException("Failed to set " + prop + " on " + cls.getName() + ": " + ex);
            }
        }
        return bean;
    }

    private static Method findSetter(Class<?> cls, String prop) {
        String name = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
        for (Method m : cls.getMethods()) {
            if (m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers()) && m.getName().equalsIgnoreCase(name)) return m;
        }
        return null;
    }

    private static Field findField(Class<?> cls, String prop) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Like the SDK's mapper: a public field, or a private one behind a public getter
                // of the same property (UserIssue has getters only; a Kotlin val is such a final
                // field, which the SDK's mapper also sets).
                if (f.getName().equals(prop) && !Modifier.isStatic(m)
                        && (Modifier.isPublic(m) || hasGetter(cls, prop))) return f;
            }
        }
        return null;
    }

    private static boolean hasGetter(Class<?> cls, String prop) {
        String suffix = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
        for (Method m : cls.getMethods()) {
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && (m.getName().equals("get" + suffix) || m.getName().equals("is" + suffix))) return true;
        }
        return false;
    }

    static Class<?> rawClass(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) t).getRawType();
        return Object.class;
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (args.length > i) return args[i];
        }
        return Object.class;
    }
}

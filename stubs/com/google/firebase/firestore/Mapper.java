// Part of the Firestore stand-in: maps app objects to stored values and back (JavaBean properties, as Firestore's mapper).
package com.google.firebase.firestore;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stored values are null, String, Boolean, Long, Double, GeoPoint, List and TreeMap. They are never changed in place
 * once stored, so snapshots may share them; everything handed to the app is built fresh.
 * Properties are the public getX()/isX() getters and setX(v) setters; the name drops the prefix and lower-cases its
 * leading capitals, so Kotlin's `isAdmin` (getter isAdmin(), setter setAdmin()) is stored as "admin".
 */
final class Mapper {
    static final Object MISSING = new Object();

    private Mapper() {}

    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof GeoPoint) return o;
        if (o instanceof Integer || o instanceof Long) return ((Number) o).longValue();
        if (o instanceof Number) return ((Number) o).doubleValue();
        // Characters become one-letter strings here, whereas Firestore's mapper rejects Character
        // values.
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof FieldValue) throw new IllegalArgumentException("FieldValue is only allowed as an update value");
        if (o instanceof Map) {
            TreeMap<String, Object> m = new TreeMap<>();
            // Non-string keys are turned into strings here, whereas Firestore's mapper rejects
            // maps with non-string keys.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), serialize(e.getValue()));
            return m;
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object e : (Collection<?>) o) l.add(serialize(e));
            return l;
        }
        // Only public getters are read here; Firestore's mapper also reads public fields and
        // honours @Exclude and @PropertyName, which this stub ignores.
        TreeMap<String, Object> m = new TreeMap<>();
        for (Method g : o.getClass().getMethods()) {
            String name = property(g, true);
            if (name == null) continue;
            try {
                m.put(name, serialize(g.invoke(o)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + name + " of " + o.getClass().getName(), e);
            }
        }
        return m;
    }

    /** The property a public getter (or setter) stands for, or null when the method is neither. */
    static String property(Method m, boolean getter) {
        if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic() || m.getDeclaringClass() == Object.class) return null;
        String n = m.getName();
        String prefix;
        if (getter) {
            if (m.getParameterCount() != 0 || m.getReturnType() == void.class) return null;
            prefix = n.startsWith("get") ? "get" : n.startsWith("is") ? "is" : null;
        } else {
            if (m.getParameterCount() != 1) return null;
            prefix = n.startsWith("set") ? "set" : null;
        }
        if (prefix == null || n.length() == prefix.length()) return null;
        char[] c = n.substring(prefix.length()).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    /** Deep copy of a stored value (maps come out as LinkedHashMap in key order). */
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) v) l.add(copy(e));
            return l;
        }
        return v;
    }

    /** Builds a fresh object of the given type from a stored value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Type type) {
        if (v == null) return null;
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        if (type instanceof TypeVariable) type = ((TypeVariable<?>) type).getBounds()[0];
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        try {
            if (raw == Object.class) return copy(v);
            if (raw == String.class) return (String) v;
            if (raw == Boolean.class || raw == boolean.class) return (Boolean) v;
            if (raw == Long.class || raw == long.class) return ((Number) v).longValue();
            // intValue() silently truncates a Long outside the int range, whereas Firestore's
            // mapper throws for it.
            if (raw == Integer.class || raw == int.class) return ((Number) v).intValue();
            if (raw == Double.class || raw == double.class) return ((Number) v).doubleValue();
            if (raw == Float.class || raw == float.class) return ((Number) v).floatValue();
            if (raw == GeoPoint.class) return (GeoPoint) v;
            if (raw.isEnum()) return Enum.valueOf((Class) raw, (String) v);
            if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
                // A Set type gets a LinkedHashSet here, whereas Firestore's mapper supports only
                // List and rejects other collection types.
                Collection<Object> out = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : new LinkedHashSet<>();
                for (Object e : (List<?>) v) out.add(convert(e, typeArgument(type, 0)));
                return out;
            }
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
                return out;
            }
            Map<?, ?> data = (Map<?, ?>) v;
            // Only a public no-argument constructor is used here; Firestore's mapper also accepts
            // a non-public one.
            Object o = raw.getConstructor().newInstance();
            for (Method s : raw.getMethods()) {
                String name = property(s, false);
                if (name == null || !data.containsKey(name)) continue;
                Object value = data.get(name);
                if (value == null && s.getParameterTypes()[0].isPrimitive()) continue;
                s.invoke(o, convert(value, s.getGenericParameterTypes()[0]));
            }
            return o;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new RuntimeException("Could not convert " + v + " to " + type, e);
        }
    }

    private static Type typeArgument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    /** Value at a dotted field path, or MISSING. */
    static Object get(Map<String, Object> data, String path) {
        Object v = data;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(part)) return MISSING;
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    /** Firestore's value order: null < booleans < numbers < strings < geopoints < arrays < maps. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN after every other number, whereas Firestore orders NaN
                // before all numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            // Strings compare by UTF-16 code units here, whereas Firestore orders them by UTF-8
            // bytes, which differs for characters outside the Basic Multilingual Plane.
            case 3: return ((String) a).compareTo((String) b);
            case 4: {
                GeoPoint x = (GeoPoint) a, y = (GeoPoint) b;
                int c = Double.compare(x.getLatitude(), y.getLatitude());
                return c != 0 ? c : Double.compare(x.getLongitude(), y.getLongitude());
            }
            case 5: case 6: {
                Iterator<?> i = ra == 5 ? ((List<?>) a).iterator() : new TreeMap<>((Map<?, ?>) a).entrySet().iterator();
                Iterator<?> j = ra == 5 ? ((List<?>) b).iterator() : new TreeMap<>((Map<?, ?>) b).entrySet().iterator();
                while (i.hasNext() && j.hasNext()) {
                    Object x = i.next(), y = j.next();
                    int c;
                    if (ra == 5) c = compare(x, y);
                    else {
                        Map.Entry<?, ?> ex = (Map.Entry<?, ?>) x, ey = (Map.Entry<?, ?>) y;
                        c = ((String) ex.getKey()).compareTo((String) ey.getKey());
                        if (c == 0) c = compare(ex.getValue(), ey.getValue());
                    }
                    if (c != 0) return c;
                }
                return Boolean.compare(i.hasNext(), j.hasNext());
            }
            default: return 0;
        }
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        if (v instanceof GeoPoint) return 4;
        if (v instanceof List) return 5;
        return 6;
    }
}

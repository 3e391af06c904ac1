// Stand-in for Firestore's FieldValue: update sentinels applied to the stored value when the write happens.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public abstract class FieldValue {
    FieldValue() {}

    /** The new stored value, given the previous one (Mapper.MISSING when the field is absent). */
    abstract Object apply(Object previous);

    /** Adds to a stored number; a missing or non-numeric field becomes the operand. */
    public static FieldValue increment(long l) {
        return new FieldValue() {
            Object apply(Object p) {
                if (p instanceof Long) return (Long) p + l;
                if (p instanceof Double) return (Double) p + l;
                return l;
            }
        };
    }

    /** Appends each element not already in the stored array (equality on the serialized value). */
    public static FieldValue arrayUnion(Object... elements) {
        List<Object> add = new ArrayList<>();
        for (Object e : elements) add.add(Mapper.serialize(e));
        return new FieldValue() {
            Object apply(Object p) {
                List<Object> out = p instanceof List ? new ArrayList<>((List<?>) p) : new ArrayList<>();
                for (Object e : add) if (out.stream().noneMatch(x -> Mapper.compare(x, e) == 0)) out.add(e);
                return out;
            }
        };
    }
}

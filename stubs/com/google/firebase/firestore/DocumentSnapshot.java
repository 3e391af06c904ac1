// Stand-in for Firestore's DocumentSnapshot: a document's data at one moment (null data when it does not exist).
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    final String path;
    final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public boolean exists() { return data != null; }

    /** A fresh copy of the fields, or null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() { return data == null ? null : (Map<String, Object>) Mapper.copy(data); }

    /** The value at a (dotted) field path, or null. */
    public Object get(String field) {
        Object v = data == null ? Mapper.MISSING : Mapper.get(data, field);
        return v == Mapper.MISSING ? null : Mapper.copy(v);
    }

    /** A fresh object built from the fields, or null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public <T> T toObject(Class<T> valueType) { return data == null ? null : (T) Mapper.convert(data, valueType); }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSnapshot && path.equals(((DocumentSnapshot) o).path) && Objects.equals(data, ((DocumentSnapshot) o).data);
    }

    @Override
    public int hashCode() { return path.hashCode(); }
}

// Stand-in for Firestore's DocumentReference: reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.TreeMap;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) { this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    /**
     * No path check here, whereas Firestore throws IllegalArgumentException when the path does not
     * name a collection.
     */
    public CollectionReference collection(String collectionPath) { return new CollectionReference(path + "/" + collectionPath); }

    /** Replaces the whole document, creating it when missing. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        Object fields = Mapper.serialize(data);
        if (!(fields instanceof Map)) throw new IllegalArgumentException("set() needs a map or an object, got " + data);
        FirebaseFirestore.write(path, (Map<String, Object>) fields);
        // The write is already applied and the task already complete here, whereas Firestore
        // completes the task only once the write is committed to the backend.
        return Tasks.forResult(null);
    }

    /** Sets the given (dotted) fields; fails with FirebaseFirestoreException when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        synchronized (FirebaseFirestore.LOCK) {
            Map<String, Object> old = FirebaseFirestore.DOCS.get(path);
            if (old == null) return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            Map<String, Object> doc = (Map<String, Object>) Mapper.serialize(old); // a fresh deep copy
            for (int i = -2; i < moreFieldsAndValues.length; i += 2) {
                String f = i < 0 ? field : (String) moreFieldsAndValues[i];
                Object v = i < 0 ? value : moreFieldsAndValues[i + 1];
                String[] parts = f.split("\\.");
                Map<String, Object> parent = doc;
                for (int p = 0; p < parts.length - 1; p++) {
                    Object child = parent.get(parts[p]);
                    if (!(child instanceof Map)) parent.put(parts[p], child = new TreeMap<String, Object>());
                    parent = (Map<String, Object>) child;
                }
                String last = parts[parts.length - 1];
                Object previous = parent.containsKey(last) ? parent.get(last) : Mapper.MISSING;
                parent.put(last, v instanceof FieldValue ? ((FieldValue) v).apply(previous) : Mapper.serialize(v));
            }
            FirebaseFirestore.write(path, doc);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseFirestore.write(path, null);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(snapshot()); }

    /** Fires once with the current state (data null when missing), then after every change of the document. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.listen(this::snapshot, listener);
    }

    private DocumentSnapshot snapshot() {
        synchronized (FirebaseFirestore.LOCK) { return new DocumentSnapshot(path, FirebaseFirestore.DOCS.get(path)); }
    }
}

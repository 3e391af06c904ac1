// Stand-in for Firebase Firestore: an in-memory, process-wide, thread-safe document store with snapshot listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * Writes are applied when called, in call order, under one lock. After each write every listener whose result
 * changed gets the new snapshot; listener callbacks are always posted to the main looper.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    static final Object LOCK = new Object();
    /** Document path ("chat/<id>/messages/<id>") to its stored fields. */
    static final Map<String, Map<String, Object>> DOCS = new TreeMap<>();
    private static final List<Watch<?>> WATCHES = new ArrayList<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String collectionPath) { return new CollectionReference(collectionPath); }

    /** For tests: drops every document and every listener of the process-wide store. */
    public static void clear() {
        synchronized (LOCK) {
            DOCS.clear();
            for (Watch<?> w : WATCHES) w.removed = true;
            WATCHES.clear();
        }
    }

    /** Stores (or, with null, deletes) a document and tells the listeners whose result changed. */
    static void write(String path, Map<String, Object> data) {
        synchronized (LOCK) {
            if (data == null) DOCS.remove(path);
            else DOCS.put(path, data);
            for (Watch<?> w : new ArrayList<>(WATCHES)) w.check();
        }
    }

    static <T> ListenerRegistration listen(Supplier<T> snapshot, EventListener<T> listener) {
        Watch<T> w = new Watch<>(snapshot, listener);
        synchronized (LOCK) {
            WATCHES.add(w);
            w.last = snapshot.get();
            w.post(w.last);
        }
        return w;
    }

    private static final class Watch<T> implements ListenerRegistration {
        final Supplier<T> snapshot;
        final EventListener<T> listener;
        T last;
        volatile boolean removed;

        Watch(Supplier<T> snapshot, EventListener<T> listener) {
            this.snapshot = snapshot;
            this.listener = listener;
        }

        void check() {
            T now = snapshot.get();
            if (now.equals(last)) return;
            last = now;
            post(now);
        }

        void post(T value) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!removed) listener.onEvent(value, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (LOCK) { WATCHES.remove(this); }
        }
    }
}

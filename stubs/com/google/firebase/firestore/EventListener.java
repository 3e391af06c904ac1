// Stand-in for Firestore's snapshot listener interface (called on the main looper).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}

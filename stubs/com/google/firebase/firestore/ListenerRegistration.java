// Stand-in for Firestore's listener handle: remove() stops further callbacks.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}

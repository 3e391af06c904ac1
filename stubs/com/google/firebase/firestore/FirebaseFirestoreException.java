// Stand-in for Firestore's exception: the failure of a Firestore stand-in Task (e.g. update on a missing document).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) { super(message); }
}

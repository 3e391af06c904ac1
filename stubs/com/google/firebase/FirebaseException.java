// Stand-in for Firebase's base exception: the parent of the Firestore and Storage stand-ins' failures.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }

    public FirebaseException(String message, Throwable cause) { super(message, cause); }
}

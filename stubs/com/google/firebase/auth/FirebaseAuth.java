// Stand-in for Firebase Auth: a process-wide session; signIn(...) is what the sign-in picker stand-in calls.
package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Signs the account of this address in with the given provider (one account, and uid, per address). */
    public synchronized FirebaseUser signIn(String email, String displayName, String providerId) {
        FirebaseUser user = users.get(email);
        if (user == null) {
            users.put(email, user = new FirebaseUser(email));
        }
        user.signedIn(displayName, providerId);
        return currentUser = user;
    }
}

// Stand-in for Firebase Auth's FirebaseUser: uid derived from the e-mail; Google and Facebook users are verified at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    private final String email;
    private final String uid;
    private String displayName;
    private String providerId;
    private boolean emailVerified;
    private boolean verificationSent;

    FirebaseUser(String email) {
        this.email = email;
        this.uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    void signedIn(String displayName, String providerId) {
        this.displayName = displayName;
        this.providerId = providerId;
        if (!EmailAuthProvider.PROVIDER_ID.equals(providerId)) emailVerified = true;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public synchronized boolean isEmailVerified() {
        return emailVerified;
    }

    public List<UserInfo> getProviderData() {
        String id = providerId;
        return Collections.singletonList(() -> id);
    }

    /** A reload after the verification mail was sent finds the address verified (the user followed the link). */
    public synchronized Task<Void> reload() {
        if (verificationSent) emailVerified = true;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> sendEmailVerification() {
        verificationSent = true;
        return Tasks.forResult(null);
    }
}

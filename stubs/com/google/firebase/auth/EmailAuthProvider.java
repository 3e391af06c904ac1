// Stand-in for Firebase Auth's EmailAuthProvider: its provider id.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";
}

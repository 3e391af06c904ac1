// Stand-in for Google's GoogleSignInClient: the app only creates it (sign-in goes through the FirebaseUI picker stand-in).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }
}

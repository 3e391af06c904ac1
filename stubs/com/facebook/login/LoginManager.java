// Stand-in for Facebook's LoginManager: there is no Facebook session here (the Firebase Auth stand-in holds the user), so logOut has nothing to clear.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}

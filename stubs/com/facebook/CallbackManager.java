// Stand-in for Facebook's CallbackManager: the app only creates one (sign-in goes through the FirebaseUI picker stand-in).
package com.facebook;

public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {};
        }
    }
}

// Stand-in for FirebaseUI Auth's AuthMethodPickerLayout: the app's picker layout and its button ids.
package com.firebase.ui.auth;

/**
 * Keeps only these ids; the FirebaseUI layout also accepts a terms and privacy view id.
 */
public class AuthMethodPickerLayout {
    final int layoutId;
    int googleButtonId;
    int facebookButtonId;
    int emailButtonId;

    private AuthMethodPickerLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public static class Builder {
        private final AuthMethodPickerLayout layout;

        public Builder(int layoutId) {
            layout = new AuthMethodPickerLayout(layoutId);
        }

        public Builder setGoogleButtonId(int id) {
            layout.googleButtonId = id;
            return this;
        }

        public Builder setEmailButtonId(int id) {
            layout.emailButtonId = id;
            return this;
        }

        public Builder setFacebookButtonId(int id) {
            layout.facebookButtonId = id;
            return this;
        }

        public AuthMethodPickerLayout build() {
            return layout;
        }
    }
}

// Stand-in for FirebaseUI Auth's AuthUI: builds the Intent of the picker stand-in (AuthPickerActivity); signOut signs FirebaseAuth out.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // Signs out at once, ignores the context and returns an already-finished task.
        // FirebaseUI's signOut also signs out of the identity providers and completes later.
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class Builder {
            private final String providerId;

            Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }

        public static class GoogleBuilder extends Builder {
            public GoogleBuilder() {
                super(GoogleAuthProvider.PROVIDER_ID);
            }
        }

        public static class FacebookBuilder extends Builder {
            public FacebookBuilder() {
                super(FacebookAuthProvider.PROVIDER_ID);
            }
        }

        public static class EmailBuilder extends Builder {
            public EmailBuilder() {
                super(EmailAuthProvider.PROVIDER_ID);
            }
        }
    }

    public class SignInIntentBuilder {
        private AuthMethodPickerLayout layout;
        private final ArrayList<String> providers = new ArrayList<>();
        private int theme;

        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout layout) {
            this.layout = layout;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) providers.add(config.providerId);
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        // Built without a Context (the app builds it in a fragment's property initializer), so the
        // application's package comes from the process's current Application.
        public Intent build() {
            // A picker layout must be set first, since layout is read without a null check.
            // FirebaseUI falls back to its own picker when no layout is set.
            return new Intent()
                    .setClassName(ActivityThread.currentApplication().getPackageName(), AuthPickerActivity.class.getName())
                    .putExtra(AuthPickerActivity.EXTRA_LAYOUT, layout.layoutId)
                    .putExtra(AuthPickerActivity.EXTRA_BUTTON_IDS, new int[]{layout.googleButtonId, layout.facebookButtonId, layout.emailButtonId})
                    .putExtra(AuthPickerActivity.EXTRA_THEME, theme)
                    .putStringArrayListExtra(AuthPickerActivity.EXTRA_PROVIDERS, providers);
        }
    }
}

// Stand-in for FirebaseUI Auth's IdpResponse: reads the error the picker stand-in put into its result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    /** Int extra of the picker's result Intent holding an ErrorCodes code. */
    public static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.ERROR_CODE";
    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** Null when the Intent carries nothing (the user backed out of the picker). */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ERROR_CODE)) return null;
        return new IdpResponse(new FirebaseUiException(data.getIntExtra(EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR)));
    }

    public FirebaseUiException getError() {
        return error;
    }
}

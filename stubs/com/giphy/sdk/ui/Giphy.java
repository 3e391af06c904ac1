// Stand-in for the Giphy SDK entry point: nothing to configure, since the GIF picker stand-in asks the user for a GIF id.
package com.giphy.sdk.ui;

import android.content.Context;

public final class Giphy {
    public static void configure(Context context, String apiKey, boolean verificationMode) {
    }
}

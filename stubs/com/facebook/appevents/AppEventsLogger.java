// Stand-in for Facebook app events: analytics are not sent anywhere, so activating the app does nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}

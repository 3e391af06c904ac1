// Stand-in for Firebase Analytics: events are not sent anywhere; their names are kept in order in getEvents().
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
    }

    /** The names logged so far, oldest first (a test may clear it). */
    public List<String> getEvents() {
        return events;
    }
}

/*
 * Keeps one lazily created wrapper around the FirebaseAnalytics handle and forwards named events,
 * with or without parameters, to it.
 */
package ixlevel.analytics.firebase;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class FAnalytics {

    private static FAnalytics instance;

    @NonNull
    public static FAnalytics getInstance(@NonNull Context context) {
        // Locking on the class makes check-and-create atomic, so concurrent first callers share
        // one instance; contexts passed on later calls are ignored.
        synchronized (FAnalytics.class) {
            if (instance == null) {
                instance = new FAnalytics(context);
            }
            return instance;
        }
    }

    @NonNull
    private final FirebaseAnalytics analytics;

    private FAnalytics(@NonNull Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(@NonNull final String name) {
        // Passes a null bundle, logging the event without parameters.
        analytics.logEvent(name, null);
    }

    public void logEvent(@NonNull String event, @NonNull Bundle bundle) {
        analytics.logEvent(event, bundle);
    }
}

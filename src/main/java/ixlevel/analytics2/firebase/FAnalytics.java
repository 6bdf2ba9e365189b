package ixlevel.analytics2.firebase;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class FAnalytics {

    private final FirebaseAnalytics analytics;
    private static FAnalytics instance;

    private FAnalytics(@NonNull final Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Lazily creates one shared instance under the class lock. Only the context from the first
     * call is used; later calls return that instance and ignore their context.
     */
    public static FAnalytics getInstance(@NonNull final Context context) {
        synchronized (FAnalytics.class) {
            if (instance == null) {
                instance = new FAnalytics(context);
            }
            return instance;
        }
    }

    public void logEvent(@NonNull final String name) {
        analytics.logEvent(name, null);
    }

    public void logEvent(@NonNull final String name, @NonNull final Bundle params) {
        analytics.logEvent(name, params);
    }
}

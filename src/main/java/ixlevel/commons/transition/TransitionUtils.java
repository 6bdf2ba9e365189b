package ixlevel.commons.transition;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

/**
 * Helpers for shared element transitions.
 */
public final class TransitionUtils {

    private TransitionUtils() {
    }

    /**
     * Joins the string resource and the path into one transition name. Both sides of a transition
     * get the same name for the same resource and path, and different paths get different names.
     */
    @NonNull
    public static String encodeTransitionName(@NonNull Context context, @StringRes int prefixRes,
            @NonNull String path) {
        return context.getString(prefixRes) + ":" + path;
    }
}

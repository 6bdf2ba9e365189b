/*
 * Holds the string constant for the app's permission named C2D_MESSAGE.
 */
package ixlevel.media.audiorecorder;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ixlevel.media.audiorecorder.permission.C2D_MESSAGE";
    }
}

package ixlevel.audio;

/**
 * Thrown when an audio input has a format that cannot be read or converted. Kept apart from
 * IOException, so callers can tell a bad format from a failed read.
 */
public class UnsupportedFormatException extends Exception {

    public UnsupportedFormatException(String message) {
        super(message);
    }

    public UnsupportedFormatException(Throwable cause) {
        super(cause);
    }
}

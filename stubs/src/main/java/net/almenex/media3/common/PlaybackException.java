/*
 * Stand-in for media3's PlaybackException (net.almenex.media3 build): an exception with an integer
 * error code. The stand-in ExoPlayer never raises one; it exists for listeners and tests.
 */
package net.almenex.media3.common;

public class PlaybackException extends Exception {
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** A readable name for the code; the stand-in knows no names, so it is "ERROR_CODE_" + code. */
    public String getErrorCodeName() {
        return "ERROR_CODE_" + errorCode;
    }
}

package com.elremex.android.utils;

/**
 *  This class contains Log functions.
 *
 */
public class Log {
    /**
     *  Write a message to Debug level logging
     *
     * @param tag  the logging tag of the calling object
     * @param message  the message to write to the log file
     */
    public static void debug(final String tag, final String message) {
        // Every message is prefixed with ": ", so "Start" is logged as ": Start".
        android.util.Log.d(tag, ": " + message);
    }

    /**
     *  Write a message to Error level logging
     *
     * @param tag  the logging tag of the calling object
     * @param message  the message to write to the log file
     */
    public static void error(final String tag, final String message) {
        android.util.Log.e(tag, ": " + message);
    }

    /**
     *  Write a message to Error level logging with Exception included
     *
     * @param tag  the logging tag of the calling object
     * @param message  the message to write to the log file
     */
    public static void errorWithException(final String tag, final String message, final Exception e) {
        // concat throws NullPointerException for a null message, whereas the other methods would
        // log ": null".
        android.util.Log.e(tag, ": ".concat(message), e);
    }

    /**
     *  This method writes a given message to info level logging
     *
     * @param tag  the logging tag of the calling object
     * @param message  the message to write to the log file
     */
    public static void info(final String tag, final String message) {
        android.util.Log.i(tag, ": " + message);
    }

}

package com.renrirel.knownuggetssdk.utils;

import android.util.Log;

/**
 * The SDK's log lines, written to the Android log under the caller's tag.
 */
public final class LogHelper {

    /** Android log tags longer than this are refused by older releases. */
    private static final int MAX_TAG_LENGTH = 23;

    private LogHelper() {
    }

    /** The tag for a class or screen name, cut to the length the Android log allows. */
    public static String buildTag(String name) {
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    public static void logError(String tag, String message) {
        Log.e(buildTag(tag), String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        Log.d(buildTag(tag), String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(buildTag(tag), String.valueOf(message));
    }

    /** Writes the line to the named log file as well (NamedFileLogger's folder). */
    public static void logToFile(String fileName, String message) {
        log(fileName, message);
        NamedFileLogger.writeLog(message, fileName);
    }
}

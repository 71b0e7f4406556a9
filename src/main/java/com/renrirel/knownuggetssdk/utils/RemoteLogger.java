/*
 * Sends one log line to a remote log service through AndroidLogger and writes the same line to the
 * local log; every exception is printed and none reaches the caller.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;
import java.util.Calendar;

import com.logentries.logger.AndroidLogger;

public abstract class RemoteLogger {

    public static void sendLog(Context c, String type, String tag, String message) {
        String accountKey = "YOUR_LOG_ACCOUNT_KEY";
        String version = "null";

        try {
            LogInstrumentation.d("version", version);
            // A new logger instance is built on every call. The line joins version, type, current
            // time, tag and message with "~".
            AndroidLogger.createInstance(c, false, false, false, null, 0, accountKey, true)
                    .log(version + "~" + type + "~" + Calendar.getInstance().getTime().toString() + "~" + tag + "~" + message);
            // The time is read a second time here, so the local copy can differ slightly from the
            // one sent remotely.
            LogInstrumentation.d("SDKLOG", version + "~" + type + "~" + Calendar.getInstance().getTime().toString() + "~" + tag + "~" + message);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalThreadStateException exc) {
            exc.printStackTrace();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}

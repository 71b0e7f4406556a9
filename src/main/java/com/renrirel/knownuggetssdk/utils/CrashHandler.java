/*
 * On an uncaught exception it prints the full stack trace into a string and starts ErrorActivity
 * with that text. It then finishes the failing activity and ends the process. The handler holds
 * the activity it was built with and uses it as the Context for starting the error screen.
 */
package com.renrirel.knownuggetssdk.utils;

import android.app.Activity;
import android.content.Intent;

import com.renrirel.knownuggetssdk.activities.ErrorActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught-exception handler of a screen: instead of the system's crash dialog it opens
 * ErrorActivity with the stack trace in the "error" extra and closes the screen that failed.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(activity, ErrorActivity.class);
        intent.putExtra("error", trace.toString());
        // NEW_TASK together with CLEAR_TASK drops the old back stack, so the error screen starts
        // as the only activity of its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        // The process is ended last, after the error screen has been requested, so nothing from
        // the failed state keeps running.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

/*
 * Hands an exception straight to a CrashHandler built on a plain activity and checks two things:
 * that it starts ErrorActivity with the trace in the "error" extra, and that it finishes the
 * crashed activity. It then opens ErrorActivity from that intent and checks the trace is on
 * screen.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.CrashHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A crash on a screen opens the error screen, which shows the trace it was given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class ErrorActivityTest {

    /**
     * Captured when the test instance is built, so restoreHandler can undo the CrashHandler that
     * is left installed as the default handler, as the last assertion shows.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void crashOpensErrorScreenWithTheTrace() {
        Activity failing = Robolectric.buildActivity(Activity.class).setup().get();

        // Called directly rather than thrown, so the test thread keeps running.
        new CrashHandler(failing).uncaughtException(Thread.currentThread(), new IllegalStateException("feed broke"));

        Intent started = shadowOf(failing).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
        // The extra holds the exception class and message as the trace's first line gives them.
        assertTrue(started.getStringExtra("error").contains("IllegalStateException: feed broke"));
        assertTrue(failing.isFinishing());

        ActivityController<ErrorActivity> controller = Robolectric.buildActivity(ErrorActivity.class, started).setup();
        TextView errorText = controller.get().findViewById(R.id.error_text);
        assertTrue(errorText.getText().toString().contains("feed broke"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }
}

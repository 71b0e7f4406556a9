/*
 * Signs a user in through the SDK, then polls the remote-log file in the app's files directory
 * until the token request line naming the identifier appears, and checks both the SDK tag and that
 * line.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The SDK's log lines go to the remote log service (the Logentries stand-in's file). */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {

    /** Signing in logs its token request, with the user's identifier, to the remote log. */
    @Test
    public void signingInSendsItsLogLineWithTheIdentifier() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(activity, "orgL5", "emp-l5");

        File remoteLog = new File(activity.getFilesDir(), "remote-log.txt");
        String lines = "";
        // the line is sent on a background thread
        for (int i = 0; i < 50 && !lines.contains("~CUSTOM TOKEN REQUEST~emp-l5"); i++) {
            // At most 50 waits of 100 ms, about 5 seconds; the file is read only once it exists,
            // and reread on each pass because lines keep arriving.
            Thread.sleep(100);
            if (remoteLog.exists()) lines = new String(Files.readAllBytes(remoteLog.toPath()), StandardCharsets.UTF_8);
        }
        // The collected text is the assertion message, so a failure shows what was logged.
        assertTrue(lines, lines.contains("~KnowNuggetsSDK~"));
        assertTrue(lines, lines.contains("~CUSTOM TOKEN REQUEST~emp-l5"));
    }
}

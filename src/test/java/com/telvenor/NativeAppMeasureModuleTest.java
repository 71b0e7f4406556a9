/*
 * Calls NativeAppMeasureModule directly with a bare bridge context and reads what it logged under
 * the AppMeasure tag through ShadowLog. Exactly one line must appear, for the segment that was
 * started.
 */
package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.BaseApplication;

import com.facebook.react.bridge.BridgeReactContext;
import com.telvenor.rn_modules.NativeAppMeasureModule;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** JavaScript times a segment; ending one that never started measures nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class) // the manifest's MainApplication waits for the SDK core
public class NativeAppMeasureModuleTest {

    @Test
    public void startedSegmentIsMeasuredOnEnd() {
        NativeAppMeasureModule module = new NativeAppMeasureModule(new BridgeReactContext(RuntimeEnvironment.getApplication()));
        module.startSegment("order_list");
        module.endSegment("order_list");
        // Ending a name that was never started must log nothing, so the count stays at 1.
        module.endSegment("never_started");

        List<String> logged = ShadowLog.getLogsForTag("AppMeasure").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(1, logged.size());
        // The message is passed as the assertion text, so a mismatch shows the actual line. \d+
        // accepts any elapsed count, including 0.
        assertTrue(logged.get(0), logged.get(0).matches("segment order_list took \\d+ ms"));
    }
}

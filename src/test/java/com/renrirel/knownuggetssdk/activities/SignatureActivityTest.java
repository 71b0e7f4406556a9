/*
 * Drives SignatureActivity under Robolectric. It builds and shows the activity, sizes the pad by
 * hand and draws on it with synthetic touch events. It checks that the pad's empty state changes
 * after a stroke and returns after the clear button. A second stroke is then saved, and the result
 * read through the activity's shadow must be RESULT_OK with an extra that decodes to bytes.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.views.signature.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** A signature drawn on the pad comes back to the caller as a Base64 image under "sign_str". */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class SignatureActivityTest {

    /**
     * Sends one gesture from (x0, y0) to (x1, y1): DOWN, then MOVE at the midpoint, then UP. All
     * three share the down time t, with event times 20 ms apart, so the view sees a single stroke.
     * For example, stroke(pad, 10, 10, 200, 150) passes through (105, 80).
     */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void drawnSignatureIsReturnedAsBase64() {
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class).setup().visible().get();
        SignatureView pad = activity.findViewById(R.id.signatureView);
        // The pad is laid out to 400x300 by hand so that every stroke's coordinates fall inside
        // its bounds.
        pad.layout(0, 0, 400, 300);
        assertTrue(pad.isBitmapEmpty());

        stroke(pad, 10, 10, 200, 150);
        assertFalse(pad.isBitmapEmpty());
        // Clearing must bring the pad back to empty, so the image saved below holds only the
        // second stroke.
        activity.findViewById(R.id.clearButton).performClick();
        assertTrue(pad.isBitmapEmpty());

        stroke(pad, 20, 200, 300, 40);
        activity.findViewById(R.id.saveButton).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String sign = shadow.getResultIntent().getStringExtra("sign_str");
        // Decoding with NO_WRAP and getting a non-empty array shows the extra is Base64 with some
        // content; the image itself is not inspected.
        assertTrue(Base64.decode(sign, Base64.NO_WRAP).length > 0);
    }
}

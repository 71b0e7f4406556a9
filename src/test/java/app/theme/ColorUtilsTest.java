/*
 * Checks ColorUtils.isDarkColor on hex strings written with and without the leading #.
 */
package app.theme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The organization colour decides the title text colour: dark from 0.3 darkness, "#" optional. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorUtilsTest {
    @Test
    public void darkColoursAreToldFromLightOnes() {
        assertTrue(ColorUtils.isDarkColor("#808080"));
        // Without the #, the six digits are still read as a colour.
        assertTrue(ColorUtils.isDarkColor("1E63B5"));
        assertFalse(ColorUtils.isDarkColor("#ffffff"));
        assertFalse(ColorUtils.isDarkColor("#c0c0c0"));
        // Text that is not a colour counts as light instead of throwing.
        assertFalse(ColorUtils.isDarkColor("not a colour"));
    }
}

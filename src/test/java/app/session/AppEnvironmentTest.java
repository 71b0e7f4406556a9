/*
 * Writes or removes the user_details entry through UserPrefs, then reads it back through
 * AppEnvironment.getUserDetails.
 */
package app.session;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.telvenor.data.UserDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The session the SDK sign-in reads: what was saved under user_details, or empty details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppEnvironmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheSavedSession() {
        new UserPrefs(context).putString("user_details", "{\"userId\":\"u1\",\"name\":\"Asha\",\"phone\":\"98450\"}");

        UserDetails details = AppEnvironment.INSTANCE.getUserDetails(context);

        assertEquals("u1", details.getUserId());
        assertEquals("98450", details.getPhone());
        // The saved JSON has no role, so a missing field reads as an empty string rather than
        // null.
        assertEquals("", details.getRole());
    }

    @Test
    public void noSavedSessionGivesEmptyDetails() {
        new UserPrefs(context).remove("user_details");

        // Relies on UserDetails equality. With nothing saved, the result must equal a freshly
        // built UserDetails.
        assertEquals(new UserDetails(), AppEnvironment.INSTANCE.getUserDetails(context));
    }
}

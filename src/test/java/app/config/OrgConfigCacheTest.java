package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renrirel.knownuggetssdk.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import bolts.Task;

/** The organization's locations, which the task, incident and shift filters load through this cache. */
@RunWith(RobolectricTestRunner.class)
public class OrgConfigCacheTest {

    /** An empty answer is not kept: once the organization has locations, the next call fetches them. */
    @Test
    public void anEmptyAnswerIsFetchedAgainOnTheNextCall() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(activity, "orgCfg", "emp-cfg");
        OrgConfigCache.setLocationsCache(null); // other tests of the run may have filled it

        Task<HashMap<String, String>> first = OrgConfigCache.getConfigLocations(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isCompleted());

        SignedIn.root(activity).child("clientOrganizations/orgCfg/config/locations").setValue(Map.of("l1", "Harbour store"));
        Task<HashMap<String, String>> second = OrgConfigCache.getConfigLocations(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isCompleted());
        assertEquals("Harbour store", second.getResult().get("l1"));
    }
}

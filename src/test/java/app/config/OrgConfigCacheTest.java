/*
 * Checks OrgConfigCache.getConfigLocations for three cases: an empty answer, a franchisee user and
 * a missing organization. The cache is static, so each test clears it before calling. The
 * franchise test and the missing-organization test also clear it after reading, so later tests do
 * not see their values. Results arrive only after the main looper is idled.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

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

        // No locations exist yet, and the call must still complete rather than hang.
        Task<HashMap<String, String>> first = OrgConfigCache.getConfigLocations(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isCompleted());

        // The locations are written after the first call. They show up in the second result only
        // because the empty first answer was not cached.
        SignedIn.root(activity).child("clientOrganizations/orgCfg/config/locations").setValue(Map.of("l1", "Harbour store"));
        Task<HashMap<String, String>> second = OrgConfigCache.getConfigLocations(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isCompleted());
        assertEquals("Harbour store", second.getResult().get("l1"));
    }

    /**
     * Forms (NewFormListView loads the form caches) and attendance: a franchisee user's locations come through
     * RPC/configLists, answered by the server stand-in from the organization's config.
     */
    @Test
    public void aFranchiseeGetsTheLocationsThroughTheServer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(activity, "orgCfgFranchise", "emp-cfg-f");
        SignedIn.root(activity).child("clientOrganizations/orgCfgFranchise/config/locations").setValue(Map.of("l9", "Pier kiosk"));
        // This preference marks the user as a franchisee, which sends the lookup through the RPC
        // request path instead of a direct read.
        PrefsStore.putBooleanPref(activity, "Knownuggets", "kn_franchising", true);
        OrgConfigCache.setLocationsCache(null); // other tests of the run may have filled it

        Task<HashMap<String, String>> locations = OrgConfigCache.getConfigLocations(activity);
        shadowOf(Looper.getMainLooper()).idle();
        OrgConfigCache.setLocationsCache(null);

        // The request names the organization under the user's uid, and the answer carries the
        // configured location l9.
        assertEquals("orgCfgFranchise", SignedIn.read(activity, "RPC/configLists/request/" + uid + "/organization"));
        assertEquals("Pier kiosk", locations.getResult().get("l9"));
    }

    /** Called before the organization is stored, a call still completes and does not hold back the calls that follow. */
    @Test
    public void aCallWithoutOrganizationCompletesAndTheNextOneFetches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(activity, "orgCfgNoKey", "emp-cfg-n");
        SignedIn.root(activity).child("clientOrganizations/orgCfgNoKey/config/locations").setValue(Map.of("l2", "Depot"));
        OrgConfigCache.setLocationsCache(null); // other tests of the run may have filled it
        // An empty primary organization leaves no organization path to read from.
        DataUtils.savePrimaryOrganization(activity, "");

        Task<HashMap<String, String>> first = OrgConfigCache.getConfigLocations(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isCompleted());

        // With the organization restored, the next call reads the configured Depot location.
        DataUtils.savePrimaryOrganization(activity, "orgCfgNoKey");
        Task<HashMap<String, String>> second = OrgConfigCache.getConfigLocations(activity);
        shadowOf(Looper.getMainLooper()).idle();
        OrgConfigCache.setLocationsCache(null);
        assertEquals("Depot", second.getResult().get("l2"));
    }
}

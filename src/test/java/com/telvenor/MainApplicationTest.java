/*
 * Checks what MainApplication's start-up leaves in Robolectric's application. It reads the React
 * host's package list and JavaScript entry module through that host's protected methods by
 * reflection. It also checks the SDK's launcher class and Fresco's initialisation.
 */
package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;

import java.lang.reflect.Method;
import java.util.List;

import app.AppPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Process start sets up the React host (bundle index, Hermes, the app's package) and the Know SDK. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void onCreateSetsUpTheReactHostAndTheKnowSdk() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        ReactNativeHost host = app.getReactNativeHost();
        // getPackages and getJSMainModuleName are protected on ReactNativeHost. getDeclaredMethod
        // on the base class finds them, and invoke dispatches to the app's overrides.
        Method packages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        packages.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ReactPackage> list = (List<ReactPackage>) packages.invoke(host);
        // Only the presence of AppPackage is asserted; any other packages in the list are not
        // checked.
        assertTrue(list.stream().anyMatch(p -> p instanceof AppPackage));
        Method main = ReactNativeHost.class.getDeclaredMethod("getJSMainModuleName");
        main.setAccessible(true);
        assertEquals("index", main.invoke(host));

        assertEquals(MainActivity.class, KnowNuggetsSDK.getInstance().getLauncherClass());
        assertTrue(Fresco.hasBeenInitialized());
    }
}

/*
 * Sets up the application for JVM tests by pointing SoLoader at a native-library path, switching
 * React Native to local feature flags and making sure an uncaught-exception handler exists, all
 * before the real startup in super.onCreate() runs.
 */
package com.telvenor;

import android.app.Application;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsLocalAccessor;

import java.io.File;

/**
 * The program's application class as the tests start it: SoLoader needs a native-library folder,
 * and React Native's feature flags live in native code, so both are given before MainApplication
 * runs, as React Native's own JVM tests do. A thread's uncaught exception reaches a default handler, as on
 * Android (Crashlytics, which wraps it, ends the process when there is none).
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        prepareReactNativeOnTheJvm(this);
        if (Thread.getDefaultUncaughtExceptionHandler() == null) { // as on Android, where a crash is never unhandled
            // Prints the stack trace and lets only that thread end, so the test process keeps
            // running; a handler that is already installed is left untouched.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        super.onCreate();
    }

    /** The native-library folder and the local feature flags that React Native needs on the JVM. */
    static void prepareReactNativeOnTheJvm(Application app) {
        // Only the path is set: it names a lib folder under the cache directory, and nothing here
        // creates that folder.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getCacheDir(), "lib").getAbsolutePath();
        // Flag reads now go to a local accessor instead of native code.
        ReactNativeFeatureFlags.INSTANCE.setAccessorProvider$ReactAndroid_release(ReactNativeFeatureFlagsLocalAccessor::new);
        // Called after the swap, so flag reads start over with the local provider in place.
        ReactNativeFeatureFlags.dangerouslyReset();
    }
}

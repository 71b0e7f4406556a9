/*
 * Robolectric tests for the launcher activity. startWithRecordingJs creates and starts the
 * activity, then places a recording React context in the application's ReactInstanceManager by
 * reflection, so emitted events land in the emitted list. Each test starts its own activity. The
 * event test feeds five activity results and compares the recorded lines in order.
 */
package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The launcher sets up its notification channel and relays activity results to JavaScript as
 * device events: request 2 only on success, request 3 (the camera) on success and failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class, ShadowHermes.Executor.class, ShadowHermes.Factory.class},
        instrumentedPackages = {"com.facebook.react.bridge", "com.facebook.hermes"})
public class MainActivityTest {

    // Filled by the proxy below as "<event> <eventName> <eventValue>". JUnit makes a new instance
    // for each test method, so the list starts empty in every test.
    private final List<String> emitted = new ArrayList<>();

    private MainActivity startWithRecordingJs() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // Creation runs before the context swap, so anything emitted while the activity is being
        // created is not recorded here.
        controller.create().start();
        // what the JavaScript side would receive: a React context whose event emitter records
        BridgeReactContext js = new BridgeReactContext(RuntimeEnvironment.getApplication()) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Every JavaScript module that is asked for becomes a proxy. Its calls are treated
                // as emit(name, map): args[0] is the event name and args[1] the WritableMap, which
                // is read back with getString.
                return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    WritableMap event = (WritableMap) args[1];
                    emitted.add(args[0] + " " + event.getString("eventName") + " " + event.getString("eventValue"));
                    return null;
                });
            }
        };
        ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        // mCurrentReactContext is a private field of ReactInstanceManager. The test puts its
        // recording context there because no JavaScript engine starts on the JVM to create one.
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, js);
        return activity;
    }

    @Test
    public void launcherCreatesTheAlertChannelWithItsRingtone() throws Exception {
        MainActivity activity = startWithRecordingJs();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel id is read from the app's string resource, so the test follows whatever id
        // the app declares.
        NotificationChannel channel = manager.getNotificationChannel(activity.getString(com.swiggy.telvenor.R.string.notification_channel_id));
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Only the end of the sound URI is checked, so the package part of the resource URI does
        // not matter.
        assertTrue(channel.getSound().toString().endsWith("/raw/tring_ringtone"));
    }

    @Test
    public void activityResultsReachJavaScriptAsDeviceEvents() throws Exception {
        MainActivity activity = startWithRecordingJs();

        // The cancelled request 2 emits nothing, and the OK one emits Success with an empty value
        // (hence the trailing space). Request 3 emits Success carrying the imageData extra,
        // Failure carrying error_message, and Failure with value null when no intent comes back.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("imageData", "{\"imageSize\":12}"));
        activity.onActivityResult(3, Activity.RESULT_CANCELED, new Intent().putExtra("error_message", "camera_closed"));
        activity.onActivityResult(3, Activity.RESULT_CANCELED, null);

        assertEquals(List.of(
                "RE_FETCH_KNOW_ANNOUNCEMENT Success ",
                "CAMERA_CAPTURE Success {\"imageSize\":12}",
                "CAMERA_CAPTURE Failure camera_closed",
                "CAMERA_CAPTURE Failure null"), emitted);
    }
}

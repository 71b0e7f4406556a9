/*
 * Tests the analytics module against a local Loopback server. The analytics URL system property is
 * pointed at the server. LogEventV2 is then called with twelve distinct values, and the single
 * recorded request is split into its request line and a JSON body. Each argument is checked in its
 * own field of the body's "header" or "event" object. tearDown clears the property so later tests
 * never post to this server.
 */
package com.telvenor;

import static org.junit.Assert.assertEquals;

import app.BaseApplication;
import app.network.RetrofitClientFactory;

import com.facebook.react.bridge.BridgeReactContext;
import com.telvenor.rn_modules.AnalyticsModule;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** JavaScript's analytics event reaches the server as one request with each value in its own field. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class) // the manifest's MainApplication waits for the SDK core
public class AnalyticsModuleTest {

    @After
    public void tearDown() {
        // Runs even when the test fails, so the loopback URL never leaks into other tests.
        System.clearProperty(RetrofitClientFactory.ANALYTICS_URL);
    }

    @Test
    public void logEventV2PostsEveryArgumentInItsOwnField() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (Loopback server = new Loopback(true)) {
            // Set before the module is created and the event is sent.
            System.setProperty(RetrofitClientFactory.ANALYTICS_URL, server.url());
            new AnalyticsModule(new BridgeReactContext(RuntimeEnvironment.getApplication())).LogEventV2(
                    "1.0.0", "print_button", "B2C", 3.0, "user-7", "store-9", "session-1", "click",
                    "home", "order", "device-5", "2.4.0");

            List<String> requests = server.await(1, 15000);
            assertEquals(1, requests.size());
            String request = requests.get(0);
            // The recorded text starts with the request line; everything after the first newline
            // is parsed as the JSON body.
            assertEquals("POST /message HTTP/1.1", request.substring(0, request.indexOf('\n')));
            JSONObject body = new JSONObject(request.substring(request.indexOf('\n') + 1));
            JSONObject header = body.getJSONObject("header");
            assertEquals("1.0.0", header.getString("schemaVersion"));
            // appName is not one of the arguments, so "PickerApp" is filled in by the module
            // itself.
            assertEquals("PickerApp", header.getString("appName"));
            JSONObject event = body.getJSONObject("event");
            assertEquals("print_button", event.getString("object_name"));
            assertEquals("B2C", event.getString("object_value"));
            // object_position is sent as a number, compared with zero tolerance.
            assertEquals(3.0, event.getDouble("object_position"), 0);
            assertEquals("user-7", event.getString("user_id"));
            assertEquals("store-9", event.getString("store_id"));
            assertEquals("session-1", event.getString("s_id"));
            assertEquals("click", event.getString("event"));
            assertEquals("home", event.getString("screen_name"));
            assertEquals("order", event.getString("context"));
            assertEquals("device-5", event.getString("device_id"));
            assertEquals("2.4.0", event.getString("app_version"));
        }
    }
}

/*
 * A single Robolectric run that walks through the app end to end and prints each step with an
 * EXAMPLE prefix. Two Loopback listeners are set as the printer address and analytics URL through
 * system properties, which the finally block clears. A React context that prints emitted events is
 * put into the ReactInstanceManager, and each native module is then called as JavaScript would
 * call it. Screens started for a result are built from intents recorded on the launcher, idle
 * advances the main looper until a condition holds, and Screens saves a picture of each screen.
 */
package com.telvenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.network.RetrofitClientFactory;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.Helper;
import com.telvenor.feature.knowSDK.ui.KnowAnnouncementActivity;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.swiggy.telvenor.R;
import com.telvenor.feature.camera.CameraActivity;
import com.telvenor.feature.printer.common.PrinterSettingsActivity;
import com.telvenor.feature.printer.thermalprinter.ui.ThermalPrinterHomeActivity;
import com.telvenor.rn_modules.AnalyticsModule;
import com.telvenor.rn_modules.CameraModules;
import com.telvenor.rn_modules.KnowSDKModule;
import com.telvenor.rn_modules.SessionModule;
import com.telvenor.rn_modules.NativeAppMeasureModule;
import com.telvenor.rn_modules.ThermalPrinterModule;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import viewmodel.PrintBillViewModel;

/**
 * The start, as the README tells: the launcher as Android starts it, then the calls that the
 * (absent) JavaScript makes on the native modules, with a picture of each screen that opens in
 * target/screens/. The printer and the analytics server are listeners on this machine.
 * Run: mvn -B test -Dtest=ShellExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class, ShadowHermes.Executor.class, ShadowHermes.Factory.class},
        instrumentedPackages = {"com.facebook.react.bridge", "com.facebook.hermes"}, qualifiers = "w360dp-h640dp-mdpi")
public class ShellExample {

    // Every line carries the EXAMPLE prefix, so the run's steps can be filtered out of the rest of
    // the test output.
    private static void say(String line) {
        System.out.println("EXAMPLE " + line);
    }

    @Test
    public void run() throws Exception {
        // Both listeners close when the try ends, which stops their accept threads. The printer
        // listener records raw bytes, while the analytics one answers HTTP.
        try (Loopback printer = new Loopback(false); Loopback analytics = new Loopback(true)) {
            // Set before any module is created, so the printer and analytics clients built later
            // read these addresses. The finally block removes them so other tests do not inherit
            // them.
            System.setProperty(PrintBillViewModel.PRINTER_ADDRESS, printer.address());
            System.setProperty(RetrofitClientFactory.ANALYTICS_URL, analytics.url());
            say("printer listener " + printer.address() + ", analytics listener " + analytics.url());

            say("application: " + RuntimeEnvironment.getApplication().getClass().getName()
                    + " (the manifest's MainApplication; the test subclass only gives React Native a native-library folder)");

            // the launcher, as Android starts it
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // With a condition that is already true the loop runs zero times, and only the final
            // idle drains the main looper once.
            idle(() -> true);
            say("launcher: MainActivity created; notification channel, splash theme and React root view set up;"
                    + " React Native's JavaScript engine (Hermes) is native and does not start on the JVM");
            say("screen " + Screens.save(main, "01_launcher"));

            // what JavaScript would receive: a React context whose event emitter prints
            BridgeReactContext js = new BridgeReactContext(RuntimeEnvironment.getApplication()) {
                @Override
                @SuppressWarnings("unchecked")
                public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                    // Every JavaScript module asked for becomes a proxy that prints emit(name,
                    // map) calls, with args[1] read as the event map.
                    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                        WritableMap event = (WritableMap) args[1];
                        say("JS event " + args[0] + ": " + event.getString("eventName") + " " + event.getString("eventValue"));
                        return null;
                    });
                }
            };
            // The same reflective swap as MainActivityTest. onHostResume then makes the launcher
            // this context's current activity, and later intents started for a result are read
            // from shadowOf(main).
            ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
            Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
            current.setAccessible(true);
            current.set(manager, js);
            js.onHostResume(main);

            // the session and the Know SDK; the server's stand-in (stubs/backend) answers the sign-in
            new SessionModule(js).SetupUser("emp-7", "Asha", "98450", "picker", "s9", "Pune", "t1", "d1", "1.0");
            say("session: SetupUser stored the user's details");
            Application app = RuntimeEnvironment.getApplication();
            // The key is written under org1's path before authenticateKnowUser is called, so it is
            // in the database when the sign-in runs.
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(app)).getReference()
                    .child("clientOrganizations/org1/apiKey").setValue(app.getString(R.string.know_sdk_api_key));
            KnowSDKModule know = new KnowSDKModule(js);
            RecordingPromise signedIn = new RecordingPromise();
            know.authenticateKnowUser("emp-7", "Asha", "98450", "picker", "s9", "Pune", signedIn);
            // Loops until the promise settles or 60 rounds pass. await(0) then reads the outcome
            // without waiting, and prints null if it never settled.
            idle(() -> settled(signedIn));
            say("Know SDK sign-in: " + signedIn.await(0) + ", signed in " + KnowNuggetsSDK.getInstance().isAuthenticated(app));
            know.navigateToKnowAnnouncementView();
            // getNextStartedActivityForResult removes the intent it returns, so each later call on
            // the launcher takes the next one in order.
            ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
            say("announcements: " + list.intent.getComponent().getShortClassName() + " for result " + list.requestCode);
            // showScreen returns null when the activity fails to build, and the back press and
            // result hand-off are then skipped.
            Activity announcements = showScreen(list.intent, "05_announcements");
            if (announcements != null) {
                announcements.onBackPressed();
                // Passes the announcement screen's result code and intent back to the launcher, as
                // Android would after the back press.
                main.onActivityResult(list.requestCode, shadowOf(announcements).getResultCode(), shadowOf(announcements).getResultIntent());
            }
            // one announcement: a text nugget in the user's feed, from the JSON that JavaScript hands over
            DatabaseReference org = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(app))
                    .getReference().child("clientOrganizations/org1");
            // The nugget goes under nuggets/general/n1, and a matching entry under the user's
            // feed. Both use the key and classification that the JSON passed below names.
            Map<String, Object> nugget = new HashMap<>();
            nugget.put("author", "lead-1");
            nugget.put("createdAt", 1700000000000L);
            nugget.put("name", "Store opening hours");
            nugget.put("description", "The store opens at 7 and closes at 23.");
            nugget.put("organization", "org1");
            nugget.put("type", "text-only");
            nugget.put("classificationType", "general");
            org.child("nuggets/general/n1").setValue(nugget);
            Map<String, Object> entry = new HashMap<>();
            entry.put("author", "lead-1");
            entry.put("createdAt", 1700000000000L);
            org.child("userFeed").child(Helper.getUserUid(app)).child("general/n1").setValue(entry);
            know.navigateToKnowSingleAnnouncementView("{\"key\":\"n1\",\"classificationType\":\"general\",\"author\":\"lead-1\"}");
            ShadowActivity.IntentForResult single = shadowOf(main).getNextStartedActivityForResult();
            // Built directly, since the intent was only recorded and not launched. idle then waits
            // until this host starts its next activity.
            Activity singleHost = Robolectric.buildActivity(KnowAnnouncementActivity.class, single.intent).setup().get();
            idle(() -> shadowOf(singleHost).peekNextStartedActivity() != null);
            Intent opened1 = shadowOf(singleHost).getNextStartedActivity();
            // If nothing was started within the wait, "nothing opened" is printed and no picture
            // is taken.
            say("one announcement: " + (opened1 == null ? "nothing opened" : opened1.getComponent().getShortClassName()));
            if (opened1 != null) showScreen(opened1, "07_one_announcement");
            RecordingPromise details = new RecordingPromise();
            know.getKnowSDKAnnouncementDetails(details);
            idle(() -> settled(details));
            say("announcement details: " + details.await(0));
            know.navigateToKnowLnDView();
            // Read from the application's shadow, not the launcher's, because this screen is
            // started from the application context.
            Intent lnd = shadowOf(app).getNextStartedActivity();
            say("training portal: " + lnd.getComponent().getShortClassName());
            showScreen(lnd, "06_training_portal");

            // the camera
            CameraModules camera = new CameraModules(js);
            RecordingPromise opened = new RecordingPromise();
            camera.openCameraActivity(opened);
            // Waits up to 2 seconds for the promise; null is printed if it has not settled by
            // then.
            say("camera: " + opened.await(2));
            ShadowActivity.IntentForResult cameraIntent = shadowOf(main).getNextStartedActivityForResult();
            CameraActivity cameraScreen = Robolectric.buildActivity(CameraActivity.class, cameraIntent.intent).setup().get();
            // Waits up to 60 rounds for the camera screen to finish on its own. If it has not, the
            // close icon is clicked, so a result is set either way.
            idle(() -> cameraScreen.isFinishing());
            say("screen " + Screens.save(cameraScreen, "02_camera"));
            if (!cameraScreen.isFinishing()) {
                cameraScreen.findViewById(R.id.crossIcon).performClick();
            }
            // The result intent may be null, in which case the printed error is null too.
            Intent cameraResult = shadowOf(cameraScreen).getResultIntent();
            say("camera result " + shadowOf(cameraScreen).getResultCode() + " " + (cameraResult == null ? null : cameraResult.getStringExtra("error_message"))
                    + " (this machine has no camera for CameraX)");
            // Hands the camera result to the launcher, which emits it through js as a printed
            // device event.
            main.onActivityResult(cameraIntent.requestCode, shadowOf(cameraScreen).getResultCode(), cameraResult);
            RecordingPromise folder = new RecordingPromise();
            camera.createCameraDir(folder);
            say("camera folder: " + folder.await(2));
            RecordingPromise emptied = new RecordingPromise();
            camera.emptyCacheFolder("order-1", emptied);
            say("camera cache: " + emptied.await(5));

            // the printer: set-up screen and status check
            ThermalPrinterModule printing = new ThermalPrinterModule(js);
            // The promise is not awaited. The settings screen is taken from the application's next
            // started activity.
            printing.performPrinterSetup(new RecordingPromise());
            PrinterSettingsActivity settings = Robolectric.buildActivity(PrinterSettingsActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            settings.findViewById(R.id.demo_printer_status).performClick();
            // The first raw connection is printed as hex because it is made of control bytes.
            // get(0) throws if nothing arrived within 5 s.
            say("printer status query received: " + hex(printer.await(1, 5000).get(0)));
            idle(() -> settings.findViewById(R.id.demo_b2c_printer).isEnabled());
            say("screen " + Screens.save(settings, "03_printer_settings"));
            settings.findViewById(R.id.dismiss_button).performClick();

            // a bill
            printing.performPrint("B2CBILL", "{\"displayMsg\":\"Order has less than 6 items, please use a carry bag\","
                    + "\"invoiceDetail\":{\"order_id\":\"109591109755\",\"invoice_number\":\"220221IMitn00003\","
                    + "\"invoice_data\":{\"orderItems\":[{\"itemName\":\"Soap 300G\",\"itemPrice\":\"90.00\",\"itemQty\":\"2\"}],"
                    + "\"itemBill\":\"180.00\",\"carryBagCharge\":\"40.00\",\"grandTotal\":\"220.00\"}}}", 10000);
            ShadowActivity.IntentForResult printIntent = shadowOf(main).getNextStartedActivityForResult();
            ThermalPrinterHomeActivity printScreen = Robolectric.buildActivity(ThermalPrinterHomeActivity.class, printIntent.intent).setup().get();
            // Waits for the bytes that hold the item name, then shows every control character
            // except newline as a dot. A null result, meaning nothing arrived in 5 s, would throw
            // here.
            say("printer received:\n" + printer.awaitContaining("Soap 300G", 5000).replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "."));
            // The picture is taken once printer_text is visible. The next step waits for the print
            // screen to finish so that its result code can be read.
            idle(() -> printScreen.findViewById(R.id.printer_text).getVisibility() == View.VISIBLE);
            say("screen " + Screens.save(printScreen, "04_print_bill"));
            idle(printScreen::isFinishing);
            say("print screen result " + (shadowOf(printScreen).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "not OK"));

            // an analytics event
            new AnalyticsModule(js).LogEventV2("1.0.0", "print_button", "B2CBILL", 1.0, "user-7", "store-9",
                    "session-1", "click", "order_screen", "billing", "device-5", "2.4.0");
            // Allows 15 s for the HTTP request to arrive. The recorded request line and body are
            // printed on one line.
            say("analytics server received: " + analytics.awaitContaining("print_button", 15000).replace('\n', ' '));

            // a measured segment
            NativeAppMeasureModule measure = new NativeAppMeasureModule(js);
            measure.startSegment("order_list");
            // Advances Robolectric's main-looper clock by 250 ms between the start and end of the
            // segment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            measure.endSegment("order_list");
            ShadowLog.getLogsForTag("AppMeasure").forEach(log -> say("measure: " + log.msg));

            // the session's end
            new SessionModule(js).Logout();
            // Idles so that work queued by Logout runs before the stored details and sign-in state
            // are printed.
            shadowOf(Looper.getMainLooper()).idle();
            // 0 is Context.MODE_PRIVATE, the same preference file that SessionModuleTest reads.
            say("session: Logout; user details stored: " + app.getSharedPreferences(app.getPackageName(), 0).contains("user_details")
                    + ", signed in to the Know SDK: " + KnowNuggetsSDK.getInstance().isAuthenticated(app));
        } finally {
            System.clearProperty(PrintBillViewModel.PRINTER_ADDRESS);
            System.clearProperty(RetrofitClientFactory.ANALYTICS_URL);
        }
    }

    // An interrupt counts as settled, so idle stops waiting instead of looping on.
    private static boolean settled(RecordingPromise promise) {
        try {
            return promise.await(0) != null;
        } catch (InterruptedException e) {
            return true;
        }
    }

    // Loads the activity class named by the intent and builds it through setup. Any Exception or
    // Error is printed and yields null, so one screen that fails to open does not end the run.
    private static Activity showScreen(Intent intent, String name) {
        try {
            Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            say("screen " + Screens.save(screen, name));
            return screen;
        } catch (Exception | Error e) {
            say("screen " + name + " did not open: " + e);
            return null;
        }
    }

    private static void idle(BooleanSupplier until) throws InterruptedException {
        // At most 60 rounds, each advancing the main looper by 100 ms and sleeping 20 ms of real
        // time, so background threads can post their results. That gives at most 6 s of looper
        // time.
        for (int i = 0; i < 60 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // This final idle runs whatever is due, whether or not the condition was met.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String hex(String bytes) {
        StringBuilder out = new StringBuilder();
        // Each char stands for one byte, since Loopback decodes raw data as ISO-8859-1. A char of
        // value 255 prints as "ff", and values are separated by spaces.
        for (char c : bytes.toCharArray()) out.append(String.format("%02x ", (int) c));
        return out.toString().trim();
    }
}

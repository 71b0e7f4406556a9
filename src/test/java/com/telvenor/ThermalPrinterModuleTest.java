/*
 * Tests the thermal-printer bridge module and its print screen under Robolectric against a local
 * Loopback printer. The print screen reads the printer address from a system property. The module
 * is called with a print type and a JSON payload, and the test takes the intent it started from
 * the resumed host activity. The test then builds the print screen from that intent and pumps the
 * main looper until the screen finishes. setUp gives each test a new Loopback and sets the address
 * property, and tearDown clears the property and closes the printer, so no test sees another's
 * address.
 */
package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.BridgeReactContext;
import com.telvenor.feature.printer.thermalprinter.ui.ThermalPrinterHomeActivity;
import com.telvenor.rn_modules.ThermalPrinterModule;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.BaseApplication;

import viewmodel.PrintBillViewModel;

/**
 * JavaScript asks for a bill; the print screen sends it to the LAN printer and reports back,
 * and a failed print offers retry and skip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class) // the manifest's MainApplication waits for the SDK core
public class ThermalPrinterModuleTest {
    /**
     * The receiving end for print jobs; the tests read what it received through await.
     */
    private Loopback printer;

    @Before
    public void setUp() throws Exception {
        printer = new Loopback(false);
        // The print screen takes its printer from this property, so every print in a test goes to
        // this Loopback unless the test resets the property.
        System.setProperty(PrintBillViewModel.PRINTER_ADDRESS, printer.address());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(PrintBillViewModel.PRINTER_ADDRESS);
        printer.close();
    }

    @Test
    public void b2cBillIsPrintedAndTheScreenFinishesOk() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BridgeReactContext react = new BridgeReactContext(RuntimeEnvironment.getApplication());
        // The module starts its screen from the resumed activity, which is why the test looks for
        // the intent on host.
        react.onHostResume(host);

        // The 500 ms passed in does not reach the screen: for B2CBILL the intent carries 30000 ms
        // and is started for a result.
        new ThermalPrinterModule(react).performPrint("B2CBILL",
                "{\"displayMsg\":\"Use a carry bag\",\"invoiceDetail\":{\"order_id\":\"4711\",\"invoice_number\":\"INV-9\","
                        + "\"invoice_data\":{\"orderItems\":[{\"itemName\":\"Soap\",\"itemPrice\":\"90.00\",\"itemQty\":\"2\"}],"
                        + "\"grandTotal\":\"180.00\"}}}", 500);

        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(30000, intent.getIntExtra("timeoutInMilli", 0));
        // Robolectric only records started activities, so the recorded intent is used to build the
        // print screen for real.
        ActivityController<ThermalPrinterHomeActivity> screen = Robolectric.buildActivity(ThermalPrinterHomeActivity.class, intent).setup();

        // Waits up to 5000 ms for one job; the text must hold the order id and an item line built
        // from name, quantity and price, e.g. "Soap x2 90.00".
        List<String> printed = printer.await(1, 5000);
        assertEquals(1, printed.size());
        assertTrue(printed.get(0), printed.get(0).contains("Order: 4711") && printed.get(0).contains("Soap x2 90.00"));
        // Up to 50 rounds of 200 ms of looper time plus a short real sleep, so that work off the
        // main thread can post its result back; the assert below fails if the screen never
        // finishes.
        for (int i = 0; i < 50 && !screen.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void eachPrintTypeHandsItsOwnFieldsToThePrintScreen() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BridgeReactContext react = new BridgeReactContext(RuntimeEnvironment.getApplication());
        react.onHostResume(host);
        ThermalPrinterModule module = new ThermalPrinterModule(react);

        // INSTA_BILLING_COPY keeps the 1500 ms it was given and starts without a result;
        // invoiceDetails becomes billMeta2 and invoiceNumber stays invoiceNumber.
        module.performPrint("INSTA_BILLING_COPY", "{\"displayMsg\":\"Hand over\",\"invoiceNumber\":\"INV-1\",\"invoiceDetails\":\"[]\"}", 1500);
        Intent insta = shadowOf(host).getNextStartedActivity();
        assertEquals(List.of("INSTA_BILLING_COPY", "1500", "Hand over", "[]", "INV-1"), extras(insta));
        // B2CBILL_V2 turns a timeout of 0 into 30000 and is started for a result; payloadData goes
        // to billMeta2 and orderId goes to invoiceNumber.
        module.performPrint("B2CBILL_V2", "{\"displayMsg\":\"Bag\",\"payloadData\":\"Line one\",\"orderId\":\"77\"}", 0);
        assertEquals(List.of("B2CBILL_V2", "30000", "Bag", "Line one", "77"), extras(shadowOf(host).getNextStartedActivityForResult().intent));
        // Without invoiceDetails, billMeta2 is absent, and extras reports that as the string
        // "null".
        module.performPrint("INSTA_CUSTOMER_COPY", "{\"displayMsg\":\"Copy\",\"invoiceNumber\":\"INV-2\"}", 2000);
        assertEquals(List.of("INSTA_CUSTOMER_COPY", "2000", "Copy", "null", "INV-2"), extras(shadowOf(host).getNextStartedActivity()));
        // An unknown type starts no screen and only shows a toast naming the type.
        module.performPrint("LABEL", "{}", 2000);
        assertEquals("Unknown print type: LABEL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPrintCanBeRetriedOnceThePrinterAnswers() throws Exception {
        int closedPort;
        // A Loopback opened and closed at once leaves behind a port number with nothing listening
        // on it, so the first print attempt fails.
        try (Loopback gone = new Loopback(false)) {
            closedPort = Integer.parseInt(gone.address().split(":")[1]);
        }
        System.setProperty(PrintBillViewModel.PRINTER_ADDRESS, "127.0.0.1:" + closedPort);
        ThermalPrinterHomeActivity screen = printScreen();
        idleUntil(() -> screen.findViewById(com.swiggy.telvenor.R.id.failure_layout).getVisibility() == View.VISIBLE);

        // The property is changed before retry is pressed, and the job still reaches the live
        // printer, so the address is read again on each attempt.
        System.setProperty(PrintBillViewModel.PRINTER_ADDRESS, printer.address());
        screen.findViewById(com.swiggy.telvenor.R.id.retry_button).performClick();
        assertTrue(printer.await(1, 5000).get(0).contains("Line one"));
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void failedPrintCanBeSkipped() throws Exception {
        // With no address property at all, the print fails and the failure layout appears.
        System.clearProperty(PrintBillViewModel.PRINTER_ADDRESS);
        ThermalPrinterHomeActivity screen = printScreen();
        idleUntil(() -> screen.findViewById(com.swiggy.telvenor.R.id.failure_layout).getVisibility() == View.VISIBLE);

        screen.findViewById(com.swiggy.telvenor.R.id.skip_button).performClick();
        // Skip finishes the screen at once, with no idling, and its result is RESULT_CANCELED.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // A 200 ms wait finds nothing printed.
        assertTrue(printer.await(1, 200).isEmpty());
    }

    /**
     * Builds the same extras that the module sends for B2CBILL_V2, but with a 2000 ms timeout, and
     * starts the screen directly without a host.
     */
    private static ThermalPrinterHomeActivity printScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThermalPrinterHomeActivity.class)
                .putExtra("printType", "B2CBILL_V2").putExtra("timeoutInMilli", 2000)
                .putExtra("billMeta", "Bag").putExtra("billMeta2", "Line one").putExtra("invoiceNumber", "77");
        return Robolectric.buildActivity(ThermalPrinterHomeActivity.class, intent).setup().get();
    }

    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 100 ms of looper time and 20 ms of real sleep, then an assert, so a
        // condition that is never met fails the test instead of hanging it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> extras(Intent intent) {
        // Order: type, timeout, billMeta, billMeta2, invoiceNumber; a missing timeout reads as
        // "-1" and a missing billMeta2 reads as "null".
        return List.of(intent.getStringExtra("printType"), String.valueOf(intent.getIntExtra("timeoutInMilli", -1)),
                intent.getStringExtra("billMeta"), String.valueOf(intent.getStringExtra("billMeta2")),
                intent.getStringExtra("invoiceNumber"));
    }
}

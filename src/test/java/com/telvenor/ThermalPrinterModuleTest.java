package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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

import app.BaseApplication;

import viewmodel.PrintBillViewModel;

/** A7: JavaScript asks for a bill; the print screen sends it to the LAN printer and reports back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class) // the manifest's MainApplication waits for the SDK core
public class ThermalPrinterModuleTest {
    private Loopback printer;

    @Before
    public void setUp() throws Exception {
        printer = new Loopback(false);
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
        react.onHostResume(host);

        new ThermalPrinterModule(react).performPrint("B2CBILL",
                "{\"displayMsg\":\"Use a carry bag\",\"invoiceDetail\":{\"order_id\":\"4711\",\"invoice_number\":\"INV-9\","
                        + "\"invoice_data\":{\"orderItems\":[{\"itemName\":\"Soap\",\"itemPrice\":\"90.00\",\"itemQty\":\"2\"}],"
                        + "\"grandTotal\":\"180.00\"}}}", 500);

        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(30000, intent.getIntExtra("timeoutInMilli", 0));
        ActivityController<ThermalPrinterHomeActivity> screen = Robolectric.buildActivity(ThermalPrinterHomeActivity.class, intent).setup();

        List<String> printed = printer.await(1, 5000);
        assertEquals(1, printed.size());
        assertTrue(printed.get(0), printed.get(0).contains("Order: 4711") && printed.get(0).contains("Soap x2 90.00"));
        for (int i = 0; i < 50 && !screen.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }
}

package com.telvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.BaseApplication;

import com.facebook.react.bridge.BridgeReactContext;
import com.swiggy.telvenor.R;
import com.telvenor.feature.printer.common.PrinterSettingsActivity;
import com.telvenor.feature.printer.thermalprinter.ui.ThermalPrinterHomeActivity;
import com.telvenor.rn_modules.ThermalPrinterModule;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import viewmodel.PrintBillViewModel;

/** JavaScript opens the printer set-up; it asks the printer for its status and starts demo prints. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class) // the manifest's MainApplication waits for the SDK core
public class PrinterSettingsActivityTest {

    @After
    public void tearDown() {
        System.clearProperty(PrintBillViewModel.PRINTER_ADDRESS);
    }

    @Test
    public void setUpScreenChecksThePrinterAndStartsADemoPrint() throws Exception {
        try (Loopback printer = new Loopback(false)) {
            System.setProperty(PrintBillViewModel.PRINTER_ADDRESS, printer.address());
            new ThermalPrinterModule(new BridgeReactContext(RuntimeEnvironment.getApplication())).performPrinterSetup(new RecordingPromise());

            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(PrinterSettingsActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            PrinterSettingsActivity settings = Robolectric.buildActivity(PrinterSettingsActivity.class, intent).setup().get();

            settings.findViewById(R.id.demo_printer_status).performClick();
            List<String> received = printer.await(1, 5000);
            assertEquals(List.of("\u0010\u0004\u0001"), received);
            for (int i = 0; i < 20 && !settings.findViewById(R.id.demo_b2c_printer).isEnabled(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertTrue(settings.findViewById(R.id.demo_b2c_printer).isEnabled());

            settings.findViewById(R.id.demo_instabilling_copy).performClick();
            Intent print = shadowOf(settings).getNextStartedActivity();
            assertEquals(ThermalPrinterHomeActivity.class.getName(), print.getComponent().getClassName());
            assertEquals("INSTA_BILLING_COPY", print.getStringExtra("printType"));
            assertEquals("302178934002517", print.getStringExtra("invoiceNumber"));

            settings.findViewById(R.id.dismiss_button).performClick();
            assertTrue(settings.isFinishing());
        }
    }
}

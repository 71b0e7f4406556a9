/*
 * Puts HTML in FormView.FormDataHolder, builds FormPdfShareActivity and checks that its webView
 * was loaded with that HTML. It then swaps in a WebView whose print adapter is OnePagePdf and
 * calls the loaded page's onPageFinished by hand. One second of simulated main-looper time
 * follows, so the print-and-share work can run. The started chooser must wrap an ACTION_SEND of
 * type application/pdf whose stream URI reads back the adapter's bytes. The progress view must
 * then be gone and the activity finishing.
 */
package com.renrirel.knownuggetssdk.activities.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renrirel.knownuggetssdk.views.forms.FormView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The form's page is printed to a PDF file that goes to the share sheet. Robolectric's
 * WebView renders nothing, so the page's print adapter here writes a fixed one-page PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class FormPdfShareActivityTest {

    /** A WebView's print adapter that writes the same bytes for any page. */
    private static class OnePagePdf extends PrintDocumentAdapter {
        /**
         * Reports exactly one page and true for "changed", so the printing side goes on to request
         * a write.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                             LayoutResultCallback callback, Bundle extras) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("form.pdf").setPageCount(1).build(), true);
        }

        /**
         * Writes the same text to the given descriptor whatever range is asked for, then reports
         * those same ranges as written. An IOException is reported through onWriteFailed instead
         * of being thrown.
         */
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                            WriteResultCallback callback) {
            try {
                FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                out.write("%PDF-1.4 form".getBytes(StandardCharsets.UTF_8));
                out.flush();
                callback.onWriteFinished(pages);
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }

    /** Once the form's page has loaded, its PDF is written and offered to other apps. */
    @Test
    public void theLoadedFormPageIsSharedAsAPdf() throws IOException {
        // The static holder is filled before the activity is built, since the assertion below
        // shows the HTML is already loaded once setup returns.
        FormView.FormDataHolder.setFormPreviewData("<html><body>Opening checklist</body></html>");
        FormPdfShareActivity activity = Robolectric.buildActivity(FormPdfShareActivity.class).setup().get();
        WebView loaded = activity.webView;
        // The shadow records the last loadDataWithBaseURL call, so this checks the exact HTML the
        // activity loaded.
        assertEquals("<html><body>Opening checklist</body></html>", shadowOf(loaded).getLastLoadDataWithBaseURL().data);

        WebView printing = new WebView(activity) {
            @Override
            public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
                return new OnePagePdf();
            }
        };
        ((ViewGroup) loaded.getParent()).addView(printing);
        // The new view is added to the same parent as the loaded one, and the activity's field now
        // points to it, so any print adapter the activity asks for from webView is OnePagePdf.
        activity.webView = printing;
        // The shadow WebView does not load pages by itself, so the registered client's
        // onPageFinished is called directly to start the step that follows a load; the URL passed
        // is arbitrary.
        shadowOf(loaded).getWebViewClient().onPageFinished(loaded, "about:blank");
        // idleFor runs every main-looper task due within the next simulated second, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the actual share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus ".provider", the FileProvider authority the same
        // app uses elsewhere in these tests.
        assertEquals(activity.getPackageName() + ".provider", pdf.getAuthority());
        // Reading through the content resolver proves the URI leads to the file OnePagePdf wrote.
        try (InputStream in = activity.getContentResolver().openInputStream(pdf)) {
            assertEquals("%PDF-1.4 form", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(View.GONE, activity.findViewById(com.renrirel.knownuggetssdk.R.id.pdfProgress).getVisibility());
        assertTrue(activity.isFinishing());
    }
}

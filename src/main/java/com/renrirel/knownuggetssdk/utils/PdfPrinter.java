/*
 * Renders a WebView's content to a PDF file through PdfWriter and relays the result to the
 * caller's PrintCallback.
 */
package com.renrirel.knownuggetssdk.utils;

import android.app.Activity;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import com.renrirel.knownuggetssdk.R;

import java.io.File;

import pdf.PdfWriter;

// Uses PdfWriter to convert the WebView content to a PDF file.
public abstract class PdfPrinter {

    public static void printToPdf(Activity activity, WebView webView, File file, String name, final PrintCallback callback) {

        // The print job name comes from the app_name resource plus " Document".
        String documentName = activity.getString(R.string.app_name) + " Document";

        // Fixed page setup: ISO A4 at 600 by 600 dpi with no minimum margins.
        final PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        PdfWriter pdfWriter = new PdfWriter(attributes);
        PrintDocumentAdapter docAdapter = webView.createPrintDocumentAdapter(documentName);

        // Both outcomes are forwarded unchanged; onSuccess passes on the File that PdfWriter
        // reports.
        pdfWriter.print(docAdapter, file,name, new PdfWriter.WriterCallback() {
            @Override
            public void onSuccess(File file) {
                callback.onSuccess(file);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });

    }

    /**
     * Callers receive exactly one of these two calls per outcome that PdfWriter reports.
     */
    public interface PrintCallback {
        void onSuccess(File file);
        void onFailure();
    }
}

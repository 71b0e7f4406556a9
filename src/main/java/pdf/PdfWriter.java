/*
 * Drives a PrintDocumentAdapter through its two stages by hand: onLayout with the fixed attributes
 * and then, on success, onWrite of every page into a file descriptor for dir/name. Layout failure,
 * file-open failure and write failure all end in onFailure. A finished write ends in onSuccess
 * with the file, and the descriptor is closed before either write callback runs.
 */
package pdf;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

/**
 * Runs a print adapter (a WebView's) straight into a PDF file, without the print dialog: layout
 * with the given attributes, then all pages written to dir/name (written from its caller,
 * PdfPrinter).
 */
public class PdfWriter {

    private final PrintAttributes attributes;

    public PdfWriter(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    public void print(final PrintDocumentAdapter adapter, final File dir, final String name, final WriterCallback callback) {
        // Null old attributes tell the adapter this is a first layout; no cancellation signal or
        // extras are passed.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final File file = new File(dir, name);
                final ParcelFileDescriptor descriptor;
                try {
                    // The directory is created if it is missing. MODE_TRUNCATE empties an existing
                    // file of that name, so no old pages remain after a shorter write.
                    dir.mkdirs();
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (IOException e) {
                    callback.onFailure();
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(descriptor);
                                callback.onSuccess(file);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(descriptor);
                                callback.onFailure();
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                callback.onFailure();
            }
        }, null);
    }

    /**
     * Close errors are ignored because the write callback has already decided the result.
     */
    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }

    public interface WriterCallback {
        void onSuccess(File file);

        void onFailure();
    }
}

package com.renrirel.knownuggetssdk.mediaUploadService;

import android.content.Context;
import android.widget.Toast;

/**
 * Simple services for uploading media.
 */
public abstract class ToastUploadService extends ForegroundUploadService {

    /**
     * Creates and shows a toast message
     *
     * @param context the application context
     * @param message the message to show on the toast
     */
    protected void showToast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    protected boolean isFileTooLarge(byte[] array) {
        // The limit is 15,000,000 bytes. Exactly 15,000,000 still passes, because the comparison
        // is strict.
        return array.length > 1.5E7;
    }
}

/*
 * Queues a remote image or PDF with the system DownloadManager, saving it under the Downloads/KNOW
 * folder of external storage with a timestamped file name, and shows a short toast when the
 * matching completion broadcast arrives. Both methods run the same steps in order: get the
 * download service (toast and return if absent), build the destination path, delete any file
 * already there, configure and enqueue the request, then register a receiver for download-complete
 * broadcasts. They differ in file prefix and extension, in the description string, and in that
 * only the image path wraps enqueueing and registration in a try/catch.
 */
package com.renrirel.knownuggetssdk.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.renrirel.knownuggetssdk.ResourceIds3;

import java.io.File;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly.
 */
public abstract class MediaSaver {

    public static void downloadImage(Context c, String downloadUrl) {

        DownloadManager downloadManager = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        // With no download service available, the user gets a long toast and nothing is queued.
        if (downloadManager == null) {
            Toast.makeText(c, c.getString(ResourceIds3.downloadManagerUnavailable),
                    Toast.LENGTH_LONG).show();
            return;
        }
        String completePath;
        final String folder = "/KNOW/";
        // Example: at currentTimeMillis 1234 the name is image1234.jpg and completePath becomes
        // /Download/KNOW/image1234.jpg; two calls within the same millisecond produce the same
        // name.
        final String fileName = "image" + System.currentTimeMillis() + ".jpg";
        completePath = "/" + Environment.DIRECTORY_DOWNLOADS + folder + fileName;
        Uri downloadUri = Uri.parse(downloadUrl);
        File storageDir = Environment.getExternalStorageDirectory();

        // Joins the storage root's string form with completePath, so a root R gives
        // R/Download/KNOW/image1234.jpg.
        final File destinationFile = new File(storageDir + completePath);
        // A file left at the same path is removed before the request is queued; the delete result
        // is ignored.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        // Permits Wi-Fi and mobile data including roaming, shows a system notification while
        // running, lists the item in the Downloads app and writes to destinationFile.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(true).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setTitle(c.getString(ResourceIds3.downloadTitle)).setDescription(c.getString(ResourceIds3.imageDownloadDescription))
                .setVisibleInDownloadsUi(true)
                .setDestinationUri(Uri.fromFile(destinationFile));

        try {
            // The returned id is captured by the receiver below to tell this download's completion
            // apart from other downloads.
            final long downloadId = downloadManager.enqueue(request);

            c.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters on the first completion broadcast of any download, so the toast
                    // appears only if that first broadcast carries this download's id.
                    context.unregisterReceiver(this);
                    // A broadcast without the id extra yields -1.
                    long reference = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (downloadId == reference) {

                        Toast.makeText(context, "Downloaded", Toast.LENGTH_SHORT).show();

                    }
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);

        } catch (Exception e) {
            // Exceptions from enqueueing or registration are printed and swallowed, so the caller
            // gets no signal and no toast appears.
            e.printStackTrace();
        }

    }

    /**
     * Same steps as downloadImage with a pdf-prefixed .pdf name and the PDF description, but
     * without a try/catch, so exceptions from enqueueing or receiver registration propagate to the
     * caller.
     */
    public static void downloadPdf(final Context c, String downloadUrl) {

        DownloadManager downloadManager = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            Toast.makeText(c, c.getString(ResourceIds3.downloadManagerUnavailable),
                    Toast.LENGTH_LONG).show();
            return;
        }
        String completePath;
        final String folder = "/KNOW/";
        final String fileName = "pdf" + System.currentTimeMillis() + ".pdf";
        completePath = "/" + Environment.DIRECTORY_DOWNLOADS + folder + fileName;
        Uri downloadUri = Uri.parse(downloadUrl);
        File storageDir = Environment.getExternalStorageDirectory();

        final File destinationFile = new File(storageDir + completePath);
        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(true).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setTitle(c.getString(ResourceIds3.downloadTitle)).setDescription(c.getString(ResourceIds3.pdfDownloadDescription))
                .setVisibleInDownloadsUi(true)
                .setDestinationUri(Uri.fromFile(destinationFile));

        final long downloadId = downloadManager.enqueue(request);

        c.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                long reference = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == reference) {

                    Toast.makeText(context, "Downloaded", Toast.LENGTH_SHORT).show();

                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);


    }
}

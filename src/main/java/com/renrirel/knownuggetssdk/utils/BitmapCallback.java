/*
 * An AsyncTask whose listener hears each stage on the main thread. onPreExecute announces the
 * start. doInBackground copies the source into a new time-stamped .mp4 in 64 KB chunks, publishing
 * one progress tick per chunk. onPostExecute then reports the new path or a failure. compress and
 * setCompressionListener both only store the listener. One of them must run before execute so that
 * onPreExecute already sees it.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The video compressor of chat and the video upload service: executed with the picked video's path
 * and the output folder, it writes the video to be uploaded into that folder and reports the new
 * file's path to its listener. Re-encoding at a lower bitrate is the device's codec work, which is not
 * to be had here: the video is written as it is.
 */
public class BitmapCallback extends AsyncTask<String, Void, String> {

    public interface CompressionListener {
        void onCompressionPreExecute();

        void onCompressionProgress();

        void onCompressionPostExecuteSuccess(String path);

        void onCompressionPostExecuteFailure();
    }

    /**
     * May stay null; every callback checks it, so the task also runs with no one listening.
     */
    private CompressionListener listener;

    /** Attaches the listener; the caller then executes the task with (video path, output folder). */
    public void compress(Context context, CompressionListener listener) {
        this.listener = listener;
    }

    public void setCompressionListener(Context context, CompressionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onCompressionPreExecute();
    }

    @Override
    protected String doInBackground(String... paths) {
        // Fewer than two arguments, or a null one, ends as a failure (a null result) without
        // touching the file system.
        if (paths.length < 2 || paths[0] == null || paths[1] == null) return null;
        File source = new File(paths[0]);
        if (!source.isFile()) return null;
        // The name is the current epoch millisecond, e.g. VIDEO_1709647629000.mp4, placed inside
        // the output folder given as the second argument.
        File out = new File(paths[1], "VIDEO_" + System.currentTimeMillis() + ".mp4");
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source); OutputStream os = new FileOutputStream(out)) {
            int n;
            // read returns -1 at the end of the file, so the loop stops there. An empty source
            // writes an empty file, and the task still reports success.
            while ((n = in.read(buffer)) > 0) {
                // Cancelling is checked between chunks. The try-with-resources still closes both
                // streams. AsyncTask then calls onCancelled instead of onPostExecute, so the
                // listener hears no result.
                if (isCancelled()) return null;
                os.write(buffer, 0, n);
                publishProgress();
            }
        } catch (Exception e) {
            // On a read or write error the partial output is deleted, so no half-written file is
            // reported.
            out.delete();
            return null;
        }
        return out.getPath();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (listener != null) listener.onCompressionProgress();
    }

    @Override
    protected void onPostExecute(String path) {
        // With no listener the result is dropped. A null path stands for any of the failures
        // above.
        if (listener == null) return;
        if (path != null) listener.onCompressionPostExecuteSuccess(path);
        else listener.onCompressionPostExecuteFailure();
    }
}

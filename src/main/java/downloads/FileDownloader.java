package downloads;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one file to a local path off the main thread (a SCORM package saved ahead of time by
 * the course detail screen); unpacking is left to the caller. The listener may be null; otherwise
 * it hears, on the main thread, when the download starts and its progress (100 when done).
 * A failed download leaves no partial file behind.
 */
public final class FileDownloader {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FileDownloader() {
    }

    public static void downloadFile(final String url, final String path, final downloader.ScormDownloader.DownloadListener listener) {
        if (listener != null) {
            MAIN.post(listener::onDownloadStarted);
        }
        new Thread(() -> {
            File file = new File(path);
            File partial = new File(path + ".part");
            try {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                URLConnection connection = new URL(url).openConnection();
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (listener != null && total > 0) {
                            final int progress = (int) (done * 99 / total);
                            MAIN.post(() -> listener.onDownloadProgress(progress));
                        }
                    }
                }
                if (!partial.renameTo(file)) {
                    throw new java.io.IOException("cannot move download to " + path);
                }
                if (listener != null) {
                    MAIN.post(() -> listener.onDownloadProgress(100));
                }
            } catch (Exception e) {
                partial.delete();
                e.printStackTrace();
            }
        }).start();
    }
}

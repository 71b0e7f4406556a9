package downloader;

import android.os.Handler;
import android.os.Looper;

import com.renrirel.knownuggetssdk.bus.events.ScormFileDownloadEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches a SCORM package (a zip) and unpacks it beside itself, off the main thread. Download
 * progress goes to the listener and, as a ScormFileDownloadEvent (url, progress, failed), to the
 * event bus; unpacking reports to the listener, 100 when the course's files are in place.
 */
public final class ScormDownloader {

    public interface DownloadListener {
        void onDownloadStarted();

        void onDownloadProgress(int progress);

        void onExtractProgress(int progress);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ScormDownloader() {
    }

    public static void download(final String url, final String zipPath, final DownloadListener listener) {
        MAIN.post(listener::onDownloadStarted);
        new Thread(() -> {
            File zip = new File(zipPath);
            try {
                zip.getParentFile().mkdirs();
                URLConnection connection = new URL(url).openConnection();
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    int last = -1;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int progress = total > 0 ? (int) (done * 99 / total) : 0;
                        if (progress != last) {
                            last = progress;
                            report(url, progress, false, listener);
                        }
                    }
                }
                report(url, 100, false, listener);
                unzip(zip, listener);
            } catch (Exception e) {
                zip.delete();
                report(url, 0, true, listener);
            }
        }).start();
    }

    public static void extract(final String zipPath, final DownloadListener listener) {
        new Thread(() -> {
            try {
                unzip(new File(zipPath), listener);
            } catch (Exception e) {
                e.printStackTrace(); // a broken package leaves the progress dialog open to close
            }
        }).start();
    }

    private static void report(String url, int progress, boolean failed, DownloadListener listener) {
        ScormFileDownloadEvent event = new ScormFileDownloadEvent(progress, url);
        event.setFailed(failed);
        MAIN.post(() -> {
            if (!failed) {
                listener.onDownloadProgress(progress);
            }
            EventBus.getDefault().post(event);
        });
    }

    private static void unzip(File zip, DownloadListener listener) throws Exception {
        File folder = zip.getParentFile();
        try (ZipFile file = new ZipFile(zip)) {
            int count = Math.max(1, file.size());
            int index = 0;
            String root = folder.getCanonicalPath() + File.separator;
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                File target = new File(folder, entry.getName());
                if (!(target.getCanonicalPath() + File.separator).startsWith(root)) {
                    throw new java.io.IOException("Zip entry outside folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (InputStream in = file.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[16384];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                int progress = ++index * 99 / count;
                MAIN.post(() -> listener.onExtractProgress(progress));
            }
        }
        MAIN.post(() -> listener.onExtractProgress(100));
    }
}

/*
 * Starts SCORM downloads and unpacking through ScormDownloader and relays the unpacking progress.
 * Each call wraps its reporting in a BusReporter. A download passes no listener, so its progress
 * reaches callers only through ScormDownloader's own bus posts. An unzip forwards each extract
 * step to the given Listener and also posts it as a ScormFileDownloadEvent.
 */
package zip

import android.content.Context
import com.renrirel.knownuggetssdk.bus.events.ScormFileDownloadEvent
import downloader.ScormDownloader
import org.greenrobot.eventbus.EventBus

/**
 * Fetches and unpacks SCORM packages for views that follow the work on the event bus: download
 * progress arrives as ScormFileDownloadEvent (url, progress, failed), unpacking as
 * ScormFileDownloadEvent with extractProgress (100 when the course's files are in place).
 * The transfer and the unpacking are ScormDownloader's.
 */
object ZipHelper {

    interface Listener {
        fun onDownloadProgress(progress: Int)
        fun onExtractProgress(progress: Int)
        fun onExtractFinished()
    }

    /**
     * Downloads url to zipPath and unpacks it beside the zip. context is the screen that asked;
     * the progress reaches it through the event bus only.
     */
    fun download(url: String, zipPath: String, context: Context) {
        // The null listener means BusReporter forwards nothing for downloads.
        ScormDownloader.download(url, zipPath, BusReporter(null))
    }

    /** Unpacks the zip at zipPath beside itself, reporting to listener and on the event bus. */
    fun unzip(zipPath: String, listener: Listener) {
        ScormDownloader.extract(zipPath, BusReporter(listener))
    }

    private class BusReporter(private val listener: Listener?) : ScormDownloader.DownloadListener {
        override fun onDownloadStarted() {}

        override fun onDownloadProgress(progress: Int) {
            // ScormDownloader already posts download progress on the bus.
            listener?.onDownloadProgress(progress)
        }

        /**
         * The listener hears each step before the bus post. onExtractFinished fires only when the
         * progress is exactly 100.
         */
        override fun onExtractProgress(progress: Int) {
            listener?.onExtractProgress(progress)
            EventBus.getDefault().post(ScormFileDownloadEvent().apply { extractProgress = progress })
            if (progress == 100) {
                listener?.onExtractFinished()
            }
        }
    }
}

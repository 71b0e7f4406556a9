/*
 * Classifies a bitmap with an AutoML image labeler model that Firebase ML fetches by name, and
 * reports the outcome through an ImageRecognitionCallback. recognizeMask stores the callback in a
 * shared field, then checks whether the model is already on the device. If it is, the image is
 * labeled at once; if not, the model is downloaded and DownloadAndRunListener passes download
 * events to that callback and starts labeling on success. analyzeImage runs the labeler under a
 * 2-second timer and hands the labels to showLabels, which reports a result for the first label.
 * Each recognizeMask call overwrites the callback field, so overlapping calls on one instance
 * report to the latest callback.
 */
package app.calmenia

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.automl.FirebaseAutoMLRemoteModel
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabel
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler
import com.google.firebase.ml.vision.label.FirebaseVisionOnDeviceAutoMLImageLabelerOptions
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class MaskRecognizer {


    /**
     * Set on every recognizeMask call and read later by the asynchronous listeners and by
     * DownloadAndRunListener, so recognizeMask must run first; reading a lateinit field before it
     * is set throws.
     */
    private lateinit var mResultCallback: ImageRecognitionCallback
    private val logTag = "AttendanceMLHelper"


    fun recognizeMask(context: Context, bitmap: Bitmap, modelName : String, resultCallback: ImageRecognitionCallback) {
        mResultCallback = resultCallback
        // The model is identified by name only; downloadModel builds an equivalent descriptor from
        // the same name.
        val model = FirebaseAutoMLRemoteModel.Builder(modelName).build()
        FirebaseModelManager.getInstance().isModelDownloaded(model)
            .addOnSuccessListener { isDownloaded ->
                if (isDownloaded)
                {
                    LogInstrumentation.d("MaskResult", "isDownloaded")
                    // The labeler leaves out labels scoring below 0.65, so showLabels only sees
                    // labels at or above that confidence; DownloadAndRunListener.onSuccess uses
                    // the same threshold.
                    val options = FirebaseVisionOnDeviceAutoMLImageLabelerOptions.Builder(model)
                        .setConfidenceThreshold(0.65f).build()
                    val labeler = FirebaseVision.getInstance()
                        .getOnDeviceAutoMLImageLabeler(options)
                    analyzeImage(bitmap, labeler)
                } else {
                    LogInstrumentation.d("MaskResult", "!isDownloaded")
                    // The listener keeps the model and the bitmap so that labeling resumes with
                    // the same image once the download finishes.
                    downloadModel(context,modelName,DownloadAndRunListener(this,model,bitmap))
                }
            }
            .addOnFailureListener {
                LogInstrumentation.d("MaskResult", "FAILED")
                // A failed download-state check is reported as a "nomask" result with score 100,
                // not through onModelDownloadFailed.
                mResultCallback.onImageRecognitionFailed("nomask", 100f)
            }
    }


    /* Download the Model */
    fun downloadModel(
        context: Context,
        modelName: String,
        modelDownloadCallback: ModelDownloadCallback
    ) {
        if (NetworkUtils.isOnWifiOrMobile(context)) {

            // Set by the timeout so that a download result arriving after onFailed has already
            // fired does not report a second outcome.
            var isDownloadTimedOut = false

            // A Handler built with no arguments uses the calling thread's Looper, so the timeout
            // runnable runs on the thread that called downloadModel.
            val handler = Handler()
            val runnable = Runnable {
                isDownloadTimedOut = true
                modelDownloadCallback.onFailed()
            }
            handler.postDelayed(runnable, 15000)

            // onDownloadStarted fires before the download request is issued, and only when a
            // network is available.
            modelDownloadCallback.onDownloadStarted()
            val model = FirebaseAutoMLRemoteModel.Builder(modelName)
                .build()
            // Default conditions put no Wi-Fi or charging requirement on the download.
            val conditions = FirebaseModelDownloadConditions.Builder()
                .build()
            FirebaseModelManager.getInstance().download(model, conditions)
                .addOnSuccessListener {
                    // Removing the pending runnable keeps the timeout from firing after this
                    // outcome has been reported.
                    handler.removeCallbacks(runnable)
                    if (!isDownloadTimedOut) {
                        modelDownloadCallback.onSuccess()
                    }
                    LogInstrumentation.d(logTag, "$modelName Download Success")
                }
                .addOnFailureListener { e ->
                    handler.removeCallbacks(runnable)
                    if (!isDownloadTimedOut) {
                        modelDownloadCallback.onFailed()
                    }
                    LogInstrumentation.d(logTag, "$modelName Download Failed")
                    e.printStackTrace()
                }
        } else {
            // offline: only report a failure if the model is not downloaded already
            val model = FirebaseAutoMLRemoteModel.Builder(modelName)
                .build()
            FirebaseModelManager.getInstance().isModelDownloaded(model)
                .addOnSuccessListener { isDownloaded ->
                    if (!isDownloaded) {
                        // When the model is already present, no callback is made at all on this
                        // path.
                        modelDownloadCallback.onFailed()
                    }
                }
                .addOnFailureListener {
                    modelDownloadCallback.onFailed()
                }

        }
    }



    /**
     * Labels the bitmap with a 2-second limit; the timer and the task result race, and the
     * isTimedOut flag keeps the loser from reporting.
     */
    private fun analyzeImage(bitmap: Bitmap, labeler: FirebaseVisionImageLabeler) {
        LogInstrumentation.d("MaskResult", "analyzeImage")

        var isTimedOut = false

        val handler = Handler()
        val runnable = Runnable {
            isTimedOut = true
            LogInstrumentation.d("MaskResult", "TO")
            // A timeout is reported as "nomask" with score 100.
            mResultCallback.onImageRecognitionFailed("nomask", 100f)
        }
        handler.postDelayed(runnable, 2000)

        try {
            val inputImage = FirebaseVisionImage.fromBitmap(bitmap)
            val result = labeler!!.processImage(inputImage)
                .addOnSuccessListener { labels ->
                    // Task completed successfully
                    if (!isTimedOut) {
                        handler.removeCallbacks(runnable)
                        showLabels(labels!!)
                    }
                }
                .addOnFailureListener {
                    LogInstrumentation.d("MaskResult", "1exception")
                    if (!isTimedOut) {
                        handler.removeCallbacks(runnable)
                        mResultCallback.onImageRecognitionFailed("nomask", 100f)
                    }
                }
        } catch (e: Exception) {
            // If fromBitmap or processImage throws, the exception is only logged; the timer is
            // still pending, so the caller still gets the "nomask" failure after 2 seconds.
            LogInstrumentation.d("MaskResult", "2exception")
            e.printStackTrace()
        }
    }

    private fun showLabels(labels: List<FirebaseVisionImageLabel?>) {
        if(labels.isEmpty()) {
            LogInstrumentation.d("MaskResult", "labels size ${labels.size}")
            // An empty list reports "nomask" with score 1.00; the loop below then does nothing.
            mResultCallback.onImageRecognitionFailed("nomask", 1.00f)
        }

        // only the first label is evaluated
        for (label in labels) {
            val text: String? = label?.text
            val confidence = label?.confidence
            LogInstrumentation.d("MaskResult", "$text $confidence")

            // A null label or a null confidence skips the when, and the return below still ends
            // the loop, so no callback is made; a null text with a non-null confidence also
            // matches no branch.
            if (confidence  !=  null ) {
                when {
                    // Only the exact text "mask" counts as success; any other non-null label, for
                    // example "nomask" at 0.9, goes to onImageRecognitionFailed with its own
                    // confidence.
                    text != null && text == "mask" -> {
                        mResultCallback.onImageRecognitionSuccess(text, confidence)
                        return
                    }
                    text != null -> {
                        mResultCallback.onImageRecognitionFailed(text, confidence)
                        return
                    }
                }
            }

            return
        }


    }


    /**
     * Receives the events of downloadModel: onDownloadStarted only when online, then onSuccess or
     * onFailed for the outcome.
     */
    interface ModelDownloadCallback {
        fun onDownloadStarted()
        fun onFailed()
        fun onSuccess()
    }

    /**
     * Passes download events to the recognizer's current ImageRecognitionCallback. On success it
     * builds a labeler from the downloaded model and runs analyzeImage on the stored bitmap; as a
     * nested class it can call the private analyzeImage.
     */
    private class DownloadAndRunListener (private val recognizer: MaskRecognizer, val model: FirebaseAutoMLRemoteModel, private val bitmap: Bitmap) :
        ModelDownloadCallback {
        override fun onDownloadStarted() { recognizer.mResultCallback.onModelDownloadStarted() }

        override fun onFailed() { recognizer.mResultCallback.onModelDownloadFailed() }
        override fun onSuccess() {
            // Create image labeler from local model:
            val options: FirebaseVisionOnDeviceAutoMLImageLabelerOptions =
                FirebaseVisionOnDeviceAutoMLImageLabelerOptions.Builder(model)
                    .setConfidenceThreshold(0.65f)
                    .build()
            val labeler = FirebaseVision.getInstance().getOnDeviceAutoMLImageLabeler(options)
            recognizer.analyzeImage(bitmap, labeler)
        }
    }

    /**
     * Failure results carry a label and a score: "nomask" with 100 for timeouts and errors,
     * "nomask" with 1.00 for an empty label list, or the first label's own text and confidence.
     */
    interface ImageRecognitionCallback{
        fun onModelDownloadStarted()

        fun onModelDownloadFailed()

        fun onImageRecognitionSuccess(label: String, score: Float)

        fun onImageRecognitionFailed(label: String, score: Float)
    }
}

/*
 * Runs a single-shot photo capture screen with CameraX and hands the photo back to the calling
 * activity. On create it binds a preview and an image capture use case to the back camera
 * asynchronously. Once binding succeeds, the capture button writes a JPEG into a cache file and
 * shows it. The add button then checks the photo, shrinks it to 680 px wide, recompresses it in
 * place and finishes with a JSON extra holding the file URI and its size in KB. The imageFile
 * field carries the photo between these steps. Failures, the cross button and back press all
 * finish with RESULT_CANCELED and an error_message extra, and failures are also recorded as New
 * Relic custom events.
 */
package com.telvenor.feature.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import com.newrelic.agent.android.NewRelic
import com.swiggy.telvenor.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CameraActivity : AppCompatActivity() {

    companion object

    private lateinit var previewView : PreviewView
    private lateinit var photoPreview : ImageView
    private lateinit var captureButton  : ImageView
    private lateinit var flashIcon : ImageView
    private lateinit var imageCapture: ImageCapture
    private lateinit var previewControls : RelativeLayout
    /**
     * Stays null until binding succeeds, so toggleTorch does nothing before then.
     */
    private var cameraBinder : Camera? = null
    /**
     * Holds the most recent capture target, shared by takePhoto, saveEmulatorImage and
     * handleCameraResult, and null until the first capture.
     */
    private var imageFile : File? = null
    /**
     * Gates capture, because imageCapture is lateinit and is only assigned in bindCameraUseCases,
     * so using it earlier would throw.
     */
    private var cameraBound : Boolean =  false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_capture)

        previewView =  findViewById(R.id.previewImage)
        photoPreview = findViewById(R.id.photoPreview)
        previewControls = findViewById(R.id.previewLayout)
        captureButton =  findViewById(R.id.captureIcon)
        flashIcon = findViewById(R.id.torchIcon)

        // Binding completes later on the main thread, so the listeners below can fire before the
        // camera is ready.
        startCamera()


        captureButton.setOnClickListener {
            onCaptureClick(it)
        }

        findViewById<Button>(R.id.addButton).setOnClickListener {
            onAddClick(it)
        }

        findViewById<TextView>(R.id.crossIcon).setOnClickListener {
            onCrossClick(it)
        }

        flashIcon.setOnClickListener {
            onFlashClick(it)
        }
    }

    private fun onCaptureClick(view: View) {
        if (cameraBound) {
            takePhoto()
        }
    }

    private fun onAddClick(view: View) {
        handleCameraResult()
    }

    private fun onCrossClick(view: View) {
        finishWithCancel()
    }

    private fun onFlashClick(view: View) {
        toggleTorch()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the view and field updates in
        // bindCameraUseCases happen on the UI thread.
        cameraProviderFuture.addListener({ bindCameraUseCases(cameraProviderFuture) }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCameraUseCases(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        try {
            val cameraProvider = cameraProviderFuture.get() as ProcessCameraProvider
            val preview = Preview.Builder()
                .build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(1)
                .build()
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            // Clears any use cases already bound to this provider so the new pair can be bound
            // without conflict.
            cameraProvider.unbindAll()
            // Binding to this activity's lifecycle lets CameraX start and stop the camera with the
            // activity.
            cameraBinder = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageCapture
            )
            cameraBound =  true
        } catch (e: Exception) {
            // Any failure while getting the provider or binding ends the activity, so no capture
            // is possible without a bound camera.
            finishWithError("Camera Binding", "Use case binding failed: ${e.message}")
        }
    }

    private fun takePhoto() {
        // Hides the button so a second capture cannot start while this one is in flight.
        captureButton.visibility = View.GONE
        imageFile= createImageFile()
        imageFile?.also { file ->
            // Emulators have no usable camera, so a bundled image stands in for the photo
            if (Build.FINGERPRINT.contains("emulator")) {
                saveEmulatorImage()
                return
            }
            val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
            // The callback runs on the main thread, so it can update views directly.
            imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // Decodes the full-size file only to show it, and the add button then reads
                    // the same file through imageFile.
                    val bitmap = BitmapFactory.decodeFile(imageFile!!.absolutePath)
                    photoPreview.setImageBitmap(bitmap)
                    photoPreview.visibility = View.VISIBLE
                    previewControls.visibility= View.VISIBLE
                    // Swaps the live preview for the still photo and reveals the add and cross
                    // controls.
                    previewView.visibility =View.GONE
                }

                override fun onError(exc: ImageCaptureException) {
                    finishWithError("takePhotoError", "Photo capture failed: ${exc.message}")
                }
            })
        }
    }

    private fun toggleTorch() {
        cameraBinder?.apply {
            // A torch state of 0 means the torch is off
            if (cameraInfo.torchState.value == 0) {
                cameraControl.enableTorch(true)
            } else {
                cameraControl.enableTorch(false)
            }
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the requested
     * size. For example, with a 4000×3000 (height×width) image and a request of 906×680, it tries
     * 2000/1 and 1500/1, which passes, then 2000/2 and 1500/2, which passes, then 2000/4 = 500,
     * which fails, so it returns 4. If the image is no larger than the request in either
     * dimension, it returns 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun finishWithError(title: String, errorMessage: String) {
        // Reports the failure before returning, so it is logged even if the caller ignores the
        // result.
        NewRelic.recordCustomEvent("im_retails_tasks_app_custom_metrics", "camera_activity", mapOf("title" to title, "error_message" to errorMessage))
        val resultIntent = Intent()
        resultIntent.putExtra("error_message", errorMessage)
        // Uses the same result code as a user cancel, and only the error_message text tells them
        // apart.
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    private fun createImageFile(): File? {
        return try {
            // Lives under the app cache directory, and the file itself does not exist until
            // something writes to it.
            val storageDir = File(cacheDir, "Camera")
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
            // The millisecond timestamp gives each capture its own file name.
            val timeStamp = System.currentTimeMillis().toString()

            File(storageDir, "$timeStamp.jpg")
        } catch (ex:  IOException) {
            finishWithError("createImageFile", "createImageFile exception: ${ex.message}")
            null
        }
    }

    private fun finishWithCancel() {
        val resultIntent = Intent()
        // Callers can match this fixed message to tell a user close apart from a failure.
        val errorMessage = "camera_closed"
        resultIntent.putExtra("error_message", errorMessage)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    private fun handleCameraResult() {
        val file : File? = imageFile
        if (file != null && file.exists()) {
            // Decodes the whole image only to confirm that the file is a readable bitmap, and
            // processCapturedImage decodes it again.
            var bitmap : Bitmap? = BitmapFactory.decodeFile(file.absolutePath)
            if (bitmap != null) {
                processCapturedImage(file)
            } else {
                finishWithError("handleCameraResult", "Failed to decode captured image")
            }
        } else {
            // This also covers the add button being pressed before any capture, when imageFile is
            // still null.
            finishWithError("handleCameraResult", "Image file does not exist")
        }
    }

    private fun saveEmulatorImage() {
        // Writes the bundled drawable as a full-quality JPEG into imageFile and then goes straight
        // to the result, skipping the preview step. On IOException it returns without setting any
        // result.
        val bitmap = (ContextCompat.getDrawable(this, R.drawable.insta_logo) as BitmapDrawable).bitmap
        try {
            FileOutputStream(imageFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
        } catch (e: IOException) {
            return
        }
        handleCameraResult()
    }

    private fun processCapturedImage(file : File) {
        try {
            val options = BitmapFactory.Options().apply {
                // This first pass reads only the dimensions and allocates no pixels.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(file.absolutePath, options)
            val imageHeight = options.outHeight
            val imageWidth = options.outWidth
            // Height over width, so a 4000×3000 image gives 1.333 and maxHeight becomes 680 ×
            // 1.333 = 906.
            val aspectRatio = imageHeight.toFloat() / imageWidth.toFloat()

            val maxWidth = 680
            val maxHeight = (maxWidth * aspectRatio).toInt()
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight)
            options.inJustDecodeBounds = false
            // A subsampled decode keeps memory down, and the scale below then sets the exact
            // 680-pixel width, enlarging images that are narrower than that.
            val capturedBitmap = BitmapFactory.decodeFile(file.absolutePath, options)


            val scaledBitmap = Bitmap.createScaledBitmap(capturedBitmap, maxWidth, maxHeight, true)
            // Overwrites the original capture with the smaller JPEG, so the returned path points
            // to the reduced image.
            saveBitmapToFile(scaledBitmap, file)
            // Integer division gives whole kilobytes, so 1023 bytes reports as 0.
            val fileSize = file.length()/1024
            finishWithResult("file://${file.absolutePath}", fileSize)
        } catch (e: Exception) {
            // A null decode or any exception in these steps also ends here as an error result.
            finishWithError("processCapturedImage", "Error processing image: ${e.message}")
        }
    }

    private fun finishWithResult(filepath : String, fileSize : Long) {
        val resultIntent = Intent().apply {
            val path = mapOf( "imagePath" to filepath, "imageSize" to fileSize)
            val json = Gson().toJson(path)
            putExtra("imageData", json)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun saveBitmapToFile(bitmap: Bitmap, file: File) {
        try {
            FileOutputStream(file).use { out: FileOutputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
        } catch (e: IOException) {
            finishWithError("saveBitmapToFile", "saveBitmapToFile exception: ${e.message}")
        }
    }

    override fun onBackPressed() {
        // Back is handled exactly like the cross button, so the caller always receives the
        // camera_closed result.
        finishWithCancel()
    }
}

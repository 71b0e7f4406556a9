package com.renrirel.knownuggetssdk.views.attendance

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.renrirel.knownuggetssdk.R
import java.io.ByteArrayOutputStream

/**
 * Camera for the shift check-in/check-out photo: live preview, capture, then a review with
 * retake/okay. The listener and lifecycle owner are the hosting activity. The camera opens when
 * the view is attached; the host stops it with [stopCamera] and reopens it with [startCamera].
 */
class AttendanceCameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface AttendanceCameraViewListener {
        fun onOkayButtonSelected(image: ByteArray)
        fun onImageTakenFailed()
        fun onCameraFindError(message: String?)
    }

    private val previewView: PreviewView
    private val photoView: ImageView
    private val flipButton: View
    private val captureButton: View
    private val reviewControls: View

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    private var targetRotation: Int? = null
    private var capturedImage: ByteArray? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.attendance_camera_view, this, true)
        previewView = findViewById(R.id.attendanceCameraPreview)
        photoView = findViewById(R.id.attendanceCameraPhoto)
        flipButton = findViewById(R.id.attendanceCameraFlip)
        captureButton = findViewById(R.id.attendanceCameraCapture)
        reviewControls = findViewById(R.id.attendanceCameraReview)

        captureButton.setOnClickListener { takePhoto() }
        flipButton.setOnClickListener {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) CameraSelector.LENS_FACING_BACK
            else CameraSelector.LENS_FACING_FRONT
            startCamera()
        }
        findViewById<View>(R.id.attendanceCameraRetake).setOnClickListener { showPreview() }
        findViewById<View>(R.id.attendanceCameraOkay).setOnClickListener {
            capturedImage?.let { listener()?.onOkayButtonSelected(it) }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) startCamera()
    }

    fun setFlipButton(show: Boolean) {
        flipButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** [rotation] is a Surface.ROTATION_* value (Display.getRotation()). */
    fun setCameraOrientation(rotation: Int) {
        targetRotation = rotation
        imageCapture?.targetRotation = rotation
    }

    fun startCamera() {
        val owner = findHost(LifecycleOwner::class.java) ?: return
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                cameraProvider = provider
                var selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
                if (!provider.hasCamera(selector)) {
                    // A device without the requested lens falls back to the other one.
                    lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) CameraSelector.LENS_FACING_BACK
                    else CameraSelector.LENS_FACING_FRONT
                    selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
                    if (!provider.hasCamera(selector)) {
                        listener()?.onCameraFindError(context.getString(R.string.attendance_camera_not_found))
                        return@addListener
                    }
                }
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val captureBuilder = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                targetRotation?.let { captureBuilder.setTargetRotation(it) }
                val capture = captureBuilder.build()
                imageCapture = capture
                provider.unbindAll()
                provider.bindToLifecycle(owner, selector, preview, capture)
            } catch (e: Exception) {
                listener()?.onCameraFindError(e.message)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun stopCamera() {
        cameraProvider?.unbindAll()
        imageCapture = null
    }

    private fun takePhoto() {
        val capture = imageCapture ?: return
        captureButton.isEnabled = false
        capture.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bytes = try {
                    toUprightJpeg(image)
                } finally {
                    image.close()
                }
                captureButton.isEnabled = true
                if (bytes == null) {
                    listener()?.onImageTakenFailed()
                    return
                }
                capturedImage = bytes
                showReview(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            }

            override fun onError(exception: ImageCaptureException) {
                captureButton.isEnabled = true
                listener()?.onImageTakenFailed()
            }
        })
    }

    /** JPEG bytes of the capture, turned by the sensor rotation so the photo stands upright. */
    private fun toUprightJpeg(image: ImageProxy): ByteArray? {
        val buffer = image.planes[0].buffer
        val jpeg = ByteArray(buffer.remaining())
        buffer.get(jpeg)
        val rotation = image.imageInfo.rotationDegrees
        if (rotation == 0) return jpeg
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val out = ByteArrayOutputStream()
        rotated.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    private fun showReview(bitmap: Bitmap?) {
        photoView.setImageBitmap(bitmap)
        photoView.visibility = View.VISIBLE
        reviewControls.visibility = View.VISIBLE
        previewView.visibility = View.GONE
        captureButton.visibility = View.GONE
        flipButton.tag = flipButton.visibility
        flipButton.visibility = View.GONE
    }

    private fun showPreview() {
        capturedImage = null
        photoView.setImageDrawable(null)
        photoView.visibility = View.GONE
        reviewControls.visibility = View.GONE
        previewView.visibility = View.VISIBLE
        captureButton.visibility = View.VISIBLE
        (flipButton.tag as? Int)?.let { flipButton.visibility = it }
    }

    private fun listener(): AttendanceCameraViewListener? = findHost(AttendanceCameraViewListener::class.java)

    /** The hosting activity (or any wrapped context) of the given type. */
    private fun <T> findHost(type: Class<T>): T? {
        var ctx: Context? = context
        while (ctx != null) {
            if (type.isInstance(ctx)) return type.cast(ctx)
            ctx = (ctx as? ContextWrapper)?.baseContext
        }
        return null
    }
}

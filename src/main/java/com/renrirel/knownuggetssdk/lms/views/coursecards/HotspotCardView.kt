/*
 * Shows an image with hotspot regions that a learner marks on a DottedPoints overlay.
 * addHotspotTypes parses raw point lists into hotspotTypeModelList and wires the overlay listener.
 * setImage loads the picture and, a second after it renders, rescales every stored point from
 * image pixels to view pixels in place and hands the list to the overlay. The learner's points
 * flow back through updateListener, flagged complete once their count matches the hotspot count.
 * The validate flag is read by addHotspotTypes and setImage, so it must be set before either is
 * called.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.facebook.imagepipeline.image.ImageInfo
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.lms.views.customviews.DottedPoints
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import app.databinding.DottedPointsBinding
import app.quiz.AnswerState
import app.quiz.Coordinates
import app.quiz.QuizHotSpotTypeModel

class HotspotCardView(context: Context) : RelativeLayout(context) {
    /**
     * When true, the card shows the validation subtitle, keeps the marker container hidden and
     * passes the flag on to the overlay.
     */
    private var validate = false
    lateinit var binding: DottedPointsBinding
    var updateListener: HotspotUpdateListener? = null
    /**
     * One entry per list-typed option, holding that option's points. The same list object is given
     * to the overlay as its options.
     */
    val hotspotTypeModelList = ArrayList<QuizHotSpotTypeModel>()

    interface HotspotUpdateListener {
        fun onImageScaled(scale: Double, x: Double, y: Double)
        fun onHotspotsChanged(complete: Boolean, coordList: List<Coordinates>)
    }

    fun setValidate(validate: Boolean) {
        this.validate = validate
    }

    init {
        initView(context, null)
    }

    private fun initView(
        context: Context,
        attrs: AttributeSet?
    ) {
        val layoutInflater = LayoutInflater.from(context)
        binding = DottedPointsBinding.inflate(layoutInflater, this, true)
    }

    /**
     * Must run after hotspotTypeModelList is filled, since the overlay takes the list and the
     * completeness check compares against its size.
     */
    fun setupCircleListener() {
        binding.dottedPoints.options = hotspotTypeModelList
        binding.dottedPoints.circleDrawnListener = object : DottedPoints.CircleListener {
            override fun onCircleCompleted(coordinateList: List<Coordinates>) {
                // After a completed circle the marker container is hidden and taps are enabled
                // again. setImage turns taps off after rendering.
                setMarkerVisibility(false)
                binding.dottedPoints.setClickEnabled(true)
            }

            override fun onCircleCancelled() {
                try {
                    AlertDialogHelper.showTitleMessageDialog(context, ResourceIds3.circleCancelledTitle, ResourceIds3.circleCancelledMessage, false, true, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onPointsChanged(coordinateList: List<Coordinates>) {
                // With 3 hotspots, 2 points report false, 3 report true and 4 report false, since
                // only an exact size match counts as complete.
                if (coordinateList.size == hotspotTypeModelList.size) {
                    updateListener?.onHotspotsChanged(true, coordinateList)
                } else {
                    updateListener?.onHotspotsChanged(false, coordinateList)
                }
            }
        }
    }

    /**
     * Needs non-null image data and a laid-out view, because zero sizes give infinite or NaN
     * scales. The image is drawn centre-cropped (ImageLoaderUtils.loadImageWithCallback), so the
     * scale is the larger of the two edge ratios. Worked case: a 1000x500 image in an 800x600
     * view gives scale 1.2, x -200 and y 0. A point at (100,100) then lands at (-80,120).
     */
    fun scaleHotspots(imageData: ImageInfo?) {
        val cheight: Double = binding.image.height.toDouble()
        val cwidth: Double = binding.image.width.toDouble()
        val height: Double = imageData!!.getHeight().toDouble()
        val width: Double = imageData.getWidth().toDouble()
        LogInstrumentation.d("imageViewProp", "aspect ratio ${(height / width).toFloat()}")

        // Centre-crop: the larger edge ratio scales both sides.
        val scale: Double = maxOf(cwidth / width, cheight / height)
        val x: Double = (binding.image.width - (width * scale)) / 2
        val y: Double = (binding.image.height - (height * scale)) / 2

        LogInstrumentation.d("imageViewProp", "x" + x)
        LogInstrumentation.d("imageViewProp", "y" + y)

        LogInstrumentation.d("imageViewProp", "scale" + scale)

        for (coordinate in hotspotTypeModelList) {
            // Entries with null coordinates are skipped. Points are overwritten in place, so every
            // call scales the values left by the call before.
            if (coordinate.coordinates != null) {
                for (point in coordinate.coordinates!!) {
                    point.x = ((point.x * scale) + x).toFloat()
                    point.y = ((point.y * scale) + y).toFloat()
                }
            }
        }
        // The listener receives the same scale and offsets that were applied to the points.
        updateListener?.onImageScaled(scale, x, y)
    }

    /**
     * Each option should be an ArrayList of maps whose "x" and "y" are Long. A missing value or
     * another number type makes the cast throw. Options that are not lists add nothing but still
     * use up an index, so [list, "a", list] gives ids 0 and 2. Entries are appended, so a second
     * call adds duplicates.
     */
    fun addHotspotTypes(options: ArrayList<Any?>) {
        for (cordList in options.indices) {
            val coordinates = ArrayList<Coordinates>()
            val coordObject = options[cordList]
            if (coordObject is ArrayList<*>) {
                for (any in coordObject) {
                    if (any is HashMap<*, *>) {
                        val map = any as HashMap<String, Any?>
                        val x = (map["x"] as Long).toFloat()
                        val y = (map["y"] as Long).toFloat()
                        coordinates.add(Coordinates(x, y, AnswerState.NO_ANSWER, null))
                    }
                }

                hotspotTypeModelList.add(QuizHotSpotTypeModel(cordList, coordinates, null))
            }
        }
        // Markers are shown only outside validation mode.
        if (!validate) {
            setMarkerVisibility(true)
        }
        setupCircleListener()
    }

    fun setMarkerVisibility(show: Boolean) {
        binding.container.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun isValidate(): Boolean {
        return validate
    }

    fun setImage(url: String) {
        if (validate) {
            binding.subtitleView.text = resources.getString(ResourceIds3.validationSubtitle)
        }
        // The callback fires after the image has rendered. scaleHotspots needs the view's laid-out
        // width and height, which are zero before layout.
        ImageLoaderUtils.loadImageWithCallback(binding.image, url, object : ImageLoaderUtils.ImageLoadListener {
            override fun onImageRenderSuccess(image: ImageInfo?) {
                // Handler() binds to the calling thread's Looper, so the scaling runs on that
                // thread 1000 ms later.
                Handler().postDelayed({
                    scaleHotspots(image)
                    // Taps stay off until a circle is completed in the listener set by
                    // setupCircleListener.
                    binding.dottedPoints.setClickEnabled(false)
                    binding.dottedPoints.setValidate(isValidate())
                    binding.dottedPoints.options = hotspotTypeModelList
                    binding.dottedPoints.invalidate()
                }, 1000L)
            }
        })
    }

    /**
     * Replaces the overlay's points with the given list as they are, without scaling, and hides
     * the markers.
     */
    fun setMarkerOptions(coordinates: List<Coordinates>) {
        setMarkerVisibility(false)
        binding.dottedPoints.coordinateList.clear()
        binding.dottedPoints.coordinateList.addAll(coordinates)
        binding.dottedPoints.invalidate()
    }
}

/*
 * Loads an image into a Fresco drawee and lays a clickable hotspot overlay over the part of the
 * view where the picture is drawn. showHotspots turns a loosely typed nested list into groups of
 * HotSpot points, scales the image with FIT_CENTER and attaches a controller listener before
 * starting the load. Once the final image is set, the listener posts updateHotspotLayout to the
 * view's queue. That method converts each point from image pixels to view pixels, replaces the
 * previous overlay in the host FrameLayout, and routes clicks through dispatchHotspotClick to
 * HotspotListener. Two Ref holders created per showHotspots call keep the current overlay and
 * click callback between callbacks.
 */
package app.hotspot

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import listeners.HotSpotListener as HotSpotClickListener
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.renrirel.knownuggetssdk.customViews.HotSpotView
import com.renrirel.knownuggetssdk.modelClasses.HotSpot
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import kotlin.jvm.internal.Ref

/**
 * Callers use only its companion, as HotspotImageLoader.showHotspots.
 */
abstract class HotspotImageLoader {
    companion object {

        /**
         * Carries everything updateHotspotLayout needs from the showHotspots call into Fresco's
         * callbacks, including the shared Ref holders.
         */
        private class HotspotLayoutListener(
            private val actualImage: ImageView,
            private val hotspots: ArrayList<ArrayList<HotSpot>>,
            private val hotSpotRef: Ref.ObjectRef<HotSpotView?>,
            private val hotSpotHost: FrameLayout?,
            private val clickCallbackRef: Ref.ObjectRef<HotSpotClickListener?>,
            private val context: Context,
            private val listener : HotspotListener
        ) : BaseControllerListener<ImageInfo>(){
            override fun onFinalImageSet(
                id: String,
                imageInfo: ImageInfo?,
                animatable: Animatable?
            ) {
                // Posting runs the update on the view's UI thread, after work already queued
                // there, and that is where the view's width and height are read.
                actualImage.post {
                    updateHotspotLayout(
                        actualImage,
                        imageInfo,
                        hotspots,
                        hotSpotRef,
                        hotSpotHost,
                        clickCallbackRef,
                        context,
                        listener
                    )
                }
            }

            /**
             * A failed load builds no overlay and leaves any overlay already in the Ref untouched.
             */
            override fun onFailure(id: String, throwable: Throwable) {
            }

        }

        /**
         * Every outer element yields one group, even a non-list one (as an empty group), so group
         * indices match the input: [[{x=10, y=20}], "z"] gives [[HotSpot(10, 20)], []]. A null
         * input gives an empty list.
         */
        private fun parseHotspots(rawList: ArrayList<*>?): ArrayList<ArrayList<HotSpot>> {
            val hotSpotGroupList = arrayListOf<ArrayList<HotSpot>>()

            if (rawList != null) {
                for (i in 0..rawList.size - 1) {
                    val hotspotList = arrayListOf<HotSpot>()
                    if (rawList[i] is ArrayList<*>) {
                        val localDets = rawList[i] as ArrayList<*>
                        for (j in 0..localDets.size - 1) {
                            // Entries that are not maps or lack either key are skipped silently.
                            if (localDets[j] is HashMap<*, *> && (localDets[j] as HashMap<*, *>).containsKey("x")
                                && (localDets[j] as HashMap<*, *>).containsKey("y")
                            ) {
                                // The values must be Long; any other boxed type makes this cast
                                // throw.
                                val x =
                                    ((localDets[j] as HashMap<*, *>)["x"] as Long)
                                val y =
                                    ((localDets[j] as HashMap<*, *>)["y"] as Long)
                                var hotSpot = HotSpot(x, y)
                                LogInstrumentation.d("hotspot x", "${hotSpot.x}")
                                LogInstrumentation.d("hotspot y", "${hotSpot.y}")
                                hotspotList.add(hotSpot)
                            }
                        }
                    }

                    hotSpotGroupList.add(hotspotList)
                }
            }
            return hotSpotGroupList
        }


        fun showHotspots(
            context: Context,
            imageURL: String,
            hotspots: ArrayList<*>,
            actualImageView: ImageView,
            hotSpotHost: FrameLayout?,
            hotspotInOutListener : HotspotListener
        ) {
            // These holders are created fresh for each call and shared only with this call's
            // listener.
            var hotSpotViewRef = Ref.ObjectRef<HotSpotView?>()
            var clickCallbackRef = Ref.ObjectRef<HotSpotClickListener?>()

            var hotspotList = parseHotspots(hotspots)

            // The view must be a SimpleDraweeView or this cast throws. FIT_CENTER is the scaling
            // that updateHotspotLayout's math reproduces.
            var hierarchy: GenericDraweeHierarchy = (actualImageView as SimpleDraweeView).hierarchy
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            var uri = Uri.parse(MediaUrlResolver.rewriteUrl(imageURL))

            val hotspotLayoutListener = HotspotLayoutListener(
                actualImageView,
                hotspotList,
                hotSpotViewRef,
                hotSpotHost,
                clickCallbackRef,
                context,
                hotspotInOutListener
            )
            // Progressive rendering may show intermediate images, but the layout update is hooked
            // only to the final image.
            val request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .build()

            // In Fresco's builder, setImageRequest after setUri replaces the request derived from
            // the URI, so the progressive request is the one used.
            val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                                .setControllerListener(hotspotLayoutListener)
                                .setImageRequest(request).build()

            // Setting the controller starts the load that later triggers the listener.
            actualImageView.setController(controller)
        }

        private fun updateHotspotLayout(
            actualImage: ImageView,
            imageInfo: ImageInfo?,
            hotspots: ArrayList<ArrayList<HotSpot>>?,
            hotSpotRef: Ref.ObjectRef<HotSpotView?>,
            hotSpotHost: FrameLayout?,
            clickCallbackRef: Ref.ObjectRef<HotSpotClickListener?>,
            context: Context,
            listener:HotspotListener
        ) {

            LogInstrumentation.d("imageViewProp", "height ${actualImage.height}")
            LogInstrumentation.d("imageViewProp", "width ${actualImage.width}")
            // The double-bang throws if Fresco delivers no ImageInfo.
            LogInstrumentation.d("imageViewProp", "Actual height ${imageInfo!!.height}")
            LogInstrumentation.d("imageViewProp", "Actual width ${imageInfo.width}")
            var cheight = actualImage.height.toDouble()
            var cwidth = actualImage.width.toDouble()
            var height = imageInfo.height.toDouble()
            var width = imageInfo.width.toDouble()

            LogInstrumentation.d("imageViewProp", "aspect ratio ${(height / width).toFloat()}")

            var x: Double
            var y: Double
            var scale: Double
            var scaleWidth: Double
            var scaleHeight: Double

            // Portrait or landscape, the tighter view side limits the drawn size, as in
            // FIT_CENTER. With a 1000x1000 view, a 500x1000 image gets 1.0 and a 2000x1000 image
            // 0.5.
            scaleWidth = minOf(cwidth / width, cheight / height) /*width*/
            scaleHeight = scaleWidth /*height*/
            // When one side fits exactly, the other view side shrinks to the drawn size, so the
            // overlay box matches the image. Example: a 500x1000 image in a 1000x1000 view has
            // scale 1.0, width 1000 != 500, and height 1000 == 1000, so cwidth becomes 500.
            if (cwidth == (scaleWidth * width)) cheight = scaleWidth * height
            if (cheight == (scaleHeight * height)) cwidth = scaleHeight * width
            scale = scaleWidth

            // The offsets are half the leftover space. In the example above both offsets come out
            // 0, because cwidth and cheight now equal the drawn size. They stay nonzero only if
            // neither exact equality held.
            x = (cwidth - (scale * width)) / 2
            y = (cheight - (scale * height)) / 2

            LogInstrumentation.d("imageViewProp", "cheight ${cheight}")
            LogInstrumentation.d("imageViewProp", "cwidth ${cwidth}")
            LogInstrumentation.d("imageViewProp", "width scale${scaleWidth}")
            LogInstrumentation.d("imageViewProp", "height scale${scaleHeight}")
            LogInstrumentation.d("imageViewProp", "x${x}")
            LogInstrumentation.d("imageViewProp", "y${y}")
            LogInstrumentation.d("imageViewProp", "scale${scale}")


            // map hotspot coordinates from image space onto the view
            if (hotspots != null) {
                for (i in 0..hotspots.size - 1) {

                    var hotspotListNew: ArrayList<HotSpot> = hotspots[i]
                    for (j in 0..hotspotListNew.size - 1) {

                        var hotspot: HotSpot = hotspotListNew[j]

                        // A point at (100, 200) with scale 0.5 and zero offsets maps to (50, 100).
                        // The point is overwritten in place, so afterwards the list holds view
                        // coordinates.
                        var hotX = hotspot.getX() * scaleWidth + x
                        var hotY = hotspot.getY() * scaleHeight + y

                        hotspot.setX(hotX.toFloat())
                        hotspot.setY(hotY.toFloat())

                    }
                }
            }
            // Any earlier overlay is removed before a new one is added, so repeated loads leave a
            // single HotSpotView in the host. Without a host there is nothing to remove.
            if (hotSpotRef.element != null) {
                hotSpotHost?.removeView(hotSpotRef.element)
                hotSpotRef.element = null
                LogInstrumentation.d("hotSpot", "view removed")
            }

            if (clickCallbackRef.element != null) {
                clickCallbackRef.element = null
            }

            LogInstrumentation.d("hotSpot", "view added")
            // The Boolean the overlay reports is forwarded as-is: true means inside and false
            // means outside.
            clickCallbackRef.element = HotSpotClickListener { lastClickedPoint ->
                dispatchHotspotClick(listener, lastClickedPoint)
            }
            // The overlay is built and kept in the Ref even without a host, but then it is never
            // attached.
            hotSpotRef.element =
                HotSpotView(context, hotspots, true, clickCallbackRef.element)

            if (hotSpotHost != null) {
                // The host is made clickable so touches reach the overlay.
                hotSpotHost.isClickable = true

                // The overlay is sized to the drawn image (truncated to whole pixels) and centred,
                // which lines it up with FIT_CENTER's centred image when the host covers the same
                // area as the image view.
                var params = FrameLayout.LayoutParams(
                    cwidth.toInt(),
                    cheight.toInt()
                )
                params.gravity = Gravity.CENTER

                hotSpotHost.addView(
                    hotSpotRef.element,
                    params
                )
                LogInstrumentation.d("hotspotclicked", "${hotSpotHost.childCount}")
            }

        }

        /**
         * A null listener is skipped by the safe calls, but the log line still runs.
         */
        private fun dispatchHotspotClick(listener:HotspotListener?, inside: Boolean) {
            if(inside) {
                listener?.onInside()
                LogInstrumentation.d("hotspotclicked", "inside")
            }else{
                listener?.onOutside()
                LogInstrumentation.d("hotspotclicked", "outside")
            }
        }

    }

    /**
     * Receives one callback per click reported by the overlay, chosen by the inside flag.
     */
    interface HotspotListener{
        fun onInside()
        fun onOutside()
    }
}

/*
 * Places hotspot markers for a quiz: each tap adds or removes a marker, and each new marker is
 * classified against the option polygons. onTouchEvent sends taps to handleTap, and then
 * invalidate leads to onDraw. handleTap removes a marker within 40 px of the tap, or adds one
 * through addPoint while fewer markers than options exist. addPoint uses the ray-casting test to
 * mark a point CORRECT for an option not used yet, or WRONG outside every polygon. onDraw draws
 * the markers and reports the list through onPointsChanged. In validate mode it also draws the
 * option outlines, and taps only re-report the list.
 */
package com.renrirel.knownuggetssdk.lms.views.customviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.quiz.AnswerState
import app.quiz.Coordinates
import app.quiz.QuizHotSpotTypeModel
import com.renrirel.knownuggetssdk.R
import kotlin.math.abs
import kotlin.math.hypot

class DottedPoints(context: Context, attr: AttributeSet?) : View(context, attr) {
    private val paint = Paint()
    /**
     * The placed markers, shared with the listener, which receives this same list.
     */
    var coordinateList = ArrayList<Coordinates>()
    /**
     * Option polygons in view pixel coordinates. Their count caps the number of markers.
     */
    var options = ArrayList<QuizHotSpotTypeModel>()
    /**
     * Only valid during onDraw, which assigns it before drawDots and drawOptionPaths use it.
     */
    lateinit var mCanvas: Canvas
    private var validate = false
    private var clickEnabled = false
    var circleDrawnListener: CircleListener? = null


    init {
        initPaint(context, null)
    }


    private fun distance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        return hypot(abs(y2 - y1), abs(x2 - x1))
    }

    /**
     * Builds a new 50 by 50 bitmap on each call. drawDots offsets it by 25 so that it is centred
     * on the marker.
     */
    private fun createDotBitmap(): Bitmap {
        val drawable = context.resources.getDrawable(R.drawable.lms_hotspot_dot)
        val bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, 50, 50)
        drawable.draw(canvas)
        return bitmap
    }

    private fun handleTap(
        x: Float, y: Float
    ) {
        val point = findNearbyPoint(x, y)
        // A returned x of 0 is read as no marker near the tap.
        if (point.x == 0f) {
            // For example, with three options the fourth tap outside existing markers adds nothing
            // and reports onCircleCancelled.
            if (coordinateList.size < options.size) {
                addPoint(x, y)
                // This is reported even when addPoint adds nothing, such as for a tap inside an
                // option that is already used.
                circleDrawnListener?.onCircleCompleted(coordinateList)
            } else {
                circleDrawnListener?.onCircleCancelled()
            }
        } else {
            removePoint(point)
        }
    }

    private fun initPaint(context: Context?, attr: AttributeSet?) {
        context?.let {
            paint.color = it.getColor(R.color.lms_hotspot_dot)
        }
        paint.strokeWidth = 8F
    }


    private fun isOptionUnused(id: Int) =
        coordinateList.filter { it.answerID != null && it.answerID == id }.isEmpty()

    // Ray casting: each polygon edge crossed to the right of the point flips the result.
    private fun isPointInPolygon(
        polygon: List<Coordinates>, x: Double, y: Double
    ): Boolean {
        var isInside = false
        // j starts at the last vertex, so the first edge checked is the closing edge from the last
        // vertex to the first.
        var j = polygon.size - 1

        for (i in polygon.indices) {
            // The edge must straddle the horizontal line at y. This also keeps the division below
            // from having a zero denominator.
            if (((polygon[i].y > y) != (polygon[j].y > y))) {
                // Flips when the edge crosses to the right of x. For the square
                // (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the edge at x=10
                // qualifies, so the result is inside.
                if (x < ((polygon[j].x - polygon[i].x) * (y - polygon[i].y) / (polygon[j].y - polygon[i].y) + polygon[i].x)) {
                    isInside = !isInside
                }
            }
            j = i
        }
        return isInside
    }

    /**
     * Returns the first marker in list order whose centre lies within 40 px of the tap, or
     * otherwise a sentinel at (0,0).
     */
    private fun findNearbyPoint(x: Float, y: Float): Coordinates {
        for (point in coordinateList) {
            if (distance(
                    x.toDouble(),
                    y.toDouble(),
                    point.x.toDouble(),
                    point.y.toDouble()
                ) < 40
            ) {
                return point
            }
        }
        return Coordinates(0f, 0f, AnswerState.NO_ANSWER, null)
    }

    private fun drawDots() {
        for (point in coordinateList) {
            mCanvas.drawBitmap(
                createDotBitmap(), point.x - 25, point.y - 25, paint
            )
        }
        // Reported on every draw, which includes each draw after a removal.
        circleDrawnListener?.onPointsChanged(coordinateList)
    }

    private fun addPoint(
        x: Float, y: Float
    ) {
        var optionId: Int? = null
        // When polygons overlap, the last matching option in list order wins.
        options.forEach { option ->
            if (isPointInPolygon(option.coordinates, x.toDouble(), y.toDouble())) {
                optionId = option.id
            }
        }
        // Inside an option that already has a marker, nothing is added. Outside all polygons, the
        // point is added as WRONG with no answer id.
        if (optionId != null && isOptionUnused(optionId!!)) {
            coordinateList.add(Coordinates(x, y, AnswerState.CORRECT, optionId))
        } else if (optionId == null) {
            coordinateList.add(Coordinates(x, y, AnswerState.WRONG, null))
        }
    }

    private fun drawOptionPaths(): Boolean {
        val fillPaint = Paint().apply {
            style = Paint.Style.FILL
            context?.let {
                color = it.getColor(R.color.lms_option_fill)
            }
        }

        val strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            pathEffect = DashPathEffect(floatArrayOf(15f, 10f), 0f)
            context?.let {
                color = it.getColor(R.color.lms_option_stroke)
            }
        }

        for (option in options) {
            val path = Path()
            for (index in option.coordinates.indices) {
                when {
                    index == 0 -> {
                        // A one-vertex polygon only moves the pen. For longer lists the last
                        // vertex adds a line back to the first, which closes the shape.
                        path.moveTo(option.coordinates[index].x, option.coordinates[index].y)
                    }

                    index == option.coordinates.size - 1 -> {
                        path.lineTo(option.coordinates[index].x, option.coordinates[index].y)
                        path.lineTo(option.coordinates[0].x, option.coordinates[0].y)
                    }

                    else -> {
                        path.lineTo(option.coordinates[index].x, option.coordinates[index].y)
                    }
                }
            }
            // Fill first, then a dashed outline of 15 px on and 10 px off drawn on top.
            mCanvas.drawPath(path, fillPaint)
            mCanvas.drawPath(path, strokePaint)
        }

        return true
    }

    fun removePoint(
        coordinates: Coordinates
    ) {
        // Removes the entry that findNearbyPoint returned. The redraw after the tap reports the
        // new list.
        coordinateList.remove(coordinates)
    }

    fun setValidate(validate: Boolean) {
        this.validate = validate
    }

    fun setClickEnabled(clickEnabled: Boolean) {
        this.clickEnabled = clickEnabled
    }

    interface CircleListener {
        fun onCircleCompleted(coordinates: List<Coordinates>)
        fun onCircleCancelled()
        fun onPointsChanged(points: List<Coordinates>)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        this.mCanvas = canvas
        drawDots()
        // Markers are drawn first, so in validate mode the option fills cover them.
        if (validate) drawOptionPaths()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only touch-down acts. Returning true keeps the view receiving the rest of each gesture.
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (!validate && clickEnabled) {
                handleTap(
                    event.x, event.y
                )
                invalidate()
            } else circleDrawnListener?.onCircleCompleted(coordinateList)
        }
        return true
    }
}

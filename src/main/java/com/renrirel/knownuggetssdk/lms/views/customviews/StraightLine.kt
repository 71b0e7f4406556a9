/*
 * Draws the lines of a drag-and-match quiz: one live line from startX/startY to endX/endY, plus a
 * line and two end circles for each coordinateList entry whose sourceValue is set. Touch events
 * and handleViewDrop move the ends of the live line and report to lineDrawnListener. onDraw stores
 * its canvas in mCanvas before drawCoordinates uses it, so drawCoordinates only works during a
 * draw. takeCoordinate unlinks an entry, and setValidate(true) stops all touch handling.
 */
package com.renrirel.knownuggetssdk.lms.views.customviews

import app.quiz.QuizDragNMatchModel
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.renrirel.knownuggetssdk.R

class StraightLine(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f
    var lineDrawnListener: LineDrawnListener? = null
    private var paint: Paint = Paint()
    /**
     * When true, onTouchEvent returns false at once, so no touch moves the live line; it is set
     * through setValidate.
     */
    private var validate = false
    /**
     * Holds the canvas of the latest onDraw; reading it before the first draw throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mCanvas: Canvas
    /**
     * An entry counts as a linked pair when its sourceValue is non-null; each such pair is drawn
     * and the whole list is reported on every draw.
     */
    var coordinateList: ArrayList<QuizDragNMatchModel> = arrayListOf()

    init {
        initPaint(context, null)
    }

    /**
     * attrs is not read; with a null context the paint keeps its default color, while the stroke
     * is always 10 px wide.
     */
    private fun initPaint(context: Context?, attrs: AttributeSet?) {
        context?.let {
            paint.color = it.getColor(R.color.lms_line_default)
        }
        paint.strokeWidth = 10f
    }

    interface LineDrawnListener {
        fun onLineDrawn(start: FloatArray, end: FloatArray, tag: String)

        /**
         * The returned value becomes the ACTION_DOWN result of onTouchEvent, with null counted as
         * true; returning false makes Android stop sending the rest of that gesture to this view.
         */
        fun onTouchDown(x: Float, y: Float): Boolean?

        fun onTouchReleased(x: Float, y: Float)

        fun onCoordinatesUpdated(coordinateList: List<QuizDragNMatchModel>)
    }

    /**
     * For a start point, true if any entry's sourceValue has this id; for an end point, true if
     * the first entry with this id already has a sourceValue.
     */
    private fun hasCoordinateWithTag(tag: String, isStartPoint: Boolean): Boolean {
        return if (isStartPoint) {
            coordinateList.filter { it.sourceValue?.id == tag }
                .isNotEmpty()
        } else {
            coordinateList.filter { it.id == tag }
                .firstOrNull()?.sourceValue != null
        }
    }

    /**
     * Returns the dropped view's x and y relative to this view, with y shifted down 12 px.
     */
    private fun getViewLocation(view: View): FloatArray {
        // With the dropped view at window (300, 500) and this view at (100, 200), the result is
        // (200, 312).
        val viewLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)

        val parentLocation = IntArray(2)
        this.getLocationInWindow(parentLocation)

        val left = (viewLocation[0] - parentLocation[0]).toFloat()
        val top = (viewLocation[1] + 12 - parentLocation[1]).toFloat()

        return floatArrayOf(left, top)
    }

    /**
     * Finds the first entry whose sourceValue id matches and returns a copy taken before that
     * sourceValue is cleared, then redraws so the pair's line goes away; gives null when nothing
     * matches.
     */
    fun takeCoordinate(id: String): QuizDragNMatchModel? {
        val response =
            coordinateList.firstOrNull { it.sourceValue?.id == id }
        val result = response?.copy()
        response?.sourceValue = null
        this.invalidate()
        return result
    }

    fun reset() {
        startX = 0f
        startY = 0f
        endX = 0f
        endY = 0f
        invalidate()
    }

    fun setEndPoint(x: Float?, y: Float?) {
        endX = x ?: 0f
        endY = y ?: 0f
        invalidate()
    }

    /**
     * A tag that is already linked clears the live line and returns false. Otherwise a start drop
     * only sets the start, and an end drop sets the end and reports the line using the start kept
     * from the earlier drop.
     */
    fun handleViewDrop(v: ImageView, isStartPoint: Boolean, tag: String): Boolean {
        val coordinates = getViewLocation(v)
        return if (hasCoordinateWithTag(tag, isStartPoint)) {
            reset()
            false
        } else {
            if (isStartPoint) {
                setStartPoint(coordinates[0], coordinates[1])
            } else {
                setEndPoint(coordinates[0], coordinates[1])
                lineDrawnListener?.onLineDrawn(floatArrayOf(startX, startY), floatArrayOf(endX, endY), tag)
            }
            true
        }
    }

    /**
     * Call only from onDraw, because it draws on mCanvas. Each line runs from the sourceValue's
     * coordinates to the entry's own, and a missing pair falls back to (0, 0).
     */
    fun drawCoordinates() {
        coordinateList.forEach {
            val coords = it
            it.sourceValue?.let { destValue ->
                val start = coords.coordinates ?: floatArrayOf(0f, 0f)
                val end = destValue.coordinates ?: floatArrayOf(0f, 0f)
                mCanvas.drawLine(end[0], end[1], start[0], start[1], paint)
                mCanvas.drawCircle(end[0], end[1], 18f, paint)
                mCanvas.drawCircle(start[0], start[1], 18f, paint)
            }
        }
        lineDrawnListener?.onCoordinatesUpdated(coordinateList)
    }

    fun setStartPoint(x: Float?, y: Float?) {
        startX = x ?: 0f
        startY = y ?: 0f
        invalidate()
    }

    /**
     * Only the paint changes here; the new color shows at the next draw.
     */
    fun resetPaintColor() {
        context?.let {
            paint.color = it.getColor(R.color.lms_line_secondary)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        this.mCanvas = canvas
        // The live line is drawn first, so the stored pairs are painted over it.
        canvas.drawLine(startX, startY, endX, endY, paint)
        drawCoordinates()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (validate) return false
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                endX = event.x
                endY = event.y
                invalidate()
                // Down puts both ends at the touch point, which gives a zero-length line; the
                // listener's answer decides whether the gesture goes on, and true is used when
                // there is no listener.
                lineDrawnListener?.onTouchDown(startX, startY) ?: true
            }

            MotionEvent.ACTION_MOVE -> {
                endX = event.x
                endY = event.y
                invalidate()
                true
            }

            MotionEvent.ACTION_UP -> {
                endX = event.x
                endY = event.y
                invalidate()
                // Only the end point is reported on release; the start is still held in
                // startX/startY.
                lineDrawnListener?.onTouchReleased(endX, endY)
                true
            }

            else -> true
        }
    }

    fun setValidate(validate: Boolean) {
        this.validate = validate
    }
}

/*
 * Draws a circular progress ring: a full background circle and an arc that starts at the top and
 * sweeps clockwise by progress × 360 degrees, so progress runs from 0 to 1. onSizeChanged computes
 * the centre, radius and arc bounds, and onDraw only reads them. The lmsLabel attribute only
 * chooses the ring colour: a non-empty label gives white, while a missing or empty one gives grey.
 * Setting progress redraws the view.
 */
package com.renrirel.knownuggetssdk.lms.views.customviews

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.renrirel.knownuggetssdk.R

class CircularProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * The styled attributes are read during construction, so the label must come from XML.
     */
    var ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.LmsCircularProgressBar, 0, 0)
    private val backgroundStrokeWidth = dpToPx(6F)
    private val progressStrokeWidth = dpToPx(6F)
    private var label: String? = ta.getString(R.styleable.LmsCircularProgressBar_lmsLabel)

    private val backgroundPaint = Paint().apply {
        if (label != null) {
            val v = label
            // For example, a label "A" gives a white ring, while "" or no attribute gives grey.
            color = if (v!!.length > 0) Color.parseColor("#ffffff") else Color.parseColor("#9d9fad")
        } else {
            color = Color.parseColor("#9d9fad")
        }
        style = Paint.Style.STROKE
        strokeWidth = backgroundStrokeWidth
        isAntiAlias = true
    }

    private val progressPaint = Paint().apply {
        color = resources.getColor(R.color.lms_progress)
        style = Paint.Style.STROKE
        strokeWidth = progressStrokeWidth
        isAntiAlias = true
    }

    private val arcBounds = RectF()
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private fun dpToPx(dip: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.displayMetrics)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint)
        // In Android's angle system 270 degrees is 12 o'clock, and a positive sweep runs
        // clockwise. Progress 0.5 draws the right half of the ring.
        canvas.drawArc(arcBounds, 270f, progress * 360, false, progressPaint)

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        centerX = w / 2f
        centerY = h / 2f
        // The radius comes from the width alone and is inset by one stroke width so the stroke
        // stays inside the view. For example, a width of 200 px at density 2 gives a 12 px stroke,
        // a centre of 100 and a radius of 88.
        radius = centerX - progressStrokeWidth
        arcBounds.set(
            centerX - radius, centerY - radius, centerX + radius, centerY + radius
        )
        super.onSizeChanged(w, h, oldw, oldh)
    }


}

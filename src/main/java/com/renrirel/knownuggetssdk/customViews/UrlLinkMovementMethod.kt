/*
 * Replaces a TextView's default link handling so that tapping a URL span reports the URL to a
 * registered listener instead of opening it. The object is a singleton, so one listener is shared
 * by every TextView that uses it, and each setOnUrlClickListener call replaces the previous one.
 * With a null listener, taps on URL spans are still consumed but no callback is made.
 */
package com.renrirel.knownuggetssdk.customViews

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

object UrlLinkMovementMethod : LinkMovementMethod() {
    private var clickListener: OnUrlClickListener? = null

    interface OnUrlClickListener {
        fun onUrlClicked(url: String)
    }

    fun setOnUrlClickListener(listener: OnUrlClickListener?) {
        clickListener = listener
    }

    // Hands a tapped URL span to the listener instead of opening it
    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_UP) {
            var x = event.x
            var y = event.y
            // Converts the touch point from view coordinates to text-layout coordinates by
            // removing padding and adding scroll, so it can be mapped to a line and a character
            // offset.
            x = (x - (widget?.totalPaddingLeft ?: 0))
            y = (y - (widget?.totalPaddingTop ?: 0))
            x = (x + (widget?.scrollX ?: 0))
            y = (y + (widget?.scrollY ?: 0))
            val layout = widget?.layout ?: null
            val line = layout?.getLineForVertical(y.toInt()) ?: 0
            val off = layout?.getOffsetForHorizontal(line, x)
            val link = buffer!!.getSpans(off!!, off, URLSpan::class.java)

            // Only the first span at that offset is reported. Touches that hit no URL fall through
            // to LinkMovementMethod's normal handling.
            if (link.isNotEmpty()) {
                clickListener?.onUrlClicked(link[0].url)
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}

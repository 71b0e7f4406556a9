/*
 * Drives swipe-to-reply on chat rows through an ItemTouchHelper: rows can only be dragged right,
 * and while dragging, a reply icon behind the row grows in and fades out with the drag.
 * getMovementFlags must run first, because it caches the row view and the two drawables that
 * onChildDraw and drawReplyIcon read. Each swipe frame attaches a touch listener to the
 * RecyclerView. If the finger is lifted past 100dp, that listener asks SwipeControllerActions to
 * show the reply UI, and convertToAbsoluteDirection then cancels the swipe so the row springs
 * back. Fields such as replyProgress, hapticFired and previousDx carry state between frames.
 */
package app.swipe

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds

import chat.adapter.ChatMessagesAdapter
import chat.adapter.MessageAdapter

import kotlin.math.abs
import kotlin.math.min

class ReplySwipeCallback(
    private val context: Context,
    private val swipeControllerActions: SwipeControllerActions
) : ItemTouchHelper.Callback() {
    /**
     * Last dX the row was allowed to follow; a smaller new dX means the finger moved back left.
     */
    private var previousDx = 0F
    private var currentViewHolder: RecyclerView.ViewHolder? = null
    private lateinit var mView: View
    private lateinit var imageDrawable: Drawable
    private lateinit var shareRound: Drawable
    /**
     * Icon animation progress from 0 to 1, advanced by frame time in drawReplyIcon.
     */
    private var replyProgress: Float = 0F
    private var lastFrameTime: Long = 0
    private var touchReleased: Boolean = false
    private var hapticFired: Boolean = false
    private var canVibrate: Boolean = false

    /**
     * Screen density for dp conversion; 1 means not yet loaded, so toPx tries to load it again on
     * every call while it stays 1.
     */
    private var density = 1f

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Deleted messages cannot be swiped to reply
        if (recyclerView.adapter is ChatMessagesAdapter && (recyclerView.adapter as ChatMessagesAdapter).getMessageOrEmpty(
                viewHolder.adapterPosition
            )?.isDeleted!!
        ) {
            return ItemTouchHelper.Callback.makeMovementFlags(0, 0)
        }
        if (recyclerView.adapter is MessageAdapter && (recyclerView.adapter as MessageAdapter).getMessageOrEmpty(
                viewHolder.adapterPosition
            )?.isDeleted!!
        ) {
            return ItemTouchHelper.Callback.makeMovementFlags(0, 0)
        }
        // Cached for the drawing code; mView is lateinit, so drawing before any call here would
        // throw.
        mView = viewHolder.itemView
        imageDrawable = context.getDrawable(DrawableIds.replyIcon)!!
        shareRound = context.getDrawable(DrawableIds.replyIconBackground)!!
        // Only rightward swipes are allowed, and dragging to reorder is off.
        return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.RIGHT)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Set again on every swipe frame, replacing the previous listener with one bound to
            // this view holder.
            attachTouchListener(recyclerView, viewHolder)
        }
        // The row stops following the finger past 130dp, but may still move back
        if (mView.translationX < dp(130) || dX < previousDx) {
            super.onChildDraw(
                c,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
            previousDx = dX
            // Set only while the row follows the finger, which enables the single haptic tick in
            // drawReplyIcon.
            canVibrate = true
        }
        currentViewHolder = viewHolder
        drawReplyIcon(c)
    }


    /**
     * Converts through toPx, e.g. dp(130) at density 2.75 gives ceil(357.5) = 358 px.
     */
    private fun dp(i: Int): Int {
        return toPx(i.toFloat(), context)
    }

    private fun attachTouchListener(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        recyclerView.setOnTouchListener { view: android.view.View, motionEvent: MotionEvent ->
            touchReleased =
                motionEvent.action == MotionEvent.ACTION_CANCEL || motionEvent.action == MotionEvent.ACTION_UP
            if (touchReleased) {
                // A release at 100dp or more of drag counts as a reply; shorter swipes only spring
                // back.
                if (abs(mView.translationX) >= dp(100)) {
                    swipeControllerActions.showReplyUI(viewHolder.adapterPosition)
                }
            }
            // Returning false leaves the event for the RecyclerView and ItemTouchHelper to handle.
            false
        }
    }


    fun toPx(dp: Float, context: Context): Int {
        if (density == 1f) {
            loadDensity(context)
        }
        if (dp == 0f) {
            return 0
        }
        // Rounds up, so any positive dp gives at least one pixel.
        return Math.ceil((density * dp).toDouble()).toInt()
    }

    private fun drawReplyIcon(canvas: Canvas) {
        currentViewHolder ?: return
        val translationX = mView.translationX
        var newTime = System.currentTimeMillis()
        // Capped at 17 ms, so a long pause between frames, or the first frame when lastFrameTime
        // is 0, moves the animation by at most one frame's step.
        val dt: Long = Math.min(17, newTime - lastFrameTime)
        lastFrameTime = newTime
        val showing = translationX >= dp(30)
        if (showing) {
            if (replyProgress < 1) {
                // At the 17 ms cap, progress rises about 0.094 per frame and reaches 1 after 11
                // frames, about 187 ms.
                replyProgress += dt / 180.0f
                if (replyProgress > 1) {
                    replyProgress = 1f
                } else {
                    // Requests another frame while the animation is still running.
                    mView.invalidate()
                }
            }
        } else if (translationX <= 0) {
            // The row is back at rest, so the state resets and the next swipe animates and
            // vibrates again.
            replyProgress = 0f
            canVibrate = false
            hapticFired = false
        } else {
            if (replyProgress > 0) {
                replyProgress -= dt / 180.0f
                // Snaps to 0 below 0.1 instead of fading through the last few steps.
                if (replyProgress < 0.1f) {
                    replyProgress = 0f
                } else {
                    mView.invalidate()
                }
            }
        }
        val alpha: Int
        val scale: Float
        if (showing) {
            // Grows to 1.2x, then settles back to 1x
            if (replyProgress <= 0.8f) {
                // e.g. progress 0.4 gives scale 0.6, and 0.8 gives 1.2; 1.0 then gives 1.0 through
                // the branch below.
                scale = 1.2f * (replyProgress / 0.8f)
            } else {
                scale = 1.2f - 0.2f * ((replyProgress - 0.8f) / 0.2f)
            }
            // Alpha is full from progress 0.8 onward; e.g. 0.4 gives 127.
            alpha = min(255.0f, 255 * (replyProgress / 0.8f)).toInt()
        } else {
            // While hiding, size and opacity shrink in step with progress.
            scale = replyProgress
            alpha = min(255.0f, 255 * replyProgress).toInt()
        }
        shareRound.alpha = alpha
        imageDrawable.alpha = alpha
        // Ticks once per swipe, when the drag first reaches 100dp, the same distance that triggers
        // the reply on release.
        if (canVibrate && !hapticFired) {
            if (mView.translationX >= dp(100)) {
                mView.performHapticFeedback(
                    HapticFeedbackConstants.KEYBOARD_TAP,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                )
                hapticFired = true
            }
        }
        val x: Int
        // The icon's centre sits halfway into the gap left by the row, capped at 65dp.
        if (mView.translationX > dp(130)) {
            x = dp(130) / 2
        } else {
            x = (mView.translationX / 2).toInt()
        }
        val top = mView.top
        // Vertically centred on the row.
        val y = (top + mView.measuredHeight / 2).toFloat()
        shareRound.colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(context, ColorIds.replyIconTint),
            PorterDuff.Mode.MULTIPLY
        )
        // The background circle is 36dp across at scale 1.
        shareRound.setBounds(
            (x - dp(18) * scale).toInt(),
            (y - dp(18) * scale).toInt(),
            (x + dp(18) * scale).toInt(),
            (y + dp(18) * scale).toInt()
        )
        shareRound.draw(canvas)
        // The icon is 24dp wide and 21dp tall, sitting half a dp above the row's centre.
        imageDrawable.setBounds(
            (x - dp(12) * scale).toInt(),
            (y - dp(11) * scale).toInt(),
            (x + dp(12) * scale).toInt(),
            (y + dp(10) * scale).toInt()
        )
        imageDrawable.draw(canvas)
        // Restores full opacity after drawing so the drawables do not keep this frame's faded
        // alpha.
        shareRound.alpha = 255
        imageDrawable.alpha = 255
    }

    private fun loadDensity(context: Context) {
        try {
            density = context.getResources().getDisplayMetrics().density
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // After the finger is lifted the swipe is never completed, so the row springs back
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        if (touchReleased) {
            // Cleared so that only this release is consumed; later gestures get the normal swipe
            // directions.
            touchReleased = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }
}

/*
 * Holds a feed's item list, its RecyclerView and main-thread handlers, and declares the completion
 * callback that VideoPlayerController fires when a video ends, fails or auto-advances.
 */
package app.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView

@Suppress("unused")
class FeedState(
    private val feedList: List<*>,
    private val recyclerView: RecyclerView,
    private val context: Context
) {
    private var currentPosition = -1

    interface VideoCompletionListener {
        fun onVideoCompleted()
    }

    private var uiHandler: Handler = Handler(Looper.getMainLooper())
    private var delayHandler: Handler = Handler(Looper.getMainLooper())
}

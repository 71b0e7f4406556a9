/*
 * Plays a story feed list hands-free: each item either plays its video until completion (when its
 * thumbnail map has a "videoUrl" key) or waits 5 seconds, then smooth-scrolls to the next item,
 * wrapping to item 0 after the last. handleIfPositionIsVideo starts the cycle after 1 second,
 * which installs scroll and touch listeners and plays item 0. Main-looper handlers carry all
 * timing, and one shared player is released and re-attached per item. onPause cancels pending work
 * and releases the player, and onResume replays currentPosition.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import app.video.FeedState
import app.video.VideoPlayerController
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.transition.Fade
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ui.PlayerView
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesUserFeed
import com.renrirel.knownuggetssdk.modelClasses.stories.StoryNugget

import kotlin.jvm.internal.Ref

/**
 * Helper class for managing auto-scrolling behavior in a RecyclerView containing story feeds.
 * Automatically scrolls to the next item after a delay if it's not a video item,
 * or waits for video completion if it's a video item.
 *
 * @param feedList Data set for the recycler view items
 * @param recyclerView RecyclerView instance to manage
 * @param context Context for player initialization
 */
class StoriesAutoScrollRecyclerViewHelper(
    private val feedList: List<StoriesUserFeed>,
    private val recyclerView: RecyclerView,
    val context: Context,
) {
    /**
     * Becomes true once playItem runs on a non-empty list; while false, handleIfPositionIsVideo
     * keeps scheduling the delayed start.
     */
    private var started = false
    private val videoCheckHandler: Handler
    private var videoCheckRunnable: Runnable? = null
    /**
     * Carries the 5-second advance, the 200 ms view retries and the 300 ms wrap-around replay, so
     * removeCallbacksAndMessages(null) on it cancels all three.
     */
    private val autoScrollHandler: Handler
    private var autoScrollRunnable: Runnable? = null
    private val player: VideoPlayerController
    /**
     * Once scrollToVisibleItem sets this, later idle states from automatic scrolls skip the snap
     * until a touch clears it.
     */
    var lockScrollCallback = false
    /**
     * -1 means nothing has played yet, so onResume has nothing to replay.
     */
    private var currentPosition: Int = -1
    /**
     * Counts 200 ms lookups for the item's PlayerView; hasVideoAt resets it for each new item.
     */
    var viewRetryCount = 0

    init {
        videoCheckHandler = Handler(Looper.getMainLooper())
        autoScrollHandler = Handler(Looper.getMainLooper())
        player = VideoPlayerController(null, "", context, true)
    }

    /**
     * Picks the item to play after a user scroll: first fully visible item, else first partly
     * visible one.
     */
    private fun scrollToVisibleItem() {
        var startPosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        if(startPosition < 0)
            startPosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // With 10 items, first fully visible 8 and last fully visible 9, this plays item 9 instead
        // of 8.
        if (startPosition == feedList.size - 2) {
            val last = (recyclerView.layoutManager as LinearLayoutManager)
                .findLastCompletelyVisibleItemPosition()
            if (last == feedList.size - 1) startPosition = last
        }
        lockScrollCallback = true
        scrollToPosition(startPosition)
    }

    /**
     * The item's view may not be laid out yet, so each attempt waits 200 ms; the ObjectRef lets
     * the delayed lambda hold the lookup result.
     */
    private fun retryVideoLoad(position: Int) {
        val playerView: Ref.ObjectRef<PlayerView?> = Ref.ObjectRef()
        autoScrollHandler.postDelayed({
            (recyclerView.layoutManager as LinearLayoutManager).apply {
                playerView.element = findViewByPosition(position)?.findViewById(ResourceIds.playerView)
            }
            // Count 4 with no view retries once more; at count 5 it gives up and falls back to the
            // 5-second timer.
            if (playerView.element == null && viewRetryCount<5) {
                viewRetryCount++
                retryVideoLoad(position)
            } else if (playerView.element == null) {
                scheduleAutoScroll(position)
            }

            val element = playerView.element
            // Releases the previous video, then binds the URL and view before preparing and
            // hooking completion.
            if (element != null) {
                (feedList[position].nuggetData)?.thumbnail?.get("videoUrl")?.let {
                    resetPlayer()
                    player.setMediaUrl(it)
                    player.setPlayerView(element)
                    setupVideoCompletion(position)
                }
            }
        }, 200)
    }

    /**
     * The delayed transition turns the GONE change into a 500 ms fade.
     */
    private fun fadeOutView(view: View) {
        val fade = Fade().apply {
            duration = 500
            addTarget(view)
        }
        TransitionManager.beginDelayedTransition(recyclerView, fade)
        view.visibility = View.GONE
    }

    /**
     * Called before each new video, after user scrolls and on pause.
     */
    private fun resetPlayer() {
        player.getPlayerView()?.let { fadeOutView(it) }
        player.release()
    }

    /**
     * Starts the video load as a side effect when it returns true; false for an out-of-range
     * position, missing thumbnail or missing key.
     */
    private fun hasVideoAt(position: Int): Boolean {
        if (feedList.isNotEmpty() && feedList.size > position) {
            (feedList[position].nuggetData)?.thumbnail?.let {
                if (it.containsKey("videoUrl")) {
                    viewRetryCount = 0
                    retryVideoLoad(position)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Called from startFirstItem, each call adds a new scroll listener.
     */
    private fun setupListeners() {
        with(recyclerView) {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Idle after a user scroll: cancels the pending advance and retries, stops the
                    // video and snaps to the visible item.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !lockScrollCallback) {
                        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
                        autoScrollHandler.removeCallbacksAndMessages(null)
                        resetPlayer()
                        scrollToVisibleItem()
                    }
                }
            })

            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // Returning false leaves the event to the RecyclerView; only the lock is
                    // cleared.
                    lockScrollCallback = false
                    return false
                }
            })
        }
    }


    private fun setupVideoCompletion(position: Int) {
        player.prepare()
        player.setCompletionListener(object : FeedState.VideoCompletionListener {
            // Cancels the 5-second timer so completion alone advances; scrollToPosition handles
            // wrapping past the end.
            override fun onVideoCompleted() {
                resetPlayer()
                autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
                scrollToPosition(position + 1)
            }
        })
    }

    private fun scrollToPosition(position: Int) {
        if (feedList.size > position) {
            recyclerView.smoothScrollToPosition(position)
            playItem(position)
        } else {
            recyclerView.smoothScrollToPosition(0)
            currentPosition = 0
            autoScrollHandler.postDelayed({ playItem(0) }, 300)
        }
    }

    /**
     * Video items go through the retry chain; others get the 5-second advance.
     */
    private fun playItem(position: Int) {
        currentPosition = position
        if (!hasVideoAt(position)) {
            scheduleAutoScroll(position)
        }
        if (feedList.isNotEmpty()) started = true
    }

    private fun scheduleAutoScroll(position: Int) {
        // Replaces any pending advance, so at most one runnable from this field is queued.
        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
        autoScrollRunnable = Runnable { scrollToPosition(position + 1) }
        autoScrollHandler.postDelayed(autoScrollRunnable!!, 5000)
    }

    /**
     * Repeated calls within the first second push the start back; after started it does nothing.
     */
    fun handleIfPositionIsVideo() {
        if (!started) {
            videoCheckRunnable?.let { videoCheckHandler.removeCallbacks(it) }
            videoCheckRunnable = Runnable { startFirstItem() }
            videoCheckHandler.postDelayed(videoCheckRunnable!!, 1000)
        }
    }

    private fun startFirstItem() {
        setupListeners()
        playItem(0)
    }

    /**
     * currentPosition is kept so onResume can replay that item.
     */
    fun onPause() {
        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
        autoScrollHandler.removeCallbacksAndMessages(null)
        videoCheckRunnable?.let { videoCheckHandler.removeCallbacks(it) }
        resetPlayer()
    }

    /**
     * Replays from the item's start: videos reload and the 5-second timer restarts.
     */
    fun onResume() {
        if (!started && videoCheckRunnable != null)
            handleIfPositionIsVideo()

        if (currentPosition != -1)
            playItem(currentPosition)
    }
}

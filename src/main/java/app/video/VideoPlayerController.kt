/*
 * Drives one ExoPlayer instance for a single media URL. prepare() warms the shared "BitesCache",
 * builds the player on a cache-backed data source and registers this object as its listener. When
 * the player first turns ready, onPlayerReady runs one of three modes: auto-advance (muted
 * playback, completion after 7 s), looping, or manual. Manual mode marks the video ready, reports
 * duration and size, and polls once a second for the consumption threshold. resume() and
 * stopPlayback() toggle isVideoReady, and release() tears the player down and silences the
 * completion callback.
 */
package app.video

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.renrirel.knownuggetssdk.utils.VideoCacheManager

@Suppress("unused")
class VideoPlayerController(
    private var playerView: PlayerView?, private var mediaUrl: String,
    private val context: Context, private val autoAdvance: Boolean
) : Player.Listener {
    private var videoCompletionListener: FeedState.VideoCompletionListener? = null
    private var videoPlaybackListener: VideoPlaybackListener? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Makes onPlayerReady run once per ready transition; it is cleared after use and set again by
     * setNeedsStart or by prepare in auto-advance mode.
     */
    private var needsStart = true
    private var loopEnabled = false
    /**
     * Set true in manual mode once prepared, and by stopPlayback. resume() acts only while it is
     * true and then clears it, so a second resume without a stop returns null.
     */
    private var isVideoReady = false
    /**
     * Threshold in whole seconds. Because the check is current/1000 > sec, a value of 5 fires at
     * 6000 ms of position or later, seen on the next one-second poll.
     */
    private var consumptionTimeSec: Long = 0
    private val autoAdvanceHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as a field so release() can remove this exact pending callback.
     */
    private val autoAdvanceRunnable = Runnable { onAutoAdvance() }

    interface VideoPlaybackListener {
        fun onVideoReadyToPlay(dur: Long, height: Int?, width: Int?)
        fun onVideoConsumptionTimeReached(sec: Long)
    }

    fun setPlayerView(playerView: PlayerView?) {
        this.playerView = playerView
    }

    fun getPlayerView(): PlayerView? {
        return playerView
    }

    fun setMediaUrl(mediaUrl: String) {
        this.mediaUrl = mediaUrl
    }

    fun setNeedsStart(needsStart: Boolean) {
        this.needsStart = needsStart
    }

    fun setLooping(looping: Boolean) {
        loopEnabled = looping
    }

    val isReady: Boolean
        get() = isVideoReady

    /**
     * Nulling the completion listener means later ended or error callbacks, or a pending progress
     * check, notify no one. A second call only repeats the cleanup on a null player.
     */
    fun release() {
        autoAdvanceHandler.removeCallbacks(autoAdvanceRunnable)
        this.videoCompletionListener = null
        if (player != null) {
            player!!.release()
        }
        player = null
    }

    fun setCompletionListener(listener: FeedState.VideoCompletionListener?) {
        this.videoCompletionListener = listener
    }

    /**
     * Has no effect before prepare() creates the player, and auto-advance mode forces volume to 0
     * when playback starts.
     */
    fun setMuted(muted: Boolean) {
        if (muted) {
            if (player != null) {
                player!!.volume = 0f
            }
        } else {
            if (player != null) {
                player!!.volume = 1f
            }
        }
    }


    /**
     * Returns the duration in milliseconds when playback was started, or null when the video is
     * not marked ready or no player exists.
     */
    fun resume(): Long? {
        if (isVideoReady) {
            if (player != null) {
                player!!.playWhenReady = true
                isVideoReady = false
                return player!!
                    .getDuration()
            }
        }
        return null
    }

    /**
     * Marks the video ready again so the next resume() restarts playback; with resetPosition it
     * also rewinds to the start.
     */
    fun stopPlayback(resetPosition: Boolean) {
        if (player != null) {
            player!!.playWhenReady = false
        }
        if (resetPosition) {
            if (player != null) {
                player!!.seekTo(0)
            }
        }
        isVideoReady = true
    }


    fun setConsumptionTimeSec(sec: Long) {
        consumptionTimeSec = sec
    }

    /**
     * Builds a new player each call. The view stays visible but fully transparent until
     * onPlayerReady sets alpha to 1.
     */
    fun prepare(listener: VideoPlaybackListener? = null) {
        clearCache()
        this.videoPlaybackListener = listener
        if (playerView != null) {
            playerView!!.visibility =
                View.VISIBLE
        }
        if (playerView != null) {
            playerView!!.alpha =
                0f
        }

        player = SimpleExoPlayer.Builder(context).build()

        if (playerView != null) {
            playerView!!.player =
                player
        }

        val defaultDataSourceFactory: com.google.android.exoplayer2.upstream.DataSource.Factory
        if (mediaUrl.startsWith("content://")) {
            defaultDataSourceFactory = DefaultDataSourceFactory(context)
        } else {
            defaultDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent(
                    Util.getUserAgent(
                        context,
                        "KnowNuggetsSDK"
                    )
                )
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(10000)
                .setAllowCrossProtocolRedirects(true)
        }

        // Reads go through the "BitesCache" cache first, falling back to the upstream factory.
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache error makes the rest of the request bypass the
        // cache.
        val cacheDataSourceFactory: com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory =
            com.google.android.exoplayer2.upstream.cache.CacheDataSource.Factory()
                .setCache(VideoCacheManager.getSimpleCache(context, "BitesCache"))
                .setUpstreamDataSourceFactory(defaultDataSourceFactory)
                .setFlags(com.google.android.exoplayer2.upstream.cache.CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        val mediaItem: MediaItem = MediaItem.fromUri(Uri.parse(mediaUrl))
        val mediaSource =
            ProgressiveMediaSource.Factory(cacheDataSourceFactory).createMediaSource(mediaItem)

        if (player != null) {
            player!!.setMediaSource(mediaSource)
        }
        if (player != null) {
            player!!.prepare()
        }
        if (player != null) {
            player!!.addListener(this)
        }
        // In auto-advance mode every prepare re-arms needsStart, so each new player reaches
        // onPlayerReady.
        if (autoAdvance) {
            needsStart = true
        }
    }

    /**
     * Prefetches this URL into the same "BitesCache" cache the cache data source reads from.
     */
    private fun clearCache() {
        VideoCacheManager.prefetchVideo(mediaUrl, context, "BitesCache")
    }

    /**
     * In auto-advance mode an error counts as completion so the feed moves on; in every mode the
     * player is then released.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        if (autoAdvance) {
            if (videoCompletionListener != null) {
                videoCompletionListener!!.onVideoCompleted()
            }
        }
        release()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // 3 is the ready state, 4 the ended state
        when (playbackState) {
            3 -> {
                if (player != null) {
                    if (player!!.videoFormat != null) {
                        val format = player!!.videoFormat!!
                        var w = format.width
                        val deg: Int = format.rotationDegrees

                        // Dimensions are read for rotated video but not applied anywhere
                        if (deg == 90 || deg == 270) {
                            val h = player!!.videoFormat!!.height
                            w = player!!.videoFormat!!.width
                        }
                    }
                }

                if (needsStart) {
                    onPlayerReady()
                    needsStart = false
                }
            }

            // The listener is cleared after notifying, so it fires at most once per listener. With
            // REPEAT_MODE_ONE the player loops instead of reaching the ended state.
            4 -> {
                if (videoCompletionListener != null) {
                    videoCompletionListener!!.onVideoCompleted()
                }
                videoCompletionListener = null
            }
            else -> {}
        }
    }

    /**
     * In auto-advance mode, completion is scheduled 7000 ms after ready regardless of video
     * length. A shorter video ends first, and the ended state notifies and clears the listener.
     * The timer then finds no listener and only releases the player.
     */
    private fun onPlayerReady() {
        if (autoAdvance) {
            autoAdvanceHandler.postDelayed(autoAdvanceRunnable, 7000)
            if (player != null) {
                player!!.volume = 0f
            }
            if (player != null) {
                player!!.playWhenReady = true
            }
        } else if (loopEnabled) {
            if (player != null) {
                player!!.repeatMode = Player.REPEAT_MODE_ONE
                player!!.playWhenReady = true
            }
        } else {
            isVideoReady = true
            if (player != null) {
                if (videoPlaybackListener != null) {
                    videoPlaybackListener!!.onVideoReadyToPlay(
                        player!!.getDuration(),
                        if (player!!.videoFormat != null) player!!.videoFormat!!.height
                        else null,
                        if (player!!.videoFormat != null) player!!.videoFormat!!.width
                        else null
                    )
                }
            }
            scheduleProgressCheck()
        }

        // Integer division by 100 compares position and duration in 100 ms buckets. With position
        // 9950 and duration 9990, both give 99, so a player sitting at its end is rewound to 0.
        if ((if (player != null) {
                player!!.currentPosition
            } else {
                null
            })!! / 100 == (if (player != null) player!!.getDuration() else null)!! / 100) {
            if (player != null) {
                player!!.seekTo(0)
            }
        }

        if (playerView != null) {
            playerView!!.alpha =
                1f
        }
    }

    /**
     * Runs on the main looper 7 s after an auto-advance start unless release() removed it first.
     */
    private fun onAutoAdvance() {
        if (videoCompletionListener != null) {
            videoCompletionListener!!.onVideoCompleted()
        }
        release()
    }

    /**
     * Each check schedules the next on a fresh main-thread handler, forming a one-second chain.
     */
    private fun scheduleProgressCheck() {
        Handler(Looper.getMainLooper()).postDelayed({ checkConsumption() }, 1000)
    }

    /**
     * The chain stops once the player is released or the threshold is passed. The listener is told
     * the position in whole seconds once, with no further polling after that.
     */
    private fun checkConsumption() {
        if (player == null) return
        val current = player!!.currentPosition
        if (current / 1000 > consumptionTimeSec) {
            if (videoPlaybackListener != null) {
                videoPlaybackListener!!.onVideoConsumptionTimeReached(player!!.currentPosition / 1000)
            }
        } else {
            scheduleProgressCheck()
        }
    }
}

/*
 * onCreate marks the screen active and takes the Feed from the intent. It finishes at once if the
 * extra is missing or is not a Feed. Otherwise it builds a SocialFeedDetailsView, sets the video
 * position, binds the feed and focuses the comment input when asked. The listener it installs is
 * empty, so item clicks, long clicks and the more button do nothing on this screen.
 */
package com.renrirel.knownuggetssdk.socialfeed.views

import adapters2.FeedAdapter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.views.stories.views.SocialFeedDetailsView

/**
 * The social feed's detail screen: one feed entry (extra "feed") in a SocialFeedDetailsView, with
 * the comment input focused when it was opened from the comment button ("fromComment") and the
 * video position it was expanded from ("fromVideo"). The feed list reads [isActive] on resume to
 * refresh the entries the detail may have changed.
 */
class SocialFeedDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the feed extra is checked, so it becomes true even when the screen finishes
        // at once for a missing feed.
        isActive = true
        val feed = intent.getSerializableExtra("feed") as? Feed ?: return finish()
        val view = SocialFeedDetailsView(this)
        view.listener = object : FeedAdapter.FeedItemListener {
            override fun onFeedItemClicked(feed: Feed?, position: Int) {}
            override fun onLongClicked(feed: Feed?, position: Int) {}
            override fun onMoreButtonClicked(feed: Feed?, position: Int) {}
        }
        // -1 when the extra is absent, which is the value the view receives when the screen was
        // not opened from a video.
        view.fromVideoExpand = intent.getLongExtra("fromVideo", -1)
        setContentView(view)
        view.bind(feed, true)
        if (intent.getBooleanExtra("fromComment", false)) {
            view.focusOnComment()
        }
    }

    companion object {
        var isActive: Boolean = false
        private var feedChanged: Boolean = false

        fun setFeedChanged(changed: Boolean) {
            feedChanged = changed
        }
    }
}

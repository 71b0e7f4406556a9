/*
 * Shows one story's cards and turns card events into story events for the activity. After
 * setStoryFeedDataAndListener, onViewCreated shows the feed's nugget at once if it already has
 * cards. Otherwise it shows a spinner and fetches the nugget through StoryDataHolder. Each card
 * calls onNextCard, onPreviousCard or onCloseStories. Moving past either end of the pager is
 * passed up as onStoryCompleted or onPreviousStory, and a failed or empty fetch also completes the
 * story.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesUserFeed
import com.renrirel.knownuggetssdk.modelClasses.stories.StoryNugget
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder

import app.analytics.StoryAnalytics

/**
 * One story of the player: its cards in a ViewPager2 moved by the cards' taps and timers. A story
 * whose nugget has not been fetched yet (a story opened by its id) is fetched first.
 */
class StoriesFragment : Fragment(), StoriesCardFragment.StoriesCardCallbacks {

    /** Told by a story when the player should leave it. */
    interface StoriesListener {
        fun onStoryCompleted()
        fun onPreviousStory()
        fun onCloseStories()
    }

    private var storiesUserFeed: StoriesUserFeed? = null
    private var storiesListener: StoriesListener? = null
    private var pager: ViewPager2? = null
    private var loading: ProgressBar? = null
    private var titleText: TextView? = null
    private var counterText: TextView? = null

    fun setStoryFeedDataAndListener(
        storiesUserFeed: StoriesUserFeed,
        storiesListener: StoriesFragment.StoriesListener
    ): StoriesFragment {
        this.storiesUserFeed = storiesUserFeed
        this.storiesListener = storiesListener
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_stories, container, false)
        pager = view.findViewById(R.id.stories_cards_pager)
        loading = view.findViewById(R.id.stories_loading)
        titleText = view.findViewById(R.id.stories_title)
        counterText = view.findViewById(R.id.stories_counter)
        view.findViewById<View>(R.id.stories_close).setOnClickListener { onCloseStories() }
        // Cards are moved by taps and timers, not by swipes.
        pager?.isUserInputEnabled = false
        // The counter follows every page change, whether it comes from a tap or a timer.
        pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                showCounter(position)
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val feed = storiesUserFeed
        if (feed == null) {
            // Recreated by the system without its story: nothing to show.
            storiesListener?.onStoryCompleted()
            return
        }
        val nugget = feed.nuggetData
        if (nugget != null && !nugget.storiesCardList.isNullOrEmpty()) {
            showCards(nugget)
            return
        }
        loading?.visibility = View.VISIBLE
        // The application context is passed because the reply may arrive after this fragment's
        // activity has gone.
        StoryDataHolder.fetchStoryNugget(
            requireContext().applicationContext,
            feed.key,
            object : StoryDataHolder.StoryNuggetListener {
                override fun onFeedSuccess(storyNugget: StoryNugget?) {
                    // The reply is moved to the UI thread and dropped when the fragment no longer
                    // has a view.
                    activity?.runOnUiThread {
                        if (this@StoriesFragment.view != null && storyNugget != null) showCards(storyNugget)
                    }
                }

                override fun onFeedFailed() {
                    activity?.runOnUiThread {
                        loading?.visibility = View.GONE
                        // A failed fetch skips the story, so the player goes on instead of waiting
                        // on a spinner.
                        if (this@StoriesFragment.view != null) storiesListener?.onStoryCompleted()
                    }
                }
            })
    }

    private fun showCards(storyNugget: StoryNugget) {
        val cards = storyNugget.storiesCardList.orEmpty()
        loading?.visibility = View.GONE
        titleText?.text = storyNugget.name
        if (cards.isEmpty()) {
            // A nugget without cards is skipped the same way; the spinner has already been hidden.
            storiesListener?.onStoryCompleted()
            return
        }
        StoryAnalytics.logStart(requireContext(), storyNugget)
        // The adapter is only set here, so the pager stays empty while a fetch runs.
        pager?.adapter = StoriesCardViewPageAdapter(this, cards, this, storiesUserFeed?.key)
        // Opens at the first card not yet seen; a story seen to its end starts again.
        val start = if (storyNugget.consumedCard in cards.indices) storyNugget.consumedCard else 0
        // Example: consumedCard 2 with 5 cards opens at the third card; consumedCard 5, outside
        // indices 0 to 4, opens at the first.
        pager?.setCurrentItem(start, false)
        showCounter(start)
    }

    private fun showCounter(position: Int) {
        val count = pager?.adapter?.itemCount ?: 0
        // Example: position 0 with 4 cards formats the counter with 1 and 4.
        counterText?.text = getString(R.string.stories_card_counter, position + 1, count)
    }

    override fun onNextCard() {
        val pager = pager ?: return
        val count = pager.adapter?.itemCount ?: 0
        // Example: with 3 cards on index 1, the pager moves to index 2; on index 2, the story is
        // done.
        if (pager.currentItem + 1 < count) {
            pager.currentItem = pager.currentItem + 1
            return
        }
        val feed = storiesUserFeed
        // The consumed event is logged only for a feed not already marked as consumed.
        if (feed != null && !feed.nuggetConsumed) {
            StoryAnalytics.logConsumed(requireContext(), feed)
        }
        storiesListener?.onStoryCompleted()
    }

    override fun onPreviousCard() {
        val pager = pager ?: return
        if (pager.currentItem > 0) {
            pager.currentItem = pager.currentItem - 1
        } else {
            // Back from the first card leaves the story, and StoriesActivity ignores this at the
            // first story.
            storiesListener?.onPreviousStory()
        }
    }

    override fun onCloseStories() {
        storiesListener?.onCloseStories()
    }
}

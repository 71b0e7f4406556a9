/*
 * Hosts the stories pager. startStoriesActivity passes the first story's index and a single-story
 * flag, and onCreate checks that index against StoryDataHolder.storiesFeedList before building the
 * pager. Each page's StoriesFragment reports back through StoriesListener, and this class then
 * decides whether to move one page or finish. A one-time instructions overlay sits over the pager
 * until its close callback records in shared preferences that it was seen.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder

import app.databinding.ActivityStoriesBinding

/**
 * Full-screen stories player: one page per story of StoryDataHolder.storiesFeedList, opened at
 * the story the user tapped. A story that ends moves the pager to the next one; the last one
 * closes the screen.
 */
class StoriesActivity : FragmentActivity(), StoriesFragment.StoriesListener,
    StoriesInstructionView.InstructionCallBack {

    companion object {
        private const val EXTRA_POSITION = "stories_position"
        private const val EXTRA_SINGLE_STORY = "stories_single_story"
        private const val PREFS = "stories_player"
        private const val PREF_INSTRUCTIONS_SEEN = "instructions_seen"

        /**
         * @param position index in StoryDataHolder.storiesFeedList of the first story shown
         * @param singleStory true when one story is opened by its id (a link): the screen closes
         * when that story ends instead of going on to the next
         */
        @JvmStatic
        fun startStoriesActivity(context: Context, position: Int, singleStory: Boolean) {
            val intent = Intent(context, StoriesActivity::class.java)
            intent.putExtra(EXTRA_POSITION, position)
            intent.putExtra(EXTRA_SINGLE_STORY, singleStory)
            // Starting an activity from a context that is not an Activity, such as the application
            // context, requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private var binding: ActivityStoriesBinding? = null
    private var singleStory = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_stories, null)
        binding = ActivityStoriesBinding(null, root)
        setContentView(root)

        singleStory = intent.getBooleanExtra(EXTRA_SINGLE_STORY, false)
        val position = intent.getIntExtra(EXTRA_POSITION, 0)
        // A negative or too-large index closes the screen at once, before the adapter is built;
        // for example, position 5 with 5 stories finishes.
        if (position < 0 || position >= StoryDataHolder.storiesFeedList.size) {
            finish()
            return
        }

        binding?.pager?.adapter = StoriesViewPageAdapter(this, this)
        // Passing false skips the scroll animation, so the pager opens directly on the tapped
        // story without sliding past the ones before it.
        binding?.pager?.setCurrentItem(position, false)
        // Swiping is turned off for a single story so the user cannot reach other stories;
        // onStoryCompleted and onPreviousStory keep the same rule.
        binding?.pager?.isUserInputEnabled = !singleStory

        // The how-to pages are shown the first time the player opens.
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(PREF_INSTRUCTIONS_SEEN, false)) {
            binding?.instructions?.visibility = View.GONE
        } else {
            binding?.instructions?.visibility = View.VISIBLE
            binding?.instructions?.instructionCallBack = this
        }
    }

    override fun onInstructionClose() {
        // apply writes in the background; the overlay is hidden at once either way, and the next
        // onCreate finds the flag set.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(PREF_INSTRUCTIONS_SEEN, true).apply()
        binding?.instructions?.visibility = View.GONE
    }

    override fun onStoryCompleted() {
        val pager = binding?.pager ?: return
        val next = pager.currentItem + 1
        // Example: with 4 stories on page 3, next is 4, which is not below the item count, so the
        // screen closes; on page 1 the pager moves to page 2.
        if (singleStory || next >= (pager.adapter?.itemCount ?: 0)) {
            finish()
        } else {
            pager.currentItem = next
        }
    }

    override fun onPreviousStory() {
        val pager = binding?.pager ?: return
        // A back tap on the first card of the first story, or of a single story, does nothing.
        if (!singleStory && pager.currentItem > 0) {
            pager.currentItem = pager.currentItem - 1
        }
    }

    override fun onCloseStories() {
        finish()
    }
}

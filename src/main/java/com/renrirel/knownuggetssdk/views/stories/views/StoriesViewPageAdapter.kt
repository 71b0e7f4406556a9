/*
 * Pages through StoryDataHolder.storiesFeedList and creates one StoriesFragment for each entry,
 * giving it that feed model and the shared listener. The page count is read from the list on every
 * call.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder

class StoriesViewPageAdapter(
    fragmentActivity: StoriesActivity,
    private val storiesListener: StoriesFragment.StoriesListener
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = StoryDataHolder.storiesFeedList.size

    override fun createFragment(position: Int): Fragment {
        val storiesFragment = StoriesFragment()
        val storyModel = StoryDataHolder.storiesFeedList[position]
        return storiesFragment.setStoryFeedDataAndListener(storyModel, storiesListener)
    }
}

package com.renrirel.knownuggetssdk.views.stories.views

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesCard

/**
 * ViewPager2 Adapter for Stories Feed.
 *
 * @param fragmentActivity The StoriesFragment that hosts the ViewPager2.
 * @param key Key handed to each created card fragment.
 * @param storiesCardList List of StoriesCard data.
 * @param storiesCardCallback Callbacks for interactions with the story card fragments.
 */
class StoriesCardViewPageAdapter(
    fragmentActivity: StoriesFragment,
    private val storiesCardList: List<StoriesCard>,
    private val storiesCardCallback: StoriesCardFragment.StoriesCardCallbacks,
    private val key: String?,
) : FragmentStateAdapter(fragmentActivity) {

    /**
     * One page per StoriesCard; the list is read, not copied, so its size must match what the
     * pager has been told.
     */
    override fun getItemCount(): Int = storiesCardList.size

    /**
     * Each page gets a new fragment bound to its card, the shared callbacks and the key;
     * FragmentStateAdapter may recreate pages, so the data must be set here.
     */
    override fun createFragment(position: Int): Fragment = StoriesCardFragment()
        .setStoryFeedDataAndInterface(storiesCardList[position], storiesCardCallback, key)
}

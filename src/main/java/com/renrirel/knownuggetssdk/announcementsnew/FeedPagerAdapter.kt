/*
 * Supplies a ViewPager2 with one fragment per feed entry and picks the fragment class from the
 * nugget's type string. Every fragment it creates asks the listener to lock scrolling.
 */
package com.renrirel.knownuggetssdk.announcementsnew

import androidx.fragment.app.Fragment
import androidx.fragment.app.p_2
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed

class FeedPagerAdapter(fragmentManager: p_2, private val feeds: ArrayList<Feed>,
                       private val scrollLockListener: ScrollLockListener) :
    FragmentStateAdapter(fragmentManager) {

    override fun getItemCount(): Int = feeds.size


    /**
     * Unknown types fall back to MediaAnnouncementFragment. Only PdfNuggetFragment receives the
     * scroll listener.
     */
    override fun createFragment(position: Int): Fragment {
        val feed = feeds[position]
        setScrollLocked(true)
        return when (feed.nugget.type) {
            "banner-image" -> BannerImageFragment(feed.nugget)
            "video-only" -> VideoNuggetFragment(feed.nugget)
            "pdf-only" -> PdfNuggetFragment(feed.nugget,scrollLockListener)
            "incident-text-only" -> MediaAnnouncementFragment(feed.nugget)
            else -> MediaAnnouncementFragment(feed.nugget) // fallback
        }
    }

    /**
     * Implemented by the pager host to block or allow swiping.
     */
    interface ScrollLockListener {
        fun lockScroll()
        fun unlockScroll()
    }
    private fun setScrollLocked(locked: Boolean) {
        if (locked) {
            scrollLockListener?.lockScroll()
        } else {
            scrollLockListener?.unlockScroll()
        }
    }

}

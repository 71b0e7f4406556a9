/*
 * Supplies pages to a FragmentStateAdapter. Position 0 gets the KnowMyCourses passed in, and every
 * other position below noOfTabs gets a KnowCompletedCourses.
 */
package com.telvenor.feature.knowSDK.helpers

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.telvenor.feature.knowSDK.ui.KnowCompletedCourses
import com.telvenor.feature.knowSDK.ui.KnowMyCourses
import androidx.viewpager2.adapter.FragmentStateAdapter

class CoursesAdapter(
    fm: FragmentManager, lifecycle: Lifecycle,var noOfTabs : Int, private val myCourses: KnowMyCourses
) : FragmentStateAdapter (fm,lifecycle) {

    override fun createFragment(position: Int): Fragment {
        // Position 0 returns the same myCourses object on every call, while any other position
        // builds a new fragment.
        return if(position == 0){
            myCourses
        }else{
            KnowCompletedCourses()
        }
    }

    override fun getItemCount(): Int {
        return noOfTabs
    }

}

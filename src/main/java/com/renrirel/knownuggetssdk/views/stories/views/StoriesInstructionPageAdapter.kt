/*
 * Gives a ViewPager2 one StoriesInstructionFragment per InstructionDataModel, in list order, with
 * the page count equal to the list size and each page built on demand.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.renrirel.knownuggetssdk.modelClasses.stories.InstructionDataModel

class StoriesInstructionPageAdapter(
    fragmentActivity: FragmentActivity,
    private val instructionList: List<InstructionDataModel>,
) : FragmentStateAdapter(fragmentActivity) {
    override fun getItemCount(): Int = instructionList.size

    override fun createFragment(position: Int): Fragment =
        StoriesInstructionFragment().setInstructionDataModel(instructionList[position])
}

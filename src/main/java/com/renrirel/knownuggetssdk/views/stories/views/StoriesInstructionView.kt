/*
 * Inflates a tab-pager layout and shows four fixed instruction pages in a ViewPager2 linked to a
 * TabLayout. Swiping is disabled, so pages change only through buttons: next and subtitle step
 * forward, previous steps back, and footer or title report closing through instructionCallBack.
 * updateNavigation moves the pager and swaps which controls are visible, keeping only title on the
 * last page. Every constructor runs the same initView, which needs the Context to be a
 * FragmentActivity.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.modelClasses.stories.InstructionDataModel

import app.databinding.TabPagerBinding

class StoriesInstructionView : ConstraintLayout {

    /**
     * Both close and skip report through this single method.
     */
    interface InstructionCallBack {
        fun onInstructionClose()
    }

    /**
     * Set in initView; every later use is null-safe.
     */
    var binding: TabPagerBinding? = null
    /**
     * While null, close and skip clicks do nothing.
     */
    var instructionCallBack: InstructionCallBack? = null

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        initView(context, attrs)
    }

    /**
     * Casting context to FragmentActivity throws if the view sits in any other Context.
     */
    private fun setupViewPager() {
        val list = createInstructionList()
        binding?.let {
            it.pager?.adapter = StoriesInstructionPageAdapter(
                context as FragmentActivity,
                list
            )
        }?: return

        binding?.run {
            TabLayoutMediator(tabs, pager) { tab, position -> onTabConfigured(tab, position) }
        }?.attach()
    }

    /**
     * This order fixes page indexes 0–3, and updateNavigation treats index 3 as the last page.
     */
    private fun createInstructionList(): ArrayList<InstructionDataModel> {
        val list = ArrayList<InstructionDataModel>()
        list.add(
            InstructionDataModel(DrawableIds.storiesInstructionFirst, StringIds.storiesInstructionTitleFirst, StringIds.storiesInstructionTextFirst),
        )
        list.add(
            InstructionDataModel(DrawableIds.storiesInstructionSecond, StringIds.storiesInstructionTitleSecond, StringIds.storiesInstructionTextSecond),
        )
        list.add(
            InstructionDataModel(DrawableIds.storiesInstructionThird, StringIds.storiesInstructionTitleThird, StringIds.storiesInstructionTextThird),
        )
        list.add(
            InstructionDataModel(DrawableIds.storiesInstructionFourth, StringIds.storiesInstructionTitleFourth, StringIds.storiesInstructionTextFourth),
        )
        return list
    }

    /**
     * Tabs keep their default empty content.
     */
    private fun onTabConfigured(tab: TabLayout.Tab, position: Int) {
        // Tabs need no per-position configuration
    }

    /**
     * Index 3 hides subtitle, footer and next and shows title; indexes 0–2 do the reverse.
     */
    private fun updateNavigation(pagePosition: Int) {
        binding?.run { pager?.currentItem = pagePosition }

        if (pagePosition > 2) {
            binding?.run {
                subtitle?.visibility = View.INVISIBLE
                footer?.visibility = View.INVISIBLE
                next?.visibility = View.INVISIBLE
                title?.visibility = View.VISIBLE
            }
        } else {
            binding?.run {
                subtitle?.visibility = View.VISIBLE
                footer?.visibility = View.VISIBLE
                next?.visibility = View.VISIBLE
                title?.visibility = View.INVISIBLE
            }
        }
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        val inflater = LayoutInflater.from(context)
        binding = TabPagerBinding.inflate(inflater, this, true)
        setupViewPager()
        setClickListeners()
    }

    private fun setClickListeners() {
        binding?.run { footer?.setOnClickListener { view -> onCloseClick(view) } }
        binding?.run { title?.setOnClickListener { view -> onSkipClick(view) } }
        binding?.run { subtitle?.setOnClickListener { view -> onPreviousClick(view) } }
        binding?.run { next?.setOnClickListener { view -> onNextTabClick(view) } }
        // The previous button calls onNextClick, which steps back one page, while subtitle calls
        // onPreviousClick, which steps forward.
        binding?.run { previous?.setOnClickListener { view -> onNextClick(view) } }
        // With swipes off, the controls shown by updateNavigation stay matched to the current
        // page.
        binding?.run { pager?.isUserInputEnabled = false }
    }

    private fun onCloseClick(clickedView: View) {
        instructionCallBack?.onInstructionClose()
    }

    private fun onSkipClick(clickedView: View) {
        instructionCallBack?.onInstructionClose()
    }

    private fun onPreviousClick(clickedView: View) {
        // From page 1 this passes 2; the !! throws when binding or pager is null.
        binding?.run { pager }?.currentItem?.inc().let {
            updateNavigation(it!!)
        }
    }

    private fun onNextTabClick(clickedView: View) {
        binding?.run { pager }?.currentItem?.inc().let {
            updateNavigation(it!!)
        }
    }

    private fun onNextClick(clickedView: View) {
        // From page 3 this passes 2, restoring subtitle, footer and next.
        binding?.run { pager }?.currentItem?.dec().let {
            updateNavigation(it!!)
        }
    }
}

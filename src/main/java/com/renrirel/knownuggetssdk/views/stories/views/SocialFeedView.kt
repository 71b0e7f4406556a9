/*
 * Shows a social feed list backed by FeedViewModel. Construction only inflates the layout; the
 * real setup happens on attach. There the view model is obtained and initialised with an
 * organization reference and the user id, the adapter is installed, and the feed is observed so
 * that each emitted list replaces the adapter's items. The view also takes over StoryDataHolder's
 * single removal callback.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import app.databinding.IconRecyclerBinding
import app.feed.FeedViewModel
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder

class SocialFeedView : ConstraintLayout,
    SocialFeedListAdapter.ItemClickListener {

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init(context, attrs)

    }

    var binding: IconRecyclerBinding? = null
    /**
     * Set in onAttachedToWindow; reading it before the view is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var socialFeedViewModel: FeedViewModel


    private fun observeFeed() {
        // Without a lifecycle owner in the view tree, nothing is observed and the list stays
        // empty.
        findViewTreeLifecycleOwner()?.let {
            socialFeedViewModel.loadFeed().observe(it) { list ->
                val adapter: SocialFeedListAdapter =
                    binding?.recyclerView?.adapter as SocialFeedListAdapter
                adapter.setUserFeedItem(list!!)
            }
        }
    }

    private fun setupAdapter() {
        binding?.recyclerView?.adapter =
            SocialFeedListAdapter(this)
        StoryDataHolder.storiesFeedChange =
            object : StoryDataHolder.StoriesFeedChange {
                override fun onFeedStoriesRemoved() {
                    binding?.recyclerView?.adapter?.notifyDataSetChanged()
                }
            }
    }

    private fun fetchFeed() {
        val ref = Helper.clientOrgRef(context).child(DataUtils.getOrganization(context))
        val userUid = Helper.getUserUid(context)
        // The !! throws if Helper returns no user id.
        socialFeedViewModel.init(ref, userUid!!)
    }


    fun init(context: Context, attrs: AttributeSet?) {
        binding = IconRecyclerBinding.inflate(LayoutInflater.from(context), this, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The view model comes from the owner in the view tree, which a view reaches only once
        // it is attached. The !! fails if the host has no owner.
        socialFeedViewModel = findViewTreeViewModelStoreOwner()?.let {
            ViewModelProvider(it).get(FeedViewModel::class.java)
        }!!
        // Order matters: the view model is initialised before loadFeed is observed, and the
        // adapter is installed before the observer casts it.
        fetchFeed()
        setupAdapter()
        observeFeed()

    }

    override fun onItemClickListener(position: Int) {

    }

}

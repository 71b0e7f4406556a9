/*
 * Places a search entry point above a feed view. Every constructor inflates the layout into this
 * RelativeLayout. Taps on the search card and the search input go to one handler, which logs two
 * select-content events and starts SearchActivity. A screen view is logged on each construction,
 * and onPause and onResume only pass on to the feed view.
 */
package com.renrirel.knownuggetssdk.views.superHome

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import com.renrirel.knownuggetssdk.AnalyticsHelper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.activities.search.SearchActivity
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeed

class SuperHomeView : RelativeLayout, View.OnClickListener {

    private var searchCard: CardView? = null
    private var searchInput: EditText? = null
    private var feedView: RecyclerViewFeed? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    private fun initViews() {
        val layoutInflater = LayoutInflater.from(context)
        // Because this layout is the attached root, the returned view is this layout itself, so
        // the lookups below search its inflated children.
        val superHomeView = layoutInflater?.inflate(ResourceIds2.superHomeLayout, this, true)

        searchCard = superHomeView?.findViewById(ResourceIds.searchCard)
        searchInput = superHomeView?.findViewById(ResourceIds.searchInput)
        feedView = superHomeView?.findViewById(ResourceIds.feedView)

        searchCard?.setOnClickListener(this)
        searchInput?.setOnClickListener(this)

        // Runs once per construction, so each inflated instance counts as one screen view.
        AnalyticsHelper.logScreenView(context, "v2_SuperHome")
    }

    private fun openSearch() {
        // Two events with different category labels are logged before the search screen opens.
        val bundle = Bundle()
        bundle.putString("category", "SuperHomeSearch")
        AnalyticsHelper.logSelectContent(context, bundle)
        val fbBundle = Bundle()
        fbBundle.putString("category", "v2_sh_search_bar")
        AnalyticsHelper.logSelectContent(context, fbBundle)
        val intent = Intent(context, SearchActivity::class.java)
        context.startActivity(intent)
    }

    override fun onClick(v: View?) {
        // Other ids are ignored; this listener is registered only on the card and the input.
        when (v?.id) {
            ResourceIds.searchCard, ResourceIds.searchInput -> {
                openSearch()
            }
        }
    }

    /**
     * Does nothing if the layout has no feed view.
     */
    fun onPause() {
        feedView?.onPause()
    }

    fun onResume() {
        feedView?.onResume()
    }

}

package com.renrirel.knownuggetssdk.views.dayview

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.databinding.TextListItemBinderBinding

/**
 * Header holder; bind leaves the row as inflated and reads nothing from the feed.
 */
class DayVHeaderViewHolder(private val binding: TextListItemBinderBinding, val context: Context
) : RecyclerView.ViewHolder(binding.root) {

    // Header rows currently show nothing from the feed
    fun bind(dayViewFeed: DayViewFeed) {
    }
}

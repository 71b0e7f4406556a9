/*
 * Wraps a row view in a RecyclerView holder with no fields or binding logic.
 */
package app.feed.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(view: View) : RecyclerView.ViewHolder(view)

/*
 * Shows a list's status row in one of three modes (loaded, empty or error) by toggling the primary
 * and secondary text views and filling the secondary text from string resources.
 */
package app.feed.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds

class StateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val primaryText: TextView = itemView.findViewById(ResourceIds.primaryText)
    private val secondaryText: TextView = itemView.findViewById(ResourceIds.secondaryText)
    private val rootView: View = itemView
    fun showLoaded() {
        primaryText.visibility = View.VISIBLE
        secondaryText.visibility = View.GONE
    }

    /**
     * Passing true also sets the primary text to the empty title while that view stays hidden;
     * showLoaded does not reset it, so a later showLoaded displays that title.
     */
    fun showEmpty(boolean: Boolean = false) {
        primaryText.visibility = View.GONE
        secondaryText.text = rootView.context?.resources?.getString(StringIds.emptyMessage)
        secondaryText.visibility = View.VISIBLE

        if (boolean){
            primaryText.setText(StringIds.emptyTitle)
        }
    }

    fun showError() {
        primaryText.visibility = View.GONE
        secondaryText.text = rootView.context?.resources?.getString(StringIds.errorMessage)
        secondaryText.visibility = View.VISIBLE
    }
}

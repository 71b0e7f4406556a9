/*
 * Binds one leave-balance row in a RecyclerView: the holder looks up four TextViews once when it
 * is created, and setLeaveBalance copies the name and the remaining, total and used figures from
 * an untyped map into them.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.myLeaveBalance

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ResourceIds

class MyLeaveBalanceViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * The lookups run once per holder, so each later bind only sets text.
     */
    private val nameView: TextView? = itemView.findViewById<View>(ResourceIds.tvLeaveName) as TextView
    private val totalView: TextView? = itemView.findViewById<View>(ResourceIds.tvLeaveTotal) as TextView
    private val remainingView: TextView? = itemView.findViewById<View>(ResourceIds.tvLeaveRemaining) as TextView
    private val usedView: TextView? = itemView.findViewById<View>(ResourceIds.tvLeaveUsed) as TextView

    /**
     * Reads the keys "name", "remaining", "total" and "used". Each number is shown only if the map
     * holds it as a Double or a Long.
     */
    fun setLeaveBalance(leaveBalance: HashMap<*, *>) {
        // A missing or non-String name becomes the text "null", because toString on a null value
        // yields that word. It is then shown in capitals.
        nameView?.text = (leaveBalance.get("name") as? String).toString()
        nameView?.isAllCaps = true
        // A Double keeps its decimal part, so 3.0 shows as "3.0", while a Long 3 shows as "3". Any
        // other type, such as an Int or a String, leaves the view with the text it already had.
        if (leaveBalance.get("remaining") is Double) {
            remainingView?.text = (leaveBalance.get("remaining") as? Double).toString()
        } else if (leaveBalance.get("remaining") is Long) {
            remainingView?.text = (leaveBalance.get("remaining") as? Long).toString()
        }
        if (leaveBalance.get("total") is Double) {
            totalView?.text = (leaveBalance.get("total") as? Double).toString()
        } else if (leaveBalance.get("total") is Long) {
            totalView?.text = (leaveBalance.get("total") as? Long).toString()
        }
        if (leaveBalance.get("used") is Double) {
            usedView?.text = (leaveBalance.get("used") as? Double).toString()
        } else if (leaveBalance.get("used") is Long) {
            usedView?.text = (leaveBalance.get("used") as? Long).toString()
        }
    }
}

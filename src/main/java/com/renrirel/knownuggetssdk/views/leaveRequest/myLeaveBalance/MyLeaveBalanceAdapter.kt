/*
 * Shows one row per leave-balance map, inflating item_leave_balance for each row and passing the
 * map to MyLeaveBalanceViewHolder to bind.
 */
package com.renrirel.knownuggetssdk.views.leaveRequest.myLeaveBalance

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ResourceIds2
import java.util.HashMap

class MyLeaveBalanceAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var mLeaveBalanceList = arrayListOf<HashMap<*, *>>()

    override fun getItemCount(): Int {
        return mLeaveBalanceList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MyLeaveBalanceViewHolder).setLeaveBalance(mLeaveBalanceList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MyLeaveBalanceViewHolder(LayoutInflater.from(parent.context).inflate(ResourceIds2.item_leave_balance, parent, false))
    }

    fun setLeaveBalanceList(leaveBalanceList: ArrayList<HashMap<*, *>>) {
        // Keeps the caller's list by reference, so later changes the caller makes to it show up
        // once the adapter is notified.
        mLeaveBalanceList = leaveBalanceList
        notifyDataSetChanged()
    }
}

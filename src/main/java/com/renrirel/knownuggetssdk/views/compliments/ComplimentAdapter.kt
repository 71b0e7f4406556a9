/*
 * Recycler adapter that shows one row per compliment map, inflated from the compliment item
 * layout. The owning list view hands it the list and a click listener through setComplimentData,
 * plus a bottom-reach listener; binding the last row reports the item count so the owner can load
 * more.
 */
package com.renrirel.knownuggetssdk.views.compliments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.LayoutIds
import java.util.ArrayList
import java.util.HashMap

class ComplimentAdapter : RecyclerView.Adapter<ComplimentVH>() {

    private var compliments: ArrayList<HashMap<String, Any?>?>? = null
    private var bottomReachListener: ComplimentListView.BottomReachListener? = null

    private var complimentListener: ComplimentListener? = null

    override fun onBindViewHolder(holder: ComplimentVH, pos: Int) {
        if (compliments != null) {
            if (pos == compliments!!.size - 1) {
                // pos + 1 equals the list size, e.g. binding row 9 of 10 reports 10.
                bottomReachListener?.onBottomReached(pos + 1)
            }
        }
        holder.setCompliment(compliments?.get(pos), complimentListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComplimentVH {
        val view =
            LayoutInflater.from(parent.context).inflate(LayoutIds.complimentItem, parent, false)
        return ComplimentVH(view)
    }

    override fun getItemCount(): Int {
        return compliments?.size ?: 0
    }

    fun setBottomReachListener(bottomReachListener: ComplimentListView.BottomReachListener) {
        this.bottomReachListener = bottomReachListener
    }

    fun setComplimentData(complimentsList: ArrayList<HashMap<String, Any?>?>?, complimentListener: ComplimentListener) {
        // The owner's list is held by reference, so the owner must call notifyDataSetChanged after
        // changing it.
        compliments = complimentsList
        this.complimentListener = complimentListener
    }

    interface ComplimentListener {
        fun onComplimentClicked(hashMap: HashMap<String, Any?>?)
    }
}

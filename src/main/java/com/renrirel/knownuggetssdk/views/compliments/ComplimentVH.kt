/*
 * Binds one compliment, given as a string-keyed map, to a list row. It picks the person map from
 * either the from or the complimentTo key, then fills the name, notes, type, designation and
 * department, and sent time. It also routes the row's click back to the adapter's
 * ComplimentListener with the same map. The views are looked up once when the holder is created,
 * and setCompliment rewrites them on every bind. Two exceptions apply: tvFromToTitle keeps its
 * earlier text when neither key is present, and tvTimeStamp keeps its earlier text when the map is
 * null.
 */
package com.renrirel.knownuggetssdk.views.compliments

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import carddata.CardDataAccessor

class ComplimentVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvFrom: TextView = itemView.findViewById(ResourceIds.tvFrom)
    val tvNotes: TextView = itemView.findViewById(ResourceIds.tvNotes)
    val tvComplimentType: TextView = itemView.findViewById(ResourceIds.tvComplimentType)
    val llCompliment: ConstraintLayout = itemView.findViewById(ResourceIds.llCompliment)
    val tvDesDep: TextView = itemView.findViewById(ResourceIds.tvDesDep)
    val tvTimeStamp: TextView = itemView.findViewById(ResourceIds.tvTimeStamp)
    val tvFromToTitle: TextView = itemView.findViewById(ResourceIds.tvFromToTitle)

    /**
     * With a null listener the click does nothing.
     */
    private fun dispatchComplimentClick(
        mComplimentListener: ComplimentAdapter.ComplimentListener?, data: HashMap<String, Any?>?, root: View?
    ) {
        if (mComplimentListener != null) {
            mComplimentListener.onComplimentClicked(data)
        }
    }

    fun setCompliment(
        complimentData: HashMap<String, Any?>?,
        mComplimentListener: ComplimentAdapter.ComplimentListener?
    ) {
        var fromMap: HashMap<String, Any>? = null
        // When both keys are present, from wins; the title shows which key supplied the person
        // map.
        if (complimentData != null && complimentData.containsKey("from")) {
            fromMap = CardDataAccessor.getMap(complimentData, "from")
            tvFromToTitle?.text = "From:"
        } else if (complimentData != null && complimentData.containsKey("complimentTo")) {
            fromMap = CardDataAccessor.getMap(complimentData, "complimentTo")
            tvFromToTitle?.text = "To:"
        }
        // Name precedence is a non-empty alias, then userName, then name, then "No Name". For
        // example, alias "" and userName "Asha" gives "Asha". userName and name are used whenever
        // their key exists, even if the value is empty.
        if (fromMap != null && fromMap.containsKey("alias") && !CardDataAccessor.getString(fromMap, "alias").isNullOrEmpty()) {
            tvFrom?.text = CardDataAccessor.getString(fromMap, "alias")
        } else if (fromMap != null && fromMap.containsKey("userName")) {
            tvFrom?.text = CardDataAccessor.getString(fromMap, "userName")
        } else if (fromMap != null && fromMap.containsKey("name")) {
            tvFrom?.text = CardDataAccessor.getString(fromMap, "name")
        } else {
            tvFrom?.text = "No Name"
        }
        // A null data map sets both texts to null, which clears them.
        tvNotes?.text = complimentData?.let { CardDataAccessor.getString(it, "body") }
        tvComplimentType?.text = complimentData?.let { CardDataAccessor.getString(it, "complimentType") }
        // With both keys the text is "designation | department", for example "Manager | Sales".
        // With neither, tvDesDep is cleared so a reused holder shows no earlier text.
        if (fromMap != null && fromMap.containsKey("designation") && fromMap.containsKey("department")) {
            tvDesDep?.text =
                CardDataAccessor.getString(fromMap, "designation") + " | " + CardDataAccessor.getString(fromMap, "department")
        } else if (fromMap != null && fromMap.containsKey("designation")) {
            tvDesDep?.text = CardDataAccessor.getString(fromMap, "designation")
        } else if (fromMap != null && fromMap.containsKey("department")) {
            tvDesDep?.text = CardDataAccessor.getString(fromMap, "department")
        } else {
            tvDesDep?.text = ""
        }
        // A missing sentAt formats 0L instead of leaving the field blank.
        if (complimentData != null) {
            tvTimeStamp?.text = DateTimeUtils.formatWithPattern(
                CardDataAccessor.getLongOrDefault(complimentData, "sentAt", 0L), "dd MMM yyyy,hh:mm a"
            )
        }
        // The click listener is replaced on every bind and captures the current map, so a recycled
        // row reports its current item.
        llCompliment?.setOnClickListener { v -> dispatchComplimentClick(mComplimentListener, complimentData, v) }
    }
}

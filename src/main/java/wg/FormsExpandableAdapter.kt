/*
 * Backs an expandable list of received forms: each group row is a form, and its children are that
 * form's responses. It keeps two lists: allItems holds the whole data and displayedItems holds the
 * groups currently shown. setData points both lists at the same items, which clears any earlier
 * filter. The Filter builds a name-matched subset of allItems and swaps it into displayedItems.
 * Every group and child lookup reads displayedItems, so positions are positions in the shown list.
 * getFormIndex and getGroupPosition convert between those positions and indexes into the data.
 */
package wg

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Filter
import app.forms.DraftFormViewHolder
import app.forms.UserFormViewHolder
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.modelClasses.forms.FormResponseData
import forms.adapters.EditedFormsAdapter
import forms.adapters.FormsAdapter
import java.util.Locale

/**
 * Received forms, one group per form (ReceivedFormView): the group row is the form (tap opens its
 * responses), its children are the form's latest responses and a "viewAll" row. The shown groups
 * may be a name-filtered part of the data; getFormIndex/getGroupPosition translate between the two.
 */
class FormsExpandableAdapter : BaseExpandableListAdapter() {

    private var context: Context? = null
    private var allItems: List<FormResponseData> = ArrayList()
    private var displayedItems: List<FormResponseData> = ArrayList()
    private var formListener: FormsAdapter.UserFormListener? = null
    private var draftListener: EditedFormsAdapter.DraftFormListener? = null

    /** The listener hears both form taps (group rows) and response taps (child rows). */
    fun setListener(listener: FormsAdapter.UserFormListener) {
        formListener = listener
        // Child rows need a DraftFormListener, so they get the same object only when it also
        // implements that interface; otherwise draftListener stays null.
        draftListener = listener as? EditedFormsAdapter.DraftFormListener
    }

    fun setData(context: Context, items: List<FormResponseData>, showAll: Boolean) {
        this.context = context
        allItems = items
        displayedItems = items
    }

    /** Index in the data of the group shown at groupPosition, or -1. */
    fun getFormIndex(groupPosition: Int): Int =
        if (groupPosition in displayedItems.indices) allItems.indexOf(displayedItems[groupPosition]) else -1

    /** Shown position of the data entry at index, or -1. */
    fun getGroupPosition(index: Int): Int =
        if (index in allItems.indices) displayedItems.indexOf(allItems[index]) else -1

    override fun getGroupCount(): Int = displayedItems.size

    /**
     * A group with no response list reports zero children.
     */
    override fun getChildrenCount(groupPosition: Int): Int = displayedItems[groupPosition].userFormList?.size ?: 0

    override fun getGroup(groupPosition: Int): Any = displayedItems[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        displayedItems[groupPosition].userFormList[childPosition]

    /**
     * Ids are positions in displayedItems, which shift whenever the filter changes the shown list,
     * so they are not stable.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(ResourceIds2.userFormItem, parent, false)
        UserFormViewHolder(view).bind(displayedItems[groupPosition].userForm, formListener, false)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(ResourceIds2.editedFormItem, parent, false)
        val holder = DraftFormViewHolder(view, false, false, true)
        val group = displayedItems[groupPosition]
        holder.setUserForm(group.userForm)
        val draftForm = group.userFormList[childPosition]
        // Fills a missing response name from its group before binding, so the row has a form name
        // to show; this changes the stored response object itself.
        if (draftForm.formName == null) draftForm.formName = group.formName
        holder.bind(draftForm, draftListener)
        return view
    }

    fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // An empty or null constraint gives "", which matches every form. A constraint of
            // "AUD" becomes "aud" and matches "Site Audit" because both sides are lowercased with
            // Locale.ROOT.
            val text = constraint?.toString()?.lowercase(Locale.ROOT) ?: ""
            val list = if (text.isEmpty()) allItems else allItems.filter { it.formName.lowercase(Locale.ROOT).contains(text) }
            results.values = list
            results.count = list.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // This runs on the UI thread after performFiltering. Replacing displayedItems changes
            // what every position refers to.
            displayedItems = results.values as List<FormResponseData>
            notifyDataSetChanged()
        }
    }
}

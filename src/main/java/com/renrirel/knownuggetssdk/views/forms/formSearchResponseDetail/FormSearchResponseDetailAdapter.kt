/*
 * Lists the search matches of one draft form, one row per match, and every row shares the same
 * draft form and listener. Nothing shows until setMatches supplies them.
 */
package com.renrirel.knownuggetssdk.views.forms.formSearchResponseDetail

import forms.adapters.EditedFormsAdapter
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.DraftForm

class FormSearchResponseDetailAdapter() :
    RecyclerView.Adapter<FormSearchResponseDetailVH>() {

    private var matches:  ArrayList<Any>? = null
    private var draftForm: DraftForm? = null
    private var listener: EditedFormsAdapter.DraftFormListener? = null

    override fun onBindViewHolder(holder: FormSearchResponseDetailVH, position: Int) {
        // Rows are bound only while matches is non-null, since the count is zero otherwise; each
        // row receives its raw match entry.
        holder.setMatches(matches!![position], draftForm, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormSearchResponseDetailVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search_matches_list_item, parent, false)
        return FormSearchResponseDetailVH(view, listener)
    }

    override fun getItemCount(): Int {
        return matches?.size ?: 0
    }

    fun setMatches(matches: ArrayList<Any>?, draftForm: DraftForm, listener: EditedFormsAdapter.DraftFormListener) {
        this.matches = matches
        this.listener = listener
        this.draftForm = draftForm
        // Rebinds every row, since the whole list, the draft and the listener may all have
        // changed.
        notifyDataSetChanged()
    }
}

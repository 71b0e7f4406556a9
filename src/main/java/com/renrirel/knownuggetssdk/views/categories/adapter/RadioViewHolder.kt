/*
 * Binds one category to a radio option, taking its label from name and its checked state from
 * isSelected. A click passes the category to the listener supplied at bind time. The holder never
 * writes isSelected back, so the listener must update the data for the check to survive rebinding.
 */
package com.renrirel.knownuggetssdk.views.categories.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RadioOptionBinding
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData

class RadioViewHolder(
    val radioItemRowViewBinding: RadioOptionBinding
    ) : RecyclerView.ViewHolder(radioItemRowViewBinding.root) {

    fun bind(
        categoriesData: CategoriesData,
        radioSelectedListener: RadioAdapter.RadioSelectedListener?
    ) {
        radioItemRowViewBinding.option.text = categoriesData.name
        radioItemRowViewBinding.option.isChecked = categoriesData.isSelected
        radioItemRowViewBinding.option.setOnClickListener { v: View ->
            radioSelectedListener?.onRadioButtonSelected(
                categoriesData
            )
        }
    }
}

/*
 * Shows one Roles entry as a checkbox row, with the title and checked state taken from the model;
 * a tap on the row or on the checkbox flips roles.isSelected and passes the same Roles object to
 * the adapter's listener.
 */
package com.renrirel.knownuggetssdk.views.share.viewHolders

import android.view.View
import app.databinding.CheckBoxBinding
import com.renrirel.knownuggetssdk.views.share.adpaters.RolesListAdapter
import com.renrirel.knownuggetssdk.views.share.model.Roles
import ui.adapter.BaseViewHolder

class RolesListVH(private val binding: CheckBoxBinding?, private val clickListener: RolesListAdapter.OnItemClickListener?) : BaseViewHolder(binding?.root) {

    fun bind(roles: Roles) {
        binding?.titleView?.text = roles.name
        binding?.checkBox?.isChecked = roles.isSelected

        binding?.rootLayout?.setOnClickListener {
            toggleSelectionForRow(roles, this, it)
        }

        binding?.checkBox?.setOnClickListener {
            toggleSelectionForCheck(roles, this, it)
        }
    }

    private fun toggleSelectionForRow(roles: Roles, holder: RolesListVH, view: View?) {
        // The model is changed in place before the listener runs, so the listener sees the new
        // value; the checkbox is not re-set here.
        roles.isSelected = !roles.isSelected
        holder.clickListener?.onItemClick(roles)
    }

    private fun toggleSelectionForCheck(roles: Roles, holder: RolesListVH, view: View?) {
        roles.isSelected = !roles.isSelected
        holder.clickListener?.onItemClick(roles)
    }
}

/*
 * Shows roles as check-box rows and narrows them by a text query. setRolesList stores one list as
 * both the full and the visible list. The filter rebuilds the visible list from the full one, and
 * binding, counting and selection reads all use the visible list. Both lists share the same Roles
 * objects, so an isSelected flag survives a change of query.
 */
package com.renrirel.knownuggetssdk.views.share.adpaters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.databinding.CheckBoxBinding

import com.renrirel.knownuggetssdk.views.share.model.Roles
import com.renrirel.knownuggetssdk.views.share.viewHolders.RolesListVH

import java.util.Locale

class RolesListAdapter : RecyclerView.Adapter<RolesListVH>(),
    android.widget.Filterable {

    private var filteredRoles: List<Roles> = listOf()
    private var allRoles: List<Roles> = listOf()

    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(selectedRole: Roles)
    }

    /**
     * Holds the binding from the latest onCreateViewHolder call, and each new call replaces it.
     */
    var binding: CheckBoxBinding? = null

    override fun onBindViewHolder(holder: RolesListVH, position: Int) {
        holder.bind(filteredRoles[position])
    }

    /**
     * Passes the listener held at creation time, so holders created before setRolesList get null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RolesListVH {
        binding = CheckBoxBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RolesListVH(binding, onItemClickListener)
    }

    fun clearSelectedRoles() {
        for (role in filteredRoles) {
            role.isSelected = false
        }
        notifyDataSetChanged()
    }

    override fun getFilter(): android.widget.Filter {
        return object : android.widget.Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filteredList: MutableList<Roles> = arrayListOf()
                // A null or empty query restores the full list.
                if (charSequence.isNullOrEmpty()) {
                    filteredList.addAll(allRoles)
                } else {
                    // The query is trimmed and both it and each role name are lowercased, so "
                    // Dev " matches a role named "Developer".
                    val filterPattern =
                        charSequence.toString().lowercase().trim()
                    for (row in allRoles) {
                        if (row.name.lowercase(Locale.ROOT).contains(filterPattern)
                        ) {
                            filteredList.add(row)
                        }
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence?,
                results: FilterResults?
            ) {
                filteredRoles = results?.values as List<Roles>
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return filteredRoles.size
    }

    /**
     * Reads only the visible list, so selected roles hidden by the current query are left out;
     * clearSelectedRoles and getSelectedRolesId work the same way.
     */
    fun getSelectedRoles(): List<Roles> {
        return filteredRoles.filter { it.isSelected }
    }

    fun getSelectedRolesId(): List<String> {
        return filteredRoles.filter { it.isSelected }.map { it.id }
    }

    fun setRolesList(
        rolesList: List<Roles>,
        onItemClickListener: OnItemClickListener
    ) {
        this.apply {
            this.allRoles = rolesList
            this.filteredRoles = rolesList
            this.onItemClickListener = onItemClickListener
        }
        notifyDataSetChanged()
    }
}

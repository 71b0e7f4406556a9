/*
 * Feeds a RecyclerView with one inflated menu row per entry of the list it is given, and keeps
 * that list by reference so getItemCount follows later changes made by the list's owner;
 * onBindViewHolder hands each position on to bindItem.
 */
package app.popupmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources2.Layouts
import app.resources2.ViewIds

class MenuAdapter(private val context: Context, private val menuItems: List<Any>) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    inner class MenuViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val titleView: TextView = rootView.findViewById(ViewIds.menuItemText)
    }

    fun bindItem(holder: MenuViewHolder, position: Int) {
        holder.rootView
        android.support.v4.media.session.b_2.a(menuItems[position])
        // No item type can be bound, so binding always ends here
        throw NullPointerException()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        // Passing parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView while the RecyclerView does the attaching itself.
        val view = LayoutInflater.from(parent.context).inflate(Layouts.menuItemLayout, parent, false)
        return MenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        bindItem(holder, position)
    }
}

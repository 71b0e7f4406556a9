/*
 * Feeds a RecyclerView with category tiles, inflating an AvatarTextBinding per row and letting
 * CategoriesViewHolder render the entry at each position of categoriesList. The click listener is
 * handed to each holder when it is created, so it must be set before rows are first created.
 */
package com.renrirel.knownuggetssdk.views.categories.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.AvatarTextBinding
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData

class CategoriesAdapter : RecyclerView.Adapter<CategoriesViewHolder>() {

    /**
     * Read directly by binding and getItemCount; changing it does not notify the adapter, so
     * callers must do that themselves.
     */
    var categoriesList = ArrayList<CategoriesData>()
    var itemClickedListener: ItemClickedListener? = null

    override fun onBindViewHolder(holder: CategoriesViewHolder, position: Int) = holder.bind(categoriesList[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesViewHolder {
        return CategoriesViewHolder(AvatarTextBinding.inflate(LayoutInflater.from(parent.context), parent, false), parent.context, itemClickedListener)
    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    interface ItemClickedListener {
        fun onItemSelected(categoriesData: CategoriesData)
    }
}

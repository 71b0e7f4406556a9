/*
 * Shows a searchable list of categories as radio options. setList fills a full list and a
 * displayed list with the same items. The Filter matches names against the full list and
 * publishResults replaces the displayed list, which is the one positions and counts come from.
 */
package com.renrirel.knownuggetssdk.views.categories.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RadioOptionBinding
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData
import java.util.Locale

class RadioAdapter : RecyclerView.Adapter<RadioViewHolder>(), Filterable {
    /**
     * Unfiltered source that every search runs against, so earlier searches never narrow later
     * ones.
     */
    var categoriesList = ArrayList<CategoriesData>()
    /**
     * What the RecyclerView shows; positions passed to onBindViewHolder index into this list.
     */
    var categoriesFilteredList = ArrayList<CategoriesData>()

    var radioSelectedListener: RadioSelectedListener? = null

    override fun onBindViewHolder(holder: RadioViewHolder, position: Int) {
        holder.bind(categoriesFilteredList[position], radioSelectedListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioViewHolder {
        return RadioViewHolder(RadioOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount(): Int {
        return categoriesFilteredList.size
    }

    /**
     * Clears before adding so repeated calls replace rather than append; it does not notify, so
     * the caller must refresh the view.
     */
    fun setList(categoriesList: List<CategoriesData>) {
        this.categoriesList.clear()
        this.categoriesFilteredList.clear()
        this.categoriesList.addAll(categoriesList)
        this.categoriesFilteredList.addAll(categoriesList)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            // Case-insensitive match of the category name against the query
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val filterResults = Filter.FilterResults()
                val filteredList = ArrayList<CategoriesData>()
                // Android's Filter calls performFiltering on a worker thread and publishResults on
                // the UI thread.
                for (data in categoriesList) {
                    // An empty query keeps every item, since any name contains the empty string;
                    // the query "SP" matches "Sports" and "esports".
                    if (data.name.lowercase(Locale.ROOT).contains((charSequence as String).lowercase(Locale.ROOT))) {
                        filteredList.add(data)
                    }
                }
                filterResults.values = filteredList
                filterResults.count = filteredList.size
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                categoriesFilteredList.clear()
                categoriesFilteredList.addAll(filterResults.values as List<CategoriesData>)
                // The whole displayed set may change, so a full refresh is used rather than
                // item-level notifications.
                notifyDataSetChanged()
            }
        }
    }

    interface RadioSelectedListener {
        fun onRadioButtonSelected(categoriesData: CategoriesData)
    }
}

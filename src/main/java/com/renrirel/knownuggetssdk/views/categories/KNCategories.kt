/*
 * Wraps CategoriesAdapter in a horizontal RecyclerView and owns the selection rule: exactly one
 * chip is marked selected, chosen by matching both id and name. Taps from the adapter go through
 * onFilterSelected, the same path callers use to select in code. Only its notify flag decides
 * whether the listener hears about the selection.
 */
package com.renrirel.knownuggetssdk.views.categories

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.views.categories.adapter.CategoriesAdapter
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData

/**
 * Horizontal strip of category chips (written from its callers: RecyclerViewFeed, KNDayView,
 * SuperHomeHeaderView). A tap selects the chip and reports it to the CategorySelectListener.
 */
class KNCategories @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface CategorySelectListener {
        fun onCategorySelected(category: CategoriesData)
    }

    private val categoriesAdapter = CategoriesAdapter()
    private var categorySelectListener: CategorySelectListener? = null

    /** When set, a tap on "All" while "All" is already selected is not reported. */
    private var ignoreAll = false

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        categoriesAdapter.itemClickedListener = object : CategoriesAdapter.ItemClickedListener {
            override fun onItemSelected(categoriesData: CategoriesData) {
                // The current selection is read before onFilterSelected changes the flags.
                val current = categoriesAdapter.categoriesList.firstOrNull { it.isSelected }
                val sameAll = current?.id == "all" && categoriesData.id == "all"
                // Example: with ignoreAll set and "all" already selected, tapping "all" redraws
                // but reports nothing; any other tap, or any tap with ignoreAll clear, is
                // reported.
                onFilterSelected(categoriesData, !(ignoreAll && sameAll))
            }
        }
        adapter = categoriesAdapter
    }

    fun setIgnoreAll(ignoreAll: Boolean) {
        this.ignoreAll = ignoreAll
    }

    fun setCategorySelectListener(listener: CategorySelectListener?) {
        categorySelectListener = listener
    }

    /** Shows the given categories; scrollToSelected brings the selected chip into view. */
    @JvmOverloads
    fun bindData(categories: List<*>, scrollToSelected: Boolean = false) {
        // Elements that are not CategoriesData are dropped. The list is copied, so insertions by
        // onFilterSelected leave the caller's list alone. The items are shared, though, so
        // selection flags change the caller's objects.
        categoriesAdapter.categoriesList = ArrayList(categories.filterIsInstance<CategoriesData>())
        categoriesAdapter.notifyDataSetChanged()
        if (scrollToSelected) {
            val index = categoriesAdapter.categoriesList.indexOfFirst { it.isSelected }
            // Without a selected item no scroll happens.
            if (index >= 0) scrollToPosition(index)
        }
    }

    /** Marks the category with this id (and name: KNDayView's categories carry names only) as the only selected one; notify reports it to the listener. */
    fun onFilterSelected(category: CategoriesData, notify: Boolean) {
        var found = false
        for (item in categoriesAdapter.categoriesList) {
            item.isSelected = item.id == category.id && item.name == category.name
            found = found || item.isSelected
        }
        // A category matching no item is put first and selected; with [all, A], selecting B gives
        // [B, all, A].
        if (!found) {
            category.isSelected = true
            categoriesAdapter.categoriesList.add(0, category)
        }
        categoriesAdapter.notifyDataSetChanged()
        if (notify) categorySelectListener?.onCategorySelected(category)
    }
}

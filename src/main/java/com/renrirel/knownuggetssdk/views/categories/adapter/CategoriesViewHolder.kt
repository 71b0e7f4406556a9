/*
 * Renders one category as a titled tile with an optional icon, styled by its selected flag, and
 * reports taps through the listener given at construction. RecyclerView calls bind again each time
 * it reuses the holder for another position. Because of that, every styling step sets a value in
 * both cases rather than only one.
 */
package com.renrirel.knownuggetssdk.views.categories.adapter

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.databinding.AvatarTextBinding
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData

class CategoriesViewHolder(
    val knCategotiesItemBinding: AvatarTextBinding,
    val context: Context,
    val itemClickedListener: CategoriesAdapter.ItemClickedListener?
    ) : RecyclerView.ViewHolder(knCategotiesItemBinding.root) {


    fun bind(
        categoriesData: CategoriesData
    ) {
        knCategotiesItemBinding.title.text = categoriesData.name

        // Both branches set the background and the text colour, so a recycled tile never keeps the
        // previous row's selected look.
        if (categoriesData.isSelected) {
            knCategotiesItemBinding.container.setBackgroundResource(DrawableIds.selectedCategoryBackground)
            knCategotiesItemBinding.title.setTextColor(
                ContextCompat.getColor(
                    context,
                    ColorIds.selectedCategoryText
                )
            )
        } else {
            knCategotiesItemBinding.title.setTextColor(
                ContextCompat.getColor(
                    context,
                    ColorIds.unselectedCategoryText
                )
            )
            knCategotiesItemBinding.container.setBackgroundResource(DrawableIds.unselectedCategoryBackground)
        }



        // Show the icon only when the category has one
        if (categoriesData.icon?.isNotEmpty() == true) {
            knCategotiesItemBinding.avatar.visibility = View.VISIBLE
            ImageLoaderUtils.loadImage(knCategotiesItemBinding.avatar, categoriesData.icon)
        } else {
            // GONE removes the avatar from layout, and the VISIBLE branch restores it when a
            // recycled tile gets a category with an icon.
            knCategotiesItemBinding.avatar.visibility = View.GONE
        }
        // A new listener is set on each bind and captures this call's categoriesData, so a reused
        // tile reports its current item; with a null listener a tap does nothing.
        knCategotiesItemBinding.container.setOnClickListener { v: View? ->
            this.itemClickedListener?.onItemSelected(categoriesData)
        }

    }
}

/*
 * A ConstraintLayout inflates a layout that holds a RecyclerView and shows a list of ImageItem
 * URLs in it, reporting taps as item positions. Each renderImage call builds a new adapter that
 * captures the click listener set at that moment, so horizontalImageClickListener must be set
 * before renderImage. Setting it later does not reach holders that already exist. The adapter
 * hands the same listener to every holder it creates, and each holder loads its URL through
 * ImageLoaderUtils and attaches the click handler.
 */
package com.renrirel.knownuggetssdk.views.carouselView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ImageBinding
import app.databinding.RecyclerBinding
import com.renrirel.knownuggetssdk.modelClasses.ImageItem
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils

class HorizontalImageView : ConstraintLayout {

    private lateinit var binding: RecyclerBinding
    private var clickListener: HorizontalImageClickListener? = null

    var horizontalImageClickListener: HorizontalImageClickListener?
        get() = clickListener
        set(value) {
            clickListener = value
        }

    constructor(context: Context) : super(context) {
        initBinding(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initBinding(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initBinding(context, attrs)
    }

    private fun initBinding(context: Context, attributeSet: AttributeSet?) {
        // Every constructor goes through here, so the lateinit binding is ready before
        // renderImage; attachToRoot true adds the inflated layout as a child of this view.
        binding = RecyclerBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun renderImage(imageUrl: List<ImageItem>) {
        // Assigning a new adapter replaces the old one and all of its holders.
        binding.recyclerView.adapter = HorizontalImageAdapter(imageUrl, clickListener)
    }

    interface HorizontalImageClickListener {
        fun onImageClick(position: Int)
    }

    class HorizontalImageAdapter(
        val imageUrl: List<ImageItem>,
        val horizontalImageClickListener: HorizontalImageClickListener?
    ) : RecyclerView.Adapter<HorizontalImageViewHolder>() {

        override fun onBindViewHolder(holder: HorizontalImageViewHolder, position: Int) {
            holder.bind(imageUrl[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalImageViewHolder {
            // attachToRoot is false because RecyclerView attaches item views itself.
            val binding = ImageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return HorizontalImageViewHolder(binding, horizontalImageClickListener)
        }

        override fun getItemCount(): Int = imageUrl.size
    }

    class HorizontalImageViewHolder(
        val knViewHorizontalItemBinding: ImageBinding,
        val horizontalImageClickListener: HorizontalImageClickListener?
    ) : RecyclerView.ViewHolder(knViewHorizontalItemBinding.root) {

        fun bind(image: ImageItem, position: Int) {
            ImageLoaderUtils.loadResolvedImage(knViewHorizontalItemBinding.imageView, image.url)
            // The click reports the position given at bind time, while the listener is read from
            // the holder when the tap happens.
            knViewHorizontalItemBinding.imageView.setOnClickListener { onItemClick(holder = this, position = position, it) }
        }

        companion object {
            /**
             * A null listener makes the tap do nothing.
             */
            private fun onItemClick(holder: HorizontalImageViewHolder, position: Int, view: View?) {
                holder.horizontalImageClickListener?.onImageClick(position)
            }
        }
    }
}

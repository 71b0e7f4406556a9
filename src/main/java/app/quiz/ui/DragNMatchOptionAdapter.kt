/*
 * Lists the options of a drag-and-match question, one row per model, with each row's option view
 * tagged with the model's id. Binding shows the option's text and image. It makes the badge
 * visible for source items and the image view for the rest. In read-only mode it swaps in a
 * read-only background and puts a marker drawable on answered or matched items. A tap on a source
 * option, when the adapter is writable, reports that option's own id through ItemSelectListener.
 * Each holder keeps the model it last bound in model.
 */
package app.quiz.ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ProfileBinding
import app.quiz.QuizDragNMatchModel
import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils

class DragNMatchOptionAdapter(
    private var list: List<QuizDragNMatchModel>,
    private val leftSide: Boolean,
    private val itemSelectListener: ItemSelectListener,
    private val mReadOnly: Boolean
) : RecyclerView.Adapter<DragNMatchOptionAdapter.DragNMatchOptionViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): DragNMatchOptionViewHolder {
        val binding: ProfileBinding = ProfileBinding.inflate(
            LayoutInflater.from(parent.getContext()),
            parent, false
        )
        // The holder receives the adapter's read-only flag at creation, so every row of one
        // adapter shares it.
        return DragNMatchOptionViewHolder(
            binding, parent,
            this.leftSide,
            mReadOnly
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DragNMatchOptionViewHolder, position: Int) {
        bindItem(holder, position)
    }

    fun bindItem(holder: DragNMatchOptionViewHolder, position: Int) {
        val binding: ProfileBinding = holder.binding
        // Tag holds the option id
        binding.optionView.tag = list.get(position).id
        holder.bind(list.get(position), itemSelectListener)
    }

    interface ItemSelectListener {
        fun onItemSelected(id: String?)
    }

    class DragNMatchOptionViewHolder(
        val binding: ProfileBinding,
        private val parent: ViewGroup,
        leftSide: Boolean,
        private val readOnly: Boolean
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Only source options react, and only when not read-only. The id reported is the tapped
         * option's own, whereas the match adapter reports the id of the model it released.
         */
        private fun onItemClicked(
            item: QuizDragNMatchModel,
            holder: DragNMatchOptionViewHolder,
            listener: ItemSelectListener,
            view: View?
        ) {
            if (item.isSource && !holder.readOnly) {
                listener.onItemSelected(item.id)
            }
        }

        /**
         * Unlike the match adapter's bindText, an empty string still makes the view visible; only
         * null hides it.
         */
        private fun bindText(text: TextView, title: String?) {
            if (title != null) {
                text.setVisibility(View.VISIBLE)
                text.setText(title)
            } else {
                text.setVisibility(View.GONE)
            }
        }

        fun bind(quizDragNMatchModel: QuizDragNMatchModel, itemSelectListener: ItemSelectListener) {
            model = quizDragNMatchModel
            // A new QuizDragListener is made on each bind, so every option view gets its own
            // dropped flag.
            binding.optionView.setOnDragListener(QuizDragListener())
            binding.optionView.setOnClickListener(View.OnClickListener { view: View? ->
                this.onItemClicked(
                    quizDragNMatchModel,
                    this,
                    itemSelectListener,
                    view
                )
            })
            bindText(binding.text, quizDragNMatchModel.text)
            bindImage(binding.ivImageOption, quizDragNMatchModel.imageUrl)


            if (quizDragNMatchModel.isSource) {
                binding.badge.visibility = View.VISIBLE
            } else {
                binding.image.visibility = View.VISIBLE
            }

            // Read-only mode replaces the option background. It sets the same marker on the badge
            // for answered items and on the image for items holding a match. Resources.getDrawable
            // with a null theme resolves the drawable without a theme.
            if (readOnly) {
                val drawable: Drawable? = parent.getContext().getDrawable(
                    DrawableIds.readOnlyOptionBackground
                )
                if (drawable != null) {
                    binding.optionView.background = drawable
                }

                if (quizDragNMatchModel.isAnswered) {
                    binding.badge.setImageDrawable(
                        parent.getResources().getDrawable(
                            DrawableIds.readOnlyOptionMarker,
                            null
                        )
                    )
                }
                if (quizDragNMatchModel.sourceValue != null) {
                    binding.image.setImageDrawable(
                        parent.getResources().getDrawable(
                            DrawableIds.readOnlyOptionMarker,
                            null
                        )
                    )
                }
            }
        }

        /**
         * A null URL hides the image view; any other value makes it visible and is passed to
         * ImageLoaderUtils.
         */
        private fun bindImage(imageView: SimpleDraweeView, imageUrl: String?) {
            if (imageUrl != null) {
                imageView.setVisibility(View.VISIBLE)
                ImageLoaderUtils.loadImage(imageView, imageUrl)
            } else {
                imageView.setVisibility(View.GONE)
            }
        }

        /**
         * Assigned at the start of bind. Because it is lateinit, reading it before the first bind
         * throws UninitializedPropertyAccessException.
         */
        lateinit var model: QuizDragNMatchModel
    }
}

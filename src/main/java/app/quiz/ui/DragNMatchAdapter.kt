/*
 * Shows one column of a drag-and-match question as RecyclerView rows; each adapter serves one
 * side, fixed by leftSide. On a touch down, left-side rows start a system drag from their accent
 * view and pass that view as the drag's local state. QuizDragListener handles the drop: it reads
 * positions back from view tags, stores the dragged model as the target's sourceValue, and calls
 * updateListAt on both adapters. A row shows its own text and image. Once it holds a match, it
 * also shows that item's caption and image in its body. Tapping a non-source row that holds a
 * match clears the match and reports the freed item's id through ItemSelectListener.
 */
package app.quiz.ui

import android.content.ClipData
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemDragNMatchBinding
import app.quiz.QuizDragNMatchModel
import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils

class DragNMatchAdapter(
    private var list: List<QuizDragNMatchModel>,
    private val leftSide: Boolean,
    private val itemSelectListener: ItemSelectListener,
    private val mReadOnly: Boolean
) : RecyclerView.Adapter<DragNMatchAdapter.DragNMatchViewHolder>(), View.OnTouchListener {
    /**
     * Created once per adapter and handed out by getDragListener; rows get their own
     * QuizDragListener in bind instead.
     */
    private val dragListener : QuizDragListener

    init {
        dragListener = QuizDragListener()
    }

    fun getDragListener(): QuizDragListener {
        return dragListener
    }

    /**
     * Lets QuizDragListener report, through this adapter's listener, the id of the model a drop
     * pushed out of its target row.
     */
    fun selectItem(id: String) {
        itemSelectListener.onItemSelected(id)
    }

    /**
     * Replaces the whole list but redraws only selectedPosition, so a caller must call this once
     * for each row whose model it changed. The listener is told after the redraw has been
     * requested.
     */
    fun updateListAt(list: List<QuizDragNMatchModel>, selectedPosition: Int) {
        this.list = list
        notifyItemChanged(selectedPosition)
        itemSelectListener.onItemsUpdated()
    }

    /**
     * Returns a new ArrayList holding the same model objects. Adding to or removing from the copy
     * leaves this adapter alone, but setting fields on its items, as QuizDragListener does,
     * changes what rows show when they are next bound.
     */
    fun getItems(): List<QuizDragNMatchModel> {
        return ArrayList<QuizDragNMatchModel>(list)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): DragNMatchViewHolder {
        val binding: ItemDragNMatchBinding = ItemDragNMatchBinding.inflate(
            LayoutInflater.from(parent.getContext()),
            parent, false
        )
        // leftSide and mReadOnly are fixed per adapter, so the side styling in the holder's init
        // is applied once per holder and never has to be undone when the holder is recycled.
        return DragNMatchViewHolder(
            binding, parent,
            this.leftSide,
            mReadOnly
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DragNMatchViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * QuizDragListener parses the tag with substring(1, 2), so the right-side row at position 3 is
     * tagged "R3" and reads back as 3.
     */
    fun bindItem(holder: DragNMatchViewHolder, position: Int) {
        val binding = holder.binding
        // Tag holds the side ("L" or "R") followed by the item position
        binding.root.tag = (if (leftSide) "L" else "R") + position

        // Attaching touch listener to the accent view; only left-side items start a drag
        if (binding.header != null) {
            binding
                .header.setOnTouchListener(this)
        }

        // The model is passed on every bind, so the click lambda created in bind always captures
        // the model now at this position.
        holder.bind(list.get(position), itemSelectListener)
    }

    /**
     * On the left side, a down event in writable mode starts the drag and returns true, so the
     * view's own click handling never sees that gesture. Every other case returns false and leaves
     * the event to the view.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        if (mReadOnly) {
            return false
        }
        val motionAction = motionEvent?.getAction()
        // If its not down touch action or DragNMatch item belongs to right side, do nothing
        if (motionAction == null || motionAction != MotionEvent.ACTION_DOWN || !leftSide) {
            return false
        }

        // The clip data is empty because the drop code reads only the local state, which is the
        // touched view itself.
        val clipData: ClipData = ClipData.newPlainText("", "")

        val dragShadowBuilder: View.DragShadowBuilder = View.DragShadowBuilder(view)
        if (view != null) {
            // Flags 0 keeps the drag within this app's window.
            view.startDragAndDrop(clipData, dragShadowBuilder, view, 0)
        }
        return true
    }

    /**
     * onItemSelected receives the id of a model released from a match; onItemsUpdated fires after
     * every updateListAt.
     */
    interface ItemSelectListener {
        fun onItemSelected(id: String?)
        fun onItemsUpdated()
    }

    class DragNMatchViewHolder(
        val binding: ItemDragNMatchBinding, private val parent: ViewGroup,
        leftSide: Boolean, private val locked: Boolean
    ) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Right-side holders get their accent background and label colour here, once, instead of
         * in bind. If the drawable is missing, the inflated background stays.
         */
        init {
            if (!leftSide) {
                val accentBackground: Drawable? = parent.getContext().getDrawable(
                   DrawableIds.rightItemAccentBackground
                )
                if (accentBackground != null) {
                    binding.header.setBackground(accentBackground)
                }
                val color = parent.getContext().getColor(ColorIds.rightItemTextColor)
                binding.label.setTextColor(color)
            }
        }

        /**
         * Reacts only when the adapter is writable, the item is not a source, and the item holds a
         * match. sourceValue is cleared before the id is reported, so the listener already sees
         * the row as empty.
         */
        private fun onItemClicked(
            holder: DragNMatchViewHolder, item: QuizDragNMatchModel,
            listener: ItemSelectListener, view: View?
        ) {
            if (!holder.locked && !item.isSource) {
                val option: QuizDragNMatchModel? = item.sourceValue
                if (option != null) {
                    val id: String = option.id
                    item.sourceValue = null
                    listener.onItemSelected(id)
                }
            }
        }

        fun bind(quizDragNMatchModel: QuizDragNMatchModel, itemSelectListener: ItemSelectListener) {
            binding.header.setOnDragListener(QuizDragListener())
            binding
                .header.setOnClickListener(View.OnClickListener { view: View? ->
                    this.onItemClicked(
                        this,
                        quizDragNMatchModel,
                        itemSelectListener,
                        view
                    )
                })
            // The label is bound before the matched branch below may hide it, so a row with a
            // match shows the caption in place of its own label.
            bindText(binding.label, quizDragNMatchModel.text)
            bindImage(binding.leftImage, quizDragNMatchModel.imageUrl)
            // Hides the accent view of a matched item and shows it for any other item.
            if (quizDragNMatchModel.isAnswered) {
                // INVISIBLE, not GONE, keeps the accent view's space, so an answered row keeps the
                // same layout as an open one.
                binding.header.visibility = View.INVISIBLE
            } else {
                binding.header.visibility = View.VISIBLE
            }
            val option: QuizDragNMatchModel? = quizDragNMatchModel.sourceValue
            if (option == null) {
                binding.body.visibility = View.GONE
            }
            if (option != null) {
                binding.body.visibility = View.VISIBLE

                binding.label.visibility = View.GONE
                bindText(binding.caption, option.text)
                bindImage(binding.rightImage, option.imageUrl)

                // Only read-only mode restyles a matched body. If the drawable is missing, the
                // current background stays, while the caption colour is still applied.
                if (locked) {
                    val matchedBackground: Drawable? = parent.getContext().getDrawable(
                        DrawableIds.readOnlyMatchedBackground
                    )

                    if (matchedBackground != null) {
                        binding.body.background = matchedBackground
                    }

                    val color = parent.getContext().getColor(ColorIds.readOnlyMatchedTextColor)
                    binding.caption.setTextColor(color)
                }
            }
        }

        /**
         * Hides the view for a null or empty title, so an empty string never leaves a blank text
         * line.
         */
        private fun bindText(text: TextView, title: String?) {
            if (title != null && title.length > 0) {
                text.setVisibility(View.VISIBLE)
                text.setText(title)
            } else {
                text.setVisibility(View.GONE)
            }
        }

        /**
         * Only a null URL hides the image; any other string, even an empty one, is made visible
         * and handed to ImageLoaderUtils.
         */
        private fun bindImage(imageView: SimpleDraweeView, imageUrl: String?) {
            if (imageUrl != null) {
                imageView.setVisibility(View.VISIBLE)
                ImageLoaderUtils.loadImage(imageView, imageUrl)
            } else {
                imageView.setVisibility(View.GONE)
            }
        }
    }
}

/*
 * Supplies comment rows to a RecyclerView: each row inflates the comment item layout, and a
 * CommentViewHolder fills it from the comment at that position.
 */
package app.stories.comments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ViewCommentsItemBinding
import com.renrirel.knownuggetssdk.modelClasses.stories.Comments

class CommentListAdapter : RecyclerView.Adapter<CommentViewHolder>() {

    private var comments: ArrayList<Comments> = ArrayList()

    /**
     * Swaps the backing list by reference without notifying the RecyclerView, so callers must call
     * notifyDataSetChanged afterwards, as CommentSheet.updateComments does.
     */
    fun setComments(comments: ArrayList<Comments>) {
        this.comments = comments
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val binding = ViewCommentsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // The parent's context is handed on so the holder can format relative times and resolve
        // string resources.
        return CommentViewHolder(binding, parent.context)
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        bindComment(holder, position)
    }

    private fun bindComment(holder: CommentViewHolder, position: Int) {
        holder.bind(comments[position])


        if (position > comments.size - 5) {

        }
    }

}

/*
 * Fills one comment row with its text, the author name and a relative time from createdAt, then
 * chooses between a loaded avatar image and a text placeholder.
 */
package app.stories.comments

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ViewCommentsItemBinding
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo
import com.renrirel.knownuggetssdk.modelClasses.stories.Comments
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils

class CommentViewHolder(private val viewCommentsItemBinding: ViewCommentsItemBinding, private val context: Context) : RecyclerView.ViewHolder(viewCommentsItemBinding.root) {

    fun bind(comments: Comments) {
        viewCommentsItemBinding.commentText.text = comments.comment
        viewCommentsItemBinding.commenter.text = comments.userName
        viewCommentsItemBinding.commentTime.text = TimeAgo.getTimeAgo(context, comments.createdAt)
        // An image loads only when the avatar is non-empty and does not contain the excluded
        // avatar-service URL prefix. Otherwise the text placeholder shows the author's first
        // letter, so a name beginning with A shows A, or a default string when no name is known.
        if (!comments.avatar.isNullOrEmpty() && !comments.avatar?.contains("https://gravatar.com/avatar/")!!) {
            viewCommentsItemBinding.imageView.visibility = View.VISIBLE
            viewCommentsItemBinding.textView.visibility = View.GONE
            ImageLoaderUtils.loadImage(viewCommentsItemBinding.imageView, comments.avatar)
        } else {
            if (comments.userName.isNullOrEmpty()) {
                viewCommentsItemBinding.imageView.visibility = View.GONE
                viewCommentsItemBinding.textView.visibility = View.VISIBLE
                viewCommentsItemBinding.textView.setText(R.string.default_avatar_text)
            } else {
                viewCommentsItemBinding.imageView.visibility = View.GONE
                viewCommentsItemBinding.textView.visibility = View.VISIBLE
                viewCommentsItemBinding.textView.text = comments.userName?.first().toString()
            }
        }
    }
}

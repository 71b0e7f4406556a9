/*
 * Shows one issue in a RecyclerView row: a rounded image and a clickable container. bindIssue
 * stores the issue and loads or clears the image, and clicks on the container report the stored
 * issue's id and adapter position to the listener passed at construction. The listener and issue
 * may be null, in which case clicks do nothing.
 */
package issue;

import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import ui.adapter.BaseViewHolder;
import model.IssueItem;

public class IssueViewHolder extends BaseViewHolder implements View.OnClickListener
{
    private LinearLayout container;
    private SimpleDraweeView image;
    private IssueItem.OnItemClickListener listener;
    private IssueItem issue;
    
    public IssueViewHolder(final View view, final IssueItem.OnItemClickListener listener) {
        super(view);
        this.listener = listener;
        this.bindViews(view);
    }
    
    /**
     * Only the container gets the click listener, so taps on other child views do not reach
     * onClick unless they fall within it.
     */
    private void bindViews(final View view) {
        this.image = (SimpleDraweeView)view.findViewById(ResourceIds.issue_image);
        (this.container = (LinearLayout)view.findViewById(ResourceIds.issue_container)).setOnClickListener(this);
    }
    
    private void notifyItemClicked() {
        // Skips callbacks before bindIssue has run or when no listener was supplied.
        if (this.listener != null && this.issue != null) {
            // getAdapterPosition is read at click time, so the position reflects the adapter's
            // state then, not when the row was bound.
            this.listener.onItemClick(this.issue.getId(), this.getAdapterPosition());
        }
    }
    
    public void bindIssue(final IssueItem issue, final String imageUrl) {
        LogHelper.logDebug("Issue image", imageUrl);
        // Stored before the URL check, so a row without an image is still clickable.
        this.issue = issue;
        if (imageUrl == null || imageUrl.isEmpty()) {
            // Clearing the image stops a recycled row from showing the previous issue's picture.
            this.image.setImageURI((String) null);
            return;
        }
        try {
            ImageLoaderUtils.loadRoundedImage(this.image, imageUrl, 0, this.getContext());
        }
        catch (Exception ex) {
            // Loader failures are printed and swallowed, leaving the row bound but without its
            // image.
            ex.printStackTrace();
        }
    }
    
    @Override
    public void onClick(final View view) {
        if (view.getId() == ResourceIds.issue_container) {
            this.notifyItemClicked();
        }
    }
}

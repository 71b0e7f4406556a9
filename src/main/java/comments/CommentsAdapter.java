/*
 * Fills LoadingFooterAdapter's hooks for the comments list. Item rows are CommentViewHolder
 * instances bound to CommentListItem entries, and the loader row is a bare ProgressBar. getItems
 * hands the backing list to the base class. setItems replaces that list, addComment prepends to
 * it, and getLastCreatedAt reads the createdAt of the last comment in it.
 */
package comments;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;

import java.util.ArrayList;
import java.util.List;

import app.comments.CommentViewHolder;
import ui.adapter.LoadingFooterAdapter;

/**
 * The comments screen's list (CommentsActivity): comments newest first, with a loading row at the
 * end while a further page may come.
 */
public class CommentsAdapter extends LoadingFooterAdapter {

    /**
     * A raw list handed to the base class through getItems. getLastCreatedAt counts only the
     * CommentListItem entries in it.
     */
    private List items = new ArrayList();

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.item_comment, parent, false));
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CommentViewHolder) holder).bind((CommentListItem) getItem(position));
    }

    @Override
    protected RecyclerView.ViewHolder createLoaderViewHolder(ViewGroup parent, int viewType) {
        // The loader row needs no binding, so an anonymous ViewHolder around a new ProgressBar is
        // enough, and bindLoaderViewHolder stays empty.
        return new RecyclerView.ViewHolder(new ProgressBar(parent.getContext())) {
        };
    }

    @Override
    protected void bindLoaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    protected List getItems() {
        return items;
    }

    @Override
    protected Object createLoaderItem() {
        return new Object();
    }

    public void setItems(List<CommentListItem> commentListItems) {
        // Copies the input, so later changes to the caller's list don't reach the adapter. This
        // method sends no change notification itself.
        items = new ArrayList(commentListItems);
    }

    public void addLoadingItem() {
        showLoader();
    }

    public void removeLoadingItem() {
        // Hides the loader only while it is shown, so an extra call when no loader is showing does
        // nothing.
        if (isLoading()) {
            hideLoader();
        }
    }

    /** A new comment goes on top of the list. */
    public void addComment(CommentListItem commentListItem) {
        // Position 0 because comments are listed newest first. notifyItemInserted(0) adds just
        // that row instead of rebinding the whole list.
        items.add(0, commentListItem);
        notifyItemInserted(0);
    }

    /** createdAt of the oldest comment shown (the last one), or 0 when there is none. */
    public long getLastCreatedAt() {
        // Walks backwards from the end and skips entries that are not comments. For example, a
        // list ending in some other object after comment c2 yields c2's createdAt.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof CommentListItem) {
                return ((CommentListItem) items.get(i)).getComment().getCreatedAt();
            }
        }
        return 0L;
    }
}

/*
 * Backs the attachment preview list with a list of uris: setImage replaces it with one uri,
 * addImage appends, and removeItem deletes by position, each sending the matching RecyclerView
 * notification.
 */
package attachments;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.LayoutIds;

import java.util.ArrayList;
import java.util.List;

import app.viewholders.ImageViewHolder;

/**
 * The picked images of a form (TaskRemarkAddView's attachments), one ImageViewHolder preview
 * each; the preview's remove button drops the item here and tells the listener which uri went.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

    public interface RemoveListener {
        void onRemoved(Uri uri);
    }

    private final List<Uri> images = new ArrayList<>();
    private RemoveListener listener;

    public void setListener(RemoveListener listener) {
        this.listener = listener;
    }

    public void setImage(Uri uri) {
        // Replacing every item is announced as a full data change.
        images.clear();
        images.add(uri);
        notifyDataSetChanged();
    }

    public void addImage(Uri uri) {
        images.add(uri);
        // The new item is last; e.g. a third image is announced at position 2.
        notifyItemInserted(images.size() - 1);
    }

    public void removeItem(int position) {
        // Out-of-range positions, such as -1 for a row no longer bound, are ignored.
        if (position >= 0 && position < images.size()) {
            images.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.attachment_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // The holder gets this adapter and the listener so its remove button can reach both.
        holder.bind(images.get(position), this, listener);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}

/*
 * Shows Media thumbnails, each with a corner action button that is visible when removing or
 * editing is enabled, and reports taps to one Listener. The vertical flag is read in
 * onCreateViewHolder, so it affects only rows inflated after it is set; the remove and edit flags
 * are read at bind time. A Media shows its local Uri when it has one, else its parsed media URL.
 */
package adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of picked or stored media (written from its callers: NewMessageView, MediaListActivity,
 * MediaDetailView). A tap reports onMediaItemClicked; with removing or editing enabled, the corner
 * button reports onMediaRemoveEditClicked.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaHolder> {

    public interface Listener {
        void onMediaItemClicked(Media media, int position);

        void onMediaRemoveEditClicked(Media media, int position);
    }

    private List<Media> items = new ArrayList<>();
    private Listener listener;
    private boolean removeEnabled;
    private boolean editEnabled;
    private boolean vertical;

    public void setMediaList(List<Media> list) {
        // A null list becomes empty. Any other list is kept by reference, and the adapter is
        // notified.
        items = list != null ? list : new ArrayList<Media>();
        notifyDataSetChanged();
    }

    public void setItems(List<Media> list) {
        setMediaList(list);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRemoveEnabled(boolean removeEnabled) {
        this.removeEnabled = removeEnabled;
    }

    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }

    /** Rows fill the list's width. */
    public void setVerticalLayout(boolean vertical) {
        this.vertical = vertical;
    }

    /** Square thumbnails side by side (the default). */
    public void setHorizontalLayout(boolean horizontal) {
        // setHorizontalLayout(false) has the same effect as setVerticalLayout(true).
        this.vertical = !horizontal;
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
        // Only the width is changed; the height stays as the media_item layout sets it.
        if (vertical) view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        return new MediaHolder(view);
    }

    @Override
    public void onBindViewHolder(final MediaHolder holder, int position) {
        final Media media = items.get(position);
        // The local Uri wins. For example, a Media with only a media URL shows that URL parsed.
        Uri uri = media.getUri() != null ? media.getUri()
                : (media.getMediaUrl() != null ? Uri.parse(media.getMediaUrl()) : null);
        holder.thumbnail.setImageURI(uri);
        // One button serves both remove and edit. The listener gets the same callback for either
        // and tells them apart itself.
        holder.action.setVisibility(removeEnabled || editEnabled ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it may be -1 for a row being removed.
                if (listener != null) listener.onMediaItemClicked(media, holder.getAdapterPosition());
            }
        });
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler is set even when the button is hidden; a GONE view receives no taps.
                if (listener != null) listener.onMediaRemoveEditClicked(media, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MediaHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView thumbnail;
        final TextView action;

        MediaHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.mediaThumbnail);
            action = itemView.findViewById(R.id.mediaAction);
        }
    }
}

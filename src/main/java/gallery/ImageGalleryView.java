package gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a horizontal image strip (the issue timeline's image card): one thumbnail per url;
 * a tap reports the whole list and the tapped position.
 */
public class ImageGalleryView extends RecyclerView.Adapter<ImageGalleryView.ImageHolder> {

    public interface OnImageClickListener {
        void onImageClicked(List<String> images, int position);
    }

    private List<String> images = new ArrayList<>();
    private OnImageClickListener onImageClickListener;

    public void setImages(List<String> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.issue_timeline_gallery_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        ImageLoaderUtils.loadImage(holder.image, images.get(position));
        holder.itemView.setOnClickListener(v -> {
            if (onImageClickListener != null) {
                onImageClickListener.onImageClicked(images, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;

        ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(ResourceIds.gallery_image);
        }
    }
}

/*
 * Holds the image list and a listener and hands both to each holder at bind time; addImage appends
 * one image and inserts only that row, while setImages replaces the list.
 */
package tasks;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.viewholders.CardImageViewHolder;

import com.renrirel.knownuggetssdk.LayoutResources;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The task's progress images, one CardImageViewHolder card each; card clicks go to the listener.
 */
public class TaskImageAdapter extends RecyclerView.Adapter<CardImageViewHolder> {

    public interface OnImageClickListener {
        void onImageClicked(TaskImage image, int position);
    }

    private List<TaskImage> images = new ArrayList<>();
    private OnImageClickListener listener;
    // The width the cards are sized from (the holder splits it into two columns).
    private int imageWidth;

    /**
     * Holders take the width when they are created, so set it before the list first lays out; a
     * later change reaches only holders created after it.
     */
    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept as given, not copied, so addImage adds to the caller's list and needs it to
     * accept additions.
     */
    public void setImages(List<TaskImage> images) {
        this.images = images;
    }

    public List<TaskImage> getImages() {
        return images;
    }

    public void addImage(TaskImage image) {
        images.add(image);
        // The new row's position is the last index, e.g. the fourth image makes the size 4 and
        // inserts at 3.
        notifyItemInserted(images.size() - 1);
    }

    @Override
    public CardImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardImageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(LayoutResources.task_image_item, parent, false), imageWidth);
    }

    @Override
    public void onBindViewHolder(CardImageViewHolder holder, int position) {
        holder.bind(images.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }
}

/*
 * Shows a preview of one picked image with a remove button. bind stores the uri, the adapter and a
 * remove listener, then loads a 240 by 240 resized preview. Tapping remove first asks the adapter
 * to drop the row at this holder's position, then tells the listener which uri was removed.
 */
package app.viewholders;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import attachments.ImageAdapter;

public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private SimpleDraweeView imageView;
    private ImageView removeButton;
    private Uri uri;
    private ImageAdapter callback;
    private ImageAdapter.RemoveListener removeListener;
    private Context context;

    public ImageViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        bindViews(itemView);
    }
    /**
     * Each callback may be null and is then skipped; the uri comes from the last bind, so the
     * listener gets the image this row showed.
     */
    private void dispatchRemove(){
        if(callback!=null){
            callback.removeItem(getAdapterPosition());
        }
        if(removeListener!=null){
            removeListener.onRemoved(uri);
        }
    }
    private void bindViews(View itemView){
        imageView = (SimpleDraweeView) itemView.findViewById(ResourceIds.imagePreview);
        removeButton = (ImageView) itemView.findViewById(ResourceIds.removeImage);
        removeButton.setOnClickListener(this);
    }
    public void bind(Uri imgUri, ImageAdapter callback, ImageAdapter.RemoveListener removeListener){
        this.callback = callback;
        this.removeListener = removeListener;
        this.uri = imgUri;
        try {
            // Load errors are caught and printed, so bind still completes after the fields above
            // are set.
            ImageLoaderUtils.loadUriResized(imageView,imgUri,240,240);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == ResourceIds.removeImage) {
            dispatchRemove();
        }
    }
}

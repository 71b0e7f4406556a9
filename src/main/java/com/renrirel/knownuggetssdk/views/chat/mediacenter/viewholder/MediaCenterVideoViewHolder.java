/*
 * Binds a video chat message's thumbnail image to a media-center grid cell and reports taps by
 * adapter position to the listener. Eligible messages load the thumbnail and get a tap handler;
 * for all others, both are cleared.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.Ids;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.adapter.MediaCenterVideoAdapter;

public class MediaCenterVideoViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView imageView;

    public MediaCenterVideoViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(Ids.media_thumbnail);
    }

    public void setData(final ChatMessage chatMessage, Context context, final MediaCenterVideoAdapter.OnImageClickListener clickListener){

        // Only non-deleted messages with a thumbnail URL are bound; others are cleared so the
        // recycled holder shows nothing from a previous message.
        if(!chatMessage.getImgURL().isEmpty()&&!chatMessage.isDeleted()){


            // The thumbnail goes through loadThumbnail, whereas the image holder uses loadImage.
            ImageLoaderUtils.loadThumbnail(imageView,chatMessage.getImgURL());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener!=null) {
                        // getAdapterPosition is read at tap time, so the listener gets the
                        // holder's current position.
                        clickListener.onImageClicked(getAdapterPosition());
                    }
                }
            });
        } else {
            // The cast picks the String overload of setImageURI, since a bare null would match
            // more than one overload.
            imageView.setImageURI((String) null);
            // Removing the listener stops taps on a cleared cell from reporting a position.
            imageView.setOnClickListener(null);
        }

    }
}

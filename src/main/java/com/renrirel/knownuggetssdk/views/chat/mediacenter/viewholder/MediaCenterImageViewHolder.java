/*
 * Binds an image or GIF chat message to a media-center thumbnail and reports taps to an
 * adapter-supplied listener by list position. Messages that are deleted or have neither URL are
 * skipped.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.Ids;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.adapter.MediaCenterImageAdapter;

public class MediaCenterImageViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView imageView;

    public MediaCenterImageViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(Ids.media_thumbnail);
    }

    public void setData(final ChatMessage chatMessage, Context context, final MediaCenterImageAdapter.OnImageClickListener clickListener){

                // The message qualifies when its image URL or its GIF URL is non-empty and it is
                // not deleted.
                if(((chatMessage.getImageURL()!=null&&!chatMessage.getImageURL().isEmpty())||!chatMessage.getGifURL().isEmpty())&&!chatMessage.isDeleted()){

                    // The image URL wins, and the GIF URL is used only when the image URL is null
                    // or empty; for example, an image URL of "" with a GIF URL set loads the GIF.
                    String url = chatMessage.getImageURL();
                    if(url==null||url.isEmpty()){
                        url = chatMessage.getGifURL();
                    }



                    ImageLoaderUtils.loadImage(imageView,url);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (clickListener!=null) {
                                // The position is read when tapped, so it reflects the holder's
                                // current place in the adapter rather than its place at bind time.
                                clickListener.onImageClicked(getAdapterPosition());
                            }
                        }
                    });
                }


    }
}

/*
 * Feeds a vertical list of document chat messages to MediaCenterDocViewHolder rows and tells its
 * owner when the last row is bound, so the owner can fetch a bigger page. The owner replaces the
 * whole list through setMediaDocData and registers the bottom listener; each bind casts the raw
 * list entry to ChatMessage.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.viewholder.MediaCenterDocViewHolder;

import java.util.ArrayList;

public class MediaCenterDocAdapter extends RecyclerView.Adapter<MediaCenterDocViewHolder> {

    ArrayList messages = new ArrayList();

    OnBottomReachListener bottomReachListener;

    @Override
    public void onBindViewHolder(MediaCenterDocViewHolder holder, int position) {
        // Binding the last row reports the item count, not the index: with 10 items, position 9
        // triggers onBottomReached(10).
        if (position == messages.size() - 1) {
            if (bottomReachListener != null) {
                bottomReachListener.onBottomReached(position + 1);
            }
        }

        holder.setMediaData((ChatMessage) messages.get(position));
    }

    @Override
    public MediaCenterDocViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.mediaCenterDocItem, parent, false);
        return new MediaCenterDocViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void setMediaDocData(ArrayList<ChatMessage> list){
        // Keeps the caller's list itself rather than a copy, then redraws every row.
        this.messages=list;
        notifyDataSetChanged();
    }

    public void setOnBottomReachListener(OnBottomReachListener listener){
        this.bottomReachListener=listener;
    }

    public interface OnBottomReachListener{
        void onBottomReached(int position);
    }
}

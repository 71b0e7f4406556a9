/*
 * Supplies chat messages to MediaCenterImageViewHolder cells, handing each holder the Context
 * given at construction and the image-click listener. The owning view replaces the list through
 * setMediaCenterData, registers both listeners, and uses onBottomReached to page in more items.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.viewholder.MediaCenterImageViewHolder;

import java.util.ArrayList;

public class MediaCenterImageAdapter extends RecyclerView.Adapter<MediaCenterImageViewHolder> {

    ArrayList messages = new ArrayList();
    OnImageClickListener imageClickListener;
    Context context;
    OnBottomReachListener bottomReachListener;

    @Override
    public void onBindViewHolder(MediaCenterImageViewHolder holder, int position) {

        // Fires on binding the last row with the item count: 20 items means position 19 reports
        // 20. It fires again each time that row is rebound, and the owning view's page check
        // filters those repeats.
        if (position == messages.size() - 1) {
            if (bottomReachListener != null) {
                bottomReachListener.onBottomReached(position + 1);
            }
        }

        holder.setData((ChatMessage) messages.get(position), context, imageClickListener);
    }

    @Override
    public MediaCenterImageViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row view itself; parent is passed so
        // the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.mediaCenterImageItem, parent, false);
        return new MediaCenterImageViewHolder(view);
    }

    public MediaCenterImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void setMediaCenterData(ArrayList<ChatMessage> list) {
        // Stores the caller's list by reference and redraws every row.
        messages = list;
        notifyDataSetChanged();
    }

    public void setOnBottomReachListner(OnBottomReachListener listener) {
        this.bottomReachListener = listener;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.imageClickListener = listener;
    }

    public interface OnBottomReachListener {
        void onBottomReached(int position);
    }

    public interface OnImageClickListener {
        void onImageClicked(int position);
    }
}

/*
 * Binds MenuItem entries into RecyclerView rows. onCreateViewHolder inflates the menu_item layout,
 * and the holder caches the root view and its text view. bindItem then copies each item's click
 * listener, label and icon into those views. The adapter keeps the caller's list reference without
 * copying it, so getItemCount and binding reflect whatever the list holds at each call.
 */
package com.renrirel.knownuggetssdk.youtubePlayer.ui.menu.defaultMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.youtubePlayer.ui.menu.MenuItem;

import java.util.List;

class MenuAdapter extends RecyclerView.Adapter {

    /**
     * Untyped list: each element is cast to MenuItem when bound, so an element of another type
     * fails with ClassCastException at bind time.
     */
    private final List items;
    private final Context context;

    MenuAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.menu_item, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((MenuViewHolder) holder, position);
    }

    public void bindItem(MenuViewHolder holder, int position){
        // The whole row, not just the text, receives the item's click handler.
        holder.rootView.setOnClickListener(((MenuItem) items.get(position)).getOnClickListener());
        holder.titleView.setText(((MenuItem) items.get(position)).getText());
        // The icon resource is loaded through the adapter's own context and placed in the left
        // drawable slot at its intrinsic size; the top, right and bottom slots are cleared to
        // null.
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, ((MenuItem)items.get(position)).getIcon()), null, null, null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MenuViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final TextView titleView;

        MenuViewHolder(View view) {
            super(view);
            rootView = view;
            titleView = view.findViewById(ResourceIds.menu_item_text);
        }
    }
}

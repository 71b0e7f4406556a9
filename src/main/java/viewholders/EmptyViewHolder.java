/*
 * It holds no view references and has no bind step, so nothing about the row changes after
 * inflation.
 */
package viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for a row that shows nothing of its own: the adapter inflates a blank item view for a
 * view type it has no content for.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}

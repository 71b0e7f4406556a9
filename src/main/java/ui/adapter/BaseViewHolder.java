/*
 * Keeps the item view's Context from construction so subclasses can load resources through
 * getContext().
 */
package ui.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private Context mContext;

    public BaseViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();
    }

    protected Context getContext() {
        return mContext;
    }

}

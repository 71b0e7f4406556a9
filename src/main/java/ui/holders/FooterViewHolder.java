/*
 * Holds a footer cell; the constructor only makes the footerView child visible, and there is no
 * binding step.
 */
package ui.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public FooterViewHolder(View view) {
        super(view);
        view.findViewById(ResourceIds.footerView).setVisibility(View.VISIBLE);
    }

}

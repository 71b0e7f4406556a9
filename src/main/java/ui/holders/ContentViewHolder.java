/*
 * Holds a list cell that has a content area and an empty-state area and switches between them;
 * callers fill the content through getContentLayout.
 */
package ui.holders;

import android.view.View;
import android.widget.LinearLayout;

import com.renrirel.knownuggetssdk.ResourceIds;

import ui.adapter.BaseViewHolder;

public class ContentViewHolder extends BaseViewHolder {

    private LinearLayout contentLayout;
    private LinearLayout emptyLayout;


    public ContentViewHolder(View view) {
        super(view);
        contentLayout = view.findViewById(ResourceIds.contentLayout);
        emptyLayout = view.findViewById(ResourceIds.emptyLayout);
    }

    /**
     * Exactly one of the two layouts is visible afterwards. The hidden one is GONE, so it takes no
     * space in the cell.
     */
    public void showEmptyState(boolean show){
        if (show){
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

    }

    public LinearLayout getContentLayout(){
        return contentLayout;
    }
}

/*
 * Custom RelativeLayout whose only setup, done by each of its three constructors, is inflating the
 * paginated feed layout into itself; it holds no state and adds no other behavior.
 */
package com.renrirel.knownuggetssdk.views.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.renrirel.knownuggetssdk.ResourceIds2;

public class PaginatedFeedView extends RelativeLayout {
    public PaginatedFeedView(Context context) {
        super(context);
        init(context, null);
    }

    public PaginatedFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public PaginatedFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    /**
     * Passing this as root attaches the inflated views as children of this layout; the attribute
     * set is never read.
     */
    private void init(Context context, AttributeSet set) {
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(ResourceIds2.paginatedFeedLayout, this);
    }
}

/*
 * Horizontal row of rating choices between a min and a max label, drawn by a RatingAdapter in a
 * RecyclerView. The setters only store the range, user rating, NPS and RTL flags. setupAdapter
 * copies them into a new adapter, so it must run after them and again after any change. Clicks
 * from the adapter go to whichever OnItemClickListener is set at click time, so the listener may
 * be set before or after setupAdapter.
 */
package com.renrirel.knownuggetssdk.customViews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.utils.DisplayUtils;

import rating.RatingAdapter;

public class RatingSliderView extends RelativeLayout {

    private TextView minLabel;
    private TextView maxLabel;
    private RecyclerView recyclerView;
    private OnItemClickListener listener;
    private int maxValue;
    private int minValue;
    private String maxLabelValue;
    private String minLabelValue;
    private String userRating;
    /**
     * Kept for reading colour resources in the label setters.
     */
    private Context context;
    private boolean nps;
    private boolean rtl;

    public RatingSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View view = inflater.inflate(LayoutIds.ratingSliderView, this, true);
            recyclerView = view.findViewById(ResourceIds.ratingRecyclerView);
            minLabel = view.findViewById(ResourceIds.minLabel);
            maxLabel = view.findViewById(ResourceIds.maxLabel);
            // Rating items are laid out in one horizontal, non-reversed row.
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    public void setupAdapter() {
        RatingAdapter ratingAdapter = new RatingAdapter();
        // The cast requires the view to be inflated with an Activity context; any other context
        // throws ClassCastException.
        ratingAdapter.setDisplayMeasure(DisplayUtils.measure((Activity) getContext()));
        ratingAdapter.setMinValue(minValue);
        ratingAdapter.setMaxValue(maxValue);
        ratingAdapter.setUserRating(userRating);
        ratingAdapter.setNps(nps);
        ratingAdapter.setRtl(rtl);
        recyclerView.setAdapter(ratingAdapter);
        ratingAdapter.setOnRatingClickListener(new RatingAdapter.OnRatingClickListener() {
            @Override
            public void onRatingClicked(String rating, int maxValue) {
                if (listener != null) {
                    listener.onItemClicked(rating, maxValue);
                }
            }
        });
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setMaxLabelValue(String maxLabelValue) {
        this.maxLabelValue = maxLabelValue;
        maxLabel.setText(maxLabelValue);
        // setNps must be called before this setter, because the colour is chosen only when the
        // text is set; with nps false the label keeps its current colour.
        if (nps){
            maxLabel.setTextColor(context.getResources().getColor(ColorIds.npsMaxLabelColor));
        }
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinLabelValue(String minLabelValue) {
        this.minLabelValue = minLabelValue;
        minLabel.setText(minLabelValue);
        // The same order applies as for the max label: call setNps first or the NPS colour is
        // skipped.
        if (nps){
            minLabel.setTextColor(context.getResources().getColor(ColorIds.npsMinLabelColor));
        }
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setNps(boolean nps) {
        this.nps = nps;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    public interface OnItemClickListener {
        void onItemClicked(String rating, int maxValue);
    }

}

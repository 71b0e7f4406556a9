/*
 * Builds the rating cells in code from the min, the max, the display width, the user rating and
 * the NPS flag set by RatingSliderView. The setters must come before the list is laid out, because
 * cell widths are fixed when holders are made. Each tap stores the tapped value as the new rating
 * and redraws every cell, so at most one cell is highlighted.
 */
package rating;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The row of rating values (min to max) of RatingSliderView: each value is a cell a fraction of
 * the display wide, the user's rating is highlighted, and a tap selects a value and reports it.
 * Right-to-left shows the values from max to min.
 */
public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.RatingHolder> {

    public interface OnRatingClickListener {
        void onRatingClicked(String rating, int maxValue);
    }

    private int displayMeasure;
    private int minValue;
    private int maxValue;
    private String userRating;
    private boolean nps;
    private boolean rtl;
    private OnRatingClickListener listener;

    public void setDisplayMeasure(int displayMeasure) {
        this.displayMeasure = displayMeasure;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    public void setNps(boolean nps) {
        this.nps = nps;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    public void setOnRatingClickListener(OnRatingClickListener listener) {
        this.listener = listener;
    }

    /** The rating value shown at an adapter position. */
    int valueAt(int position) {
        // With min 0 and max 10, position 0 holds 0 left-to-right and 10 right-to-left.
        return rtl ? maxValue - position : minValue + position;
    }

    @Override
    public int getItemCount() {
        // The range is inclusive: 0 to 10 gives 11 cells, and a max below min gives none.
        return Math.max(0, maxValue - minValue + 1);
    }

    @NonNull
    @Override
    public RatingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView cell = new TextView(parent.getContext());
        cell.setGravity(Gravity.CENTER);
        // The display measure is split evenly with integer division: 1080 over 11 cells gives 98
        // pixels each and leaves a remainder. With no cells, the cell wraps its text.
        int width = getItemCount() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : displayMeasure / getItemCount();
        cell.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setPadding(0, 24, 0, 24);
        return new RatingHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull RatingHolder holder, int position) {
        final String value = String.valueOf(valueAt(position));
        TextView cell = (TextView) holder.itemView;
        cell.setText(value);
        // The match is on text, so a stored rating shows as selected only as the plain integer
        // string, 7 but not 7.0.
        boolean selected = value.equals(userRating);
        cell.setBackgroundColor(selected ? selectedColor(valueAt(position)) : Color.TRANSPARENT);
        cell.setTextColor(selected ? Color.WHITE : Color.BLACK);
        cell.setOnClickListener(v -> {
            userRating = value;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onRatingClicked(value, maxValue);
            }
        });
    }

    /** NPS scores are coloured by band (detractor, passive, promoter); other ratings plainly. */
    private int selectedColor(int value) {
        if (!nps) {
            return Color.rgb(21, 101, 192);
        }
        // Bands: 0-6 red, 7-8 amber, 9 and up green.
        if (value <= 6) {
            return Color.rgb(198, 40, 40);
        }
        return value <= 8 ? Color.rgb(249, 168, 37) : Color.rgb(46, 125, 50);
    }

    static class RatingHolder extends RecyclerView.ViewHolder {
        RatingHolder(TextView itemView) {
            super(itemView);
        }
    }
}

/*
 * Spinner adapter over a replaceable list of dates: setDates swaps the list and tells the spinner
 * to redraw, and both the closed view and the drop-down rows come from one row helper with
 * different platform layouts.
 */
package spinners;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.modelClasses.CustomDate;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendance report's day picker: one row per CustomDate, showing its label; the position
 * picked is the position in the list given to setDates.
 */
public class DateSpinnerAdapter extends BaseAdapter {
    private List<CustomDate> dates = new ArrayList<>();

    public void setDates(List<CustomDate> dates) {
        // A null list becomes an empty one, so getCount returns 0 and the other methods never see
        // null.
        this.dates = dates == null ? new ArrayList<CustomDate>() : dates;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no id of their own; the position serves, e.g. the third date has id 2.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View row(int layout, int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; the cast holds because both platform layouts
        // are a single TextView.
        TextView text = (TextView) (convertView != null ? convertView
                : android.view.LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        text.setText(dates.get(position).toString());
        return text;
    }
}

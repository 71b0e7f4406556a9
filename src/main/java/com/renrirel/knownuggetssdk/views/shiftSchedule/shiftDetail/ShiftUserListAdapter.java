/*
 * Feeds a shift's user list into ShiftDetailVH rows and filters it by text. Setting the items
 * stores the same list as both the displayed items and the full set, and fixes the flags that pick
 * the layout and holder options. The setters don't notify the adapter, so the caller must.
 * getItemViewType marks whether a row starts a new day, and onCreateViewHolder turns that into the
 * holder's showDate flag. The filter swaps the displayed list while the full set stays as the
 * search source.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftDetailUserListItem;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ShiftUserListAdapter extends RecyclerView.Adapter implements Filterable {

    ArrayList<ShiftDetailUserListItem> items = new ArrayList<>();
    ArrayList<ShiftDetailUserListItem> allItems = new ArrayList<>();
    private boolean showTimes = false;
    private boolean showDetails = false;

    private ShiftListItemClickListener clickListener;

    /**
     * Typed bind overload; the framework's bind method casts to it, which holds because
     * onCreateViewHolder only creates ShiftDetailVH holders.
     */
    public void onBindViewHolder(ShiftDetailVH holder, int position) {
        holder.setData(this.items.get(position));
    }

    public void setShiftDetailUserListItems(ArrayList<ShiftDetailUserListItem> items, boolean showTimes, boolean showDetails) {
        this.items = items;
        this.allItems = items;
        this.showTimes = showTimes;
        this.showDetails = showDetails;
    }

    @Override
    public int getItemViewType(int position) {


        // Type 0 starts a day and shows the date, and type 1 continues one. For example, two
        // shifts on the same ISO date give 1 for the second row. The first row, a new date, or an
        // empty formatted date give 0.
        if (position == 0) {

            return 0;
        }


        String currentDate = DateTimeUtils.formatIsoDate(this.items.get(position).getStartTime());
        String previousDate = DateTimeUtils.formatIsoDate(this.items.get(position - 1).getStartTime());

        if (!currentDate.equalsIgnoreCase("") && !previousDate.equalsIgnoreCase("") && currentDate.equalsIgnoreCase(previousDate)) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        onBindViewHolder((ShiftDetailVH) holder, position);

    }

    @Override
    public ShiftDetailVH onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;

        // Type 0 and unknown types both get a date-showing holder; only type 1 hides the date.
        switch (viewType) {
            case 0:

                v = LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false);
                return new ShiftDetailVH(v, true, this.showTimes, this.showDetails, this.clickListener,parent.getContext());

            case 1:

                v = LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false);
                return new ShiftDetailVH(v, false, this.showTimes, this.showDetails, this.clickListener,parent.getContext());

            default:
                        v = LayoutInflater.from(parent.getContext()).inflate(this.getLayoutId(), parent, false);
                        return new ShiftDetailVH(v, true, this.showTimes, this.showDetails, this.clickListener,parent.getContext());
        }
    }

    public void setShiftDetailUserListItems(ArrayList<ShiftDetailUserListItem> items, boolean showTimes, boolean showDetails, ShiftListItemClickListener clickListener) {
        this.items = items;
        this.allItems = items;
        this.showTimes = showTimes;
        this.showDetails = showDetails;

        this.clickListener = clickListener;
    }

    /**
     * Detail mode uses the full user-row layout; otherwise the compact time-view layout is used.
     */
    private int getLayoutId() {
        if (this.showDetails) {
            return ResourceIds2.neew__item_shift_user;
        } else {
            return ResourceIds2.neew_item_shift_time_view;
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // An empty query restores the full list. Otherwise an item is kept when its user
                // name, jN, sN, des and dep values, joined by spaces, contain the query, ignoring
                // case. As an Android Filter, this step runs off the main thread, and
                // publishResults runs on it.
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                } else {
                    ArrayList<ShiftDetailUserListItem> filteredList = new ArrayList<>();

                    for (ShiftDetailUserListItem item : allItems) {
                        String matchText = item.getUserName() + " " + item.getjN() + " " + item.getsN() + " " + item.getDes() + " " + item.getDep();
                        if (matchText.toLowerCase(Locale.getDefault()).contains(charSequence.toString().toLowerCase())) {
                            filteredList.add(item);
                        }
                    }

                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                }


                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Both branches install the result list and redraw every row, so an empty result
                // shows an empty list.
                if (filterResults.count == 0) {
                    items = (ArrayList<ShiftDetailUserListItem>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    items = (ArrayList<ShiftDetailUserListItem>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public interface ShiftListItemClickListener {
        void onShiftItemClicked(ShiftDetailUserListItem item, int position);
    }

}

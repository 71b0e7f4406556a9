/*
 * Shows shift items in a RecyclerView and groups consecutive items that share a date under one
 * heading. setAllShiftItems swaps in the list and refreshes every row. getItemViewType gives type
 * 0 to an item that is first or starts a new date, and type 1 to an item that repeats the previous
 * date. onCreateViewHolder inflates the same layout for both types and passes AllShiftViewHolder a
 * flag saying whether to show the heading, along with the click listener held at that moment.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.AllShiftItem;

import java.util.ArrayList;
import java.util.Objects;

public class AllShiftAdapter extends RecyclerView.Adapter {

    ArrayList shiftItems;
    AllShiftClickListener clickListener;

    public AllShiftAdapter() {
    }

    @Override
    public int getItemCount() {
        // Before any list is set, returning 0 keeps the RecyclerView empty instead of throwing.
        if(shiftItems != null) {
            return shiftItems.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // The first row has no earlier item to compare with, so it always gets a heading.
        if (position == 0) {
            return 0;
        }

        // same date as the previous item: no date heading
        if (Objects.equals(((AllShiftItem)shiftItems.get(position)).getDate(), ((AllShiftItem)shiftItems.get(position- 1)).getDate())){
            return 1;
        } else {
           return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {

            case 0:
                ((AllShiftViewHolder) holder).setItem((AllShiftItem)shiftItems.get(position));
                break;

            case 1:
                ((AllShiftViewHolder) holder).setItem((AllShiftItem)shiftItems.get(position));
                break;

            default:
                break;


        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        final LayoutInflater v = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                // Type 0 passes true so the holder shows the date heading. Type 1 below inflates
                // the same layout but passes false.
                final View view = v.inflate(LayoutIds.item_all_shift_with_date_heading, parent, false);
                return new AllShiftViewHolder(view, clickListener, true);

            case 1:
                final View view2 = v.inflate(LayoutIds.item_all_shift_with_date_heading, parent, false);
                return new AllShiftViewHolder(view2, clickListener, false);

            default:
                final View defaultView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_fallback, parent, false);
                return new FallbackItem.ViewHolder(defaultView);
        }


    }

    /**
     * The listener is copied into each holder when that holder is created, so holders made before
     * this call keep the previous listener.
     */
    public void setAllShiftClickListener(AllShiftClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAllShiftItems(ArrayList<AllShiftItem> shiftItems) {
        // The list is kept by reference. Later changes made to it directly only appear after
        // another notify call.
        this.shiftItems = shiftItems;
        notifyDataSetChanged();
    }


    public interface AllShiftClickListener {
        void onAllShiftClicked(AllShiftItem allShiftItem, int position);

    }

}

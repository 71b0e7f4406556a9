/*
 * Binds one all-shifts list row. The constructor looks up the date, location and employee-count
 * views and registers the holder as the click handler on the row container. setItem stores the
 * item and fills the views only when the item passes isItemValid. onClick hands the stored item
 * and the current adapter position to the adapter's listener. Whether the date line appears is
 * fixed per holder by the showDate flag given at construction, while the item changes on every
 * bind.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.listview;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.AllShiftItem;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.Calendar;

public class AllShiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    TextView dateText, locationText, employeeCountText;
    LinearLayout container;
    AllShiftItem item;
    boolean showDate;

    AllShiftAdapter.AllShiftClickListener clickListener;

    public AllShiftViewHolder(View itemView, AllShiftAdapter.AllShiftClickListener clickListener,boolean showDate) {
        super(itemView);
        this.showDate = showDate;
        this.clickListener = clickListener;
        this.bindViews(itemView);
    }
    private void bindViews(View v){
        dateText = (TextView) v.findViewById(ResourceIds.all_shift_date);
        locationText = (TextView) v.findViewById(ResourceIds.all_shift_location);
        employeeCountText= (TextView) v.findViewById(ResourceIds.all_shift_employee_count);

        container = v.findViewById(ResourceIds.all_shift_item_layout);

        container.setOnClickListener(this);

    }
    /**
     * An item is shown only when it has a location, a date and a non-zero employee count; for
     * example, a shift with zero employees fails, and setItem then leaves the views as they were.
     */
    private boolean isItemValid(AllShiftItem item){
        if(item == null){
            return false;
        }
        if (item.getShiftLocation() == null){
            return false;
        }else if (item.getDate() == null){
            return false;
        }else if(item.getTotalEmployees() != 0){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onClick(View v) {

        // The listener fires only for clicks on the row container, and it receives whichever item
        // the last setItem call stored.
        if (v.getId() == ResourceIds.all_shift_item_layout){
            if (locationText != null){
                 clickListener.onAllShiftClicked(item,getAdapterPosition());
            }
        }
    }

    public void setItem(AllShiftItem item){
        this.item = item;
        if(isItemValid(item)){

            if(showDate){

                // If reading or formatting the date throws, the date part stays empty and the
                // calendar keeps the current time, so the weekday shown is today's.
                Calendar calendar = Calendar.getInstance();
                String dateFormattedText = "";

                try{
                    calendar.setTimeInMillis(item.getDateMS());
                    dateFormattedText = DateFormat.format("MMM dd", calendar.getTimeInMillis()).toString();
                }catch(Exception e){
                    e.printStackTrace();
                }

                String day = DateTimeUtils.getDayName(dateText.getContext(), calendar.get(Calendar.DAY_OF_WEEK));
                if(dateText != null){
                    dateText.setVisibility(View.VISIBLE);
                    dateText.setText(String.format("%s, %s", day, dateFormattedText));
                }
            }else{
                if(dateText != null){
                    dateText.setVisibility(View.GONE);
                }
            }
            if(locationText != null){
                locationText.setText(item.getShiftLocation());
            }
            if(employeeCountText != null){
                // A count of 1 gives "1 employee"; any other count, such as 3, gives "3
                // employees".
                employeeCountText.setText(item.getTotalEmployees() == 1 ? item.getTotalEmployees()+" "+"employee" : item.getTotalEmployees() +" "+"employees");
            }

        }

    }

}

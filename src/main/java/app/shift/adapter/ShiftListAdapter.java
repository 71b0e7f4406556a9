/*
 * Feeds ShiftListItem rows to ShiftItemViewHolder. setShifts stores the list, prunes repeated
 * empty shifts and saves the search text, own-check flag and user id, which are passed into
 * holders as they are created. getItemViewType returns 0 for the first row of a date, so that row
 * shows a date header, and 1 for later rows of the same date; both types bind the same way.
 * Binding the last row reports the bottom to a paging listener. Every holder receives the same
 * attendance view list.
 */
package app.shift.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import viewholders.EmptyViewHolder;

import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShiftListAdapter extends RecyclerView.Adapter implements Filterable
{

    public interface OnShiftItemClickListener
    {
        void onShiftItemClicked(ShiftListItem shiftListItem, int position);
    }
    /**
     * Held by reference, and removeDuplicateEmptyShifts removes items from it in place, so the
     * caller's list is changed too.
     */
    private List shifts;
    private OnBottomReachedListener bottomReachedListener;
    private OnShiftItemClickListener itemClickListener;
    /**
     * A single list handed to every holder this adapter creates, so one holder can detach
     * attendance views opened by another.
     */
    private ArrayList attendanceViews = new ArrayList<>();
    private String searchText = "";
    private boolean allowOwnCheck = false;
    private String userId = "";

    public interface OnBottomReachedListener {
        void onBottomReached(int position);
    }

    // Drops an empty shift that falls on the same date as the shift before it
    private void removeDuplicateEmptyShifts()
    {
        // Holds the start time of the previous item visited, beginning at 0 before the first item.
        long nextDayShift = 0;
        for(Iterator<ShiftListItem> iterator = this.shifts.iterator(); iterator.hasNext();)
        {
            ShiftListItem sfi = iterator.next();
                String currentSFDate = DateTimeUtils.formatIsoDate(sfi.getStartTime());
                String nextSFDate = DateTimeUtils.formatIsoDate(nextDayShift);
                nextDayShift = sfi.getStartTime();
                // An empty formatted date on either side skips removal. Example: a regular shift
                // on Monday followed by an empty Monday shift drops the empty one, and a following
                // empty Tuesday shift is kept.
                if(!currentSFDate.equalsIgnoreCase("") && !nextSFDate.equalsIgnoreCase(""))
                {
                    if(currentSFDate.equalsIgnoreCase(nextSFDate) && sfi.isEmptyShift())
                    {
                        iterator.remove();
                    }
                }

        }

    }
    /**
     * No change notification is issued here, and the new settings reach only holders created after
     * this call.
     */
    public void setShifts(List shifts, String searchText, boolean allowOwnCheck, String userId)
    {
        this.shifts = shifts;
        removeDuplicateEmptyShifts();
        this.searchText = searchText;
        this.allowOwnCheck = allowOwnCheck;
        this.userId = userId;
    }

    public void setBottomReachedListener(OnBottomReachedListener listener)
    {
        this.bottomReachedListener = listener;
    }
    public void setShiftItemClickListener(OnShiftItemClickListener listener)
    {
        this.itemClickListener = listener;
    }



    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public int getItemCount()
    {
        return shifts == null ? 0 : shifts.size();
    }

    /**
     * Example: shifts on Monday 9:00, Monday 14:00 and Tuesday 8:00 give types 0, 1 and 0. When
     * either formatted date is empty, getShiftDayLong values are compared instead.
     */
    @Override
    public int getItemViewType(int position)
    {
        if(position==0)
        {
            return 0;
        }
        String currentSFDate = DateTimeUtils.formatIsoDate(((ShiftListItem)shifts.get(position)).getStartTime());
        String prevSFDate = DateTimeUtils.formatIsoDate(((ShiftListItem)shifts.get(position-1)).getStartTime());
        if(currentSFDate.equalsIgnoreCase("") || prevSFDate.equalsIgnoreCase(""))
        {
            if(currentSFDate.equalsIgnoreCase("") || prevSFDate.equalsIgnoreCase(""))
            {
                if(((ShiftListItem)shifts.get(position)).getShiftDayLong()== ((ShiftListItem)shifts.get(position-1)).getShiftDayLong())
                {
                    return 1;
                }
            }
        }
        else
        {
            if(currentSFDate.equalsIgnoreCase(prevSFDate))
            {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // When the last row is bound, the listener receives position + 1, which equals the item
        // count.
        if (position == shifts.size() - 1)
        {
            if (bottomReachedListener != null)
            {
                bottomReachedListener.onBottomReached(position + 1);
            }
        }
        // Both types bind identically; the type only decides showDate when the holder is created.
        switch (holder.getItemViewType())
        {
            case 0:
                ((ShiftItemViewHolder) holder).bindShiftItem((ShiftListItem) shifts.get(position));
                return;
            case 1:
                ((ShiftItemViewHolder) holder).bindShiftItem((ShiftListItem) shifts.get(position));
                return;
            default:
                return;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype)
    {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        switch (viewtype)
        {
            case 0:
                return new ShiftItemViewHolder(from.inflate(LayoutIds.shiftListItem, parent, false), itemClickListener, true, attendanceViews,searchText,allowOwnCheck,userId);

            case 1 :
                return new ShiftItemViewHolder(from.inflate(LayoutIds.shiftListItem, parent, false), itemClickListener, false, attendanceViews,searchText,allowOwnCheck,userId);

            // getItemViewType returns only 0 or 1, so this branch is reached only for other view
            // types.
            default:
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.emptyListItem, parent, false));


        }
    }
}

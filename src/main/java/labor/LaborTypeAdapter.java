/*
 * Shows a list of TaskLaborType items in a RecyclerView, one LaborTypeViewHolder per item inflated
 * from item_labor_type. setTypes stores the list, getItemCount and binding read it by position,
 * and getTypesWithCount filters it to items with a positive count.
 */
package labor;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskLaborType;

import holder.LaborTypeViewHolder;

import java.util.ArrayList;
import java.util.List;

public class LaborTypeAdapter extends RecyclerView.Adapter
{
    private List<TaskLaborType> types;
    
    /**
     * Returns null when no list was ever set, but an empty list when a set list has no positive
     * counts, e.g. counts [0, 2, -1] give only the item with 2.
     */
    public List<TaskLaborType> getTypesWithCount() {
        final List<TaskLaborType> list = new ArrayList<TaskLaborType>();
        if (this.types == null) {
            return null;
        }
        for (final TaskLaborType taskLaborType : this.types) {
            if (taskLaborType != null && taskLaborType.getCount() > 0) {
                list.add(taskLaborType);
            }
        }
        return list;
    }
    
    /**
     * Keeps the given list itself, so later changes to it show up in counts and binding.
     */
    public void setTypes(final List<TaskLaborType> types) {
        this.types = types;
    }
    
    @Override
    public LaborTypeViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return new LaborTypeViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(ResourceIds2.item_labor_type, viewGroup, false));
    }
    
    public void bindTypeAt(final LaborTypeViewHolder holder, final int position) {
        // The position must be below getItemCount; with no list set this throws, but then
        // getItemCount reports 0 and no bind is requested.
        holder.bindLaborType(this.types.get(position));
    }
    
    @Override
    public int getItemCount() {
        final List<TaskLaborType> types = this.types;
        // A null list counts as zero items, so the adapter can be attached before setTypes.
        return (types == null) ? 0 : types.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast relies on onCreateViewHolder always producing LaborTypeViewHolder.
        this.bindTypeAt((LaborTypeViewHolder) holder, position);
    }
}

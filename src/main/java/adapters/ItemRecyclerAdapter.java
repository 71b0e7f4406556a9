/*
 * Shows a RecyclerView of single-text rows from a list that may mix several model types. Each row
 * uses OptionListAdapter.OptionViewHolder. bindItem picks the text from the element's runtime
 * type. setItems swaps the list and refreshes the view, while setItemsWithoutNotify leaves the
 * refresh to the caller.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ConfigLocation;
import com.renrirel.knownuggetssdk.modelClasses.ServiceCode;
import com.renrirel.knownuggetssdk.modelClasses.ServiceOrders;
import com.renrirel.knownuggetssdk.modelClasses.TaskFilterSelection;

import java.util.List;

public class ItemRecyclerAdapter extends RecyclerView.Adapter {

    private List items;

    public Object getItemAt(int position) {
        // Null or empty lists give null, but on a non-empty list an out-of-range position still
        // throws.
        if (items == null || items.isEmpty()) {
            return null;
        }
        return items.get(position);
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The RecyclerView is not told about the change, so the caller must call a notify method
     * before the next layout.
     */
    public void setItemsWithoutNotify(List items) {
        this.items = items;
    }

    public void bindItem(OptionListAdapter.OptionViewHolder holder, int position) {

        // A ServiceCode element shows getServiceCode() and a String shows itself; an element of
        // any other type leaves the holder's earlier text in place.
        if (items.get(position) instanceof ServiceOrders) {
            holder.bindText(((ServiceOrders) items.get(position)).getKey());
        } else if (items.get(position) instanceof ServiceCode) {
            holder.bindText(((ServiceCode) items.get(position)).getServiceCode());
        } else if (items.get(position) instanceof String) {
            holder.bindText((String) items.get(position));
        } else if (items.get(position) instanceof ConfigLocation) {
            holder.bindText(((ConfigLocation) items.get(position)).getName());
        } else if(items.get(position) instanceof TaskFilterSelection){
            holder.bindText(((TaskFilterSelection) items.get(position)).getName());
        }
    }

    @Override
    public OptionListAdapter.OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.item_text_option, parent, false);
        return new OptionListAdapter.OptionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder only ever creates OptionViewHolder instances.
        bindItem((OptionListAdapter.OptionViewHolder) holder, position);
    }
}

/*
 * setItems keeps the list as given; each row is inflated from task_status_item and bound with the
 * TaskStatus at its position.
 */
package taskstatus;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import task.ui.TaskStatusViewHolder;

/**
 * Lists the per-user statuses of a shared task, one TaskStatusViewHolder row each.
 */
public class TaskStatusAdapter extends RecyclerView.Adapter<TaskStatusViewHolder> {

    private List<TaskStatus> items = new ArrayList<>();

    public void setItems(List<TaskStatus> items) {
        // Does not notify the RecyclerView; a list already on screen redraws only on a later
        // notify or layout.
        this.items = items;
    }

    @Override
    public TaskStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskStatusViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(ResourceIds2.task_status_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TaskStatusViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list, which setItems accepts, shows no rows.
        return items == null ? 0 : items.size();
    }
}

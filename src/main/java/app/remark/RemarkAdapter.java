/*
 * Shows HistoryRemark items in a RecyclerView, newest first when they are added one at a time.
 * Each row is inflated from one of two layouts chosen by a flag. RemarkViewHolder then binds the
 * row with the shared user, the remark at that position and the click listener.
 */
package app.remark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.BrIds;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.List;

import viewholder.RemarkViewHolder;

public class RemarkAdapter extends RecyclerView.Adapter {
    private User user;
    private List<HistoryRemark> remarks;
    private OnRemarkClickListener listener;
    private boolean useAlternateLayout;


    // newest remark goes on top
    public void addRemark(HistoryRemark remark) {
        // Creates the list on the first add, so starting from a null list is allowed. Notifying
        // only position 0 inserts one row instead of triggering a full refresh.
        if (remarks == null) {
            remarks = new ArrayList<>();
        }
        remarks.add(0, remark);
        notifyItemInserted(0);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setListener(OnRemarkClickListener listener) {
        this.listener = listener;
    }

    public void setRemarks(List<HistoryRemark> remarks) {
        // Keeps the caller's own list and sends no change notification, so refreshing the view is
        // up to the caller. Later addRemark calls insert into that same list.
        this.remarks = remarks;
    }

    public void setAlternateLayout(boolean useAlternate) {
        // Read only when rows are created, so a change affects only view holders made afterward.
        this.useAlternateLayout = useAlternate;
    }

    public void bindRemark(RemarkViewHolder holder, int position) {
        holder.bind(user, remarks.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // There are zero rows while no list is set.
        if (remarks != null) {
            return remarks.size();
        }
        return 0;
    }

    /**
     * viewType is ignored. The layout depends only on the flag, which is also passed to the
     * holder.
     */
    @Override
    public RemarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (useAlternateLayout) {
            view = inflater.inflate(BrIds.itemRemarkAlternate, parent, false);
        } else {
            view = inflater.inflate(BrIds.itemRemark, parent, false);
        }
        return new RemarkViewHolder(view, useAlternateLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        bindRemark((RemarkViewHolder) h, position);
    }


    public interface OnRemarkClickListener {
        void onRemarkTextClicked(HistoryRemark remark, int position);

        void onRemarkImageClicked(HistoryRemark remark, int position, int imageViewId);
    }
}

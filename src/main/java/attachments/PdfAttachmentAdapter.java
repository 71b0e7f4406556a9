/*
 * Builds each attachment row in code as a padded full-width TextView, so no layout resource is
 * inflated; setItems copies the maps in, and the click handler passes the tapped map back out.
 */
package attachments;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The PDF nugget's attachment sheet: one row per attached PDF (a map with "url" and, when
 * given, "name"); tapping a row hands its map to the listener.
 */
public class PdfAttachmentAdapter extends RecyclerView.Adapter<PdfAttachmentAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(HashMap selection);
    }

    private final List<HashMap> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setItems(List attachments) {
        items.clear();
        for (Object item : attachments) {
            // Each element must be a HashMap or the cast throws ClassCastException; the list
            // itself is copied, so later changes to attachments do not show.
            items.add((HashMap) item);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        // 16 dp in pixels; e.g. density 2.0 gives 32 px on every side.
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        HashMap item = items.get(position);
        Object name = item.get("name");
        Object url = item.get("url");
        ((TextView) holder.itemView).setText(String.valueOf(name != null ? name : url));
        holder.itemView.setOnClickListener(v -> {
            // Checked at click time, so a listener set after binding still receives taps.
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView itemView) {
            super(itemView);
        }
    }
}

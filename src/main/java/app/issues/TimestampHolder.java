/*
 * Shows a timeline date row whose text is the string passed to setTimestamp, unchanged.
 */
package app.issues;

import android.view.View;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import ui.adapter.BaseViewHolder;

public class TimestampHolder extends BaseViewHolder {

    private TextView timestampView;

    public TimestampHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        timestampView = itemView.findViewById(ResourceIds.timeline_date);
    }

    /**
     * The caller supplies the formatted date; no parsing or formatting happens here.
     */
    public void setTimestamp(String timestamp) {
        timestampView.setText(timestamp);
    }
}

/*
 * Shows one severity option in a list: its name, an optional color swatch and an icon toggled by
 * the caller.
 */
package app.issues;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.IssueSeverity;
import ui.adapter.BaseViewHolder;

public class SeverityHolder extends BaseViewHolder {

    private TextView labelView;
    private View colorView;
    private ImageView iconView;

    public SeverityHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        labelView = itemView.findViewById(ResourceIds.label_view);
        colorView = itemView.findViewById(ResourceIds.color_view);
        iconView = itemView.findViewById(ResourceIds.severity_icon_view);
    }

    /**
     * The swatch appears only for a non-null, non-empty color string, which Color.parseColor must
     * accept, such as "#RRGGBB"; otherwise it throws IllegalArgumentException. showIcon alone
     * decides whether iconView is visible.
     */
    public void bind(IssueSeverity severity, boolean showIcon) {
        labelView.setText(severity.getName());
        if (severity.getColor() != null && !severity.getColor().isEmpty()) {
            colorView.setVisibility(View.VISIBLE);
            colorView.setBackgroundColor(Color.parseColor(severity.getColor()));
        } else {
            colorView.setVisibility(View.GONE);
        }
        if (showIcon) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }
}

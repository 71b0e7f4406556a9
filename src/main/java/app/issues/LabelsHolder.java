/*
 * Shows a timeline card in which the payload values appear as label chips. The title phrase
 * depends on isShared, fixed when the holder is built. Each bind creates new label settings from
 * the payload size and several fixed resources. It then calls f once per payload value, in order,
 * and makes the text of each resulting label bold.
 */
package app.issues;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.AutoLabelUISettings;
import com.renrirel.knownuggetssdk.DimenIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;
import com.renrirel.knownuggetssdk.utils.AppUtils;

import issue.adapter.IssueTimelineAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LabelsHolder extends BaseIssueViewHolder {

    private IssueTimelineAdapter.OnIssueActionListener listener;
    private TextView titleView;
    private AutoLabelUI labelsView;
    private UserIssue issue;
    /**
     * Chooses the title phrase: false uses the changed_the_label_to resource and true a fixed
     * English phrase.
     */
    private boolean isShared = false;

    public LabelsHolder(View itemView, IssueTimelineAdapter.OnIssueActionListener onIssueActionListener, boolean isShared) {
        super(itemView);
        this.listener = onIssueActionListener;
        this.isShared = isShared;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        titleView = itemView.findViewById(ResourceIds.title_view);
        labelsView = itemView.findViewById(ResourceIds.value_view);
    }

    public void bind(UserIssue issue) {
        this.issue = issue;
        showTime(issue.getTimestamp());
        // Only the shared phrase is a hard-coded literal; the other comes from resources.
        String action = !isShared ? getContext().getString(ResourceIds3.changed_the_label_to) : "shared this task to";
        String title = issue.getName() + " " + action;
        titleView.setText(AppUtils.highlightMatches(title, new String[]{this.issue.getName()}));

        bindLabels(issue);
    }

    private void bindLabels(UserIssue issue) {
        ArrayList<HashMap<String, Object>> payloadMaps = issue.getPayload();
        // A null or empty payload leaves labelsView exactly as it was.
        if (payloadMaps != null && !payloadMaps.isEmpty()) {

            // payloadMaps.size() is the first value passed to the builder, and the color comes
            // from a fixed hex string via Color.parseColor.
            AutoLabelUISettings settings = new AutoLabelUISettings.b_2()
                    .m(payloadMaps.size())
                    .j(DrawableIds.drawable_labels)
                    .l(false)
                    .n(false)
                    .o(Color.parseColor("#111514"))
                    .p(DimenIds.label_text_size)
                    .k(DimenIds.label_padding)
                    .i();
            labelsView.setSettings(settings);
            labelsView.i();
            for (int i = 0; i < payloadMaps.size(); i++) {
                labelsView.f((String) payloadMaps.get(i).get("value"));
                // Entry i of getLabels() is read right after the i-th value, so the list must have
                // at least i+1 entries that are b_2 instances. The bold style keeps the label's
                // existing typeface family.
                TextView labels = ((com.dpizarro.autolabel.library.b_2) labelsView.getLabels().get(i)).findViewById(ResourceIds.text_view);
                labels.setTypeface(labels.getTypeface(), Typeface.BOLD);
            }
        }
    }
}

/*
 * Shows a timeline card for an added document, with an optional document title taken from the
 * first payload map. Tapping that title opens PdfRenderActivity, with the payload's "url" passed
 * in an extras Bundle under the key "url". This happens only when a listener was supplied and the
 * network is connected. Without a connection, a dialog asks the user to connect. bind must run
 * before a click, because openPdf reads the issue it stores.
 */
package app.issues;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.PdfRenderActivity;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import issue.adapter.IssueTimelineAdapter;

public class PdfIssueHolder extends BaseIssueViewHolder {

    private IssueTimelineAdapter.OnIssueActionListener listener;
    private TextView titleView;
    private TextView pdfTitleView;
    /**
     * Set by bind and read by openPdf on click.
     */
    private UserIssue issue;

    public PdfIssueHolder(View itemView, IssueTimelineAdapter.OnIssueActionListener onIssueActionListener) {
        super(itemView);
        this.listener = onIssueActionListener;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        titleView = itemView.findViewById(ResourceIds.title_view);
        pdfTitleView = itemView.findViewById(ResourceIds.pdf_title_view);
        // The holder handles the tap itself; onClick filters on the pdf_title_view id.
        pdfTitleView.setOnClickListener(this);
    }

    /**
     * A null listener makes taps do nothing. With a connection but a null or empty payload,
     * nothing opens either.
     */
    private void openPdf() {
        if (listener != null) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                if (issue.getPayload() != null && !issue.getPayload().isEmpty()) {
                    String url = (String) issue.getPayload().get(0).get("url");
                    Intent intent = new Intent(getContext(), PdfRenderActivity.class);
                    Bundle b = new Bundle();
                    b.putString("url", url);
                    intent.putExtras(b);
                    getContext().startActivity(intent);
                }
            } else {
                AlertDialogHelper.showTitleMessageDialog(getContext(), ResourceIds3.connect_internet, ResourceIds3.connect_internet_sub, false, true, null);
            }
        }
    }

    public void bind(UserIssue issue) {
        this.issue = issue;
        showTime(issue.getTimestamp());
        String title = issue.getName() + " " + getContext().getString(ResourceIds3.addedDocument);
        titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
        // A missing "pdfTitle" entry, or a null or empty payload, throws inside this block. The
        // exception is caught and printed, and the title view keeps its previous text and
        // visibility.
        try {
            String pdfTitle = issue.getPayload().get(0).get("pdfTitle").toString();
            // An empty title hides the view, so no blank tap target is shown.
            if (pdfTitle != null && !pdfTitle.isEmpty()) {
                pdfTitleView.setText(issue.getPayload().get(0).get("pdfTitle").toString());
                pdfTitleView.setVisibility(View.VISIBLE);
            } else {
                pdfTitleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.pdf_title_view) {
            openPdf();
        }
    }
}

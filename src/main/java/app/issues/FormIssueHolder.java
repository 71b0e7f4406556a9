/*
 * Shows a timeline card for a form being created or closed, picked by the issue type. The card has
 * a title with the highlighted user name, a fixed description with the nugget's name appended, and
 * a badge. The badge is visible only when this card's payload responseId equals the responseId in
 * the nugget's latest create or close form info. Binding also flags the issue model as an open or
 * closed form. A tap on the form layout hands the last bound issue to the listener.
 */
package app.issues;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;
import com.renrirel.knownuggetssdk.utils.AppUtils;

import issue.adapter.IssueTimelineAdapter;

import java.util.HashMap;

public class FormIssueHolder extends BaseIssueViewHolder implements View.OnClickListener {
    /**
     * May be null; onClick checks it through getListener before use.
     */
    private IssueTimelineAdapter.OnIssueActionListener listener;
    private TextView titleView;
    private TextView descriptionView;
    private TextView responseBadge;
    private ConstraintLayout formLayout;
    /**
     * issue and nugget are kept from the last bind so onClick can report the right issue.
     */
    private UserIssue issue;
    private Nugget nugget;

    public FormIssueHolder(View itemView, IssueTimelineAdapter.OnIssueActionListener onIssueActionListener) {
        super(itemView);
        this.listener = onIssueActionListener;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        titleView = itemView.findViewById(ResourceIds.title_view);
        descriptionView = itemView.findViewById(ResourceIds.description_view);
        responseBadge = itemView.findViewById(ResourceIds.response_save_badge);

        formLayout = itemView.findViewById(ResourceIds.form_layout);
        // The holder itself handles the click; onClick filters on the form_layout id.
        formLayout.setOnClickListener(this);
    }

    /**
     * A null issue changes nothing. A non-null issue must have a non-null type, because getType()
     * is dereferenced. Types are matched case-insensitively, and any type other than the two form
     * types only updates the time and the stored fields.
     */
    public void bind(UserIssue issue, Nugget nugget) {
        if (issue != null) {
            this.nugget = nugget;
            this.issue = issue;
            showTime(issue.getTimestamp());
            if (issue.getType().equalsIgnoreCase("create_form")) {
                bindCreateForm(issue);
            } else if (issue.getType().equalsIgnoreCase("close_form")) {
                bindCloseForm(issue);
            }
        }

    }

    private void bindCreateForm(UserIssue issue) {
        String title = issue.getName() + " " + getContext().getString(ResourceIds3.created_form);
        titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
        // Mutates the passed model, marking it as an open form.
        issue.setOpenForm(true);
        // A nugget named "Pump A" gives "Additional Info - Pump A"; a null nugget or a null or
        // empty name gives just "Additional Info".
        String fseriesTitle = (nugget != null && nugget.getName() != null && !nugget.getName().isEmpty()) ? " - " + nugget.getName() : "";
        descriptionView.setText(AppUtils.highlightMatch("Additional Info" + fseriesTitle, "Additional Info" + fseriesTitle));

        // Without latest create form info, the badge visibility is left as it was from earlier
        // binds.
        if (nugget != null && nugget.getLatestCreateFormInfo() != null) {

            String createResponseId = "";

            HashMap<String, Object> formCreatedPayload = nugget.getLatestCreateFormInfo();

            if (formCreatedPayload.get("responseId") != null && formCreatedPayload.get("responseId") instanceof String) {
                createResponseId = (String) formCreatedPayload.get("responseId");
            }

            String currentResponseId = "";

            // Assumes the payload is non-null and has at least one map.
            HashMap<String, Object> formCreateCurrentCard = issue.getPayload().get(0);

            if (formCreateCurrentCard.containsKey("responseId") && formCreateCurrentCard.get("responseId") instanceof String) {
                currentResponseId = (String) formCreateCurrentCard.get("responseId");
            }

            // The badge marks the card that holds the nugget's latest form response
            if (!currentResponseId.isEmpty() && createResponseId.equals(currentResponseId)) {
                // findViewById returns null when the layout has no response_save_badge view, so
                // each visibility change is guarded.
                if (responseBadge != null) {
                    responseBadge.setVisibility(View.VISIBLE);
                }
            } else {
                if (responseBadge != null) {
                    responseBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Mirrors bindCreateForm, but uses the closed_form title, "Closure Report", setCloseForm and
     * the nugget's latest close form info.
     */
    private void bindCloseForm(UserIssue issue) {
        String title = issue.getName() + " " + getContext().getString(ResourceIds3.closed_form);
        titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
        issue.setCloseForm(true);
        String fseriesTitle = (nugget != null && nugget.getName() != null && !nugget.getName().isEmpty()) ? " - " + nugget.getName() : "";
        descriptionView.setText(AppUtils.highlightMatch("Closure Report" + fseriesTitle, "Closure Report" + fseriesTitle));
        if (nugget != null && nugget.getLatestCloseFormInfo() != null) {

            String closeResponseId = "";

            HashMap<String, Object> formClosedPayload = nugget.getLatestCloseFormInfo();

            if (formClosedPayload.get("responseId") != null && formClosedPayload.get("responseId") instanceof String) {
                closeResponseId = (String) formClosedPayload.get("responseId");
            }

            String currentResponseId = "";

            HashMap<String, Object> formClosedCurrentCard = issue.getPayload().get(0);

            if (formClosedCurrentCard.containsKey("responseId") && formClosedCurrentCard.get("responseId") instanceof String) {
                currentResponseId = (String) formClosedCurrentCard.get("responseId");
            }

            // Requiring a non-empty current id stops two missing ids ("" and "") from counting as
            // a match. Latest "r2" with card "r2" shows the badge; card "r1" or "" hides it.
            if (!currentResponseId.isEmpty() && closeResponseId.equals(currentResponseId)) {
                if (responseBadge != null) {
                    responseBadge.setVisibility(View.VISIBLE);
                }
            } else {
                if (responseBadge != null) {
                    responseBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * super.onClick runs first so the base holder's click handling still applies; only form_layout
     * taps go on to the listener.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == ResourceIds.form_layout) {
            if (getListener() != null) {
                getListener().onFormClicked(issue);
            }
        }
    }

    /**
     * onClick reads the listener through this method, so a subclass that overrides it changes
     * where form clicks go.
     */
    protected IssueTimelineAdapter.OnIssueActionListener getListener() {
        return listener;
    }
}

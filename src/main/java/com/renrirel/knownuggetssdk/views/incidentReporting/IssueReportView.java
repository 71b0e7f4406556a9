/*
 * Collects an incident's title, description, location and severity, then creates the incident
 * through IssueReportHelper. It hands the new key and a prepared bundle to the host and then
 * finishes the host. The severity list loads asynchronously while the view is built. The chosen
 * severity lives in two fields shared by the loader, the row click handler and the report step.
 * The host is expected to call onBackPressed, onPause and cleanUpIncidentReportView, since the
 * view cannot receive them itself.
 */
package com.renrirel.knownuggetssdk.views.incidentReporting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.IssueSeverity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.incidentreporting.IssuePrefetchData;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.config.IssueReportHelper;
import app.issues.SeverityHolder;
import bolts.Continuation;
import bolts.Task;

/**
 * Screen for reporting an incident: title, description, an optional location and a severity picked
 * from the organization's list. The incident is written to org/nuggets/tasklist, where the
 * incident list reads it, and then handed to the host for sharing.
 */
public class IssueReportView extends RelativeLayout implements View.OnClickListener {

    /**
     * Taken from the context when it implements the interface; otherwise null, and the new
     * incident is then not reported to anyone.
     */
    private IncidentReportViewListener listener;

    private EditText titleInput;
    private EditText descriptionInput;
    private EditText locationInput;
    private RecyclerView severityList;
    private View progressView;

    private SeverityAdapter severityAdapter;
    /**
     * Replaced, not mutated, when the list loads, and read by the adapter by position.
     */
    private ArrayList<IssueSeverity> severities = new ArrayList<>();

    /**
     * The organization's default until a row is picked; null when no severity list could be read,
     * and the incident is then written without a severity.
     */
    private String selectedSeverity;
    /**
     * Colour string that travels with selectedSeverity; the loader and the row click always set
     * the two together.
     */
    private String selectedSeverityColor;

    /**
     * Set once the incident is written, so back finishes without asking to discard.
     */
    private boolean incidentCreated = false;

    public IssueReportView(Context context) {
        super(context);
        init(context);
    }

    public IssueReportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof IncidentReportViewListener) {
            listener = (IncidentReportViewListener) context;
        }
        // The layout must be inflated before bindViews looks up its children, and the adapter must
        // exist before loadSeverities can notify it.
        LayoutInflater.from(context).inflate(ResourceIds2.issueReportView, this, true);
        bindViews();
        loadSeverities();
    }

    private void bindViews() {
        titleInput = findViewById(ResourceIds.incidentTitleInput);
        descriptionInput = findViewById(ResourceIds.incidentDescriptionInput);
        locationInput = findViewById(ResourceIds.incidentLocationInput);
        severityList = findViewById(ResourceIds.severityList);
        progressView = findViewById(ResourceIds.reportProgress);
        findViewById(ResourceIds.reportButton).setOnClickListener(this);

        severityAdapter = new SeverityAdapter();
        severityList.setLayoutManager(new LinearLayoutManager(getContext()));
        severityList.setAdapter(severityAdapter);
    }

    /**
     * Shows the severities in their "order" and preselects the organization's default. A failed
     * or empty read leaves the list empty.
     */
    private void loadSeverities() {
        // The continuation runs on the UI thread, so the fields and the adapter are updated where
        // the rows are drawn.
        IssueReportHelper.getSeverityLevels(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // On cancel, fault or a null result the continuation returns early and the adapter
                // is not notified.
                if (task.isCancelled() || task.isFaulted() || task.getResult() == null) {
                    return null;
                }
                IssuePrefetchData data = (IssuePrefetchData) task.getResult();
                // The default is taken even when no severity list comes back, and the incident
                // then still carries it.
                selectedSeverity = data.getDefaultSeverity();
                selectedSeverityColor = data.getDefaultSeverityColor();
                if (data.getSeverityArrayList() != null) {
                    severities = new ArrayList<>(data.getSeverityArrayList());
                    // Ascending by order: orders 3, 1, 2 are shown as 1, 2, 3.
                    Collections.sort(severities, new Comparator<IssueSeverity>() {
                        @Override
                        public int compare(IssueSeverity a, IssueSeverity b) {
                            return Long.compare(a.getOrder(), b.getOrder());
                        }
                    });
                }
                severityAdapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.reportButton) {
            validateAndReport();
        }
    }

    private void validateAndReport() {
        String title = titleInput.getText().toString().trim();
        // Only the title is required; whitespace alone counts as empty, and then nothing is
        // written.
        if (title.isEmpty()) {
            showErrorDialog(ResourceIds3.incidentTitleRequiredTitle, ResourceIds3.incidentTitleRequiredMessage);
            return;
        }
        String location = locationInput.getText().toString().trim();
        // Progress stays shown until the creation task's continuation runs.
        showProgress();
        // No type is picked here, so the "type not added" label is passed and no incidentType is
        // stored.
        IssueReportHelper.createIncidentNuggetOffline(getContext(), title,
                descriptionInput.getText().toString().trim(), null, false,
                location.isEmpty() ? null : location,
                getContext().getString(ResourceIds3.issue_type_not_added), null,
                selectedSeverity, selectedSeverityColor, null, null, false)
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        // continueWith runs whatever the task's outcome: it hides progress, marks
                        // the incident as created, reports the key and closes the host.
                        hideProgress();
                        incidentCreated = true;
                        String incidentKey = (String) task.getResult();
                        if (listener != null) {
                            listener.onShareIncidentClicked(incidentKey, Helper.getUserUid(getContext()), false, getIssueViewBundle(incidentKey));
                        }
                        // The host is finished even when no listener took the key.
                        finishHost();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * What the issue screen needs after sharing; ShareActivity opens it with this bundle.
     */
    private Bundle getIssueViewBundle(String incidentKey) {
        // Rebuilt from the inputs as they are now, and stamped with the device clock at the moment
        // the bundle is built.
        Nugget nugget = new Nugget();
        nugget.setKey(incidentKey);
        nugget.setName(titleInput.getText().toString().trim());
        nugget.setNotes(descriptionInput.getText().toString().trim());
        nugget.setType("incident-text-only");
        nugget.setStatus("open");
        nugget.setClassificationType("tasklist");
        nugget.setAuthor(Helper.getUserUid(getContext()));
        nugget.setCreatedAt(new Date().getTime());
        // Severity fields stay unset when no severity was known.
        if (selectedSeverity != null) {
            nugget.setSeverity(selectedSeverity);
            nugget.setSeverityColor(selectedSeverityColor);
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        bundle.putSerializable("author", DataUtils.getUser(getContext()));
        bundle.putBoolean("isFromFeed", false);
        bundle.putString("classificationType", "tasklist");
        return bundle;
    }

    private void showProgress() {
        progressView.setVisibility(VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(GONE);
    }

    private void showErrorDialog(int titleRes, int messageRes) {
        // Both buttons only close the dialog, leaving the user on the form to add a title.
        AlertDialogHelper.showTitleMessageDialog(getContext(), ResourceIds3.ok, ResourceIds3.cancel,
                titleRes, messageRes, false, false, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onOkClicked() {
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                });
    }

    private boolean hasUnsavedInput() {
        // Any of the three fields holding non-blank text counts as unsaved; a severity choice
        // alone does not.
        return !titleInput.getText().toString().trim().isEmpty()
                || !descriptionInput.getText().toString().trim().isEmpty()
                || !locationInput.getText().toString().trim().isEmpty();
    }

    /**
     * Back asks before discarding typed text; otherwise it closes the screen.
     */
    public void onBackPressed() {
        // Example: text typed but not yet reported asks first; after reporting, or with all fields
        // blank, back closes at once.
        if (hasUnsavedInput() && !incidentCreated) {
            AlertDialogHelper.showDiscardDialog(getContext(), ResourceIds3.discardConfirm, ResourceIds3.discardCancel,
                    ResourceIds3.incidentDiscardTitle, ResourceIds3.incidentDiscardMessage, true, true,
                    new AlertDialogHelper.OkCancelListener() {
                        @Override
                        public void onOkClicked() {
                            finishHost();
                        }

                        @Override
                        public void onCancelClicked() {
                        }
                    });
        } else {
            finishHost();
        }
    }

    /**
     * This view starts no activity for a result, so nothing forwarded here is handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
        // Hides the keyboard only when the context is itself an Activity.
        if (getContext() instanceof Activity) {
            Config.dismissKeyboard((Activity) getContext());
        }
    }

    public void cleanUpIncidentReportView() {
        // With the listener dropped, a creation still in flight skips the host callback but still
        // tries to finish the host.
        listener = null;
    }

    private void finishHost() {
        // A context that only wraps an Activity is not unwrapped, so in that case nothing is
        // finished.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    private class SeverityAdapter extends RecyclerView.Adapter<SeverityHolder> {

        @NonNull
        @Override
        public SeverityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SeverityHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.issueSeverityRow, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final SeverityHolder holder, int position) {
            final IssueSeverity severity = severities.get(position);
            // The chosen severity is marked with the row's icon.
            holder.bind(severity, severity.getName() != null && severity.getName().equals(selectedSeverity));
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is by name, so any row whose name equals the chosen one is marked;
                    // the whole list is redrawn to move the mark.
                    selectedSeverity = severity.getName();
                    selectedSeverityColor = severity.getColor();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return severities.size();
        }
    }

    /**
     * Implemented by the host activity, which opens the share screen for the new incident.
     */
    public interface IncidentReportViewListener {
        /**
         * Receives the new incident's key, the current user's uid, false for isAutoShare, and the
         * bundle from getIssueViewBundle.
         */
        void onShareIncidentClicked(String nuggetId, String userId, boolean isAutoShare, Bundle bundle);
    }
}

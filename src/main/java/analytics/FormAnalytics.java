/*
 * Builds one Bundle per form event and passes it to AnalyticsHelper.logSelectContent. The private
 * event helper fills item_name, form_key and response_id, and each public method then adds its own
 * parameters. The methods keep no state, so they can be called in any order.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.renrirel.knownuggetssdk.AnalyticsHelper;

/**
 * The form screen's analytics events: a form opened, submitted and closed. Each goes to Firebase
 * Analytics as a select-content event through AnalyticsHelper, with the form's keys as parameters.
 */
public final class FormAnalytics {

    private FormAnalytics() {
    }

    public static void trackFormOpened(Context context, String formKey, String formName, String responseId, String issueTaskId,
                                       String formTitle, String source, String sourceId) {
        // Events are told apart only by item_name, since all four methods log through the same
        // call.
        Bundle bundle = event("form_opened", formKey, responseId);
        bundle.putString("form_name", formName);
        // Bundle keeps null values, so an absent id is sent as null rather than dropped.
        bundle.putString("issue_task_id", issueTaskId);
        bundle.putString("form_title", formTitle);
        bundle.putString("source", source);
        bundle.putString("source_id", sourceId);
        AnalyticsHelper.logSelectContent(context, bundle);
    }

    public static void trackFormSubmission(Context context, String formKey, String responseKey, String issueTaskId, String linkType, boolean edited) {
        // The response key fills the response_id slot, so openings, submissions and closings share
        // one parameter name.
        Bundle bundle = event("form_submission", formKey, responseKey);
        bundle.putString("issue_task_id", issueTaskId);
        bundle.putString("link_type", linkType);
        bundle.putBoolean("edited", edited);
        AnalyticsHelper.logSelectContent(context, bundle);
    }

    public static void logFormSubmitted(Context context, String formKey, String responseKey, String contentType, String draftStatus, boolean submitted) {
        // form_submitted is a different item_name from trackFormSubmission's form_submission, so
        // the two are counted apart.
        Bundle bundle = event("form_submitted", formKey, responseKey);
        bundle.putString("content_type", contentType);
        bundle.putString("draft_status", draftStatus);
        bundle.putBoolean("submitted", submitted);
        AnalyticsHelper.logSelectContent(context, bundle);
    }

    public static void logFormClosed(Context context, String formKey, String responseId, String detail, String formId, boolean submitted) {
        Bundle bundle = event("form_closed", formKey, responseId);
        bundle.putString("detail", detail);
        bundle.putString("form_id", formId);
        bundle.putBoolean("submitted", submitted);
        AnalyticsHelper.logSelectContent(context, bundle);
    }

    /**
     * Callers add their fields after this, so a caller key with the same name would replace one of
     * these.
     */
    private static Bundle event(String name, String formKey, String responseId) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", name);
        bundle.putString("form_key", formKey);
        bundle.putString("response_id", responseId);
        return bundle;
    }
}

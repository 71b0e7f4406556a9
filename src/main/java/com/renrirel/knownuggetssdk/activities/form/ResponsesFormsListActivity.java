/*
 * Shows a pageable list of form responses, either sent or received, and handles what the embedded
 * list view reports back: taps, long presses and searches. onCreate reads the isReceivedForm and
 * isSentForm flags from the intent extras, tints the list with the organisation colour and builds
 * the view model. A search first binds the view model's paging data to the list and then starts
 * the query. A tap opens FormViewActivity with the response's details; a long press on a pending
 * received form sent by someone else offers to return it with a remark.
 */
package com.renrirel.knownuggetssdk.activities.form;

import formresponses.ResponsesViewModelFactory;

import app.forms.helper.FormViewHelper;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.internal.LinkedTreeMap;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.forms.myresponses.ResponsesDetailListView;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import base.BaseActivity;

import java.util.HashMap;
import java.util.List;

public class ResponsesFormsListActivity extends BaseActivity implements ResponsesDetailListView.EditFormsViewListener {


    private formresponses.ResponsesViewModel viewModel;
    boolean isReceivedForm = false;
    boolean isSentForm = false;
    private ResponsesDetailListView responsesListView;
    private boolean hasSearched = false;

    /**
     * The selected match may arrive as a Gson LinkedTreeMap or as a HashMap, and LinkedTreeMap is
     * not a HashMap subclass, so each type has its own branch. Only a String "id" is returned; a
     * numeric id, a missing id, another map type or a null form all give "".
     */
    private String getSelectedMatchId(DraftForm selectedFormClass) {
        if (selectedFormClass != null && selectedFormClass.getSelectedMatch() instanceof LinkedTreeMap) {
            LinkedTreeMap selectedMatch = (LinkedTreeMap) selectedFormClass.getSelectedMatch();
            if (selectedMatch != null && selectedMatch.get("id") != null && selectedMatch.get("id") instanceof String) {
                return (String) selectedMatch.get("id");
            }
        } else if (selectedFormClass != null && selectedFormClass.getSelectedMatch() instanceof HashMap) {
            HashMap selectedMatch = (HashMap) selectedFormClass.getSelectedMatch();
            if (selectedMatch != null && selectedMatch.get("id") != null && selectedMatch.get("id") instanceof String) {
                return (String) selectedMatch.get("id");
            }
        }
        return "";
    }

    private void setupViewModel() {
        formresponses.FormsRepository repository = new formresponses.FormsRepository(this);
        ResponsesViewModelFactory factory = new ResponsesViewModelFactory(repository);
        viewModel = new ViewModelProvider(this, factory).get(formresponses.ResponsesViewModel.class);
    }

    /**
     * The preference key is the stored current_db_key followed by "current_org_color", so with a
     * db key "abc" the lookup is "abccurrent_org_color", and with no db key it is just
     * "current_org_color". A missing or empty stored value both fall back to white.
     */
    public String getOrgColor() {
        String color = PrefsStore.getStringPref(this,
                "Knownuggets",
                PrefsStore.getStringPref(this, "Knownuggets", "current_db_key", "") +
                        "current_org_color", "#ffffff");

        return color.isEmpty() ? "#ffffff" : color;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any returning activity that sets isWorkFlow closes
        // this list, but only while it shows received forms.
        if(data!=null &&data.getBooleanExtra("isWorkFlow",false)&& isReceivedForm){
            onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds2.activity_responses_forms_list);

        responsesListView = findViewById(ResourceIds.responses_detail_list_view);
        // getExtras() must not be null here, so callers have to start this screen with extras.
        isReceivedForm = getIntent().getExtras().getBoolean("isReceivedForm", false);
        isSentForm = getIntent().getExtras().getBoolean("isSentForm", false);
        responsesListView.setColor(getOrgColor());
        setupViewModel();
    }

    /**
     * Elapsed-realtime time of the last accepted tap; it starts at 0 so the first tap passes the
     * one-second check.
     */
    private long lastClickTime = 0;

    @Override
    public void onEditFormClicked(String form_id, String form_timestamp, String form_name, String userId, DraftForm draftForm) {
        // This will check if they are clicking really fast
        // Because clicking too fast causes multiple activity to be opened for the same action
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }

        // Only accepted taps move the timestamp, so a burst of taps opens the form once and the
        // next tap is accepted one second after the first.
        lastClickTime = SystemClock.elapsedRealtime();

        Intent viewEditForm = new Intent(ResponsesFormsListActivity.this, FormViewActivity.class);
        Bundle bundle = new Bundle();

        bundle.putBoolean("is_edit", true);
        bundle.putBoolean("is_my_responses", true);
        bundle.putBoolean("isReceivedForm", isReceivedForm);
        bundle.putBoolean("isSentForm", isSentForm);
        bundle.putString("form_id", form_id);
        bundle.putString("form_timestamp", form_timestamp);
        // form_timestamp must be a plain decimal number, or parseLong throws NumberFormatException
        // before the form opens; it is also sent as a string and reused as form_response_id.
        bundle.putLong("formSubmittedAt", Long.parseLong(form_timestamp));
        bundle.putString("editedFormResponseKey", draftForm.getResponseKey());
        bundle.putString("form_name", form_name);
        bundle.putString("formStatus", draftForm.getStatus());
        bundle.putString("form_response_id", form_timestamp);
        // The same response key goes out under two names, editedFormResponseKey and
        // formResponseId, so the form screen can read either one.
        bundle.putString("formResponseId", draftForm.getResponseKey());
        bundle.putString("userId", userId);

        bundle.putString("senderId", draftForm.getSenderId());
        bundle.putString("editStatus", draftForm.getEditStatus());
        bundle.putString("selectedMatchId", getSelectedMatchId(draftForm));
        viewEditForm.putExtras(bundle);

        // The result comes back through onActivityResult, which checks the isWorkFlow extra rather
        // than code 115.
        startActivityForResult(viewEditForm, 115);
    }


    @Override
    public void onEditFormLongClicked(String formName, String formId, String formTimestamp, String userId, DraftForm formObject) {
        // Returning a form is offered only in the received list.
        if (isReceivedForm) {
            // No dialog appears when the form or the signed-in user is missing, or when the
            // current user sent the form, so nobody can return their own submission.
            if (formObject == null || Helper.getUser(ResponsesFormsListActivity.this) == null || Helper.getUserUid(ResponsesFormsListActivity.this) == null || formObject.getSenderId().equals(Helper.getUserUid(ResponsesFormsListActivity.this))) {
                // not show return option in this case
            } else if (formObject.getStatus().equalsIgnoreCase("pending")) {
                AlertDialogHelper.showTitleMessageRemarkDialog(ResponsesFormsListActivity.this,
                        ResourceIds3.return_form_confirm,
                        ResourceIds3.return_form_cancel,
                        getString(ResourceIds3.return_form_dialog_title),
                        getString(ResourceIds3.return_form_dialog_message),
                        getString(ResourceIds3.return_form_remark_hint), true, true, new AlertDialogHelper.TextInputListener() {
                            @Override
                            public void onOkClicked(String input) {
                                LogInstrumentation.d("Edit_remark", input);
                                // A remark made only of whitespace counts as empty: nothing is
                                // sent and the user is told a remark is required.
                                if (input != null && !input.trim().isEmpty()) {
                                    // The return message goes out first, and then the response is
                                    // marked as received under the current user's uid, using the
                                    // application context.
                                    FormViewHelper.sendReturnMessage(ResponsesFormsListActivity.this, formObject.getFormId(), formObject.getResponseKey(), input, userId, null);
                                    FormViewHelper.markUserResponseReceived(getApplicationContext(), formObject.getFormId(), Helper.getUserUid(getApplicationContext()), formObject.getResponseKey());
                                } else {
                                    showMessage(getString(ResourceIds3.return_form_remark_required));
                                }
                            }

                            @Override
                            public void onCancelClicked() {

                            }
                        });

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow behaves like the back button, and the item is still passed to
        // super.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSearchClicked(String keyword, Long startDate, Long endDate, List assignees, String sortFilter, String sortBy, String status, boolean isSearchAll) {
        // The flag is set on the first search and never cleared.
        if (!hasSearched) {
            hasSearched = true;
        }
        // Paging data is attached to the list before the query starts, so the results of this
        // search flow into the list that is already bound.
        responsesListView.setPagingData(this, viewModel.getResponsesPagingData());
        viewModel.searchResponses(keyword, startDate, endDate, assignees, sortFilter, sortBy, status);
    }

    @Override
    public void onSubmitNewFormClicked(UserForm form) {
    }
}

/*
 * Shows the saved drafts of one form in a list and lets the host open a draft or start a new
 * submission. Construction requires the context to implement EditFormsViewListener. It then
 * inflates and binds the layout, wires the RecyclerView to an EditedFormsAdapter, and reads a
 * UserForm from the host activity's intent extras under "user_form". That form's drafts are
 * fetched asynchronously from FormDraftStore, copied, reversed and handed to the adapter, or an
 * empty message is shown. Submit and draft taps go back to the host through the listener, with
 * submit taps debounced.
 */
package com.renrirel.knownuggetssdk.views.forms;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import forms.FormDraftStore;
import forms.adapters.EditedFormsAdapter;

/**
 * Acts as both the adapter's draft listener and the submit button's click listener, so adapter
 * events and button taps both arrive on this view.
 */
public class EditedFormsView extends RelativeLayout implements EditedFormsAdapter.DraftFormListener, View.OnClickListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private Button submitButton;
    private Toolbar toolbar;
    private TextView subtitleText;
    /**
     * Null until getEditedForms reads the intent extras; if it stays null, submit passes null to
     * the host and draft taps are dropped.
     */
    private UserForm userForm;
    /**
     * Time of the last accepted submit tap on the elapsedRealtime clock; ignored taps do not
     * update it.
     */
    private long lastClickTime = 0;
    /**
     * Package-private so EditedFormsViewClickListener can look up drafts by position.
     */
    EditedFormsAdapter adapter;
    EditFormsViewListener listener;

    public EditedFormsView(Context context) {
        super(context);
        init(context, null);
    }

    public EditedFormsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditedFormsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void onSubmitClicked() {
        if (listener != null) {
            listener.onSubmitNewFormClicked(userForm);
        }
    }

    /**
     * bindViews must run before setupRecycler, which uses the bound RecyclerView; a context that
     * is not the listener fails with a RuntimeException before anything is inflated.
     */
    private void init(Context context, AttributeSet set) {
        if (!(context instanceof EditFormsViewListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement FormsListViewListener");
        }
        listener = (EditFormsViewListener) context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the call returns this view itself, so bindViews searches the
        // inflated children through it.
        View view = inflater.inflate(ResourceIds2.editedFormsLayout, this, true);

        bindViews(view);

        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.colorB));
        setupRecycler();
        getEditedForms();
    }

    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }

    /**
     * The context must be an Activity, since its launching intent supplies the form; extras that
     * exist but lack a user_form entry produce neither a list nor a toast.
     */
    private void getEditedForms() {
        Activity activity = (Activity) getContext();
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            userForm = (UserForm) bundle.getSerializable("user_form");
            if (userForm != null) {
                FormDraftStore.getDrafts(getContext(), userForm.getKey()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        // The store's own list only decides between the list and the empty
                        // message; the adapter gets the copies built below.
                        List<DraftForm> forms = (List<DraftForm>) task.getResult();
                        ArrayList<DraftForm> edited = new ArrayList<>();
                        for (DraftForm draftForm : (ArrayList<DraftForm>) task.getResult()) {
                            // Each copy keeps only the form key and location flag from userForm
                            // plus the stored draft's timestamp and response key. For stored
                            // drafts in order A, B, C the adapter receives C, B, A.
                            DraftForm tempDraft = new DraftForm();
                            tempDraft.setFormId(userForm.getKey());
                            tempDraft.setFromLocation(userForm.isFromLocation());
                            tempDraft.setTimeStamp(draftForm.getTimeStamp());
                            tempDraft.setResponseKey(draftForm.getResponseKey());
                            edited.add(tempDraft);
                        }
                        if (!forms.isEmpty()) {
                            showRecycler();
                            if (adapter != null) {
                                // The copies go to the adapter, newest first.
                                Collections.reverse(edited);
                                adapter.setDraftForms(edited);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            showEmpty();
                        }
                        return null;
                    }
                });
            }
        } else {
            showToast(getContext().getString(ResourceIds3.formDataMissing));
        }
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(ResourceIds.recyclerView);
        emptyText = (TextView) view.findViewById(ResourceIds.emptyText);
        progressBar = (ProgressBar) view.findViewById(ResourceIds.progressBar);
        submitButton = (Button) view.findViewById(ResourceIds.submitButton);
        subtitleText = (TextView) view.findViewById(ResourceIds.subtitleText);
        toolbar = view.findViewById(ResourceIds.toolbar);

        if (toolbar != null)
            toolbar.setVisibility(GONE);
        submitButton.setVisibility(VISIBLE);
        subtitleText.setVisibility(VISIBLE);

        submitButton.setOnClickListener(this);

    }

    private void showRecycler() {
        recyclerView.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
    }

    private void showEmpty() {
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
        emptyText.setText(ResourceIds3.noEditedForms);
    }

    private void setupRecycler() {
        adapter = new EditedFormsAdapter();
        adapter.setListener(this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Declared by the adapter's listener interface, since neither RelativeLayout nor
     * OnClickListener has it. Only RESULT_OK with request code 115 or 116 finishes the host
     * activity; any exception from the cast or finish is swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 115) {
                try {
                    getAppCompactActivity().finish();
                } catch (Exception e) {
                    // ignored
                }
            } else if (requestCode == 116) {
                try {
                    getAppCompactActivity().finish();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Taps within one second of the last accepted one are dropped: after an accepted tap at 5000
     * ms, a tap at 5600 is ignored and one at 6000 goes through, since 1000 is not below 1000.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (ResourceIds.submitButton == id) {
            // ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            onSubmitClicked();
        }
    }

    /**
     * Long presses on a draft are ignored.
     */
    @Override
    public void onEditFormLongClicked(DraftForm draftForm) {

    }

    /**
     * Reached from the adapter and from EditedFormsViewClickListener; it forwards the form key and
     * name with the tapped draft's timestamp, and does nothing before userForm is loaded.
     */
    @Override
    public void onEditFormClicked(DraftForm draftForm) {
        if (listener != null) {
            if (userForm != null)
                listener.onEditFormClicked(userForm.getKey(), draftForm.getTimeStamp(), userForm.getName(), draftForm);
        }
    }

    @Override
    public void onViewAllClicked(UserForm userForm) {

    }
    /**
     * Implemented by the host context, which init casts and stores as listener.
     */
    public interface EditFormsViewListener {
        void onSubmitNewFormClicked(UserForm userForm);
        void onEditFormClicked(String formId, String timestamp, String formName, DraftForm draftForm);

    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows the current user's shared forms as a live list backed by a Firebase Realtime Database
 * query and refreshed on every change. Setup requires the context to implement
 * FormsListView.FormsListViewListener. It then inflates the layout, wires search and a
 * FormsAdapter, starts a 15-second timeout and the spinner, and registers the query listener. Each
 * snapshot rebuilds the list, logs every form through a lazily created FormsHelper and shows the
 * forms newest first, or shows the no-forms message. Detaching cancels the timeout, unregisters
 * the listener and drops the helper, while form taps reach the host as an info or open request
 * depending on saved drafts.
 */
package com.renrirel.knownuggetssdk.views.forms;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.forms.helper.FormsHelper;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import forms.FormDraftStore;
import forms.adapters.FormsAdapter;

public class FormsListViewLive extends RelativeLayout implements FormsAdapter.UserFormListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private EditText searchField;
    private TextView emptyText;
    private FormsAdapter adapter;
    private FormsHelper helper;
    private Handler timeoutHandler = new Handler();
    private CardView cardView;
    /**
     * Kept so removeListener can detach from the same query; null until getForms runs.
     */
    private Query formsQuery;
    /**
     * The host context, cast in init; both click callbacks report through it.
     */
    private FormsListView.FormsListViewListener listener;

    public FormsListViewLive(Context context) {
        super(context);
        init(context, null);
    }

    public FormsListViewLive(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FormsListViewLive(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public interface FormsListViewListener {
        void onFormClicked(UserForm userForm);
        void onInfoIconClicked(UserForm userForm);
    }

    /**
     * Unlike FormsListView, no helper is created here; getFormsHelper builds one on first use.
     */
    private void init(Context context, AttributeSet set) {
        if (!(context instanceof FormsListView.FormsListViewListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement FormsListViewListener");
        }
        listener = (FormsListView.FormsListViewListener) context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(ResourceIds2.formsListLayout, this, true);

        bindViews(view);

        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.colorB));
        setupSearch();
        setupAdapter();
        startTimeout();
        showProgress();
        getForms();
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(ResourceIds.recyclerView);
        emptyText = (TextView) view.findViewById(ResourceIds.emptyText);
        progressBar = (ProgressBar) view.findViewById(ResourceIds.progressBar);
        searchField = (EditText) view.findViewById(ResourceIds.searchField);
        cardView = (CardView) view.findViewById(ResourceIds.cardView);
    }

    private void getForms() {
        String orgId = DataUtils.getOrganization(getContext());

        // Points at the organization's forms/user_forms node for the signed-in user's uid and
        // keeps only children whose isShared field equals true.
        Query query = Helper.clientOrgRef(getContext()).child(orgId).child("forms").child("user_forms").child(Helper.getUserUid(getContext())).orderByChild("isShared").equalTo(true);
        formsQuery = query;

        // keepSynced keeps Firebase's local copy of this location current even without listeners;
        // addValueEventListener then delivers the current data and every later change to
        // valueListener.
        query.keepSynced(true);
        query.addValueEventListener(valueListener);
    }

    /**
     * Field initializers run right after the superclass constructor and before init, so this
     * listener already exists when getForms registers it.
     */
    private ValueEventListener valueListener = new ValueEventListener() {
        // Each call rebuilds the whole list from the snapshot: null entries are skipped, and each
        // form takes its child key as its key. Every form is logged again on every change, not
        // only when new, and an empty result leads to the no-forms message.
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            cancelTimeout();
            hideProgress();
            List<UserForm> userFormList = new ArrayList<>();
            if (snapshot.getValue() != null) {
                for (DataSnapshot data : snapshot.getChildren()) {

                    UserForm userForm = data.getValue(UserForm.class);
                    if (userForm != null) {
                        userForm.setKey(data.getKey());
                        userFormList.add(userForm);
                        if (getFormsHelper() != null) {
                            getFormsHelper().logFormReceived(getContext(), userForm);
                        }
                    }
                }
            }

            setFormsInList(userFormList);
        }

        // Stops the timeout and spinner but shows no message, leaving the other views as they
        // were.
        @Override
        public void onCancelled(DatabaseError error) {
            cancelTimeout();
            hideProgress();
        }
    };

    /**
     * Does nothing if getForms never ran.
     */
    private void removeListener() {
        if (formsQuery != null) {
            if (valueListener != null)
                formsQuery.removeEventListener(valueListener);
        }
    }

    private void setNoForms(int messageId) {
        cardView.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyText.setText(messageId);
        emptyText.setVisibility(VISIBLE);
    }

    private void setNoForms(String message) {
        cardView.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyText.setText(message);
        emptyText.setVisibility(VISIBLE);
    }

    private void showForms() {
        cardView.setVisibility(VISIBLE);
        recyclerView.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
    }

    private void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The first snapshot or error cancels this 15000 ms timeout, so later snapshots never show the
     * timed-out message.
     */
    private void startTimeout() {
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // hide the loading bar
                hideProgress();

                // and display a message
                setNoForms(ResourceIds3.loadingTimedOut);

            }
        }, 15000);
    }

    private void setupAdapter() {
        adapter = new FormsAdapter();
        adapter.setListener(this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Lowercased text from every edit, including an empty box, goes to the adapter's filter.
     */
    private void setupSearch() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString().toLowerCase());
                }
            }
        });
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Sorts the freshly built list in place with later creation dates first, then hands it to the
     * adapter.
     */
    private void setFormsInList(List<UserForm> forms) {
        if (forms == null || forms.isEmpty()) {
            setNoForms(ResourceIds3.noForms);
        } else {
            showForms();
            if (adapter != null) {
                Collections.sort(forms, new Comparator<UserForm>() {
                    @Override
                    public int compare(UserForm lhs, UserForm rhs) {
                        return new Date(rhs.getCreatedAt()).compareTo(
                                new Date(lhs.getCreatedAt()));
                    }
                });
                adapter.setUserForms(forms);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Run on detach; the next getFormsHelper call creates a new helper.
     */
    private void clearHelper() {
        helper = null;
    }

    /**
     * Creates the helper lazily, so it still returns a helper after clearHelper.
     */
    public FormsHelper getFormsHelper() {
        if (helper == null) {
            helper = new FormsHelper();
        }
        return helper;
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removing the listener stops further snapshots from reaching this detached view; the helper
     * is dropped after it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTimeout();
        removeListener();
        clearHelper();
    }

    /**
     * A null listener or form is ignored. The draft lookup is asynchronous, so the host hears
     * about the tap only once FormDraftStore answers; with no drafts, the form is marked read
     * before the host opens it.
     */
    @Override
    public void onFormClicked(UserForm userForm, int position) {
        if (listener != null) {
            if (userForm != null) {
                // a form with saved drafts opens its info screen instead
                FormDraftStore.getDrafts(getContext(), userForm.getKey()).continueWith(task -> {
                    if (!((List) task.getResult()).isEmpty()) {
                        listener.onInfoIconClicked(userForm);
                    } else {
                        if (getFormsHelper() != null) {
                            getFormsHelper().markFormAsRead(getContext(), userForm);
                        }
                        listener.onFormClicked(userForm);
                    }
                    return null;
                });
            }
        }
    }

    public void onFormFolderClicked(FormCategoryFolder formCategoryFolder, int position) {

    }

    /**
     * Forwards info taps directly, without checking for drafts or whether the form is null.
     */
    @Override
    public void onInfoClicked(UserForm userForm, int position) {
        if (listener != null) {
            listener.onInfoIconClicked(userForm);
        }
    }
}

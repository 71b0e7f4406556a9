/*
 * Shows a searchable list of the user's forms, loaded once through FormsHelper.loadUserForms.
 * Setup inflates and binds the layout and wires the search box and a FormsAdapter. It then starts
 * a 15-second timeout and the progress bar before the load begins. When the load finishes the
 * timeout is cancelled, and the list is either shown sorted newest first or replaced by a failure
 * or empty message. Search text is lowercased and passed to the adapter's filter, while the
 * adapter's click callbacks are ignored here.
 */
package com.renrirel.knownuggetssdk.views.forms;

import bolts.Continuation;
import bolts.Task;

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

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import forms.adapters.FormsAdapter;

public class FormsListView extends RelativeLayout implements FormsAdapter.UserFormListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private EditText searchField;
    private TextView emptyText;
    private FormsAdapter adapter;
    private FormsHelper helper;
    /**
     * Bound to the looper of the constructing thread; it holds only the timeout runnable, so
     * cancelling every callback on it cancels just the timeout.
     */
    private Handler timeoutHandler = new Handler();
    private CardView cardView;

    public FormsListView(Context context) {
        super(context);
        init(context, null);
    }

    public FormsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FormsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public interface FormsListViewListener {
        void onFormClicked(UserForm userForm);
        void onInfoIconClicked(UserForm userForm);
    }

    /**
     * startTimeout precedes getForms so that a load finishing immediately still removes the
     * timeout. The helper must exist before getForms, or the failure message is shown.
     */
    private void init(Context context, AttributeSet set) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(ResourceIds2.formsListLayout, this, true);

        bindViews(view);

        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.colorB));
        setupSearch();
        setupAdapter();
        helper = new FormsHelper();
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

    /**
     * With no helper the failure message is shown at once and nothing is loaded.
     */
    private void getForms() {
        if (helper != null) {
            helper.loadUserForms(getContext())
                    .continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            // Data has loaded
                            cancelTimeout();
                            hideProgress();

                            // A faulted or cancelled load shows the failure message without
                            // reading the result.
                            if (task.isCancelled() || task.isFaulted()) {
                                setNoForms(ResourceIds3.formsLoadFailed);
                                return null;
                            }
                            setFormsInList((List<UserForm>) task.getResult());
                            return null;
                        }
                    });
        } else {
            setNoForms(ResourceIds3.formsLoadFailed);
        }
    }

    /**
     * Hides the list and its search card and shows the message in their place; showForms reverses
     * all three.
     */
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
     * If no load result arrives within 15000 ms, this replaces the spinner with the timed-out
     * message; a result arriving later still calls setFormsInList, which can show the list again.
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
     * Every edit, including clearing the box, sends the lowercased text to the adapter filter.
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
     * Sorts the given list in place, comparing rhs to lhs so later creation dates come first:
     * creation times 100, 300 and 200 are shown as 300, 200, 100.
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

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removing the pending timeout keeps it from touching views after the view leaves the window;
     * the load callback is not cancelled.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTimeout();
    }

    /**
     * Clicks are ignored in this view, and no FormsListViewListener is kept here; that interface
     * is required by FormsListViewLive.
     */
    @Override
    public void onFormClicked(UserForm userForm, int position) {
    }

    public void onFormFolderClicked(FormCategoryFolder formCategoryFolder, int position) {

    }

    @Override
    public void onInfoClicked(UserForm userForm, int position) {
    }
}

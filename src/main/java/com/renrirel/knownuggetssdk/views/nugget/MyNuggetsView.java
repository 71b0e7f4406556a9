/*
 * Lists the user's own nuggets in a RelativeLayout with a search box, a load timeout and an
 * options sheet for each item. init binds the views, creates a CourseListCallbacks adapter that
 * calls back into this view, shows progress and starts a MyNuggetsViewHelper load. A 15-second
 * Handler timeout shows an empty-state message unless the success callback cancels it first. Taps
 * go to the host Context's listener; long presses and the more button open a sheet that can share
 * or delete the nugget. Detaching cancels the timeout and removes the loader's listener.
 */
package com.renrirel.knownuggetssdk.views.nugget;

import CourseListEvents.CourseListCallbacks;

import app.nuggets.MyNuggetsViewHelper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.StyleIds;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MyNuggetsView extends RelativeLayout implements CourseListCallbacks.CourseClickCallback {

    /**
     * 15000 ms, so the timeout message appears 15 seconds after the load starts.
     */
    private static final long TIMEOUT_MS = 15000;

    private RecyclerView recyclerView;
    private LinearLayout progressLayout;
    private TextView progressText;
    private TextView emptyText;
    private CourseListCallbacks adapter;
    private MyNuggetsView.OnFeedInteractionListener listener;
    /**
     * Holds only the timeout runnable, so clearing all its callbacks cancels the timeout.
     */
    private Handler handler = new Handler();
    private MyNuggetsViewHelper nuggetLoader;
    private CardView searchCard;
    private ImageView clearButton;
    private EditText searchEdit;

    public MyNuggetsView(Context context) {
        super(context);
        init(context, null);
    }

    public MyNuggetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyNuggetsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Static accessors for the row click listener class in the same package.
     */
    static CourseListCallbacks getAdapter(MyNuggetsView view) {
        return view.adapter;
    }

    static OnFeedInteractionListener getListener(MyNuggetsView view) {
        return view.listener;
    }

    private void init(Context context, AttributeSet attrs) {

        // getContext() returns the Context passed to super, so the check and the cast refer to the
        // same object.
        if (context instanceof OnFeedInteractionListener) {
            listener = (OnFeedInteractionListener) getContext();
        } else {
            throw new RuntimeException(getContext().toString()
                    + " must implement OnFeedInteractionListener");
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view, so lookups through rootView and
        // through this search the same tree.
        View rootView = inflater.inflate(LayoutIds.A6, this, true);

        bindViews(rootView);
        setBackgroundColor(Color.parseColor("#FFFFFF"));

        // Must run before the load, because populateAdapter does nothing while adapter is null.
        setupRecyclerView();

        showProgress();
        getMyNuggets();
    }

    /**
     * Creates a new loader for each call and schedules the timeout before loading, so progress
     * ends even if no callback arrives.
     */
    private void getMyNuggets() {
        nuggetLoader = new MyNuggetsViewHelper();
        scheduleTimeout();

        nuggetLoader.loadMyNuggets(getContext(), new MyNuggetsViewHelper.NuggetCallback() {
            @Override
            public void onNuggetLoaded(ArrayList<FeedListItem> list) {
                // The timeout is cancelled first so it cannot later replace the list with the
                // timeout message.
                cancelPendingCallbacks();
                hideProgress();
                setNuggetsList(list);
            }

            @Override
            public void onNuggetFailed() {
                // Only shows a toast; progress stays visible and the pending timeout still fires
                // after 15 seconds.
                showToast(getContext().getString(StringIds.Z2));
            }
        });
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }


    private void cancelPendingCallbacks() {
        if (handler != null) {
            // Passing null removes every pending runnable and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(ResourceIds.dh);
        progressLayout = view.findViewById(ResourceIds.ab);
        progressText = view.findViewById(ResourceIds.bn);
        emptyText = view.findViewById(ResourceIds.Tl);
        searchCard = findViewById(ResourceIds.o3);
        clearButton = findViewById(ResourceIds.S6);
        searchEdit = findViewById(ResourceIds.U4);

        // The search card is forced visible whatever the layout sets.
        searchCard.setVisibility(VISIBLE);

        // Runs after searchEdit and clearButton are bound, because the listeners use both.
        setupListeners();
    }


    /**
     * Casts the Context to Activity, so the host must be an Activity for the sheet to open.
     */
    private void showNuggetOptions(FeedListItem item, int position) {
        Activity activity = (Activity) getContext();
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, StyleIds.b);
        View view = activity.getLayoutInflater().inflate(LayoutIds.E0, null);
        dialog.setContentView(view);
        dialog.show();
        LinearLayout share = (LinearLayout) view.findViewById(ResourceIds.ri);
        LinearLayout delete = (LinearLayout) view.findViewById(ResourceIds.t4);
        TextView title = (TextView) view.findViewById(ResourceIds.xd);
        TextView author = (TextView) view.findViewById(ResourceIds.wd);
        title.setText(item.getNugget().getName());
        author.setText(item.getNugget().getAuthorName());
        // A private nugget shows Share only when the current user's "first last" name equals the
        // author name, for example "Ana Li" against "Ana Li". A public nugget hides Share only for
        // quizzes.
        if (item.getNugget().isPrivate()) {
            if (Helper.currentUser == null) {
                // The current user is loaded from shared preferences once, when first needed, and
                // cached in Helper.
                Helper.currentUser = Helper.getUserFromSharedPrefs(getContext());
            }
            if ((Helper.currentUser.getFirstName() + " " + Helper.currentUser.getLastName()).equals(item.getNugget().getAuthorName())) {
                share.setVisibility(View.VISIBLE);
            } else {
                share.setVisibility(View.GONE);
            }
        } else {
            if (item.getNugget().getType().equals("quiz")) {
                share.setVisibility(View.GONE);
            } else {
                share.setVisibility(View.VISIBLE);
            }
        }


        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onShareClicked(item, position);
                }
            }
        });

        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(StringIds.S1).setMessage(StringIds.W6);
                // The negative button has no action; the dialog closes by itself.
                builder.setNegativeButton(StringIds.j7, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(StringIds.Ec, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (adapter != null && adapter.getItems() != null && !adapter.getItems().isEmpty()) {
                            // Uses the item chosen in the sheet, not its position, since the list
                            // may have changed while the dialog was open.
                            if (item != null && item.getNugget() != null) {
                                // Removes by object equality rather than index, so the position
                                // captured when the sheet opened does not matter.
                                adapter.getItems().remove(item);
                                if (adapter.getItems().isEmpty()) {
                                    // Removing the last item shows the empty-state message instead
                                    // of refreshing an empty list.
                                    setNoList(StringIds.n7);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                // Helper.removeNugget is called only after the local list is
                                // updated, and only when the adapter had items.
                                Helper.removeNugget(getContext(), item.getNugget(), "general");
                            }
                        }

                    }
                });
                AlertDialog alert1 = builder.create();
                alert1.show();
            }
        });
    }

    private void populateAdapter(ArrayList list) {
        if (adapter != null) {
            // Reverses the caller's list in place before handing it over; [a, b, c] is shown as c,
            // b, a.
            Collections.reverse(list);
            adapter.setFeedListItems(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * After TIMEOUT_MS, clears pending callbacks, hides progress and shows the timeout message in
     * place of the list.
     */
    private void scheduleTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelPendingCallbacks();
                hideProgress();
                showEmptyState();
                emptyText.setText(StringIds.v1);
            }
        }, TIMEOUT_MS);
    }

    private void showRecyclerView() {
        recyclerView.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
    }

    private void showEmptyState() {
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
    }

    private void setupRecyclerView() {
        adapter = new CourseListCallbacks();
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupListeners() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button appears only when the text has a non-space character.
                if (charSequence.toString().trim().isEmpty()) {
                    clearButton.setVisibility(GONE);
                } else {
                    clearButton.setVisibility(VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (adapter != null) {
                    // Text made only of spaces leaves the current filter as it is. Empty text is
                    // still passed to the filter, and any other text is lowercased first.
                    if (editable.toString().length() > 0) {
                        if (!editable.toString().trim().isEmpty()) {
                            adapter.getFilter().filter(editable.toString().toLowerCase());
                        }
                    } else {
                        adapter.getFilter().filter(editable.toString().toLowerCase());
                    }
                }
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides the button and passes the empty
                // text to the filter.
                searchEdit.setText("");
            }
        });
    }

    /**
     * Takes a string resource id, hides the list and shows that message.
     */
    private void setNoList(int visibleIf) {
        recyclerView.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
        emptyText.setText(visibleIf);
    }

    /**
     * An empty result shows the no-nuggets message; otherwise the list is shown and filled.
     */
    private void setNuggetsList(ArrayList<FeedListItem> list) {
        if (list.isEmpty()) {
            setNoList(StringIds.n7);
        } else {
            showRecyclerView();
            populateAdapter(list);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending timeout from touching views after detach, and detaches the loader's
        // callback.
        cancelPendingCallbacks();
        if (nuggetLoader != null) {
            nuggetLoader.removeListener();
        }
    }

    /**
     * Does nothing in this view.
     */
    @Override
    public void onLmsCourseClicked(HashMap<String, Object> object) {

    }

    @Override
    public void onItemClicked(FeedListItem item, int position) {
        // Looks the row up by position and ignores the item argument; the open event is recorded
        // before the listener is notified.
        if (adapter != null && adapter.getItem(position) != null) {
            if (listener != null) {
                Helper.recordNuggetOpenEvent(getContext(), adapter.getItem(position).getNugget().getKey(), "MyNugget");
                listener.nuggetSelected(adapter.getItem(position).getNugget(), adapter.getItem(position).getAuthor(), adapter.getItem(position).isBookmarked(), adapter.getItem(position).isLiked());
            }
        }
    }

    @Override
    public void onItemLongClicked(FeedListItem item, int position) {
        showNuggetOptions(item, position);
    }

    @Override
    public void onMoreClicked(FeedListItem item, int position) {
        showNuggetOptions(item, position);
    }

    /**
     * Contract the host Context must implement; this view calls nuggetSelected and onShareClicked
     * but never nuggetLoaded.
     */
    public interface OnFeedInteractionListener {

        void nuggetLoaded();

        void nuggetSelected(Nugget item, User author, boolean bookmarked, boolean liked);

        void onShareClicked(FeedListItem item, int position);

    }

}

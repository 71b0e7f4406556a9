/*
 * Shows the incident list returned by IssueReportHelper.getMyIncidents in a searchable
 * RecyclerView, loading it once when the view is constructed. Construction inflates the layout,
 * wires search and the recycler, arms a 20-second timeout, shows the progress indicator and then
 * starts the request. When the request's continuation runs, it cancels the pending timeout; if the
 * timeout fires first, it replaces the spinner with the empty state and a timeout message. Taps
 * are forwarded to the hosting context as a MyIncidentsListener. Long taps on items whose status
 * is not closed open a bottom sheet, and its share option is shown or hidden according to privacy,
 * authorship, type and status.
 */
package com.renrirel.knownuggetssdk.views.incidentReporting;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;

import adapters.FeedAdapter;


import app.config.IssueReportHelper;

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
import com.google.firebase.database.DataSnapshot;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.customViews.CardButton;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyIncidentsView extends RelativeLayout implements View.OnClickListener, FeedAdapter.Listener {

    private RecyclerView recyclerView;
    private EditText searchBox;
    private ImageView clearButton;
    private TextView emptyText;
    private CardButton actionButton;
    private LinearLayout progressLayout;
    private TextView progressText;
    private CardView contentCard;
    private FeedAdapter adapter;
    /**
     * Filled only by childListener, which reverses the whole list in place after every add, so its
     * order depends on the full history of adds.
     */
    private List items = new ArrayList();
    private MyIncidentsListener listener;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, normally the UI
     * thread; it only ever carries the load timeout.
     */
    private Handler handler = new Handler();

    public MyIncidentsView(Context context) {
        super(context);
        init(context, null);
    }

    public MyIncidentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyIncidentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The context must implement MyIncidentsListener, because this cast is unconditional and
        // throws ClassCastException otherwise; the same context must also be an Activity for
        // showShareSheet.
        listener = (MyIncidentsListener) context;
        // attachToRoot is true, so the inflated hierarchy becomes this layout's child and
        // bindViews finds its widgets through it.
        final View view = LayoutInflater.from(context).inflate(ResourceIds2.myIncidentsView, this, true);
        bindViews(view);
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        setupSearch();
        setupRecycler();
        // The timeout is armed before the request starts, so a request that never completes still
        // ends the spinner after 20000 ms.
        startTimeout();
        showProgress();
        getMyIncidents();
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(ResourceIds.recyclerView);
        progressLayout = view.findViewById(ResourceIds.progressLayout);
        progressText = view.findViewById(ResourceIds.progressText);
        searchBox = view.findViewById(ResourceIds.searchBox);
        emptyText = view.findViewById(ResourceIds.emptyText);
        actionButton = view.findViewById(ResourceIds.actionButton);
        contentCard = view.findViewById(ResourceIds.contentCard);
        clearButton = view.findViewById(ResourceIds.clearButton);
        clearButton.setOnClickListener(this);
    }

    public void hideProgress() {
        progressLayout.setVisibility(GONE);
        progressText.setVisibility(GONE);
    }

    private void showProgress() {
        progressLayout.setVisibility(VISIBLE);
        progressText.setVisibility(VISIBLE);
    }

    private void showContent() {
        if (recyclerView != null) {
            recyclerView.setVisibility(VISIBLE);
        }

        if (contentCard != null) {
            contentCard.setVisibility(VISIBLE);
        }

        if (emptyText != null) {
            emptyText.setVisibility(GONE);
        }
    }

    private void showEmptyState() {

        // hide recycler
        if (recyclerView != null) {
            recyclerView.setVisibility(GONE);
        }

        // hide card container
        if (contentCard != null) {
            contentCard.setVisibility(GONE);
        }

        // show empty text
        if (emptyText != null) {
            emptyText.setVisibility(VISIBLE);
            emptyText.setText(getContext().getString(ResourceIds3.noIncidents));
        }
    }

    /**
     * A non-empty list is handed to updateAdapter, which reverses it in place, so the caller's
     * list is modified.
     */
    private void setFeedListItems(ArrayList<FeedListItem> list) {

        if (list.isEmpty()) {
            showEmptyState();
        } else {
            showContent();
            updateAdapter(list);
        }
    }

    /**
     * The runnable runs only if neither the request's continuation nor onDetachedFromWindow has
     * cleared the handler first. It calls showEmptyState and then overwrites the noIncidents text
     * with the loadingTimeout string.
     */
    private void startTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // safety cleanup
                removeCallbacks();

                // hide progress
                hideProgress();

                // show empty state
                showEmptyState();

                // timeout message
                emptyText.setText(getContext().getString(ResourceIds3.loadingTimeout));

            }
        }, 20000);
    }

    /**
     * A null token makes removeCallbacksAndMessages drop every pending callback and message on
     * this handler, not just the timeout runnable.
     */
    private void removeCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setupRecycler() {
        adapter = new FeedAdapter();
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupSearch() {
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty here, so "  " hides the clear button.
                if (s.toString().trim().isEmpty()) {
                    clearButton.setVisibility(GONE);
                } else {
                    clearButton.setVisibility(VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-blank text is filtered in lower case. Empty text filters with "", so the
                // filter is reset. Whitespace-only text makes no filter call, so the previous
                // filter result stays on screen.
                if (adapter != null) {
                    if (s.toString().length() > 0) {
                        if (!s.toString().trim().isEmpty()) {
                            adapter.getFilter().filter(s.toString().toLowerCase());
                        }
                    } else {
                        adapter.getFilter().filter(s.toString().toLowerCase());
                    }
                }
            }
        });
    }

    private void updateAdapter(ArrayList list) {
        if (this.adapter != null) {
            // Reversal is in place, so [A, B, C] is shown as [C, B, A]. If the adapter is null,
            // the list is neither reversed nor shown, even though showContent has already made the
            // recycler visible.
            Collections.reverse(list);
            adapter.setItems(list);
            adapter.notifyDataSetChanged();

        }
    }

    private void getMyIncidents() {
        // The continuation handles both outcomes. It always clears the timeout and hides the
        // progress views before it checks whether the task failed.
        IssueReportHelper.getMyIncidents(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                removeCallbacks();
                hideProgress();

                if (task.isCancelled() || task.isFaulted()) {
                    // On failure only a toast is shown; neither showContent nor showEmptyState is
                    // called.
                    showToast(getContext().getString(ResourceIds3.incidentsLoadError));
                } else {
                    // The unchecked cast assumes the task result is an ArrayList of FeedListItem;
                    // any other result type throws ClassCastException here.
                    setFeedListItems((ArrayList<FeedListItem>) task.getResult());
                }

                return null;
            }
        });
    }
    /**
     * Turns each added database child that deserialises to a Nugget with a non-null status into a
     * FeedListItem and pushes the whole items list to the adapter. Children that fail these checks
     * are skipped.
     */
    private ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Nugget nugget = dataSnapshot.getValue(Nugget.class);
            if (nugget != null) {
                nugget.setKey(nugget.getKey());
                if (nugget.getStatus() != null) {
                    FeedListItem item = new FeedListItem();
                    item.setNugget(nugget);
                    // The author is the in-memory current user if one is set, otherwise the user
                    // from shared preferences, which is read twice. If neither exists, the item
                    // has no author.
                    if (Helper.currentUser != null) {
                        item.setAuthor(Helper.currentUser);
                    } else if (Helper.getUserFromSharedPrefs(getContext()) != null) {
                        item.setAuthor(Helper.getUserFromSharedPrefs(getContext()));
                    }
                    items.add(item);
                    // Reversing after each add reorders the entire list. Adding A, then B, then C
                    // yields [A], then [B, A], then [C, A, B].
                    Collections.reverse(items);
                    if (adapter != null) {
                        // The spinner is hidden only when an adapter exists; otherwise the item is
                        // kept in items but nothing is shown.
                        hideProgress();
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        // Change, removal, move and cancellation events are ignored, so the list only ever grows
        // through this listener.
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.clearButton) {
            // Setting empty text fires afterTextChanged with "", which resets the adapter filter
            // and hides the clear button.
            searchBox.setText("");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the handler here stops the timeout runnable from touching views after the view
        // has left the window.
        removeCallbacks();
    }

    @Override
    public void onItemClicked(int position) {
        if (this.adapter != null) {
            if (adapter.getItem(position) != null) {
                if (listener != null) {
                    // The second argument is the author stored on the item, which may be null if
                    // childListener found no user.
                    this.listener.onIncidentSelected(adapter.getItem(position).getNugget(), adapter.getItem(position).getAuthor());
                }
            }
        }
    }

    public void onItemLongClicked(FeedListItem item, int position) {
        // Status is compared case-insensitively, so "Closed" and "CLOSED" also suppress the sheet;
        // a null nugget or status would throw here.
        if (!(item.getNugget().getStatus().equalsIgnoreCase("closed"))) {
            showShareSheet(item, position);
        }
    }

    private void showShareSheet(FeedListItem item, int position) {
        // Both the theme constructor and the inflater require getContext() to be an Activity; any
        // other context throws ClassCastException.
        final BottomSheetDialog dialog = new BottomSheetDialog(
                ((Activity) getContext()), StringResourceIds.bottomSheetTheme);
        View innerView = ((Activity) getContext()).getLayoutInflater().inflate(ResourceIds2.nuggetOptionsSheet, null);
        dialog.setContentView(innerView);
        dialog.show();

        LinearLayout share = innerView.findViewById(ResourceIds.shareLayout);
        LinearLayout delete = innerView.findViewById(ResourceIds.deleteLayout);
        TextView name = innerView.findViewById(ResourceIds.nameText);
        TextView authorName = innerView.findViewById(ResourceIds.authorNameText);
        name.setText(item.getNugget().getName());
        authorName.setText(item.getNugget().getAuthorName());
        // The delete row is hidden before any listener is attached, so only the share row can be
        // visible.
        delete.setVisibility(GONE);

        // Share visibility rules: private items show it to their author, and to others only for
        // incident types not closed. Public incident types show it unless closed. Quizzes hide it,
        // and every other public type shows it.
        if (item.getNugget().isPrivate()) { //if issue is private
            // This side effect fills the static Helper.currentUser from shared preferences for all
            // later readers.
            if (Helper.currentUser==null) {
                Helper.currentUser = Helper.getUserFromSharedPrefs(getContext());
            }

            // The caller's uid is compared against the nugget's author field; equals is called on
            // the uid, so it must not be null.
            if (Helper.getUserUid(getContext()).equals(item.getNugget().getAuthor())) { //if the user is the author of the task
                share.setVisibility(VISIBLE);
            } else { //if the user is not the author of the task

                if (Config.isIncidentType(item.getNugget().getType())) { //if nugget is of type issue

                    // This check is case-sensitive, unlike the long-click check, so only the exact
                    // lower-case "closed" hides share here.
                    if (item.getNugget().getStatus().equals("closed")) { // if nugget status is closed
                        share.setVisibility(GONE);
                    } else { // if nugget status is not closed
                        share.setVisibility(VISIBLE);
                    }
                } else { //if nugget is not of type issue
                    share.setVisibility(GONE);
                }
            }
        } else { // if issue is public

            if (Config.isIncidentType(item.getNugget().getType())) { //if nugget is of type issue

                if (item.getNugget().getStatus().equals("closed")) { // if nugget status is closed
                    share.setVisibility(GONE);
                } else { // if nugget status is not closed
                    share.setVisibility(VISIBLE);
                }
            } else if (item.getNugget().getType().equals("quiz")) {
                share.setVisibility(GONE);
            } else { //if nugget is neither an issue nor a quiz
                share.setVisibility(VISIBLE);
            }
        }

        // The sheet is dismissed before the listener is called, and the call is skipped when no
        // listener is set.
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

                // Confirmation is asked through a separate dialog because the bottom sheet has
                // already been dismissed at this point.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(ResourceIds3.deleteNugget)
                        .setMessage(ResourceIds3.deleteNuggetConfirmation);

                // The cancel handler is empty; the button's default dismissal is all it does.
                builder.setNegativeButton(ResourceIds3.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

                builder.setPositiveButton(ResourceIds3.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (adapter != null && adapter.getItems() != null && !adapter.getItems().isEmpty()) {
                                    // position was captured when the sheet opened, so the item is
                                    // looked up again at confirm time and the adapter list must
                                    // still hold it there.
                                    FeedListItem item = adapter.getItem(position);
                                    if (item != null && item.getNugget() != null) {
                                        adapter.getItems().remove(item);
                                        // An emptied list switches to the empty state instead of
                                        // notifying the adapter; a non-empty list gets a full
                                        // data-set refresh.
                                        if (adapter.getItems().isEmpty()) {
                                            showEmptyState();
                                        } else {
                                            adapter.notifyDataSetChanged();
                                        }
                                        // The remote removal runs after the local list is updated
                                        // and is tagged "tasklist"; no result is checked here.
                                        Helper.removeNugget(getContext(), item.getNugget(), "tasklist");
                                    }
                                }
                            }
                        });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public interface MyIncidentsListener {
        /**
         * Implementations receive the tapped item's nugget, and its stored author as the second
         * argument.
         */
        void onIncidentSelected(Nugget nugget, User currentUser);

        /**
         * The item and position are those captured when the share sheet was opened.
         */
        void onShareClicked(FeedListItem item, int position);
    }
}

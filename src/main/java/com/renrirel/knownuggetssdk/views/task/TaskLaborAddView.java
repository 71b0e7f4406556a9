/*
 * Lets the user enter labor counts for one task on a chosen day and save them through Helper.
 * Setup reads the nugget and task index from the host Activity's intent extras, binds the views,
 * fills a spinner with the last 15 days and loads today's labor data. Loading first gets the labor
 * categories, then the saved counts for the chosen date, using the task or shared-task call
 * depending on the nugget type. Saved counts are merged into the categories by key before they go
 * to the list adapter. Save and cancel are reported to the host Activity, which must implement
 * TaskLaborAddListener.
 */
package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;

import labor.LaborTypeAdapter;

import decoration.ItemDivider;

import spinners.DateSpinnerAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.CustomDate;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskLaborType;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskLaborAddView extends RelativeLayout implements View.OnClickListener {
    private Nugget nugget;

    private RecyclerView laborList;
    private AppCompatSpinner dateSpinner;

    private LaborTypeAdapter laborAdapter;

    /**
     * Filled by the first step of fetchLaborTypes and read by its second step and by
     * mergeLaborCounts, so it is null until the first load returns.
     */
    private List laborTypes;

    /**
     * Counts spinner selections, so the automatic selection made on setup can be told apart from
     * the user's choices.
     */
    private int selectionCount = 0;
    private String selectedDate;

    /**
     * The task index from the "index" extra, passed to every Helper labor call.
     */
    private int index;

    private FrameLayout progressContainer;

    private TimeOutHandler timeOutHandler = new TimeOutHandler();

    private TaskLaborAddListener listener;

    public TaskLaborAddView(Context context) {
        super(context);
        init(context, null);
    }

    public TaskLaborAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TaskLaborAddView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }


    /**
     * Starts from the loaded categories and overwrites the count of each category whose key
     * appears in counts. For example, categories A(0) and B(0) with counts [B=3] give A(0) and
     * B(3). Keys in counts with no matching category are ignored.
     */
    private List mergeLaborCounts(ArrayList<TaskLaborType> counts) {

        List<TaskLaborType> merged = new ArrayList<>();
        for (TaskLaborType t : (List<TaskLaborType>) laborTypes) {
            TaskLaborType type = new TaskLaborType();
            type.setKey(t.getKey());
            type.setLaborType(t.getLaborType());
            type.setCount(t.getCount());
            merged.add(t);
        }

        // When counts holds the same key twice, HashMap.put keeps the later value.
        HashMap<String, Integer> countMap = new HashMap<>();

        for (TaskLaborType count : counts) {
            countMap.put(count.getKey(), count.getCount());
        }

        for (TaskLaborType t : merged) {
            if (countMap.get(t.getKey()) != null) {
                t.setCount(countMap.get(t.getKey()));
            }
        }

        return merged;
    }


    static class TimeOutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

        }
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancelBtnClicked();
        }
    }

    public interface TaskLaborAddListener {

        public void onSaveBtnClicked();

        public void onCancelBtnClicked();

    }


    /**
     * Throws if the context does not implement TaskLaborAddListener. The context is also cast to
     * Activity to read its intent, so it must be an Activity.
     */
    private void init(Context context, AttributeSet attrs) {
        if (context instanceof TaskLaborAddListener) {
            this.listener = (TaskLaborAddListener) context;
        } else {
            throw new RuntimeException(getContext().toString() + " must implement TaskLaborAddListener");
        }
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.task_labor_add_view, this, true);

        Bundle b = ((Activity) context).getIntent().getExtras();

        // Without extras the method returns right after inflating the layout, so no views are
        // bound and no data is loaded.
        if (b == null) {
            return;
        }
        if (getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        User user = (User) b.getSerializable("user");
        nugget = (Nugget) b.getSerializable("nugget");
        String taskTitle = b.getString("taskTitle");
        String url = b.getString("url");
        index = b.getInt("index");
        // These run in this order because the spinner and list setup use fields set by bindViews.
        // setupList also starts a fetch that needs nugget and index, which are already set from
        // the extras.
        bindViews(view);
        setupDateSpinner();
        setupList();
    }

    private void bindViews(View view) {
        dateSpinner = view.findViewById(ResourceIds.date_spinner);
        laborList = view.findViewById(ResourceIds.labor_recycler_view);

        Button cancelBtn = view.findViewById(ResourceIds.cancel_button);
        Button saveBtn = view.findViewById(ResourceIds.save_button);

        progressContainer = view.findViewById(ResourceIds.progress_layout);

        cancelBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
    }


    /**
     * Chains two requests: the continueWithTask step stores the categories and returns the
     * labor-details request for the nugget type, and the continueWith step then fills the adapter.
     */
    private void fetchLaborTypes(final String selectedDate) {
        Helper.getLaborCategories(getContext(), nugget).continueWithTask(new Continuation() {
            @Override
            public Task then(Task task) {
                laborTypes = (List) task.getResult();

                if (nugget.getType().equalsIgnoreCase("tasklist")) {
                    return Helper.getTaskLaborDetails(TaskLaborAddView.this.getContext(), nugget, index, selectedDate);
                }

                if (nugget.getType().equalsIgnoreCase("tasklist_shared")) {
                    return Helper.getSharedTaskLaborDetails(TaskLaborAddView.this.getContext(), nugget, index, selectedDate);
                }
                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                progressContainer.setVisibility(GONE);
                // With no saved counts for the date, the plain categories are shown. The host
                // Activity is sent back only when the categories themselves are null.
                if (task.getResult() == null || ((ArrayList) task.getResult()).isEmpty()) {
                    if (laborTypes != null) {
                    } else {
                        getActivity().onBackPressed();
                    }
                    laborAdapter.setTypes(laborTypes);
                } else {
                    List labor = mergeLaborCounts((ArrayList) task.getResult());
                    if (labor != null) {
                    } else {
                        getActivity().onBackPressed();
                    }
                    laborAdapter.setTypes(labor);
                }
                laborAdapter.notifyDataSetChanged();
                return null;
            }
        });
    }

    /**
     * Does nothing if setupList never created the adapter. If the adapter has no labor list, the
     * screen is left with a toast and nothing is saved.
     */
    private void saveLabor() {
        if (laborAdapter != null) {
            List labor = laborAdapter.getTypesWithCount();
            if (labor != null) {
            } else {
                getActivity().onBackPressed();
                Toast.makeText(getContext(), ResourceIds3.labor_details_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            progressContainer.setVisibility(VISIBLE);
            if (nugget.getType().equalsIgnoreCase("tasklist_shared")) {
                Helper.addSharedTaskLaborDetails(getContext(), nugget, index, selectedDate, labor).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        progressContainer.setVisibility(GONE);
                        return null;
                    }
                });
                // The listener is notified as soon as the save request has started, without
                // waiting for its result. Only the progress overlay waits for the continuation.
                if (listener != null) {
                    listener.onSaveBtnClicked();
                }
            } else if (nugget.getType().equalsIgnoreCase("tasklist")) {
                Helper.addTaskLaborDetails(getContext(), nugget, index, selectedDate, labor).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        progressContainer.setVisibility(GONE);
                        return null;
                    }
                });
                if (listener != null) {
                    listener.onSaveBtnClicked();
                }
            }
        }
    }


    /**
     * Offers the last 15 days, as returned by DateTimeUtils.getLastDays. Each chosen day is kept
     * as its plain date string in selectedDate, which saveLabor then uses.
     */
    private void setupDateSpinner() {
        DateSpinnerAdapter dateAdapter = new DateSpinnerAdapter();
        List dates = DateTimeUtils.getLastDays(15, false);
        dateAdapter.setDates(dates);
        dateSpinner.setAdapter(dateAdapter);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CustomDate cd = (CustomDate) parent.getItemAtPosition(position);

                selectedDate = cd.getPlainDate();

                selectionCount += 1;

                // The first selection comes from the spinner's initial setup
                if (selectionCount > 1) {
                    // setupList has already fetched today's data, so only the second and later
                    // selections, made by the user, trigger a new fetch.
                    fetchLaborTypes(selectedDate);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * selectedDate starts as today's ISO date, so saving works before the user touches the
     * spinner. The adapter has to exist before fetchLaborTypes, whose continuation calls setTypes
     * on it.
     */
    private void setupList() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        laborList.setLayoutManager(manager);
        laborList.addItemDecoration(new ItemDivider(getContext()));

        laborAdapter = new LaborTypeAdapter();
        laborList.setAdapter(laborAdapter);

        selectedDate = DateTimeUtils.getTodayIsoDate();
        fetchLaborTypes(DateTimeUtils.getTodayIsoDate());
    }

    /**
     * Clicks are dispatched by view id, since both buttons share this listener from bindViews.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.cancel_button) {
            notifyCancel();
        } else if (v.getId() == ResourceIds.save_button) {
            saveLabor();
        }
    }
}

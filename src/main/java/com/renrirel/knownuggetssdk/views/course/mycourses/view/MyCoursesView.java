/*
 * Shows courses of the type named by the courseType XML attribute as a two-column grid with a
 * search box, loading them through MyCoursesPresenter. Construction reads that attribute, inflates
 * the layout, binds the views, attaches the presenter and asks for the first ten courses while a
 * status card with a spinner shows. The presenter answers through the MyCoursesViewContract
 * callbacks, which hand a new list to the adapter and hide or show the status and loading views.
 * Reaching a multiple of ten while scrolling asks for a larger count, search text goes lowercased
 * into the adapter's filter, and tapping a course opens CourseDetailActivity.
 */
package com.renrirel.knownuggetssdk.views.course.mycourses.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.StyleableAttrs;
import com.renrirel.knownuggetssdk.activities.coursedetail.CourseDetailActivity;
import com.renrirel.knownuggetssdk.customViews.CardButton;
import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;
import com.renrirel.knownuggetssdk.views.course.CourseAdapter;
import com.renrirel.knownuggetssdk.views.course.OnCourseClickListener;
import com.renrirel.knownuggetssdk.views.course.mycourses.presenter.MyCoursesPresenter;

import java.util.ArrayList;

public class MyCoursesView extends LinearLayout implements MyCoursesViewContract, OnCourseClickListener {

    /**
     * The grid, search box and clear icon are package-private, so code in the same package can
     * reach them directly.
     */
    RecyclerView recycler;
    CourseAdapter adapter;
    EditText edtSearch;
    ImageView clearText;
    MyCoursesPresenter presenter;
    /**
     * Starts as an empty raw list and is handed to the adapter before any data arrives, so the
     * grid can be built right away.
     */
    ArrayList courseDetailList = new ArrayList();
    /**
     * Page counter starting at 1; each request passes pageRequest * 10, so the counts sent are 10,
     * 20, 30 and so on.
     */
    private int pageRequest = 1;
    private CardView cardView, statusCardView;
    private ProgressBar progressBar;
    private TextView txtAvailable;
    private CardButton fab;
    private CardView loadingSpinnerCard;
    /**
     * Read once from XML and passed to the presenter, the adapter and the detail screen; it is
     * null when the attribute is absent.
     */
    private String courseType;
    /**
     * Created during construction, so it posts to the constructing thread's Looper, which for a
     * view is the main thread; it only ever holds the delayed spinner hides.
     */
    private Handler handler;

    public MyCoursesView(Context context) {
        super(context);
        initView(context, null);
    }

    public MyCoursesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public MyCoursesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }


    /**
     * Gives the adapter a way to report the position it scrolled to, so this view can decide
     * whether to ask for more courses.
     */
    public interface OnBottomReachedListener {
        void onBottomReached(int position);
    }

    /**
     * courseType must be read before bindViews runs, because bindViews uses it for the first
     * presenter request and for the adapter.
     */
    private void initView(Context context, AttributeSet attrs) {
        handler = new Handler();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.myCoursesView,
                0, 0);

        try {
            courseType = typedArray.getString(StyleableAttrs.myCoursesViewCourseType);
        } finally {
            // Recycling in finally returns the TypedArray to its pool even if reading the
            // attribute throws.
            typedArray.recycle();
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the layout is added under this view, so every lookup in bindViews
        // searches this view's own children.
        View v = inflater.inflate(ResourceIds2.myCoursesLayout, this, true);
        bindViews(v);
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.viewBackground));
    }

    private void bindViews(View v) {
        recycler = v.findViewById(ResourceIds.myCoursesRecycler);
        edtSearch = v.findViewById(ResourceIds.myCoursesSearch);
        clearText = v.findViewById(ResourceIds.myCoursesClearText);
        cardView = v.findViewById(ResourceIds.myCoursesCard);
        statusCardView = v.findViewById(ResourceIds.myCoursesStatusCard);
        txtAvailable = v.findViewById(ResourceIds.myCoursesAvailableText);
        progressBar = v.findViewById(ResourceIds.myCoursesProgress);
        fab = v.findViewById(ResourceIds.myCoursesFab);
        loadingSpinnerCard = v.findViewById(ResourceIds.myCoursesLoadingCard);
        // The presenter is attached before the first request so that its callbacks have a view to
        // reach; the first request asks for 10 courses.
        presenter = new MyCoursesPresenter();
        presenter.attachView(this, getContext());
        presenter.addListenerForMyCourses(pageRequest * 10, courseType);
        showStatusViews();
        // Search is set up before the adapter exists, which is why every filter call below first
        // checks that adapter is not null.
        setupSearch();
        setupRecyclerView();
    }

    private void showStatusViews() {
        statusCardView.setVisibility(View.VISIBLE);
        txtAvailable.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideStatusViews() {
        statusCardView.setVisibility(View.GONE);
        txtAvailable.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reuses an adapter if one was already made, then gives it the current list and the paging
     * listener.
     */
    private void setupRecyclerView() {
        if (adapter == null) {
            adapter = new CourseAdapter(getContext(), this, courseType);
        }
        adapter.setCourseDetailList(courseDetailList);
        adapter.setBottomReachedListener(new OnBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // Courses are loaded in pages of ten; request the next page when a full page was reached
                if (position % 10 == 0 && position != 0) {
                    // For example, reaching position 20 raises pageRequest from 2 to 3, so the
                    // next request asks for 30 courses.
                    pageRequest++;
                    showLoadingOverlayBriefly();
                    presenter.addListenerForMyCourses(pageRequest * 10, courseType);
                }
            }
        });
        // Two items per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupSearch() {
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().isEmpty()) {
                    clearText.setVisibility(GONE);
                } else {
                    clearText.setVisibility(VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Text that is only whitespace leaves the current filter unchanged; fully empty
                // text passes the empty string to the filter, so deleting everything runs the
                // filter again.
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

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Your piece of code on keyboard search click
                    if (adapter != null) {
                        if (!edtSearch.getText().toString().trim().isEmpty()) {
                            adapter.getFilter().filter(edtSearch.getText().toString().toLowerCase());
                        }
                    }
                    // Returning true consumes the search action; other actions return false so the
                    // keyboard's default handling still runs.
                    return true;
                }
                return false;
            }
        });


        clearText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher above, which hides this icon and passes the
                // empty string to the filter.
                edtSearch.setText("");
            }
        });
    }

    /**
     * Applies the same filter rules as the text watcher for a caller that passes a plain string.
     */
    public void afterTextChanged(String s) {
        if (adapter != null) {
            if (s.length() > 0) {
                if (!s.trim().isEmpty()) {
                    adapter.getFilter().filter(s.toLowerCase());
                }
            } else {
                adapter.getFilter().filter(s.toLowerCase());
            }
        }
    }

    /**
     * Filters only when the text has something other than whitespace, like the keyboard search
     * action.
     */
    public void onEditorAction(String s) {
        if (adapter != null && !s.trim().isEmpty()) {
            adapter.getFilter().filter(s.toLowerCase());
        }
    }

    /**
     * Shows the clear icon only while the text holds something other than whitespace.
     */
    public void onTextChanged(String s) {
        if (s.trim().isEmpty()) {
            clearText.setVisibility(GONE);
        } else {
            clearText.setVisibility(VISIBLE);
        }
    }

    /**
     * The presenter's list replaces the adapter's data; adapter is expected to exist here, since
     * setupRecyclerView creates it during construction.
     */
    @Override
    public void onMyCoursesSuccess(ArrayList<CourseDetail> list) {
        hideStatusViews();
        hideLoadingOverlay();
        recycler.setVisibility(VISIBLE);
        adapter.setCourseDetailList(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the page-loading spinner and posts a hide for one second later, so the spinner stays
     * up for about a second after each page request.
     */
    private void showLoadingOverlayBriefly() {
        loadingSpinnerCard.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingSpinnerCard.setVisibility(GONE);
            }
        }, 1000);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending hide on this handler, then a fresh hide
     * is posted, so the spinner disappears one second after the data arrives.
     */
    private void hideLoadingOverlay() {
        if (handler != null) {
            cancelPendingHide();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingSpinnerCard.setVisibility(GONE);
                }
            }, 1000);
        } else {
            loadingSpinnerCard.setVisibility(View.GONE);
        }
    }

    private void cancelPendingHide() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onMyCoursesFailed() {
        showNoCourses();
    }

    /**
     * notifyItemRemoved animates only the removed row; an empty list hides the grid and its card
     * and shows the status card with the no-courses message.
     */
    @Override
    public void onMyCoursesRemoved(ArrayList<CourseDetail> list, int position) {
        if (adapter == null) {
            adapter = new CourseAdapter(getContext(), this, courseType);
        }
        adapter.setCourseDetailList(list);
        adapter.notifyItemRemoved(position);
        if (list.size() == 0) {
            cardView.setVisibility(GONE);
            recycler.setVisibility(GONE);
            statusCardView.setVisibility(VISIBLE);
            showNoCourses();
        }
    }

    /**
     * The whole list is refreshed, so the position argument does not narrow the update.
     */
    @Override
    public void onMyCoursesModified(ArrayList<CourseDetail> list, int position) {
        if (adapter == null) {
            adapter = new CourseAdapter(getContext(), this, courseType);
        }
        adapter.setCourseDetailList(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCourseClicked(CourseDetail courseDetail) {
        // The detail screen gets the clicked course and this view's course type under the keys
        // courseDetail and courseType.
        Intent intent = new Intent(getContext(), CourseDetailActivity.class);
        intent.putExtra("courseDetail", courseDetail);
        intent.putExtra("courseType", courseType);
        getContext().startActivity(intent);
    }

    @Override
    public void onNoCourses() {
        showNoCourses();
    }

    /**
     * Hides the spinner and shows the no-courses text in the status area; the null checks let it
     * run even when a view was not found in the layout.
     */
    private void showNoCourses() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (txtAvailable != null) {
            txtAvailable.setVisibility(View.VISIBLE);
            // Compares courseType with "completed" ignoring case; a null courseType takes the else
            // branch.
            if ("completed".equalsIgnoreCase(courseType)) {
                txtAvailable.setText(getContext().getString(ResourceIds3.noCoursesMessage));
            } else {
                txtAvailable.setText(getContext().getString(ResourceIds3.noCoursesMessage));
            }
        }
    }
}

/*
 * RecyclerView adapter for course cards that can also filter them by a text query. It keeps a full
 * list and a shown list; setCourseDetailList sets both to the same list and must be called before
 * the adapter is used, because getItemCount and binding read the shown list. Binding fills in the
 * title, description and thumbnail, then shows either progress (for the "myCourses" list type) or
 * a status badge derived from the course's progress entries, and reports when the last row is
 * bound. The filter replaces the shown list with matches from the full list, and taps hand the
 * current course to the click listener.
 */
package com.renrirel.knownuggetssdk.views.course;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.Colors;
import com.renrirel.knownuggetssdk.Drawables;
import com.renrirel.knownuggetssdk.Layouts;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.course.CourseDetail;
import com.renrirel.knownuggetssdk.Strings;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.course.mycourses.model.data.Progress;
import com.renrirel.knownuggetssdk.views.course.mycourses.view.MyCoursesView;

import java.util.ArrayList;
import java.util.Locale;

public class CourseAdapter extends RecyclerView.Adapter<CourseViewHolder> implements Filterable {

    /**
     * The courses currently shown; filter results replace this list.
     */
    private ArrayList<CourseDetail> items;
    /**
     * The unfiltered source used as the filter's input; an empty query restores it.
     */
    private ArrayList<CourseDetail> allItems;
    private Context context;
    private OnCourseClickListener clickListener;
    private MyCoursesView.OnBottomReachedListener bottomReachedListener;
    /**
     * Compared case-insensitively against "myCourses" to choose between the progress display and
     * the status badge, and to decide whether receptions are recorded.
     */
    private String listType;

    public CourseAdapter(Context cntext, OnCourseClickListener clickListener, String listType) {
        context = cntext;
        this.clickListener = clickListener;
        this.listType = listType;
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(Layouts.course_item, parent, false);
        return new CourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CourseViewHolder holder, int position) {
        // Binding the last row tells the bottom listener how many rows exist; with 20 items,
        // binding position 19 reports 20.
        if (position == items.size() - 1) {

            if (bottomReachedListener != null) {
                bottomReachedListener.onBottomReached(position + 1);
            }
        }

        holder.titleView.setText(items.get(position).getTitle());
        if (!items.get(position).getDescription().isEmpty()) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(items.get(position).getDescription());
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        if (listType.equalsIgnoreCase("myCourses")) {
            holder.completedText.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.completedText.setText(items.get(position).getCompletedSubCourse() + " of " + items.get(position).getTotalSubCourse() + " completed");
            // Completed over total as a percentage, cast down to an int: 3 of 4 gives 0.75 × 100 =
            // 75.
            double progress = (double) items.get(position).getCompletedSubCourse() / items.get(position).getTotalSubCourse() * 100.0;
            holder.progressBar.setProgress((int) progress);
        } else {
            holder.completedText.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.statusView.setVisibility(View.VISIBLE);
            // No score in any entry means "not started"; otherwise any failed result means
            // "failed", and no failed result means "passed".
            if (hasNoScores(items.get(position).getProgressList())) {
                holder.statusView.setText(Strings.course_not_started);
                holder.statusView.setTextColor(this.context.getResources().getColor(Colors.course_status_text));
                holder.statusView.setBackground(this.context.getResources().getDrawable(Drawables.course_status_background));
            } else {
                if (hasNoFailures(items.get(position).getProgressList())) {
                    holder.statusView.setText(Strings.course_passed);
                    holder.statusView.setTextColor(this.context.getResources().getColor(Colors.course_status_text));
                    holder.statusView.setBackground(this.context.getResources().getDrawable(Drawables.course_status_background));
                } else {
                    holder.statusView.setText(Strings.course_failed);
                    holder.statusView.setTextColor(this.context.getResources().getColor(Colors.course_failed_text));
                    holder.statusView.setBackground(this.context.getResources().getDrawable(Drawables.course_failed_background));

                }
            }

        }

        loadThumbnail(items.get(position), holder);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time and checked against -1 (no position) and the
                // current list size, because filtering may have swapped the list since binding.
                if (clickListener != null) {
                    ArrayList<CourseDetail> temp = items;
                    if (temp != null && temp.size() > holder.getBindingAdapterPosition() && holder.getBindingAdapterPosition() != -1) {
                        clickListener.onCourseClicked(items.get(holder.getBindingAdapterPosition()));
                    }
                }
            }
        });

        // Runs on every bind, so scrolling a row back into view triggers another lookup; a
        // reception is recorded only when the lookup reports none yet.
        recordCourseReception(context, items.get(position).getCourseId());
    }

    // Records a reception event for a course in "myCourses" unless one was already recorded.
    private void recordCourseReception(Context context, String courseId) {
        Nugget nugget = new Nugget();
        nugget.setKey(courseId);
        nugget.setClassificationType("course");

        // Only "myCourses" lists record receptions; the Nugget is built either way.
        if (!listType.isEmpty() && listType.equalsIgnoreCase("myCourses")) {
            Helper.isFeedReceived(context, nugget).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    // A task result of false means no reception exists yet, so one is recorded.
                    boolean contain = (Boolean) task.getResult();
                    if (!contain) {
                        Helper.recordReceptionEventForFeed(context, nugget);
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Defers loading until just before the thumbnail is drawn, when its measured width and height
     * are known, so the image can be requested at that size.
     */
    private void loadThumbnail(final CourseDetail courseDetail, final CourseViewHolder holder) {
        holder.thumbnailView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the load happens once per bind rather than
                // on every draw.
                holder.thumbnailView.getViewTreeObserver().removeOnPreDrawListener(this);

                int mViewWidth = holder.thumbnailView.getMeasuredWidth();
                int mViewHeight = holder.thumbnailView.getMeasuredHeight();

                // The mini thumbnail is preferred, then the full thumbnail, then a default
                // drawable; each load's exceptions are printed and swallowed so that one bad image
                // can't break drawing.
                if (courseDetail.getMiniThumbnail() != null && !courseDetail.getMiniThumbnail().isEmpty()) {
                    try {
                        ImageLoaderUtils.loadImageResized(holder.thumbnailView, courseDetail.getMiniThumbnail(), mViewWidth, mViewHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else if (courseDetail.getThumbnail() != null && !(courseDetail.getThumbnail().equals(""))) {
                    try {
                        ImageLoaderUtils.loadImageResized(holder.thumbnailView, courseDetail.getThumbnail(), mViewWidth, mViewHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    try {
                        ImageLoaderUtils.setDefaultDrawable(holder.thumbnailView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true lets the pending draw proceed.
                return true;
            }
        });
    }

    /**
     * True when the list is null or empty, or when every entry's score is null or empty.
     */
    private boolean hasNoScores(ArrayList<Progress> progress) {
        if (progress != null) {
            for (Progress completedSubCourse : progress) {
                if (completedSubCourse.getScore() != null && completedSubCourse.getScore().length() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True unless some entry's result equals "failed", ignoring case; a null list counts as having
     * no failures.
     */
    private boolean hasNoFailures(ArrayList<Progress> progress) {
        if (progress != null) {
            for (Progress completedSubCourse : progress) {
                if (completedSubCourse.getResult() != null && completedSubCourse.getResult().equalsIgnoreCase("failed")) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty query returns the full list itself, not a copy.
                if (constraint == null || constraint.length() == 0) {
                    ArrayList<CourseDetail> filteredList = allItems;
                    results.values = filteredList;
                    results.count = filteredList.size();
                } else {
                    ArrayList<CourseDetail> filteredCourses = new ArrayList<>();
                    for (CourseDetail courseDetail : allItems) {
                        // Matches the title and description, joined by a space and lowercased, as
                        // a substring; for example, the query "safe" matches the title "Fire
                        // Safety".
                        String tag_string = courseDetail.getTitle() + " "+ courseDetail.getDescription();

                        String searchText = tag_string.toLowerCase(Locale.getDefault() );
                        String query = constraint.toString().toLowerCase();

                        if (searchText.contains(query)) {
                            filteredCourses.add(courseDetail);
                        }
                    }
                    results.values = filteredCourses;
                    results.count = filteredCourses.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.count == 0) {
                    // Assigning the new list and calling notifyDataSetChanged rebinds every
                    // visible row, including the bottom-reached check on the new last row.
                    items = (ArrayList) results.values;
                    notifyDataSetChanged();
                } else {
                    items = (ArrayList) results.values;
                    notifyDataSetChanged();
                }
            }
        };

    }

    public void setBottomReachedListener(MyCoursesView.OnBottomReachedListener listener) {
        this.bottomReachedListener = listener;
    }

    /**
     * Both fields point to the same list, so filtering starts from it and an empty query restores
     * it.
     */
    public void setCourseDetailList(ArrayList<CourseDetail> myCourseList) {
        allItems = myCourseList;
        items = myCourseList;
    }


}

/*
 * Binds a list of course nugget entries into rows that show a title, a status label with an icon,
 * and a thumbnail, and forwards row taps to a CourseNuggetClickListener. setCourseDetailNuggetList
 * must be called before the RecyclerView asks for the item count, because it supplies both the
 * list and the progress mode. When the course-level status is "completed", the status views are
 * hidden and every tap goes through. In progress mode, labels come from getNuggetStatus, which
 * unlocks a nugget only once the previous one is finished, and only rows labelled "start" or
 * "completed" react to taps. Otherwise labels come from getProgressStatus and every tap goes
 * through.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.UIUtils;
import com.renrirel.knownuggetssdk.views.course.coursedetail.model.data.CourseDetailNugget;

import java.util.ArrayList;

public class CourseDetailAdapter extends RecyclerView.Adapter<CourseDetailViewHolder> {
    /**
     * Raw list whose elements are cast to CourseDetailNugget on every read; it is set only through
     * setCourseDetailNuggetList and is null until then.
     */
    ArrayList courseDetailNuggets;
    /**
     * Chooses between sequential unlocking (getNuggetStatus plus click gating) and the per-entry
     * status from getProgressStatus.
     */
    boolean progressMode = false;
    Context context;
    CourseNuggetClickListener clickListener;
    /**
     * Course-level status passed to the constructor; it is compared case-insensitively with
     * "completed" on each bind and click, so it must be non-null.
     */
    String status;

    @Override
    public CourseDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach=false lets the inflated row take layout params from the
        // parent, while the RecyclerView does the attaching itself.
        View view = LayoutInflater.from(context).inflate(ResourceIds2.courseDetailNuggetItem, parent, false);
        return new CourseDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CourseDetailViewHolder holder, int position) {

        // Entries that are null or have no nugget get nothing bound, so a recycled holder keeps
        // whatever it showed before.
        if (courseDetailNuggets != null && courseDetailNuggets.get(position) != null &&
                (((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget() != null)) {

            //title
            holder.title.setText(((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().getName());

            //status
            if (status.equalsIgnoreCase("completed")) {
                // INVISIBLE rather than GONE keeps the status area's space, so row layout stays
                // the same for completed courses.
                holder.statusIcon.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
            } else {
                if (progressMode) {
                    // The label is one of "start", "completed" or "", and the empty label marks a
                    // nugget not yet reachable; the click handler later reads this same text.
                    holder.statusText.setText(getNuggetStatus(position));
                    if (getNuggetStatus(position).equalsIgnoreCase("start")) {
                        holder.statusText.setTextColor(context.getResources().getColor(ColorIds.colorZ));
                        holder.statusIcon.setVisibility(View.INVISIBLE);
                    } else if (getNuggetStatus(position).equalsIgnoreCase("completed")) {
                        holder.statusText.setTextColor(context.getResources().getColor(ColorIds.colorY));
                        holder.statusIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusText.setTextColor(context.getResources().getColor(ColorIds.colorZ));
                        holder.statusIcon.setVisibility(View.INVISIBLE);
                    }

                } else if (((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress() != null && ((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress().getStatus() != null) {
                    holder.statusText.setText(getProgressStatus(position));
                    if (getProgressStatus(position).equalsIgnoreCase("completed")) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusText.setTextColor(context.getResources().getColor(ColorIds.colorY));
                    } else {
                        holder.statusText.setTextColor(context.getResources().getColor(ColorIds.colorZ));
                        holder.statusIcon.setVisibility(View.INVISIBLE);
                    }

                }else {
                    holder.statusText.setText(ResourceIds3.courseNuggetDefaultStatus);
                    holder.statusText.setTextColor(context.getResources().getColor(ColorIds.colorZ));
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }
            }
            //thumbnail
            if (((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().getMiniThumbnail() != null &&
                    !((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().getMiniThumbnail().isEmpty()) {
                UIUtils.dp2px(holder.itemView.getContext().getResources(), 2.0F);
                try {
                    ImageLoaderUtils.loadResolvedImage(holder.thumbnail, ((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().getMiniThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().getThumbnail() != null &&
                    !((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().getThumbnail().isEmpty()) {
                UIUtils.dp2px(holder.itemView.getContext().getResources(), 2.0F);
                try {
                    ImageLoaderUtils.loadResolvedImage(holder.thumbnail, ((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().getThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //default image
                try {
                    ImageLoaderUtils.setDefaultDrawable(holder.thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //click area
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {

                        if(progressMode) {
                            if(status.equalsIgnoreCase("completed")){
                                clickListener.onCourseNuggetClicked(courseDetailNuggets, holder.getAdapterPosition(),status);
                            } else {
                                // Locked rows show an empty label and so fail both checks, which
                                // makes taps on them do nothing.
                                if (holder.statusText.getText().toString().equalsIgnoreCase("start")
                                        || holder.statusText.getText().toString().equalsIgnoreCase("completed"))
                                    clickListener.onCourseNuggetClicked(courseDetailNuggets, holder.getAdapterPosition(),status);
                            }
                        } else {
                            clickListener.onCourseNuggetClicked(courseDetailNuggets, holder.getAdapterPosition(),status);
                        }
                    }
                }
            });
        }

    }

    /**
     * Only stores collaborators; the list and the mode arrive later through
     * setCourseDetailNuggetList.
     */
    public CourseDetailAdapter(Context context, CourseNuggetClickListener clickListener, String status) {
        this.context = context;
        this.clickListener = clickListener;
        this.status = status;
    }

    /**
     * A completed entry reports "completed", unless its nugget requires agreement and agreedAt is
     * not positive, in which case it reports "start". An unfinished entry is "start" only if the
     * previous one is finished in the same sense. Example: A completed without agreement, then B
     * and C with no progress gives "completed", "start", "". If A instead requires agreement with
     * agreedAt 0, the result is "start", "", "". The nugget must be non-null wherever the status
     * is "completed".
     */
    private String getNuggetStatus(int position) {
        if (((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress() != null &&
                ((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress().getStatus() != null &&
                ((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress().getStatus().equalsIgnoreCase("completed")) {

            if (((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().isShouldAgree()) {
                if (((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress().getAgreedAt() > 0) {
                    return "completed";
                } else {
                    return "start";
                }
            } else {
                return "completed";
            }

        } else if (position > 0 && ((CourseDetailNugget) courseDetailNuggets.get(position - 1)).getProgress() != null && ((CourseDetailNugget) courseDetailNuggets.get(position - 1)).getProgress().getStatus() != null) {
            if (((CourseDetailNugget) courseDetailNuggets.get(position - 1)).getProgress().getStatus().equalsIgnoreCase("completed")) {

                if (((CourseDetailNugget) courseDetailNuggets.get(position - 1)).getNugget().isShouldAgree()) {
                    if (((CourseDetailNugget) courseDetailNuggets.get(position - 1)).getProgress().getAgreedAt() > 0) {
                        return "start";
                    } else {
                        return "";
                    }
                } else {
                    return "start";
                }
            } else {
                return "";
            }

        } else if (position == 0) {
            return "start";
        } else {
            return "";
        }
    }

    /**
     * Applies the same completed/agreement rule as getNuggetStatus but ignores neighbours:
     * anything not completed, including a missing progress record, is "start".
     */
    private String getProgressStatus(int position) {

        if (((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress() != null && ((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress().getStatus() != null
                && ((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress().getStatus().equalsIgnoreCase("completed")) {

            if (((CourseDetailNugget) courseDetailNuggets.get(position)).getNugget().isShouldAgree()) {
                if (((CourseDetailNugget) courseDetailNuggets.get(position)).getProgress().getAgreedAt() > 0) {
                    return "completed";
                } else {
                    return "start";
                }
            } else {
                return "completed";
            }
        } else {
            return "start";
        }
    }

    @Override
    public int getItemCount() {
        // Relies on setCourseDetailNuggetList having supplied a non-null list.
        return courseDetailNuggets.size();
    }

    /**
     * Replaces the list reference and the mode together, so the binding branches and the click
     * gating always agree.
     */
    public void setCourseDetailNuggetList(ArrayList<CourseDetailNugget> items, boolean mode) {
        courseDetailNuggets = items;
        progressMode = mode;
    }
}

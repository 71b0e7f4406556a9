/*
 * Holds the views of one course card, looked up once per holder so that CourseAdapter can fill
 * them on each bind. The fields are package-private because CourseAdapter, in the same package,
 * reads them directly.
 */
package com.renrirel.knownuggetssdk.views.course;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.Ids;

public class CourseViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView thumbnailView;
    TextView titleView;
    TextView descriptionView;
    ProgressBar progressBar;
    TextView completedText;
    LinearLayout container;
    TextView statusView;

    /**
     * findViewById returns null for an id missing from the inflated layout, so each field depends
     * on the course_item layout containing its id.
     */
    public CourseViewHolder(View itemView) {
        super(itemView);
        this.thumbnailView = itemView.findViewById(Ids.course_thumbnail);
        this.titleView = itemView.findViewById(Ids.course_title);
        this.descriptionView = itemView.findViewById(Ids.course_description);
        this.progressBar = itemView.findViewById(Ids.course_progress);
        this.completedText = itemView.findViewById(Ids.course_completed);
        this.container = itemView.findViewById(Ids.course_container);
        this.statusView = itemView.findViewById(Ids.course_status);

    }
}

/*
 * Holds the five views of one course nugget row, found once by resource id when the holder is
 * created, so CourseDetailAdapter can bind and wire clicks without repeated lookups. The fields
 * are package-private, and the adapter sets them directly.
 */
package com.renrirel.knownuggetssdk.views.course.coursedetail;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;

public class CourseDetailViewHolder extends RecyclerView.ViewHolder {

    /**
     * Fresco image view, filled through ImageLoaderUtils by the adapter.
     */
    SimpleDraweeView thumbnail;
    TextView title;
    TextView statusText;
    RelativeLayout clickArea;
    ImageView statusIcon;

    public CourseDetailViewHolder(View itemView) {
        super(itemView);
        thumbnail = itemView.findViewById(ResourceIds.courseNuggetThumbnail);
        title = itemView.findViewById(ResourceIds.courseNuggetTitle);
        statusText = itemView.findViewById(ResourceIds.courseNuggetStatus);
        clickArea = itemView.findViewById(ResourceIds.courseNuggetClickArea);
        statusIcon = itemView.findViewById(ResourceIds.courseNuggetStatusIcon);
    }

}

/*
 * Shows a card listing a timeline entry's images in a horizontal RecyclerView. Each bind collects
 * every payload map's "url" into a list, in payload order. It builds a new ImageGalleryView
 * adapter over that list and sets it on the list. Image taps are passed to the listener with the
 * full URL list and the tapped position.
 */
package app.issues;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gallery.ImageGalleryView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;
import com.renrirel.knownuggetssdk.utils.AppUtils;

import issue.adapter.IssueTimelineAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryHolder extends BaseIssueViewHolder {

    private IssueTimelineAdapter.OnIssueActionListener listener;
    private TextView titleView;
    private RecyclerView imageList;

    /**
     * hideAction is called once here, so gallery cards never show the action area unless something
     * later shows it.
     */
    public ImageGalleryHolder(View itemView, IssueTimelineAdapter.OnIssueActionListener onIssueActionListener, RecyclerView.RecycledViewPool viewPool) {
        super(itemView);
        this.listener = onIssueActionListener;
        bindViews(itemView);
        hideAction();
    }

    private void bindViews(View itemView) {
        titleView = itemView.findViewById(ResourceIds.title_view);
        imageList = itemView.findViewById(ResourceIds.image_list);
        // Nested scrolling is off so the horizontal list's scrolls are not dispatched to a
        // nested-scrolling parent.
        imageList.setNestedScrollingEnabled(false);
        imageList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * The title is only set when the payload has entries; otherwise titleView keeps its previous
     * text.
     */
    public void bind(UserIssue issue) {
        showTime(issue.getTimestamp());
        if (issue.getPayload() != null && !issue.getPayload().isEmpty()) {
            String text = issue.getName() + " " + getContext().getString(ResourceIds3.added_images);
            titleView.setText(AppUtils.highlightMatches(text, new String[]{issue.getName()}));
        }
        loadImages(issue);
    }

    /**
     * Three payload maps give a three-URL list; a map without "url" adds null, and a non-String
     * value throws ClassCastException. A null payload returns before setAdapter, so the old
     * adapter stays.
     */
    private void loadImages(UserIssue issue) {
        final ImageGalleryView imageGalleryView = new ImageGalleryView();
        List<String> imageList = new ArrayList<>();
        if (issue.getPayload() == null) {
            return;
        }
        for (int i = 0; i < issue.getPayload().size(); i++) {
            imageList.add((String) issue.getPayload().get(i).get("url"));
        }

        imageGalleryView.setImages(imageList);
        // The anonymous listener reads the field at click time and skips the call when it is null.
        imageGalleryView.setOnImageClickListener(new ImageGalleryView.OnImageClickListener() {
            @Override
            public void onImageClicked(List<String> images, int position) {
                if (listener != null) {
                    listener.onImageClicked(images, position);
                }
            }
        });
        this.imageList.setAdapter(imageGalleryView);
    }

}

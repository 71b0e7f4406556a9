/*
 * Gives typed access to the announcement screen's views: inflate builds the layout, the private
 * constructor looks up each child once by id, and callers then use the public fields and getRoot
 * rather than findViewById. The one-argument inflate passes no parent and never attaches.
 */
package st;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.swiggy.telvenor.R;

/**
 * View binding of layout/activity_know_announcement.xml.
 */
public final class ActivityKnowAnnouncementBinding implements ViewBinding {
  @NonNull
  private final View rootView;
  @NonNull
  public final android.widget.ProgressBar progressBar;
  @NonNull
  public final android.widget.LinearLayout contentLayout;
  @NonNull
  public final android.widget.ImageView backButton;
  @NonNull
  public final android.widget.TextView titleText;
  @NonNull
  public final android.view.ViewStub stubView;

  private ActivityKnowAnnouncementBinding(@NonNull View rootView) {
    this.rootView = rootView;
    this.progressBar = rootView.findViewById(R.id.progress_bar);
    this.contentLayout = rootView.findViewById(R.id.content_layout);
    this.backButton = rootView.findViewById(R.id.back_button);
    this.titleText = rootView.findViewById(R.id.title_text);
    this.stubView = rootView.findViewById(R.id.stub_view);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKnowAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKnowAnnouncementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds the root afterwards only when asked, so the parent's
    // layout params still apply while attaching stays under this method's control.
    View root = inflater.inflate(R.layout.activity_know_announcement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Each call returns a new binding over a fresh view tree.
    return new ActivityKnowAnnouncementBinding(root);
  }
}

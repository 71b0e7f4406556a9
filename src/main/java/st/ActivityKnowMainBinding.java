/*
 * Typed handle on the main screen's views: a progress bar, a header with back button and title,
 * and a tab strip above a ViewPager2 pager. inflate builds the tree and the private constructor
 * resolves each field once by id, so callers never repeat findViewById; getRoot returns the top
 * view of the tree.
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
 * View binding of layout/activity_know_main.xml.
 */
public final class ActivityKnowMainBinding implements ViewBinding {
  @NonNull
  private final View rootView;
  @NonNull
  public final android.widget.ProgressBar progressBar;
  @NonNull
  public final android.widget.LinearLayout header;
  @NonNull
  public final android.widget.ImageView backButton;
  @NonNull
  public final android.widget.TextView titleText;
  @NonNull
  public final com.google.android.material.tabs.TabLayout tabLayout;
  @NonNull
  public final androidx.viewpager2.widget.ViewPager2 viewPager;

  private ActivityKnowMainBinding(@NonNull View rootView) {
    this.rootView = rootView;
    this.progressBar = rootView.findViewById(R.id.progress_bar);
    this.header = rootView.findViewById(R.id.header);
    this.backButton = rootView.findViewById(R.id.back_button);
    this.titleText = rootView.findViewById(R.id.title_text);
    this.tabLayout = rootView.findViewById(R.id.tab_layout);
    this.viewPager = rootView.findViewById(R.id.view_pager);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKnowMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKnowMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against the parent but not attached, then added by hand only when
    // attachToParent is true; the one-argument inflate gives no parent at all.
    View root = inflater.inflate(R.layout.activity_know_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ActivityKnowMainBinding(root);
  }
}

/*
 * The binding exposes only the root view; no child fields are looked up, so a caller that needs a
 * child finds it itself from getRoot.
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
 * View binding of layout/fragment_know_completed_courses.xml.
 */
public final class FragmentKnowCompletedCoursesBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private FragmentKnowCompletedCoursesBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKnowCompletedCoursesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKnowCompletedCoursesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the parent can supply layout params; the root joins the parent only
    // when attachToParent is set.
    View root = inflater.inflate(R.layout.fragment_know_completed_courses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentKnowCompletedCoursesBinding(root);
  }
}

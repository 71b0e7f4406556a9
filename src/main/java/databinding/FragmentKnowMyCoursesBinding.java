/*
 * Inflates fragment_know_my_courses and looks up the course list view and the progress bar once in
 * the constructor, so callers read them as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.swiggy.telvenor.R;

/**
 * View binding of layout/fragment_know_my_courses.xml.
 */
public final class FragmentKnowMyCoursesBinding implements ViewBinding {
  @NonNull
  private final View rootView;
  @NonNull
  public final com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView myCoursesView;
  @NonNull
  public final android.widget.ProgressBar progressBar;

  private FragmentKnowMyCoursesBinding(@NonNull View rootView) {
    this.rootView = rootView;
    this.myCoursesView = rootView.findViewById(R.id.my_courses_view);
    this.progressBar = rootView.findViewById(R.id.progress_bar);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKnowMyCoursesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKnowMyCoursesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and added by hand, so the root exists before the constructor
    // searches it. Passing true for attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_know_my_courses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentKnowMyCoursesBinding(root);
  }
}

/*
 * Binds view_course_library by finding its list, empty text, spinner and overlay by id once in the
 * constructor, and exposes the overlay as a ViewBinding over that view. No variables or observed
 * fields exist, so the rebind hooks are empty and inflate only adds a typed entry through the
 * data-binding mapper.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/view_course_library.xml (the SDK mapper's entry for that layout; CourseLibraryView):
 * the sections list, its empty text, the loading spinner and the overlay shown while the next course
 * is launched.
 */
public class ViewCourseLibraryBinding extends ViewDataBinding {
  public final RecyclerView recyclerView;
  public final TextView emptyText;
  public final ProgressBar progress;
  public final ViewBinding overlay;

  public ViewCourseLibraryBinding(DataBindingComponent component, View root) {
    super(component, root, 0);
    recyclerView = root.findViewById(R.id.recyclerView);
    emptyText = root.findViewById(R.id.emptyText);
    progress = root.findViewById(R.id.progress);
    // overlay is not typed to a binding class of its own; the lambda implements
    // ViewBinding.getRoot, so callers get the overlay view back but none of its fields, and a
    // missing id makes getRoot return null.
    View overlayRoot = root.findViewById(R.id.overlay);
    overlay = () -> overlayRoot;
    root.setTag(null);
    setRootTag(root);
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void invalidateAll() {
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @NonNull
  public static ViewCourseLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Returns the mapper's binding for view_course_library cast to this class, using the default
    // component.
    return ViewDataBinding.<ViewCourseLibraryBinding>inflateInternal(inflater, R.layout.view_course_library, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}

/*
 * Concrete binding for a drag-and-match quiz view that fills the CourseCardBinding fields
 * (message, two lists, guideline and line) from a mapped view tree and keeps the root
 * ConstraintLayout in its own field. mapBindings returns six slots: the root in slot 0 and the
 * five ids from viewIdsMap in slots 1 to 5. No variables or observed fields exist, so
 * invalidateAll only raises a flag that executeBindings clears, and no view content is ever set
 * here.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.lms.views.customviews.StraightLine;

public class LmsQuizDragNMatchViewBinding extends CourseCardBinding {
  private static final ViewDataBinding.IncludedLayouts includedLayouts;

  private static final SparseIntArray viewIdsMap;

  private long dirtyFlags = -1L;

  /**
   * Taken from slot 0 of the mapped array; the inherited fields have no slot for the root.
   */
  @NonNull
  private final ConstraintLayout rootLayout;

  static {
    includedLayouts = null;
    viewIdsMap = new SparseIntArray();
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.match_message, 1);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.match_list_top, 2);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.match_guideline, 3);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.match_list_bottom, 4);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.match_line, 5);
  }

  public LmsQuizDragNMatchViewBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, includedLayouts, viewIdsMap));
  }

  private LmsQuizDragNMatchViewBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot to field: 3 guideline, 5 line, 2 listTop, 4 listBottom, 1 message; so match_list_top
    // goes to listTop and match_list_bottom to listBottom, even though both are RecyclerViews and
    // a swap would compile.
    super(bindingComponent, root, 0, (Guideline) bindings[3], (StraightLine) bindings[5], (RecyclerView) bindings[2], (RecyclerView) bindings[4], (TextView) bindings[1]);
    this.rootLayout = (ConstraintLayout) bindings[0];
    // Clears the root's tag, which the mapping step has already read; setRootTag then ties this
    // binding to root.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (dirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Returns true for any id without storing the value; executeBindings reads no variable.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        this.dirtyFlags = 0;
    }
  }
}

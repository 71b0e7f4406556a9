/*
 * Concrete binding for a course library item that fills the NuggetLayoutBinding fields from a
 * mapped view tree. mapBindings produces seven slots: the root container in slot 0 and the six ids
 * from viewIdsMap in slots 1 to 6. No variables or observed fields exist, so invalidateAll only
 * sets a flag, hasPendingBindings reports it, and executeBindings clears it without writing to any
 * view.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;

public class ViewCourseLibraryItemBinding extends NuggetLayoutBinding {
  private static final ViewDataBinding.IncludedLayouts includedLayouts;

  private static final SparseIntArray viewIdsMap;

  private long dirtyFlags = -1L;

  static {
    includedLayouts = null;
    viewIdsMap = new SparseIntArray();
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.course_footer, 1);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.course_image, 2);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.course_title, 3);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.course_caption, 4);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.course_guideline, 5);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.course_subtitle, 6);
  }

  public ViewCourseLibraryItemBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includedLayouts, viewIdsMap));
  }

  private ViewCourseLibraryItemBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot to field: 0 container, 5 guideline, 2 image, 1 footer, 3 title, 6 subtitle, 4 caption;
    // so course_subtitle (slot 6) goes to subtitle and course_caption (slot 4) to caption, and a
    // swap among these TextViews would still compile.
    super(bindingComponent, root, 0, (ConstraintLayout) bindings[0], (Guideline) bindings[5], (SimpleDraweeView) bindings[2], (LinearLayout) bindings[1], (TextView) bindings[3], (TextView) bindings[6], (TextView) bindings[4]);
    // Clears the tag on the root container, which the mapping step has already read; setRootTag
    // then records this binding on root.
    this.container.setTag(null);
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
    // Returns true for every id and keeps nothing, because executeBindings here reads no variable.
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

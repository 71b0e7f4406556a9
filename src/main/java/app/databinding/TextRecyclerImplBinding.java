/*
 * Binds a layout whose root LinearLayout holds a RecyclerView and a title TextView and passes them
 * to TextRecyclerBinding. mapBindings fills a three-slot array with the root in slot 0, and the
 * private constructor casts each slot. Without variables or observable fields, the other overrides
 * only set and clear dirtyFlags under the instance lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;

public class TextRecyclerImplBinding extends TextRecyclerBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // The RecyclerView takes slot 1 and the title slot 2; slot 0 is the root.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.list_recycler_view, 1);
    sViewsWithIds.put(R.id.list_title, 2);
  }

  private long dirtyFlags = -1L;

  public TextRecyclerImplBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Two ids plus the root slot gives the 3 passed here.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private TextRecyclerImplBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // listContainer is the root view itself, taken from slot 0, not a separate child.
    super(bindingComponent, root, 0, (TextView) bindings[2], (RecyclerView) bindings[1], (LinearLayout) bindings[0]);
    // The root is reached through listContainer because the super call set that field from slot 0.
    this.listContainer.setTag(null);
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
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // The layout has no variables, so any id is reported as set.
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
      dirtyFlags = 0;
    }
  }
}

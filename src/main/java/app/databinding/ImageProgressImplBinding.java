/*
 * Binds a layout whose root ConstraintLayout holds the five views declared by
 * ImageProgressBinding. A static id table gives each child a slot, mapBindings fills a six-slot
 * array, and the private constructor casts each slot to its field. Without variables or observable
 * fields, binding only sets and clears dirtyFlags under the instance lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;

public class ImageProgressImplBinding extends ImageProgressBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slots follow this table, not the field order. progress_bar is 3 but progress_label is 2.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.progress_icon, 1);
    sViewsWithIds.put(R.id.progress_label, 2);
    sViewsWithIds.put(R.id.progress_bar, 3);
    sViewsWithIds.put(R.id.progress_avatar, 4);
    sViewsWithIds.put(R.id.progress_subtitle, 5);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * All bits set at start, so a binding counts as pending before its first rebind.
   */
  private long dirtyFlags = -1L;

  public ImageProgressImplBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private ImageProgressImplBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Example: the ProgressBar comes from bindings[3] and the label TextView from bindings[2],
    // matching the table above.
    super(bindingComponent, root, 0, (ImageView) bindings[1], (ProgressBar) bindings[3], (SimpleDraweeView) bindings[4], (TextView) bindings[2], (TextView) bindings[5]);
    this.rootLayout = (ConstraintLayout) bindings[0];
    // Clears the layout tag on the root before setRootTag puts this binding there.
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
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // No variables exist, so any id is accepted and nothing is kept.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Resetting to 0 is the only effect; no views are updated.
    synchronized(this) {
      dirtyFlags = 0;
    }
  }
}

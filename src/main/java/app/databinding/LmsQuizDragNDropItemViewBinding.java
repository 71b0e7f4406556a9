/*
 * Concrete binding for a drag-and-drop quiz item that fills the ItemDragNMatchBinding fields from
 * a mapped view tree and binds no data. mapBindings fills a six-slot array: slot 0 is the root and
 * the five ids in viewIdsMap fill slots 1 to 5. With no observed fields and no variables,
 * dirtyFlags only records that a rebind was requested, and executeBindings just clears it without
 * writing to any view.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;

public class LmsQuizDragNDropItemViewBinding extends ItemDragNMatchBinding {
  private static final ViewDataBinding.IncludedLayouts includedLayouts;

  private static final SparseIntArray viewIdsMap;

  /**
   * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x1 before any
   * binding pass runs.
   */
  private long dirtyFlags = -1L;

  static {
    includedLayouts = null;
    viewIdsMap = new SparseIntArray();
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.drag_label, 1);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.drag_left_image, 2);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.drag_body, 3);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.drag_caption, 4);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.drag_right_image, 5);
  }

  public LmsQuizDragNDropItemViewBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, includedLayouts, viewIdsMap));
  }

  private LmsQuizDragNDropItemViewBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot to field: 0 header (the root), 3 body, 2 leftImage, 5 rightImage, 1 label, 4 caption;
    // so drag_label becomes label and drag_body becomes body.
    super(bindingComponent, root, 0, (ConstraintLayout) bindings[0], (ConstraintLayout) bindings[3], (SimpleDraweeView) bindings[2], (SimpleDraweeView) bindings[5], (TextView) bindings[1], (TextView) bindings[4]);
    this.header.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Any nonzero value keeps hasPendingBindings true until executeBindings resets it to zero.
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
    // Returns true for every id and stores nothing; executeBindings here reads no variable.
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

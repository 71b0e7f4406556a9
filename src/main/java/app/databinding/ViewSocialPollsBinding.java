/*
 * Concrete binding for a social poll card that fills the CardItemBinding fields (card, icon, inner
 * layout and text) from a mapped view tree. mapBindings returns four slots: the CardView root in
 * slot 0 and the three ids from viewIdsMap in slots 1 to 3. The layout binds no data, so
 * dirtyFlags only marks a requested rebind, which executeBindings clears.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ViewSocialPollsBinding extends CardItemBinding {
  private static final ViewDataBinding.IncludedLayouts includedLayouts;

  private static final SparseIntArray viewIdsMap;

  private long dirtyFlags = -1L;

  static {
    includedLayouts = null;
    viewIdsMap = new SparseIntArray();
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.poll_layout, 1);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.poll_text, 2);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.poll_icon, 3);
  }

  public ViewSocialPollsBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includedLayouts, viewIdsMap));
  }

  private ViewSocialPollsBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot to argument: 0 the CardView root, 3 poll_icon as the ImageView, 1 poll_layout as the
    // ConstraintLayout, 2 poll_text as the TextView; the superclass order differs from slot order.
    super(bindingComponent, root, 0, (CardView) bindings[0], (ImageView) bindings[3], (ConstraintLayout) bindings[1], (TextView) bindings[2]);
    // Clears the tag the mapping read on the root card before setRootTag attaches this binding to
    // root.
    this.cardView.setTag(null);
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
    // Reports every id as set without storing anything; executeBindings reads no variable.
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

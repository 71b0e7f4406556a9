/*
 * Binds a ConstraintLayout root holding a header RelativeLayout, an icon, a subtext label and a
 * RecyclerView, and hands the four children to IconRecyclerBinding. It has no variables or
 * observed fields, so it only tracks a single dirty flag between invalidateAll and
 * executeBindings.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;

public class ViewSocialFeedViewBinding extends IconRecyclerBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slots 1 to 4 are fixed here. The constructor passes them to the base class in type order
    // (ImageView 2, RecyclerView 4, RelativeLayout 1, TextView 3), not slot order.
    sViewsWithIds.put(R.id.social_feed_header_layout, 1);
    sViewsWithIds.put(R.id.social_feed_icon, 2);
    sViewsWithIds.put(R.id.social_feed_subtext, 3);
    sViewsWithIds.put(R.id.social_feed_recycler_view, 4);
  }

  private final ConstraintLayout mboundView0;

  private long mDirtyFlags = 0xffffffffffffffffL;

  public ViewSocialFeedViewBinding(DataBindingComponent bindingComponent,
      View root) {
    // 5 is the four ids plus slot 0 for the root.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private ViewSocialFeedViewBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (ImageView) bindings[2]
        , (RecyclerView) bindings[4]
        , (RelativeLayout) bindings[1]
        , (TextView) bindings[3]
        );
    this.mboundView0 = (ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Clearing the flag under the lock makes hasPendingBindings return false until the next
    // invalidateAll. There are no views to update before that.
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
}

/*
 * Binds a layout whose root is a ConstraintLayout holding a ViewPager2 and a
 * StoriesInstructionView, and hands both views to StoriesInstructionBinding. It keeps no
 * variables, so its bind pass only clears the dirty flag that the constructor raises through
 * invalidateAll.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.views.stories.views.StoriesInstructionView;

public class ActivityStoriesBinding extends StoriesInstructionBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot numbers index the array that mapBindings fills. Slot 0 is the root, so the count of 3
    // passed below covers the root plus these two ids.
    sViewsWithIds.put(R.id.stories_view_pager, 1);
    sViewsWithIds.put(R.id.stories_instruction_view, 2);
  }

  private final ConstraintLayout mboundView0;

  /**
   * Starts with every bit set, but the constructor's invalidateAll call overwrites it with 1
   * before any bind pass.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public ActivityStoriesBinding(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private ActivityStoriesBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (StoriesInstructionView) bindings[2]
        , (ViewPager2) bindings[1]
        );
    this.mboundView0 = (ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    // Records this binding on the root view so it can be found from that view later.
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
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
}

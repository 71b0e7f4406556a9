/*
 * Binds a layout whose root ConstraintLayout holds an image, a details view and a container and
 * passes them to SocialFeedItemBinding. The id table assigns slots 1 to 3, and mapBindings fills a
 * four-slot array with the root in slot 0. The remaining overrides only manage dirtyFlags under
 * the instance lock, because the layout has no variables or observable fields.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.views.stories.views.SocialFeedDetailsView;

public class SocialFeedItemImplBinding extends SocialFeedItemBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // The container was given the last slot (3), even though it is the first constructor argument.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.social_feed_image, 1);
    sViewsWithIds.put(R.id.social_feed_details_view, 2);
    sViewsWithIds.put(R.id.social_feed_container, 3);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  private long dirtyFlags = -1L;

  public SocialFeedItemImplBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Three ids plus the root slot give the 4 passed here.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private SocialFeedItemImplBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Example: container is read from bindings[3], image from bindings[1] and the details view
    // from bindings[2], following the table.
    super(bindingComponent, root, 0, (View) bindings[3], (ImageView) bindings[1], (SocialFeedDetailsView) bindings[2]);
    this.rootLayout = (ConstraintLayout) bindings[0];
    // Clears the root's layout tag so the binding tag set next is the one that stays.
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
    // Reports every variable id as set, since the layout has none to store.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Clearing the flag is all a rebind does here.
    synchronized(this) {
      dirtyFlags = 0;
    }
  }
}

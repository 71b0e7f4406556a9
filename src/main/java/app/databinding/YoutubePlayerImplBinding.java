/*
 * Binds a layout whose only bound view is a YoutubePlayerIFrameView at its root. mapBindings fills
 * a one-slot array, and the private constructor casts that slot to the player. The remaining
 * overrides only set and clear dirtyFlags under the instance lock, because the layout has no
 * variables or observable fields.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.youtubePlayer.YoutubePlayerIFrameView;

public class YoutubePlayerImplBinding extends YoutubePlayerBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Null because no child views are looked up by id; only the root is bound.
    sViewsWithIds = null;
  }

  private long dirtyFlags = -1L;

  public YoutubePlayerImplBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // One slot is enough for the root, which is the player.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
  }

  private YoutubePlayerImplBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The root view itself is the player, so slot 0 is cast to YoutubePlayerIFrameView.
    super(bindingComponent, root, 0, (YoutubePlayerIFrameView) bindings[0]);
    // Clears the layout tag on the player, which is also the root, before setRootTag uses that
    // view.
    this.player.setTag(null);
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

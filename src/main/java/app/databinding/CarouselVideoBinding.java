/*
 * Binds a carousel item whose root ConstraintLayout holds five id-tagged children and a view stub,
 * and passes the children and a proxy for the stub to CarouselBaseBinding. The public constructor
 * collects the views into a six-slot array, and the private one unpacks it, links the stub proxy
 * and marks the binding dirty. invalidateAll, hasPendingBindings and executeBindings share
 * dirtyFlags under the instance lock, and executeBindings also rebinds the stub's own binding once
 * the stub is inflated.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.customViews.VideoPlayerViewDynamicSize;
import com.renrirel.knownuggetssdk.views.carouselView.HorizontalImageView;

public class CarouselVideoBinding extends CarouselBaseBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Maps each child id to its slot in the bindings array. Slot 0 is kept for the root, so the
    // array needs 1 + 5 = 6 entries.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.carousel_image, 1);
    sViewsWithIds.put(R.id.carousel_icon, 2);
    sViewsWithIds.put(R.id.horizontal_image_view, 3);
    sViewsWithIds.put(R.id.carousel_stub, 4);
    sViewsWithIds.put(R.id.video_player_view, 5);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Starts at -1, with all bits set, so the binding counts as pending before invalidateAll has
   * run. executeBindings resets it to 0.
   */
  private long dirtyFlags = -1L;

  public CarouselVideoBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private CarouselVideoBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Each cast must match the slot given in sViewsWithIds. For example, R.id.video_player_view
    // was put at 5, so bindings[5] is cast to VideoPlayerViewDynamicSize.
    super(bindingComponent, root, 0, (HorizontalImageView) bindings[3], (ImageView) bindings[2], (SimpleDraweeView) bindings[1], (VideoPlayerViewDynamicSize) bindings[5], new ViewStubProxy((ViewStub) bindings[4]));
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
        // Links the stub proxy to this binding so that a layout later inflated from the stub is
        // handled as part of it.
        this.stub.setContainingBinding(this);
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
    // Until the stub is inflated, the proxy has no binding and there is nothing to forward.
    if (stub.getBinding() != null) {
      ViewDataBinding.executeBindingsOn(stub.getBinding());
    }
  }
}

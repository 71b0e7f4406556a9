/*
 * Binds the feed card layout declared by FeedCardBaseBinding. A static table maps sixteen child
 * ids to array slots, mapBindings fills a seventeen-slot array with slot 0 as the root, and the
 * private constructor casts each slot to the field it belongs to. With no variables or observable
 * fields, the remaining overrides only set, test and clear dirtyFlags under the instance lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public class FeedCardImplBinding extends FeedCardBaseBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // The slot numbers do not follow the field order. The private constructor must read each field
    // from the slot given here, not from its position in the base constructor.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.action_button, 1);
    sViewsWithIds.put(R.id.layout_three, 2);
    sViewsWithIds.put(R.id.footer_layout, 3);
    sViewsWithIds.put(R.id.image_four, 4);
    sViewsWithIds.put(R.id.caption_text, 5);
    sViewsWithIds.put(R.id.layout_two, 6);
    sViewsWithIds.put(R.id.header_layout, 7);
    sViewsWithIds.put(R.id.image_two, 8);
    sViewsWithIds.put(R.id.title_text, 9);
    sViewsWithIds.put(R.id.layout_four, 10);
    sViewsWithIds.put(R.id.image_three, 11);
    sViewsWithIds.put(R.id.subtitle_text, 12);
    sViewsWithIds.put(R.id.layout_one, 13);
    sViewsWithIds.put(R.id.image_one, 14);
    sViewsWithIds.put(R.id.layout_five, 15);
    sViewsWithIds.put(R.id.image_five, 16);
  }

  /**
   * Initial -1 marks the binding as pending; only executeBindings sets it to 0.
   */
  private long dirtyFlags = -1L;

  public FeedCardImplBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 16 ids plus the root slot gives the 17 passed here.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
  }

  private FeedCardImplBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Worked example: imageOne is read from bindings[14] because R.id.image_one was mapped to 14,
    // and rootLayout comes from slot 0, the inflated root itself.
    super(bindingComponent, root, 0, (ConstraintLayout) bindings[0], (Button) bindings[1], (LinearLayout) bindings[7], (ImageView) bindings[14], (ImageView) bindings[8], (ImageView) bindings[11], (ImageView) bindings[4], (ImageView) bindings[16], (LinearLayout) bindings[3], (RelativeLayout) bindings[13], (RelativeLayout) bindings[6], (RelativeLayout) bindings[2], (RelativeLayout) bindings[10], (RelativeLayout) bindings[15], (TextView) bindings[9], (TextView) bindings[12], (TextView) bindings[5]);
    // rootLayout is only set by the super call, so its tag can be cleared only after that call.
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
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With a local field count of 0, there is never an observed field that could ask for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Nothing is computed here; clearing the flag is what makes hasPendingBindings return false.
      dirtyFlags = 0;
    }
  }
}

/*
 * Binds a LinearLayout root holding numbered attribute groups and hands all seventeen child views
 * to IconCardBaseBinding. Each group is a RelativeLayout with an icon, and the first five groups
 * also have a text view. No data is bound; the class only tracks one dirty flag that invalidateAll
 * sets and executeBindings clears.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public class NuggetAttributesLayoutBinding extends IconCardBaseBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Each group takes three consecutive slots (layout, icon, text), so group n starts at slot
    // 3n-2. Group 6 stops after layout 16 and icon 17.
    sViewsWithIds.put(R.id.attribute_layout_1, 1);
    sViewsWithIds.put(R.id.attribute_icon_1, 2);
    sViewsWithIds.put(R.id.attribute_text_1, 3);
    sViewsWithIds.put(R.id.attribute_layout_2, 4);
    sViewsWithIds.put(R.id.attribute_icon_2, 5);
    sViewsWithIds.put(R.id.attribute_text_2, 6);
    sViewsWithIds.put(R.id.attribute_layout_3, 7);
    sViewsWithIds.put(R.id.attribute_icon_3, 8);
    sViewsWithIds.put(R.id.attribute_text_3, 9);
    sViewsWithIds.put(R.id.attribute_layout_4, 10);
    sViewsWithIds.put(R.id.attribute_icon_4, 11);
    sViewsWithIds.put(R.id.attribute_text_4, 12);
    sViewsWithIds.put(R.id.attribute_layout_5, 13);
    sViewsWithIds.put(R.id.attribute_icon_5, 14);
    sViewsWithIds.put(R.id.attribute_text_5, 15);
    sViewsWithIds.put(R.id.attribute_layout_6, 16);
    sViewsWithIds.put(R.id.attribute_icon_6, 17);
  }

  private final LinearLayout mboundView0;

  private long mDirtyFlags = 0xffffffffffffffffL;

  public NuggetAttributesLayoutBinding(DataBindingComponent bindingComponent,
      View root) {
    // 18 is the highest slot, 17, plus one for the root at slot 0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
  }
  private NuggetAttributesLayoutBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The casts follow the base constructor's parameter order, grouped by type rather than by
    // slot: six icons, then six layouts, then five texts. For example, attribute_icon_1 sits in
    // slot 2 and is the fifth ImageView argument.
    super(bindingComponent, root, 0
        , (ImageView) bindings[11]
        , (ImageView) bindings[5]
        , (ImageView) bindings[14]
        , (ImageView) bindings[8]
        , (ImageView) bindings[2]
        , (ImageView) bindings[17]
        , (RelativeLayout) bindings[10]
        , (RelativeLayout) bindings[4]
        , (RelativeLayout) bindings[7]
        , (RelativeLayout) bindings[1]
        , (RelativeLayout) bindings[16]
        , (RelativeLayout) bindings[13]
        , (TextView) bindings[12]
        , (TextView) bindings[6]
        , (TextView) bindings[15]
        , (TextView) bindings[9]
        , (TextView) bindings[3]
        );
    // Slot 0 is the root LinearLayout, kept here because none of the base constructor's arguments
    // is the root.
    this.mboundView0 = (LinearLayout) bindings[0];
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
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
}

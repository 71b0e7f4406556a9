/*
 * Concrete binding for a pinned nugget attributes layout: a root LinearLayout holding up to six
 * attribute rows, each made of a layout, an icon and a text. mapBindings fills 18 slots from the
 * ids below, and the constructor hands 17 of them, cast, to the NuggetContentBinding constructor
 * while keeping slot 0 as rootLayout. The layout has no variables or observed fields, so
 * dirtyFlags only records a requested rebind and executeBindings clears it without touching any
 * view.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class NuggetAttributesPinnedLayoutBinding extends NuggetContentBinding {
  private static final ViewDataBinding.IncludedLayouts includedLayouts;

  private static final SparseIntArray viewIdsMap;

  private long dirtyFlags = -1L;

  @NonNull
  private final LinearLayout rootLayout;

  static {
    includedLayouts = null;
    viewIdsMap = new SparseIntArray();
    // Ids fill slots 1 to 17 in groups of three, layout then icon then text; the sixth group has a
    // layout and an icon but no text id, so 17 slots plus the root make the 18 passed to
    // mapBindings.
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_layout_1, 1);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_icon_1, 2);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_text_1, 3);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_layout_2, 4);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_icon_2, 5);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_text_2, 6);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_layout_3, 7);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_icon_3, 8);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_text_3, 9);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_layout_4, 10);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_icon_4, 11);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_text_4, 12);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_layout_5, 13);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_icon_5, 14);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_text_5, 15);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_layout_6, 16);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.attribute_icon_6, 17);
  }

  public NuggetAttributesPinnedLayoutBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 18, includedLayouts, viewIdsMap));
  }

  private NuggetAttributesPinnedLayoutBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The superclass takes the views by kind, not in slot order: icons arrive as attributes 5, 3,
    // 4, 2, 1, 6 (slots 14, 8, 11, 5, 2, 17), layouts as 5, 3, 2, 1, 6, 4 (slots 13, 7, 4, 1, 16,
    // 10) and texts as 5, 3, 4, 2, 1 (slots 15, 9, 12, 6, 3). Keep these lists in step with the
    // superclass parameters when adding an attribute.
    super(bindingComponent, root, 0, (ImageView) bindings[14], (ImageView) bindings[8], (ImageView) bindings[11], (ImageView) bindings[5], (ImageView) bindings[2], (ImageView) bindings[17], (LinearLayout) bindings[13], (LinearLayout) bindings[7], (LinearLayout) bindings[4], (LinearLayout) bindings[1], (LinearLayout) bindings[16], (LinearLayout) bindings[10], (TextView) bindings[15], (TextView) bindings[9], (TextView) bindings[12], (TextView) bindings[6], (TextView) bindings[3]);
    this.rootLayout = (LinearLayout) bindings[0];
    // Clears the tag the mapping read from the root; setRootTag then attaches this binding to
    // root.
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
  public boolean setVariable(int variableId, @Nullable Object variable) {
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

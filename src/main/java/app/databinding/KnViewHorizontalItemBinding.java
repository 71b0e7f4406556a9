/*
 * Binds kn_view_horizontal_item by handing its image_view to ImageBinding; it declares no
 * variables or observed fields, so every binding hook here does nothing.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/kn_view_horizontal_item.xml (the SDK mapper's entry for that layout): one image of the horizontal image list.
 */
public class KnViewHorizontalItemBinding extends ImageBinding {

  public KnViewHorizontalItemBinding(DataBindingComponent component, View root) {
    super(component, root, 0, root.findViewById(R.id.image_view));
    // Clears the root's plain tag, then setRootTag stores this binding on the root so
    // DataBindingUtil.getBinding(root) can find it.
    root.setTag(null);
    setRootTag(root);
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void invalidateAll() {
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }
}

/*
 * Concrete binding for text_list_item_binder: it passes zero local fields to the base, declares no
 * variables and evaluates nothing, so construction just tags the root and the rebind hooks are
 * empty.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/text_list_item_binder.xml (the SDK mapper's entry for that layout); nothing reads a view of it by id.
 */
public class TextListItemBinderBindingImpl extends TextListItemBinderBinding {

  public TextListItemBinderBindingImpl(DataBindingComponent component, View root) {
    super(component, root, 0);
    // Clears the root's plain tag, then setRootTag lets DataBindingUtil.getBinding(root) return
    // this object.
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

/*
 * Binds view_story_list_view by passing the view with id recycler to RecyclerPanelBinding; there
 * are no variables or observed fields, so all rebind hooks are empty.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/view_story_list_view.xml (the SDK mapper's entry for that layout): the story
 * list's recycler.
 */
public class RecyclerCardBinding extends RecyclerPanelBinding {

  public RecyclerCardBinding(DataBindingComponent component, View root) {
    // A layout without R.id.recycler leaves the recycler field null.
    super(component, root, 0, root.findViewById(R.id.recycler));
    // setRootTag stores this binding on the root so DataBindingUtil.getBinding can return it.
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

/*
 * Binds kn_categoties_view by looking up header, list and empty_text by id and handing them to
 * RecyclerListBaseBinding; with no variables or observed fields, the rebind hooks do nothing.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/kn_categoties_view.xml (the SDK mapper's entry for that layout): a header, the list and its empty text.
 */
public class RecyclerListBinding extends RecyclerListBaseBinding {

  public RecyclerListBinding(DataBindingComponent component, View root) {
    // Each missing id yields null in its field; the generic findViewById result is cast to
    // RecyclerView and TextView for the list and the empty text.
    super(component, root, 0, root.findViewById(R.id.header), root.findViewById(R.id.list), root.findViewById(R.id.empty_text));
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

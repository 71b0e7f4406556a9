/*
 * Builds the role row binding by looking each view up by id once, at construction. It has no
 * variables or observed fields, so its binding work reduces to a rebind request.
 */
package app.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/roles_list_item_view.xml (the SDK mapper's entry for that layout): a role row with its check box and title.
 */
public class CheckBoxBindingImpl extends CheckBoxBinding {

  public CheckBoxBindingImpl(DataBindingComponent component, View root) {
    // The root itself is cast to ConstraintLayout, so a different root type fails here with
    // ClassCastException; an id missing from the layout leaves its field null instead.
    super(component, root, 0, root.findViewById(R.id.check_box), (ConstraintLayout) root, root.findViewById(R.id.content_layout), root.findViewById(R.id.title_view));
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

/*
 * Builds the instruction item binding from three views found by id at construction. Nothing is
 * bound later, so the remaining overrides only report no work or request an empty rebind.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/view_instruction_item_view.xml (the SDK mapper's entry for that layout): the instruction's image, title and message; the layout has no guideline.
 */
public class GuidelineBinding extends GuidelineTextBinding {

  public GuidelineBinding(DataBindingComponent component, View root) {
    // The first view slot gets null, so that field is always null in this binding, and code
    // reading it through the base type must handle null.
    super(component, root, 0, null, root.findViewById(R.id.stories_instruction_title), root.findViewById(R.id.stories_instruction_message), root.findViewById(R.id.stories_instruction_image));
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

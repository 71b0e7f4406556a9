/*
 * Builds the hotspot card binding by finding six views by id at construction and using the root
 * itself as the ConstraintLayout. Nothing is bound afterwards, so executeBindings and the change
 * hooks do nothing.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.lms.views.customviews.DottedPoints;

/**
 * Binding of layout/lms_quiz_hotspot_view.xml (the SDK mapper's entry for that layout): the hotspot card's image with its dotted points, icon, title and subtitle.
 */
public class DottedPointsBindingImpl extends DottedPointsBinding {

  public DottedPointsBindingImpl(DataBindingComponent component, View root) {
    // findViewById is generic, so each result is cast to the super constructor's parameter type. A
    // view of the wrong type throws ClassCastException here, but two same-typed ids in swapped
    // order would compile and bind to the wrong views.
    super(component, root, 0, root.findViewById(R.id.dotted_points), root.findViewById(R.id.image), root.findViewById(R.id.icon), (ConstraintLayout) root, root.findViewById(R.id.title_view), root.findViewById(R.id.subtitle_view));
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

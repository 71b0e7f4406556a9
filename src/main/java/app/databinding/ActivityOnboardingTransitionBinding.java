/*
 * Wraps the inflated root without looking up any child view and binds no variables, so every
 * override is a no-op apart from queuing a rebind.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/activity_onboarding_transition.xml (the SDK mapper's entry for that layout); the layout has no views with ids.
 */
public class ActivityOnboardingTransitionBinding extends ViewDataBinding {

  public ActivityOnboardingTransitionBinding(DataBindingComponent component, View root) {
    super(component, root, 0);
    // The root's plain tag is cleared before setRootTag attaches this binding to it, so the root
    // leads back to this object.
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

/*
 * Abstract holder for the radio_option layout, exposing its single RadioButton as a public final
 * non-null field. A subclass passes the button to the protected constructor, and callers obtain an
 * instance through inflate, whose shorter form uses the default binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class RadioOptionBinding extends ViewDataBinding {
  @NonNull
  public final RadioButton option;

  protected RadioOptionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RadioButton option) {
    super(_bindingComponent, _root, _localFieldCount);
    this.option = option;
  }

  @NonNull
  public static RadioOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static RadioOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates radio_option under root, attaching it only when attachToRoot is true.
    return ViewDataBinding.<RadioOptionBinding>inflateInternal(inflater, com.renrirel.knownuggetssdk.ResourceIds2.radio_option, root, attachToRoot, component);
  }
}

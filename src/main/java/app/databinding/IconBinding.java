/*
 * Declares a binding that exposes a single ImageView and offers static inflate helpers that create
 * it through the data binding library.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public abstract class IconBinding extends ViewDataBinding {
  @NonNull
  public final ImageView icon;

  /**
   * The icon view is found by whichever subclass builds this binding and is stored unchanged.
   */
  protected IconBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView icon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
  }

  @NonNull
  public static IconBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses DataBindingUtil's default component, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static IconBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.lms_audio_custom_view; attachToRoot only takes effect when root is non-null.
    return ViewDataBinding.<IconBinding>inflateInternal(inflater, R.layout.lms_audio_custom_view, root, attachToRoot, component);
  }
}

/*
 * Declares a binding exposing an icon, a ProgressBar, a SimpleDraweeView avatar and two TextViews,
 * plus static inflate helpers that build it through the data binding library.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;

public abstract class ImageProgressBinding extends ViewDataBinding {
  @NonNull
  public final ImageView icon;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final SimpleDraweeView avatar;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView subtitle;

  /**
   * The two TextViews share a type, so label and subtitle must be passed in this order or they
   * will be swapped.
   */
  protected ImageProgressBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView icon, ProgressBar progress, SimpleDraweeView avatar, TextView label,
      TextView subtitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.progress = progress;
    this.avatar = avatar;
    this.label = label;
    this.subtitle = subtitle;
  }

  @NonNull
  public static ImageProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to DataBindingUtil's default component, which can be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ImageProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.lms_view_certificate; when attachToRoot is true, root must be non-null for the
    // view to be attached.
    return ViewDataBinding.<ImageProgressBinding>inflateInternal(inflater, R.layout.lms_view_certificate, root, attachToRoot, component);
  }
}

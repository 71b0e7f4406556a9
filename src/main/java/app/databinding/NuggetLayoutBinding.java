/*
 * Abstract holder for the views of the nugget_layout layout: a ConstraintLayout container, a
 * guideline, a SimpleDraweeView image, a LinearLayout footer and three TextViews (title, subtitle,
 * caption), each held in a public final non-null field. A subclass resolves the views from a
 * mapped tree and passes them to the protected constructor. The static inflate overloads create an
 * instance, and the three-argument form supplies the default binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;

public abstract class NuggetLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final SimpleDraweeView image;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView caption;

  protected NuggetLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout container, Guideline guideline, SimpleDraweeView image,
      LinearLayout footer, TextView title, TextView subtitle, TextView caption) {
    // Fields are assigned by position; title, subtitle and caption share the TextView type, so a
    // subclass must pass them in exactly this order, because a swap still compiles.
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.guideline = guideline;
    this.image = image;
    this.footer = footer;
    this.title = title;
    this.subtitle = subtitle;
    this.caption = caption;
  }

  @NonNull
  public static NuggetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static NuggetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates nugget_layout under root, attaching it only when attachToRoot is true, and returns
    // the binding the library creates for that layout.
    return ViewDataBinding.<NuggetLayoutBinding>inflateInternal(inflater, com.renrirel.knownuggetssdk.ResourceIds2.nugget_layout, root, attachToRoot, component);
  }
}

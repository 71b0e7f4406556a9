/*
 * Base binding for lms_quiz_match_item_view, holding its five views as @NonNull final fields. A
 * subclass constructor passes the views in, and the two static inflate overloads send inflation
 * through the data-binding mapper, which picks the concrete subclass for this layout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Holds the views of lms_quiz_match_item_view, one option of the line-matching quiz: the option
 * box, its picture and text, and the two dots a line starts from (badge, on sources) or ends at
 * (image, on targets).
 */
public abstract class ProfileBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout optionView;

  @NonNull
  public final SimpleDraweeView ivImageOption;

  @NonNull
  public final ImageView badge;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView text;

  protected ProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout optionView, SimpleDraweeView ivImageOption, ImageView badge,
      ImageView image, TextView text) {
    super(_bindingComponent, _root, _localFieldCount);
    this.optionView = optionView;
    this.ivImageOption = ivImageOption;
    this.badge = badge;
    this.image = image;
    this.text = text;
  }

  @NonNull
  public static ProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component from DataBindingUtil, which is null unless the app set one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the returned view stays
    // detached.
    return ViewDataBinding.<ProfileBinding>inflateInternal(inflater, com.renrirel.knownuggetssdk.R.layout.lms_quiz_match_item_view, root, attachToRoot, component);
  }
}

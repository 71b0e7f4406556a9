/*
 * Abstract holder for the views of the item_drag_n_match layout: two ConstraintLayouts, a left and
 * a right SimpleDraweeView, and a label and caption TextView, each held in a public final non-null
 * field. A subclass resolves the views from its mapped tree and passes them to the protected
 * constructor. The static inflate overloads create an instance; the shorter one uses the default
 * binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;

public abstract class ItemDragNMatchBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final ConstraintLayout body;

  @NonNull
  public final SimpleDraweeView leftImage;

  @NonNull
  public final SimpleDraweeView rightImage;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView caption;

  protected ItemDragNMatchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout header, ConstraintLayout body, SimpleDraweeView leftImage,
      SimpleDraweeView rightImage, TextView label, TextView caption) {
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
    this.body = body;
    this.leftImage = leftImage;
    this.rightImage = rightImage;
    this.label = label;
    this.caption = caption;
  }

  @NonNull
  public static ItemDragNMatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ItemDragNMatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_drag_n_match under root, attaching it only when attachToRoot is true, and
    // returns the binding the library creates for that layout.
    return ViewDataBinding.<ItemDragNMatchBinding>inflateInternal(inflater, com.renrirel.knownuggetssdk.ResourceIds2.item_drag_n_match, root, attachToRoot, component);
  }
}

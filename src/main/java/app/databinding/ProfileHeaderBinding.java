/*
 * Abstract holder for a header layout's nine views, filled once by a subclass constructor: three
 * ConstraintLayout sections, an image, an avatar, a table and three text views. Its static inflate
 * methods build a binding for R.layout.view_certificatelist_item_v2, and the three-argument form
 * supplies the default binding component before calling the four-argument form.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;

public abstract class ProfileHeaderBinding extends ViewDataBinding {
  public final ConstraintLayout bottomLayout;

  public final ConstraintLayout contentLayout;

  public final ConstraintLayout topLayout;

  public final ImageView imageView;

  public final SimpleDraweeView avatarView;

  public final TableLayout tableLayout;

  public final TextView titleView;

  public final TextView subtitleView;

  public final TextView countView;

  /**
   * Fields are final and public, so callers reach views directly. A subclass's casts must match
   * this argument order; for example, countView comes last.
   */
  protected ProfileHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout bottomLayout, ConstraintLayout contentLayout, ConstraintLayout topLayout,
      ImageView imageView, SimpleDraweeView avatarView, TableLayout tableLayout, TextView titleView,
      TextView subtitleView, TextView countView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomLayout = bottomLayout;
    this.contentLayout = contentLayout;
    this.topLayout = topLayout;
    this.imageView = imageView;
    this.avatarView = avatarView;
    this.tableLayout = tableLayout;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.countView = countView;
  }

  public static ProfileHeaderBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ProfileHeaderBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // The generic type argument only casts the result; which concrete class comes back is decided
    // when the layout is inflated.
    return ViewDataBinding.<ProfileHeaderBinding>inflateInternal(inflater, R.layout.view_certificatelist_item_v2, root, attachToRoot, component);
  }
}

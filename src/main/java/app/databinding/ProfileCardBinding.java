/*
 * Abstract holder for a card layout's eight views, set once by a subclass constructor, with static
 * inflate methods that build the binding for R.layout.view_comments_item. The three-argument
 * inflate fills in the default binding component and delegates to the four-argument one, which
 * hands the layout id to ViewDataBinding.inflateInternal.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;

public abstract class ProfileCardBinding extends ViewDataBinding {
  public final ConstraintLayout rootLayout;

  public final CardView cardView;

  public final ImageView imageView;

  public final SimpleDraweeView avatarView;

  public final TextView titleView;

  public final TextView subtitleView;

  public final TextView detailView;

  public final TextView footerView;

  /**
   * _localFieldCount goes to the base class. ViewCommentsItemBinding passes 0, since its
   * onFieldChange watches nothing.
   */
  protected ProfileCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout rootLayout, CardView cardView, ImageView imageView,
      SimpleDraweeView avatarView, TextView titleView, TextView subtitleView, TextView detailView,
      TextView footerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.cardView = cardView;
    this.imageView = imageView;
    this.avatarView = avatarView;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.detailView = detailView;
    this.footerView = footerView;
  }

  public static ProfileCardBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ProfileCardBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // attachToRoot behaves as in LayoutInflater: when true, the inflated view is added to root;
    // when false, root only supplies layout parameters.
    return ViewDataBinding.<ProfileCardBinding>inflateInternal(inflater, R.layout.view_comments_item, root, attachToRoot, component);
  }
}

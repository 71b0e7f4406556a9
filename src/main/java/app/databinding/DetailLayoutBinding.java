/*
 * Gives typed, public access to the views of a detail layout: constraint sections, guidelines,
 * images, a divider and many text labels, including five time-related ones. It declares no binding
 * logic. The instance that inflateInternal creates for the layout id passes every view through the
 * constructor, and inflate returns that instance cast to this type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class DetailLayoutBinding extends ViewDataBinding {

  /**
   * These fields, like every field here, are final and set once in the constructor, so they keep
   * pointing at the views of the layout this binding was inflated from.
   */
  public final ConstraintLayout topLayout;
  public final ConstraintLayout middleLayout;
  public final ConstraintLayout bottomLayout;
  public final ConstraintLayout footerLayout;
  public final ConstraintLayout contentLayout;
  /**
   * Guideline views only act as anchor lines inside a ConstraintLayout and draw nothing.
   */
  public final Guideline startGuideline;
  public final Guideline endGuideline;
  public final ImageView avatarImage;
  public final LinearLayout infoLayout;
  public final View divider;
  public final TextView titleText;
  public final TextView subtitleText;
  public final TextView dateText;
  public final TextView authorText;
  public final TextView priceText;
  public final TextView countText;
  public final TextView statusText;
  public final TextView tagText;
  public final TextView labelText;
  public final TextView badgeText;
  public final TextView badgeSubText;
  public final TextView footerText;
  public final ImageView leftIcon;
  public final ImageView rightIcon;
  public final TextView tvStartTime;
  public final TextView tvEndTime;
  public final TextView tvRemTime;
  public final TextView tvExpTime;
  public final TextView tvTimeBalance;

  /**
   * Parameter order must match the argument order of the concrete binding's super call. All 29
   * views share one long positional list, and many neighbours have the same type, so the compiler
   * would not catch a swap.
   */
  protected DetailLayoutBinding(Object component, View root,int localFieldCount
    ,ConstraintLayout topLayout,ConstraintLayout middleLayout,ConstraintLayout bottomLayout,ConstraintLayout footerLayout,ConstraintLayout contentLayout,Guideline startGuideline,Guideline endGuideline,ImageView avatarImage,LinearLayout infoLayout,View divider,TextView titleText,TextView subtitleText,TextView dateText,TextView authorText,TextView priceText,TextView countText,TextView statusText,TextView tagText,TextView labelText,TextView badgeText,TextView badgeSubText,TextView footerText,ImageView leftIcon,ImageView rightIcon,TextView tvStartTime,TextView tvEndTime,TextView tvRemTime,TextView tvExpTime,TextView tvTimeBalance
  ) {
    super(component, root, localFieldCount);
    this.topLayout = topLayout;
    this.middleLayout = middleLayout;
    this.bottomLayout = bottomLayout;
    this.footerLayout = footerLayout;
    this.contentLayout = contentLayout;
    this.startGuideline = startGuideline;
    this.endGuideline = endGuideline;
    this.avatarImage = avatarImage;
    this.infoLayout = infoLayout;
    this.divider = divider;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.dateText = dateText;
    this.authorText = authorText;
    this.priceText = priceText;
    this.countText = countText;
    this.statusText = statusText;
    this.tagText = tagText;
    this.labelText = labelText;
    this.badgeText = badgeText;
    this.badgeSubText = badgeSubText;
    this.footerText = footerText;
    this.leftIcon = leftIcon;
    this.rightIcon = rightIcon;
    this.tvStartTime = tvStartTime;
    this.tvEndTime = tvEndTime;
    this.tvRemTime = tvRemTime;
    this.tvExpTime = tvExpTime;
    this.tvTimeBalance = tvTimeBalance;

  }





  /**
   * Inflates with the default component; pass a component to the other overload when binding
   * adapters need one.
   */
  public static DetailLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  public static DetailLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
    // inflateInternal returns the generic binding type, and the cast relies on this layout id
    // producing a subclass of this class.
    return (DetailLayoutBinding)
    ViewDataBinding.inflateInternal(inflater, com.renrirel.knownuggetssdk.LayoutIds.detailLayout, root, attachToRoot, component);
  }

}

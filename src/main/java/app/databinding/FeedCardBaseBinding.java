/*
 * Holds typed references to the views of a feed card layout: a root ConstraintLayout, an action
 * button, header and footer LinearLayouts, three TextViews, and five numbered ImageViews, each
 * paired by number with a RelativeLayout. The class looks up nothing itself. A subclass locates
 * the views and passes them in once through the constructor, after which every field is final.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class FeedCardBaseBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final ImageView imageOne;

  @NonNull
  public final ImageView imageTwo;

  @NonNull
  public final ImageView imageThree;

  @NonNull
  public final ImageView imageFour;

  @NonNull
  public final ImageView imageFive;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final RelativeLayout layoutOne;

  @NonNull
  public final RelativeLayout layoutTwo;

  @NonNull
  public final RelativeLayout layoutThree;

  @NonNull
  public final RelativeLayout layoutFour;

  @NonNull
  public final RelativeLayout layoutFive;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView captionText;

  /**
   * The parameter order must match the field order. Many parameters share a type, so swapping two
   * ImageViews or RelativeLayouts would still compile and would only bind the wrong view.
   */
  protected FeedCardBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout rootLayout, Button actionButton, LinearLayout headerLayout, ImageView imageOne,
      ImageView imageTwo, ImageView imageThree, ImageView imageFour, ImageView imageFive,
      LinearLayout footerLayout, RelativeLayout layoutOne, RelativeLayout layoutTwo,
      RelativeLayout layoutThree, RelativeLayout layoutFour, RelativeLayout layoutFive,
      TextView titleText, TextView subtitleText, TextView captionText) {
    // _localFieldCount is the number of observable fields the library tracks; FeedCardImplBinding
    // passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.actionButton = actionButton;
    this.headerLayout = headerLayout;
    this.imageOne = imageOne;
    this.imageTwo = imageTwo;
    this.imageThree = imageThree;
    this.imageFour = imageFour;
    this.imageFive = imageFive;
    this.footerLayout = footerLayout;
    this.layoutOne = layoutOne;
    this.layoutTwo = layoutTwo;
    this.layoutThree = layoutThree;
    this.layoutFour = layoutFour;
    this.layoutFive = layoutFive;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.captionText = captionText;
  }
}

/*
 * Holds typed references to an icon card layout: six ImageViews, six RelativeLayouts and five
 * TextViews, numbered one to six or one to five. All of them are final and are set once by the
 * constructor from views a subclass has already located.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class IconCardBaseBinding extends ViewDataBinding {
  @NonNull
  public final ImageView iconOne;

  @NonNull
  public final ImageView iconTwo;

  @NonNull
  public final ImageView iconThree;

  @NonNull
  public final ImageView iconFour;

  @NonNull
  public final ImageView iconFive;

  @NonNull
  public final ImageView iconSix;

  @NonNull
  public final RelativeLayout cardOne;

  @NonNull
  public final RelativeLayout cardTwo;

  @NonNull
  public final RelativeLayout cardThree;

  @NonNull
  public final RelativeLayout cardFour;

  @NonNull
  public final RelativeLayout cardFive;

  @NonNull
  public final RelativeLayout cardSix;

  @NonNull
  public final TextView labelOne;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final TextView labelThree;

  @NonNull
  public final TextView labelFour;

  @NonNull
  public final TextView labelFive;

  /**
   * Arguments arrive as six icons, then six cards, then five labels. Within each group the types
   * are the same, so a swap compiles but binds the wrong view.
   */
  protected IconCardBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView iconOne, ImageView iconTwo, ImageView iconThree, ImageView iconFour,
      ImageView iconFive, ImageView iconSix, RelativeLayout cardOne, RelativeLayout cardTwo,
      RelativeLayout cardThree, RelativeLayout cardFour, RelativeLayout cardFive,
      RelativeLayout cardSix, TextView labelOne, TextView labelTwo, TextView labelThree,
      TextView labelFour, TextView labelFive) {
    super(_bindingComponent, _root, _localFieldCount);
    this.iconOne = iconOne;
    this.iconTwo = iconTwo;
    this.iconThree = iconThree;
    this.iconFour = iconFour;
    this.iconFive = iconFive;
    this.iconSix = iconSix;
    this.cardOne = cardOne;
    this.cardTwo = cardTwo;
    this.cardThree = cardThree;
    this.cardFour = cardFour;
    this.cardFive = cardFive;
    this.cardSix = cardSix;
    this.labelOne = labelOne;
    this.labelTwo = labelTwo;
    this.labelThree = labelThree;
    this.labelFour = labelFour;
    this.labelFive = labelFive;
  }
}

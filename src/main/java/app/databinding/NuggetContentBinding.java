/*
 * Holds the pinned-attribute views as final fields filled once by a subclass constructor, which
 * finds each view and passes it in. This base adds no inflate helper and no behaviour beyond
 * ViewDataBinding.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Base binding of layout/nugget_attributes_pinned_layout.xml (NuggetAttributesPinnedLayoutBinding): up to six
 * pinned attributes, each a row with its icon and (for the first five) its label.
 */
public abstract class NuggetContentBinding extends ViewDataBinding {
  public final ImageView iconOne;
  public final ImageView iconTwo;
  public final ImageView iconThree;
  public final ImageView iconFour;
  public final ImageView iconFive;
  /**
   * The sixth row has an icon and a card but no label field, so callers reach only those two for
   * it.
   */
  public final ImageView iconSix;
  public final LinearLayout cardOne;
  public final LinearLayout cardTwo;
  public final LinearLayout cardThree;
  public final LinearLayout cardFour;
  public final LinearLayout cardFive;
  public final LinearLayout cardSix;
  public final TextView labelOne;
  public final TextView labelTwo;
  public final TextView labelThree;
  public final TextView labelFour;
  public final TextView labelFive;

  /**
   * Arguments come grouped by kind (icons, then cards, then labels), not row by row, so a subclass
   * passing them per row would cross the fields; each is stored as given, null included.
   */
  protected NuggetContentBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView iconOne, ImageView iconTwo, ImageView iconThree, ImageView iconFour,
      ImageView iconFive, ImageView iconSix, LinearLayout cardOne, LinearLayout cardTwo,
      LinearLayout cardThree, LinearLayout cardFour, LinearLayout cardFive,
      LinearLayout cardSix, TextView labelOne, TextView labelTwo, TextView labelThree,
      TextView labelFour, TextView labelFive) {
    super(bindingComponent, root, localFieldCount);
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

/*
 * Exposes the poll card's four views as final fields, set once by a subclass constructor; with no
 * inflate method here, instances come from a concrete subclass.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Base binding of layout/view_social_polls.xml (ViewSocialPollsBinding): the poll card, its icon, layout and text.
 */
public abstract class CardItemBinding extends ViewDataBinding {
  public final CardView cardView;
  public final ImageView icon;
  public final ConstraintLayout layout;
  public final TextView text;

  /**
   * localFieldCount is passed straight to ViewDataBinding, which sizes its observed-field tracking
   * with it.
   */
  protected CardItemBinding(Object bindingComponent, View root, int localFieldCount,
      CardView cardView, ImageView icon, ConstraintLayout layout, TextView text) {
    super(bindingComponent, root, localFieldCount);
    this.cardView = cardView;
    this.icon = icon;
    this.layout = layout;
    this.text = text;
  }
}

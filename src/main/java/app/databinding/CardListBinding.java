/*
 * Gives the popup's card, list and title as final fields; it is abstract with no inflate, so it is
 * built only through a subclass constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base binding of layout/stories_polls_popup.xml (CardListBindingImpl): the card, its title and its list.
 */
public abstract class CardListBinding extends ViewDataBinding {
  public final CardView cardView;
  public final RecyclerView recycler;
  public final TextView title;

  /**
   * The views arrive already found, in card, recycler, title order.
   */
  protected CardListBinding(Object bindingComponent, View root, int localFieldCount,
      CardView cardView, RecyclerView recycler, TextView title) {
    super(bindingComponent, root, localFieldCount);
    this.cardView = cardView;
    this.recycler = recycler;
    this.title = title;
  }
}

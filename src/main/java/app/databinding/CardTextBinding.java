/*
 * Exposes the card view and its text view of one inflated layout as public fields on top of the
 * data binding base class. Callers get an instance from inflate, which has the data binding
 * runtime inflate the layout and return its concrete binding, cast to this type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class CardTextBinding extends ViewDataBinding {

  public final CardView cardView;
  public final TextView textView;

  protected CardTextBinding(Object component, View root,int localFieldCount
    ,CardView cardView,TextView textView
  ) {
    super(component, root, localFieldCount);
    this.cardView = cardView;
    this.textView = textView;

  }





  /**
   * Uses the process-wide default component, so callers that need their own component use the
   * four-argument overload.
   */
  public static CardTextBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  public static CardTextBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
    return (CardTextBinding)
    ViewDataBinding.inflateInternal(inflater, com.renrirel.knownuggetssdk.LayoutIds.cardTextLayout, root, attachToRoot, component);
  }

}

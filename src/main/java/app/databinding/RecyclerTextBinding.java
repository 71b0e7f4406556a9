/*
 * Exposes a list layout's RecyclerView, a TextView and a validation view as public fields over the
 * data binding base class. inflate has the data binding runtime create the concrete binding for
 * the layout id and casts it to this type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerTextBinding extends ViewDataBinding {

  public final RecyclerView recyclerView;
  public final TextView textView;
  /**
   * Typed as a plain View, so callers that need methods of a specific view type must cast it
   * themselves.
   */
  public final View validationLayout;

  protected RecyclerTextBinding(Object component, View root,int localFieldCount
    ,RecyclerView recyclerView,TextView textView,View validationLayout
  ) {
    super(component, root, localFieldCount);
    this.recyclerView = recyclerView;
    this.textView = textView;
    this.validationLayout = validationLayout;

  }





  public static RecyclerTextBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  public static RecyclerTextBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
    return (RecyclerTextBinding)
    ViewDataBinding.inflateInternal(inflater, com.renrirel.knownuggetssdk.LayoutIds.recyclerTextLayout, root, attachToRoot, component);
  }

}

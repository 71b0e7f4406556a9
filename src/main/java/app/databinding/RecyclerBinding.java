/*
 * Exposes the RecyclerView of an inflated list layout as a public field over the data binding base
 * class. inflate has the data binding runtime build the layout and its concrete binding for the
 * recycler layout id. It returns the result cast to this type, using the default component unless
 * the caller supplies one.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerBinding extends ViewDataBinding {

  public final RecyclerView recyclerView;

  protected RecyclerBinding(Object component, View root,int localFieldCount
    ,RecyclerView recyclerView
  ) {
    super(component, root, localFieldCount);
    this.recyclerView = recyclerView;

  }





  public static RecyclerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  public static RecyclerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
    return (RecyclerBinding)
    ViewDataBinding.inflateInternal(inflater, com.renrirel.knownuggetssdk.LayoutIds.recyclerLayout, root, attachToRoot, component);
  }

}

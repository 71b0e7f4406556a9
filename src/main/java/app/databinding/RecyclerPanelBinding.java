/*
 * Base binding for view_story_list_view that holds its RecyclerView. inflate asks the data-binding
 * mapper for the concrete subclass (RecyclerCardBinding is built from the same layout) and returns
 * it as this type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;

/**
 * Holds the views of the view_story_list_view layout: the horizontal story list of BitesView.
 */
public abstract class RecyclerPanelBinding extends ViewDataBinding {
  public final RecyclerView recycler;

  protected RecyclerPanelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recycler) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recycler = recycler;
  }

  public static RecyclerPanelBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Always uses the default DataBindingComponent; no overload here takes another.
    return ViewDataBinding.<RecyclerPanelBinding>inflateInternal(inflater,
        R.layout.view_story_list_view, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}

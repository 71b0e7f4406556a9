/*
 * Abstract base for text_list_item_binder with no view fields. Its only role is the static inflate
 * entry, which inflates the layout through the data-binding mapper and returns the mapper's result
 * cast to this type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

/**
 * Base binding of layout/text_list_item_binder.xml (the day view's header row, DayVHeaderViewHolder);
 * the mapper builds it as TextListItemBinderBindingImpl. No view of it is read by id.
 */
public abstract class TextListItemBinderBinding extends ViewDataBinding {

  protected TextListItemBinderBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }

  public static TextListItemBinderBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Uses the default DataBindingComponent; there is no overload taking another.
    return ViewDataBinding.<TextListItemBinderBinding>inflateInternal(inflater,
        R.layout.text_list_item_binder, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}

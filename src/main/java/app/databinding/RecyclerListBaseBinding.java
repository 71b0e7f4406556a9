/*
 * Base binding for the recycler_list layout: a subclass supplies the header, list and empty-text
 * views to the protected constructor. inflate hands inflation to the data-binding mapper, so the
 * concrete class for that layout is returned.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds header, list and emptyText from the recycler_list layout, all non-null.
 */
public abstract class RecyclerListBaseBinding extends ViewDataBinding {
  @NonNull
  public final View header;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView emptyText;

  /**
   * header is typed as a plain View, so any view class in the layout can fill it.
   */
  protected RecyclerListBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View header, RecyclerView list, TextView emptyText) {
    // There is no null check here; the @NonNull contract rests on the subclass, and
    // RecyclerListBinding passes findViewById results straight in.
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
    this.list = list;
    this.emptyText = emptyText;
  }

  @NonNull
  public static RecyclerListBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, which stays null until the app sets one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Unless attachToRoot is true, root only supplies layout params and the view is left unattached.
   */
  @NonNull
  public static RecyclerListBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal resolves the binding class from this layout id, so the id passed here
    // decides which subclass comes back.
    return ViewDataBinding.<RecyclerListBaseBinding>inflateInternal(inflater, com.renrirel.knownuggetssdk.ResourceIds2.recycler_list, root, attachToRoot, component);
  }
}

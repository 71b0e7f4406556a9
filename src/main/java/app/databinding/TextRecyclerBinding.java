/*
 * Holds references to a title TextView, a RecyclerView and a LinearLayout container. All three are
 * marked @Nullable, so callers must check for null before use.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class TextRecyclerBinding extends ViewDataBinding {
  @Nullable
  public final TextView title;

  @Nullable
  public final RecyclerView recyclerView;

  @Nullable
  public final LinearLayout listContainer;

  /**
   * Stores the views as passed, and any of them may be null.
   */
  protected TextRecyclerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView title, RecyclerView recyclerView, LinearLayout listContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
    this.recyclerView = recyclerView;
    this.listContainer = listContainer;
  }
}

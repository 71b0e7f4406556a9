/*
 * Gives the course library section's content view, list and title as final fields, filled once by
 * a concrete subclass constructor; contentView is typed only as View.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base binding of layout/view_course_library_section.xml (ContentListBindingImpl): the section's content view, its list and its title.
 */
public abstract class ContentListBinding extends ViewDataBinding {
  public final View contentView;
  public final RecyclerView recycler;
  public final TextView title;

  /**
   * Nothing here checks for null, so a view the subclass fails to find stays null in its field.
   */
  protected ContentListBinding(Object bindingComponent, View root, int localFieldCount,
      View contentView, RecyclerView recycler, TextView title) {
    super(bindingComponent, root, localFieldCount);
    this.contentView = contentView;
    this.recycler = recycler;
    this.title = title;
  }
}

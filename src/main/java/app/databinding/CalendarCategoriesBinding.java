/*
 * Keeps direct references to the day view's widgets so callers reach them without findViewById.
 * The fields are final and filled once by a subclass constructor, and the static inflate builds
 * the binding straight from the layout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.calendarView.NewHorizontalCalendarView;
import com.renrirel.knownuggetssdk.views.categories.KNCategories;

/**
 * Base binding of layout/kn_day_view.xml (KNDayView): the calendar strip, the categories, the
 * pull-to-refresh list, the empty-list label, the selected date and the footer text.
 */
public abstract class CalendarCategoriesBinding extends ViewDataBinding {
  public final NewHorizontalCalendarView calendar;
  public final KNCategories categories;
  public final SwipeRefreshLayout refresher;
  public final RecyclerView list;
  public final TextView label;
  public final TextView subtitle;
  public final TextView footer;

  protected CalendarCategoriesBinding(Object bindingComponent, View root, int localFieldCount,
      NewHorizontalCalendarView calendar, KNCategories categories, SwipeRefreshLayout refresher,
      RecyclerView list, TextView label, TextView subtitle, TextView footer) {
    super(bindingComponent, root, localFieldCount);
    this.calendar = calendar;
    this.categories = categories;
    this.refresher = refresher;
    this.list = list;
    this.label = label;
    this.subtitle = subtitle;
    this.footer = footer;
  }

  /**
   * Inflates kn_day_view through data binding with the default component; root supplies layout
   * params, and when attachToRoot is true the new view is also added to it.
   */
  public static CalendarCategoriesBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // The result is cast to this type, so the layout must be mapped to a subclass of it.
    return ViewDataBinding.<CalendarCategoriesBinding>inflateInternal(inflater, R.layout.kn_day_view,
        root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}

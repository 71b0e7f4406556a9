/*
 * Base binding for the instruction pager: its seven views are public final fields set once through
 * the protected constructor. The two inflate overloads route inflation through
 * ViewDataBinding.inflateInternal, so the data-binding mapper creates the subclass registered for
 * view_instruction_pager_view.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.renrirel.knownuggetssdk.R;

/**
 * Binding for the view_instruction_pager_view layout (the stories how-to pager); the impl
 * subclass ViewInstructionPagerViewBinding fills these fields from its bindings array.
 * footer is the close button (imgBtnClose), previous the back button (imgBtnBack), next / title /
 * subtitle the Next, Done and Skip texts, pager the ViewPager2 (topBar).
 */
public abstract class TabPagerBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton footer;

  @NonNull
  public final ImageButton previous;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView next;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final ViewPager2 pager;

  /**
   * Argument order is footer, previous, tabs, next, title, subtitle, pager; next, title and
   * subtitle share the TextView type, so a subclass that swaps them compiles but wires the wrong
   * text to each field.
   */
  protected TabPagerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton footer, ImageButton previous, TabLayout tabs, TextView next, TextView title,
      TextView subtitle, ViewPager2 pager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.footer = footer;
    this.previous = previous;
    this.tabs = tabs;
    this.next = next;
    this.title = title;
    this.subtitle = subtitle;
    this.pager = pager;
  }

  @NonNull
  public static TabPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with DataBindingUtil's default component, which is null unless the app installed
    // one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static TabPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root lends only layout parameters and the returned root view is not
    // added to it.
    return ViewDataBinding.<TabPagerBinding>inflateInternal(inflater, R.layout.view_instruction_pager_view, root, attachToRoot, component);
  }
}

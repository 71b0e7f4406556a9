/*
 * Abstract holder for the story_pager layout: a root ConstraintLayout, a SegmentedProgressBar, a
 * ViewPager2, three ImageViews, two LinearLayout rows, a spinner, four TextViews and two plain
 * Views, each held in a public final non-null field. A subclass resolves the views and passes them
 * to the protected constructor in its parameter order. Instances come from the static inflate
 * overloads, and the shorter one uses the default binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.carlosmuvi.segmentedprogressbar.SegmentedProgressBar;

public abstract class StoryPagerBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final SegmentedProgressBar progressBar;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView image1;

  @NonNull
  public final ImageView image2;

  @NonNull
  public final ImageView image3;

  @NonNull
  public final LinearLayout row1;

  @NonNull
  public final LinearLayout row2;

  @NonNull
  public final ProgressBar spinner;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView badge;

  @NonNull
  public final View divider;

  @NonNull
  public final View separator;

  @NonNull
  public final ViewPager2 pager;

  protected StoryPagerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout root, SegmentedProgressBar progressBar, Guideline guideline,
      ImageView image1, ImageView image2, ImageView image3, LinearLayout row1, LinearLayout row2,
      ProgressBar spinner, TextView title, TextView subtitle, TextView count, TextView badge,
      View divider, View separator, ViewPager2 pager) {
    // Fields are filled by position, and many share a type (image1 to image3, row1 and row2,
    // title, subtitle, count and badge, divider and separator), so a caller must keep exactly this
    // order, because a swap still compiles.
    super(_bindingComponent, _root, _localFieldCount);
    this.root = root;
    this.progressBar = progressBar;
    this.guideline = guideline;
    this.image1 = image1;
    this.image2 = image2;
    this.image3 = image3;
    this.row1 = row1;
    this.row2 = row2;
    this.spinner = spinner;
    this.title = title;
    this.subtitle = subtitle;
    this.count = count;
    this.badge = badge;
    this.divider = divider;
    this.separator = separator;
    this.pager = pager;
  }

  /**
   * In these static methods root is the parent ViewGroup parameter, not the ConstraintLayout field
   * of the same name.
   */
  @NonNull
  public static StoryPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static StoryPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates story_pager under root, attaching it only when attachToRoot is true, and returns
    // the binding created for that layout.
    return ViewDataBinding.<StoryPagerBinding>inflateInternal(inflater, com.renrirel.knownuggetssdk.ResourceIds2.story_pager, root, attachToRoot, component);
  }
}

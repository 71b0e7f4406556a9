/*
 * Abstract holder for the views of the course_card layout: a guideline, a StraightLine, two
 * RecyclerViews and a message TextView, each kept in a public final field marked non-null. A
 * concrete subclass resolves these views from the inflated tree and passes them to the protected
 * constructor in its parameter order. Callers get an instance through inflate; the three-argument
 * form forwards to the four-argument form with the default binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.lms.views.customviews.StraightLine;

public abstract class CourseCardBinding extends ViewDataBinding {
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final StraightLine line;

  @NonNull
  public final RecyclerView listTop;

  @NonNull
  public final RecyclerView listBottom;

  @NonNull
  public final TextView message;

  protected CourseCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Guideline guideline, StraightLine line, RecyclerView listTop, RecyclerView listBottom,
      TextView message) {
    super(_bindingComponent, _root, _localFieldCount);
    this.guideline = guideline;
    this.line = line;
    this.listTop = listTop;
    this.listBottom = listBottom;
    this.message = message;
  }

  @NonNull
  public static CourseCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static CourseCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates course_card under root, attaching it only when attachToRoot is
    // true, and returns the binding the data binding library associates with that layout, cast to
    // this type; with a null root the view is inflated without a parent.
    return ViewDataBinding.<CourseCardBinding>inflateInternal(inflater, com.renrirel.knownuggetssdk.ResourceIds2.course_card, root, attachToRoot, component);
  }
}

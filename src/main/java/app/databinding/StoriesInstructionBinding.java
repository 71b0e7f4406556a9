/*
 * Holds final references to a StoriesInstructionView and a ViewPager2, which a subclass locates
 * and passes in once through the constructor.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.renrirel.knownuggetssdk.views.stories.views.StoriesInstructionView;

public abstract class StoriesInstructionBinding extends ViewDataBinding {
  @NonNull
  public final StoriesInstructionView instructions;

  @NonNull
  public final ViewPager2 pager;

  protected StoriesInstructionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      StoriesInstructionView instructions, ViewPager2 pager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.instructions = instructions;
    this.pager = pager;
  }
}

/*
 * Binds lms_audio_progress_custom_view into ProgressBinding: the private constructor casts each
 * mapBindings slot to the view type its field expects. Invalidation sets a single dirty bit that
 * hasPendingBindings reports and executeBindings clears, since the layout has no expressions to
 * evaluate.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of lms_audio_progress_custom_view: the root (slot 0) has no field of its own; the five
 * views with ids take slots 1 to 5.
 */
public class LmsAudioProgressCustomViewBinding extends ProgressBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // These slot numbers must match the bindings[] indexes cast in the private constructor; for
    // example audio_loader at 3 becomes loader and audio_progress at 4 becomes progressBar.
    sViewsWithIds.put(R.id.audio_play_button_layout, 1);
    sViewsWithIds.put(R.id.audio_play_button, 2);
    sViewsWithIds.put(R.id.audio_loader, 3);
    sViewsWithIds.put(R.id.audio_progress, 4);
    sViewsWithIds.put(R.id.audio_time_text, 5);
  }

  private long mDirtyFlags = 0xffffffffffffffffL;

  public LmsAudioProgressCustomViewBinding(DataBindingComponent bindingComponent, View root) {
    // 6 is the array length: the root plus the five views with ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private LmsAudioProgressCustomViewBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (FrameLayout) bindings[1]
        , (ImageView) bindings[2]
        , (ProgressBar) bindings[3]
        , (ProgressBar) bindings[4]
        , (TextView) bindings[5]
        );
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
    // Replaces the all-bits start value with 0x1, so hasPendingBindings stays true until the first
    // executeBindings.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
}

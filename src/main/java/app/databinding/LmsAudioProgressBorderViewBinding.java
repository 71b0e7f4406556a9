/*
 * Binds the audio progress layout, handing ProgressBorderBinding a RelativeLayout root plus five
 * id-mapped children: a frame, an image, a progress bar, a seek bar and a time label. Nothing is
 * bound to data, so invalidateAll, hasPendingBindings and executeBindings only raise, test and
 * clear one dirty flag.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public class LmsAudioProgressBorderViewBinding extends ProgressBorderBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // These puts fix slots 1 to 5, and the 6 passed to mapBindings is those five plus slot 0 for
    // the root. Adding an id means raising that count and changing the constructor's casts
    // together.
    sViewsWithIds.put(R.id.audio_frame_layout, 1);
    sViewsWithIds.put(R.id.audio_image_view, 2);
    sViewsWithIds.put(R.id.audio_progress_bar, 3);
    sViewsWithIds.put(R.id.audio_seek_bar, 4);
    sViewsWithIds.put(R.id.audio_time_view, 5);
  }

  private long mDirtyFlags = 0xffffffffffffffffL;

  public LmsAudioProgressBorderViewBinding(DataBindingComponent bindingComponent,
      View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private LmsAudioProgressBorderViewBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (FrameLayout) bindings[1]
        , (ImageView) bindings[2]
        , (ProgressBar) bindings[3]
        , (RelativeLayout) bindings[0]
        , (SeekBar) bindings[4]
        , (TextView) bindings[5]
        );
    // relativeLayout is bindings[0], the root itself, which is why this class keeps no separate
    // root field.
    this.relativeLayout.setTag(null);
    setRootTag(root);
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
    // Reads the flag under the same lock that invalidateAll and executeBindings use to write it,
    // so a concurrent invalidateAll is not missed.
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
      return variableSet;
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

/*
 * Abstract holder for the six views of the audio progress border layout, set once in the
 * constructor, plus static inflate methods for R.layout.lms_audio_progress_border_view. The short
 * inflate supplies DataBindingUtil's default component and forwards to the long one, which
 * delegates to ViewDataBinding.inflateInternal.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public abstract class ProgressBorderBinding extends ViewDataBinding {
  public final FrameLayout frameLayout;

  public final ImageView imageView;

  public final ProgressBar progressBar;

  /**
   * For LmsAudioProgressBorderViewBinding this is the layout's root, not a nested container.
   */
  public final RelativeLayout relativeLayout;

  public final SeekBar seekBar;

  public final TextView timeView;

  /**
   * Stores each view as given with no null check, so a missing view surfaces only when a caller
   * touches its field.
   */
  protected ProgressBorderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout frameLayout, ImageView imageView, ProgressBar progressBar,
      RelativeLayout relativeLayout, SeekBar seekBar, TextView timeView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.frameLayout = frameLayout;
    this.imageView = imageView;
    this.progressBar = progressBar;
    this.relativeLayout = relativeLayout;
    this.seekBar = seekBar;
    this.timeView = timeView;
  }

  public static ProgressBorderBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ProgressBorderBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<ProgressBorderBinding>inflateInternal(inflater, R.layout.lms_audio_progress_border_view, root, attachToRoot, component);
  }
}

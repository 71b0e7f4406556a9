/*
 * Base binding for the audio progress view: LmsAudioProgressCustomViewBinding maps the layout's
 * views and passes them to this constructor. inflate goes through ViewDataBinding.inflateInternal
 * so that the mapper picks the concrete subclass.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

/**
 * Holds the views of the lms_audio_progress_custom_view layout (AudioPlayProgressView): the
 * clickable play button area with its icon and loading spinner, the playback progress bar and the
 * elapsed-time text.
 */
public abstract class ProgressBinding extends ViewDataBinding {
  public final FrameLayout playButtonLayout;

  public final ImageView playButton;

  /**
   * Two ProgressBar fields: the constructor takes loader first and progressBar second, matching
   * slots 3 and 4 of the subclass.
   */
  public final ProgressBar loader;

  public final ProgressBar progressBar;

  public final TextView timeText;

  protected ProgressBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout playButtonLayout, ImageView playButton, ProgressBar loader,
      ProgressBar progressBar, TextView timeText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.playButtonLayout = playButtonLayout;
    this.playButton = playButton;
    this.loader = loader;
    this.progressBar = progressBar;
    this.timeText = timeText;
  }

  public static ProgressBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Passes the default DataBindingComponent, which is null unless the app set one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ProgressBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object component) {
    // Inflates and binds in one step; the result is the mapper's subclass for this layout, cast to
    // ProgressBinding.
    return ViewDataBinding.<ProgressBinding>inflateInternal(inflater, R.layout.lms_audio_progress_custom_view, root, attachToRoot, component);
  }
}

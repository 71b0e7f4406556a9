/*
 * Typed access to a video player layout: a play button, seek bar, time text, thumbnail, ExoPlayer
 * PlayerView, controls row, guideline, and a nested binding for an included attributes layout.
 * Unlike the other bindings here, inflate never takes a parent, so the tree is inflated detached
 * and the caller must add it to a view hierarchy.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.PlayerView;

public abstract class PlayerLayoutBinding extends ViewDataBinding {

  public final Button playButton;
  public final ConstraintLayout rootLayout;
  public final Guideline guideline;
  public final LinearLayout controlsLayout;
  /**
   * A child binding rather than a view: the included layout has its own binding, which the
   * concrete subclass keeps in step with this one.
   */
  public final NuggetContentBinding attributesBinding;
  public final ImageView thumbnail;
  public final PlayerView playerView;
  public final SeekBar seekBar;
  public final TextView timeText;

  protected PlayerLayoutBinding(Object component, View root,int localFieldCount
    ,Button playButton,ConstraintLayout rootLayout,Guideline guideline,LinearLayout controlsLayout,NuggetContentBinding attributesBinding,ImageView thumbnail,PlayerView playerView,SeekBar seekBar,TextView timeText
  ) {
    super(component, root, localFieldCount);
    this.playButton = playButton;
    this.rootLayout = rootLayout;
    this.guideline = guideline;
    this.controlsLayout = controlsLayout;
    this.attributesBinding = attributesBinding;
    this.thumbnail = thumbnail;
    this.playerView = playerView;
    this.seekBar = seekBar;
    this.timeText = timeText;

  }





  public static PlayerLayoutBinding inflate(LayoutInflater inflater) {
    return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static PlayerLayoutBinding inflateWithComponent(LayoutInflater inflater,
          Object component) {
    // Passes a null parent with attachToRoot false, so the root gets no parent layout parameters
    // until it is added somewhere.
    return (PlayerLayoutBinding)
    ViewDataBinding.inflateInternal(inflater, com.renrirel.knownuggetssdk.LayoutIds.playerLayout, null, false, component);
  }

}

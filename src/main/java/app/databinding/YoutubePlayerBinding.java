/*
 * Holds a final reference to a YoutubePlayerIFrameView, which a subclass passes in through the
 * constructor.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.youtubePlayer.YoutubePlayerIFrameView;

public abstract class YoutubePlayerBinding extends ViewDataBinding {
  @NonNull
  public final YoutubePlayerIFrameView player;

  /**
   * Stores the player view as passed.
   */
  protected YoutubePlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      YoutubePlayerIFrameView player) {
    super(_bindingComponent, _root, _localFieldCount);
    this.player = player;
  }
}

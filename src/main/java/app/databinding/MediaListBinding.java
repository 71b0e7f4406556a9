/*
 * Typed access to a media list layout that mixes plain icons, an ExoPlayer PlayerView, a
 * RecyclerView, a Fresco avatar, a header and a title. It has no binding logic. The views reach
 * the fields through the constructor, and inflate resolves the concrete binding for the layout id
 * and casts it to this type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.PlayerView;

public abstract class MediaListBinding extends ViewDataBinding {

  public final ImageView leftIcon;
  public final ImageView rightIcon;
  public final ImageView badgeIcon;
  public final ImageView statusIcon;
  public final PlayerView videoPlayer;
  public final RecyclerView recyclerView;
  public final SimpleDraweeView avatarView;
  public final RelativeLayout headerLayout;
  public final TextView titleText;

  /**
   * Arguments are positional, and four consecutive ImageView parameters share a type, so passing
   * them out of order would still compile and bind the wrong icons.
   */
  protected MediaListBinding(Object component, View root,int localFieldCount
    ,ImageView leftIcon,ImageView rightIcon,ImageView badgeIcon,ImageView statusIcon,PlayerView videoPlayer,RecyclerView recyclerView,SimpleDraweeView avatarView,RelativeLayout headerLayout,TextView titleText
  ) {
    super(component, root, localFieldCount);
    this.leftIcon = leftIcon;
    this.rightIcon = rightIcon;
    this.badgeIcon = badgeIcon;
    this.statusIcon = statusIcon;
    this.videoPlayer = videoPlayer;
    this.recyclerView = recyclerView;
    this.avatarView = avatarView;
    this.headerLayout = headerLayout;
    this.titleText = titleText;

  }





  public static MediaListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  /**
   * With attachToRoot true the inflated tree is added to root; with false, root only supplies
   * layout parameters.
   */
  public static MediaListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
    return (MediaListBinding)
    ViewDataBinding.inflateInternal(inflater, com.renrirel.knownuggetssdk.LayoutIds.mediaListLayout, root, attachToRoot, component);
  }

}

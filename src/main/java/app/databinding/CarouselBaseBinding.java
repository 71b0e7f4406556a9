/*
 * Gathers the carousel, thumbnail, play icon and video player of the multimedia layout as final
 * fields, plus one stub proxy under two names. The static inflate builds a binding straight from
 * kn_view_social_multimedia.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.customViews.VideoPlayerViewDynamicSize;
import com.renrirel.knownuggetssdk.views.carouselView.HorizontalImageView;

/**
 * Holds the views of the kn_view_social_multimedia layout. The YouTube stub is reached as
 * videoStub by the multimedia view and as stub by CarouselVideoBinding; both name one proxy.
 */
public abstract class CarouselBaseBinding extends ViewDataBinding {
  public final HorizontalImageView carouselView;

  public final ImageView playIcon;

  public final SimpleDraweeView thumbnailView;

  public final VideoPlayerViewDynamicSize videoPlayer;

  public final ViewStubProxy videoStub;

  /**
   * This is the same ViewStubProxy as videoStub, so inflating the stub through either name leaves
   * both reporting it inflated and pointing at the same view.
   */
  public final ViewStubProxy stub;

  protected CarouselBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      HorizontalImageView carouselView, ImageView playIcon, SimpleDraweeView thumbnailView,
      VideoPlayerViewDynamicSize videoPlayer, ViewStubProxy videoStub) {
    super(_bindingComponent, _root, _localFieldCount);
    this.carouselView = carouselView;
    this.playIcon = playIcon;
    this.thumbnailView = thumbnailView;
    this.videoPlayer = videoPlayer;
    this.videoStub = videoStub;
    // Both fields take the constructor's single stub argument, which is why subclasses pass only
    // one proxy.
    this.stub = videoStub;
  }

  /**
   * Uses the default DataBindingComponent; when attachToRoot is false, root only supplies layout
   * params.
   */
  public static CarouselBaseBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<CarouselBaseBinding>inflateInternal(inflater,
        R.layout.kn_view_social_multimedia, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}

/*
 * Declares a binding over a container view, an ImageView and a SocialFeedDetailsView, with static
 * inflate helpers that build it through the data binding library.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.views.stories.views.SocialFeedDetailsView;

public abstract class SocialFeedItemBinding extends ViewDataBinding {
  /**
   * Typed as plain View, so callers get only View methods without casting.
   */
  @NonNull
  public final View container;

  @NonNull
  public final ImageView image;

  @NonNull
  public final SocialFeedDetailsView socialFeedDetails;

  /**
   * Stores the three views as given; a subclass is responsible for finding them.
   */
  protected SocialFeedItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View container, ImageView image, SocialFeedDetailsView socialFeedDetails) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.image = image;
    this.socialFeedDetails = socialFeedDetails;
  }

  @NonNull
  public static SocialFeedItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component from DataBindingUtil, null when none was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SocialFeedItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.activity_social_details; attachToRoot is only honoured when root is non-null.
    return ViewDataBinding.<SocialFeedItemBinding>inflateInternal(inflater, R.layout.activity_social_details, root, attachToRoot, component);
  }
}

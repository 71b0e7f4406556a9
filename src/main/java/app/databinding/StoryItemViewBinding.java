/*
 * Gives typed access to the views of story_item_view: a player, a thumbnail, text views for title,
 * subtitle and duration, several containers, and the background, name and author views of a list
 * row. A concrete subclass resolves these views and passes them to the protected constructor by
 * position. The three-argument inflate forwards to the four-argument one with the default binding
 * component, which inflates the layout and returns the binding created for it.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Holds the views of story_item_view: sixteen non-null fields mixing a Fresco SimpleDraweeView and an
 * ExoPlayer PlayerView.
 */
public abstract class StoryItemViewBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final CardView card;

  @NonNull
  public final FrameLayout frame;

  @NonNull
  public final SimpleDraweeView thumbnail;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView duration;

  @NonNull
  public final PlayerView player;

  @NonNull
  public final RelativeLayout overlay;

  @NonNull
  public final ConstraintLayout content;

  // The story list row (StoriesListAdapter/StoriesListViewHolder): the ring behind the card in
  // circular mode, the padded item frame, the name under a circle, and the name/author block of
  // the large card.
  @NonNull
  public final View itemBackground;

  @NonNull
  public final RelativeLayout rlItem;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final LinearLayout detailsLayout;

  @NonNull
  public final TextView nameTextLarge;

  @NonNull
  public final TextView authorText;

  protected StoryItemViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView title, RelativeLayout container, CardView card, FrameLayout frame,
      SimpleDraweeView thumbnail, TextView subtitle, TextView duration, PlayerView player,
      RelativeLayout overlay, ConstraintLayout content, View itemBackground, RelativeLayout rlItem,
      TextView nameText, LinearLayout detailsLayout, TextView nameTextLarge, TextView authorText) {
    super(_bindingComponent, _root, _localFieldCount);
    // Assignment is purely positional: title, subtitle, duration, nameText, nameTextLarge and
    // authorText are all TextViews, and container, overlay and rlItem are all RelativeLayouts, so
    // a caller that swaps two of them still compiles but binds the wrong view.
    this.title = title;
    this.container = container;
    this.card = card;
    this.frame = frame;
    this.thumbnail = thumbnail;
    this.subtitle = subtitle;
    this.duration = duration;
    this.player = player;
    this.overlay = overlay;
    this.content = content;
    // itemBackground is typed as a plain View, so any view class the layout uses there fits this
    // parameter.
    this.itemBackground = itemBackground;
    this.rlItem = rlItem;
    this.nameText = nameText;
    this.detailsLayout = detailsLayout;
    this.nameTextLarge = nameTextLarge;
    this.authorText = authorText;
  }

  @NonNull
  public static StoryItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static StoryItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates story_item_view under root, attaching it only when attachToRoot is true, and
    // returns the binding the library creates for that layout, cast to this type.
    return ViewDataBinding.<StoryItemViewBinding>inflateInternal(inflater, com.renrirel.knownuggetssdk.ResourceIds2.story_item_view, root, attachToRoot, component);
  }
}

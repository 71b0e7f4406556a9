/*
 * Binds fragment_stories_cards by looking up each story-card view by id once in the constructor
 * and keeping it in a public final field. With no variables, observed fields or expressions, the
 * rebind hooks do nothing and these fields are the whole interface.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/fragment_stories_cards.xml (the SDK mapper's entry for that layout): the story card's image, video, touch area, interactions, timer, title and comments button.
 */
public class PlayerBinding extends ViewDataBinding {

  public final SimpleDraweeView storiesCardImage;
  public final VideoView storiesCardVideo;
  public final View storiesCardTouch;
  public final FrameLayout storiesCardInteractions;
  public final ProgressBar storiesCardTime;
  public final TextView storiesCardTitle;
  public final Button storiesCardComments;

  public PlayerBinding(DataBindingComponent component, View root) {
    super(component, root, 0);
    // Each lookup searches the tree under root; a missing id leaves its field null, and a view of
    // a class other than the field's type throws ClassCastException here, because findViewById's
    // generic result is cast on assignment.
    storiesCardImage = root.findViewById(R.id.stories_card_image);
    storiesCardVideo = root.findViewById(R.id.stories_card_video);
    storiesCardTouch = root.findViewById(R.id.stories_card_touch);
    storiesCardInteractions = root.findViewById(R.id.stories_card_interactions);
    storiesCardTime = root.findViewById(R.id.stories_card_time);
    storiesCardTitle = root.findViewById(R.id.stories_card_title);
    storiesCardComments = root.findViewById(R.id.stories_card_comments);
    // Clears the root's plain tag; setRootTag then records this binding on the root for
    // DataBindingUtil.getBinding.
    root.setTag(null);
    setRootTag(root);
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void invalidateAll() {
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }
}

/*
 * Binds the media detail layout without variables or expressions: the constructor looks up each
 * view once and passes them to MediaListBinding, and every override below is a no-op or a fixed
 * answer.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renrirel.knownuggetssdk.R;

/**
 * Binding of layout/view_media_detail_view.xml (the SDK mapper's entry for that layout): the media detail's header (avatar, title, icons), video player and media list.
 */
public class ViewMediaDetailViewBinding extends MediaListBinding {

  public ViewMediaDetailViewBinding(DataBindingComponent component, View root) {
    // Views are found once here, so later access needs no lookup; an id absent from the inflated
    // layout gives null for that view.
    super(component, root, 0, root.findViewById(R.id.left_icon), root.findViewById(R.id.right_icon), root.findViewById(R.id.badge_icon), root.findViewById(R.id.status_icon), root.findViewById(R.id.video_player), root.findViewById(R.id.recycler_view), root.findViewById(R.id.avatar_view), root.findViewById(R.id.header_layout), root.findViewById(R.id.title_text));
    root.setTag(null);
    // Clears the root's tag and then stores this binding on the root, so the binding can later be
    // fetched from the root view.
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

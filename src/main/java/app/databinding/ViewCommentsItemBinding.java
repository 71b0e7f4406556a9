/*
 * Binds a comment row: a ConstraintLayout root holding eight id-mapped views that go to
 * ProfileCardBinding, five of which are exposed again under second public names. The aliases are
 * copied from the base fields right after the super call, so both names point to the same view
 * objects. Its own inflate goes through ProfileCardBinding's and casts the result. Nothing is
 * data-bound, so the dirty flag is only set by invalidateAll and cleared by executeBindings.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;

public class ViewCommentsItemBinding extends ProfileCardBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.comment_card_view, 1);
    sViewsWithIds.put(R.id.comment_avatar_view, 2);
    sViewsWithIds.put(R.id.comment_title_view, 3);
    // comment_root_layout is slot 4, a nested ConstraintLayout distinct from the slot 0 root kept
    // in mboundView0.
    sViewsWithIds.put(R.id.comment_root_layout, 4);
    sViewsWithIds.put(R.id.comment_footer_view, 5);
    sViewsWithIds.put(R.id.comment_image_view, 6);
    sViewsWithIds.put(R.id.comment_subtitle_view, 7);
    sViewsWithIds.put(R.id.comment_detail_view, 8);
  }

  private final ConstraintLayout mboundView0;

  // The names CommentViewHolder reads, for the profile-card views they are: the commenter's
  // avatar image (imageView, the avatar view), the letter shown when there is no avatar
  // (textView, the detail view), the commenter's name (title), the comment (subtitle) and its
  // time (footer).
  public final SimpleDraweeView imageView;

  public final TextView textView;

  public final TextView commenter;

  public final TextView commentText;

  public final TextView commentTime;

  private long mDirtyFlags = 0xffffffffffffffffL;

  public ViewCommentsItemBinding(DataBindingComponent bindingComponent,
      View root) {
    // 9 is slot 0 for the root plus the eight ids above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private ViewCommentsItemBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (ConstraintLayout) bindings[4]
        , (CardView) bindings[1]
        , (ImageView) bindings[6]
        , (SimpleDraweeView) bindings[2]
        , (TextView) bindings[3]
        , (TextView) bindings[7]
        , (TextView) bindings[8]
        , (TextView) bindings[5]
        );
    // These must come after super returns, since the base fields they read are assigned inside the
    // base constructor. For example, commenter gets titleView, which came from slot 3,
    // comment_title_view.
    this.imageView = avatarView;
    this.textView = detailView;
    this.commenter = titleView;
    this.commentText = subtitleView;
    this.commentTime = footerView;
    this.mboundView0 = (ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public static ViewCommentsItemBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Naming ProfileCardBinding reaches the parent's static method; an unqualified inflate with
    // these arguments would call this method again and recurse. The cast succeeds only if
    // inflating R.layout.view_comments_item yields a ViewCommentsItemBinding, and any other
    // binding type throws ClassCastException.
    return (ViewCommentsItemBinding) ProfileCardBinding.inflate(inflater, root, attachToRoot);
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
}

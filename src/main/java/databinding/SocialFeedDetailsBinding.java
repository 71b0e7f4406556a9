/*
 * Inflates social_feed_details and resolves all its views once, in the constructor. Most views are
 * flat fields, while the header, action bar and redirect row are grouped into the nested Header,
 * Actions and RedirectSection holders. Each holder is built from the same root view, so reading a
 * field later costs no view search. notifyChange exists for callers but does nothing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.lms.views.customviews.AudioPlayProgressBorderView;
import com.renrirel.knownuggetssdk.lms.views.customviews.PdfAttachmentsView;
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedMultiMediaView;

import me.gujun.android.taggroup.TagGroup;

/**
 * View binding of layout/social_feed_details.xml. header, actions and redirectSection hold the
 * views of the three parts of the card.
 */
public final class SocialFeedDetailsBinding implements ViewBinding {
  @NonNull
  private final View rootView;
  /**
   * Like every other field, this view is found by searching from rootView, not from inside a
   * nested container.
   */
  @NonNull
  public final View contentContainer;
  @NonNull
  public final Header header;
  @NonNull
  public final Actions actions;
  @NonNull
  public final RedirectSection redirectSection;
  @NonNull
  public final SocialFeedMultiMediaView multiMediaView;
  @NonNull
  public final View attachmentsSection;
  @NonNull
  public final AudioPlayProgressBorderView audioPlayer;
  @NonNull
  public final PdfAttachmentsView pdfAttachmentsView;
  @NonNull
  public final TagGroup tagsView;
  @NonNull
  public final Button agreeButton;
  @NonNull
  public final TextView authorName;
  @NonNull
  public final TextView authorInitials;
  @NonNull
  public final TextView timeText;
  @NonNull
  public final ImageView moreButton;
  @NonNull
  public final TextView commentHint;
  @NonNull
  public final LinearLayout commentsContainer;

  private SocialFeedDetailsBinding(@NonNull View rootView) {
    this.rootView = rootView;
    this.contentContainer = rootView.findViewById(R.id.content_container);
    // The holders are built before the flat fields, but the order does not matter: each one only
    // reads rootView, which is already set.
    this.header = new Header(rootView);
    this.actions = new Actions(rootView);
    this.redirectSection = new RedirectSection(rootView);
    this.multiMediaView = rootView.findViewById(R.id.multi_media_view);
    this.attachmentsSection = rootView.findViewById(R.id.attachments_section);
    this.audioPlayer = rootView.findViewById(R.id.audio_player);
    this.pdfAttachmentsView = rootView.findViewById(R.id.pdf_attachments_view);
    this.tagsView = rootView.findViewById(R.id.tags_view);
    this.agreeButton = rootView.findViewById(R.id.agree_button);
    this.authorName = rootView.findViewById(R.id.author_name);
    this.authorInitials = rootView.findViewById(R.id.author_initials);
    this.timeText = rootView.findViewById(R.id.time_text);
    this.moreButton = rootView.findViewById(R.id.more_button);
    this.commentHint = rootView.findViewById(R.id.comment_hint);
    this.commentsContainer = rootView.findViewById(R.id.comments_container);
  }

  /** Title, description and the area that opens the detail screen. */
  public static final class Header {
    public final View openDetailLayout;
    public final TextView title;
    public final TextView tvFeedDesc;

    /**
     * Package-private, so only the enclosing binding creates one. Its lookups search the whole
     * inflated tree, so these ids must be unique in that tree.
     */
    Header(View rootView) {
      openDetailLayout = rootView.findViewById(R.id.open_detail_layout);
      // The field is named title, but the view id is feed_title.
      title = rootView.findViewById(R.id.feed_title);
      tvFeedDesc = rootView.findViewById(R.id.tv_feed_desc);
    }
  }

  /** Like, comment and bookmark bar. */
  public static final class Actions {
    public final View actionsBar;
    public final View likeLayout;
    public final ImageView likeIcon;
    public final TextView likeCount;
    public final View commentLayout;
    public final ImageView commentButton;
    public final TextView commentCount;
    public final View bookmarkLayout;
    public final ImageView bookmarkIcon;

    /**
     * Like and comment each have a touch layout, an icon and a count text. Bookmark has only a
     * layout and an icon. commentButton is the comment icon.
     */
    Actions(View rootView) {
      actionsBar = rootView.findViewById(R.id.actions_bar);
      likeLayout = rootView.findViewById(R.id.like_layout);
      likeIcon = rootView.findViewById(R.id.like_icon);
      likeCount = rootView.findViewById(R.id.like_count);
      commentLayout = rootView.findViewById(R.id.comment_layout);
      commentButton = rootView.findViewById(R.id.comment_button);
      commentCount = rootView.findViewById(R.id.comment_count);
      bookmarkLayout = rootView.findViewById(R.id.bookmark_layout);
      bookmarkIcon = rootView.findViewById(R.id.bookmark_icon);
    }
  }

  /** The row that launches the nugget named in the notes, or the poll. */
  public static final class RedirectSection {
    public final View redirectLayout;
    public final ImageView redirectIcon;
    public final TextView redirectLabel;

    /**
     * Uses the same lookup from the whole root as the other two holders.
     */
    RedirectSection(View rootView) {
      redirectLayout = rootView.findViewById(R.id.redirect_layout);
      redirectIcon = rootView.findViewById(R.id.redirect_icon);
      redirectLabel = rootView.findViewById(R.id.redirect_label);
    }
  }

  /** This binding has no variables, so there is nothing to rebind. */
  public void notifyChange() {
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SocialFeedDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, then added to the parent only when attachToParent is true, which requires
    // a non-null parent. A given parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.social_feed_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new SocialFeedDetailsBinding(root);
  }
}

/*
 * Abstract holder for a social feed post layout, exposing its views as public final fields set
 * once by a subclass constructor. Besides plain views and custom views for audio, PDF attachments,
 * multi-media and tags, three fields are typed as bindings rather than views, so their inner views
 * are reached through those objects. Static inflate methods build a binding for
 * R.layout.social_feed_post, and the three-argument form supplies DataBindingUtil's default
 * component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.lms.views.customviews.AudioPlayProgressBorderView;
import com.renrirel.knownuggetssdk.lms.views.customviews.PdfAttachmentsView;
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedMultiMediaView;

import me.gujun.android.taggroup.TagGroup;

public abstract class SocialFeedPostBinding extends ViewDataBinding {
  public final AudioPlayProgressBorderView audioBorderView;

  public final Button button;

  public final ConstraintLayout headerLayout;

  public final ConstraintLayout bodyLayout;

  public final ConstraintLayout footerLayout;

  public final CardView cardView;

  public final FeedCardBaseBinding mediaBinding;

  public final ConstraintTextBinding attachmentBinding;

  public final CardItemBinding commentBinding;

  public final ConstraintLayout actionsLayout;

  public final LinearLayout tagsLayout;

  public final SocialFeedMultiMediaView socialMediaView;

  public final PdfAttachmentsView pdfView;

  public final TagGroup tagGroup;

  public final TextView titleView;

  public final TextView authorView;

  public final TextView dateView;

  public final TextView bodyText;

  public final TextView countText;

  /**
   * After the three base arguments, the constructor takes all nineteen fields in declaration
   * order, so a subclass's argument list must match field by field. Several TextViews and
   * ConstraintLayouts are adjacent, and swapping two of the same type still compiles.
   */
  protected SocialFeedPostBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AudioPlayProgressBorderView audioBorderView, Button button,
      ConstraintLayout headerLayout, ConstraintLayout bodyLayout, ConstraintLayout footerLayout,
      CardView cardView, FeedCardBaseBinding mediaBinding,
      ConstraintTextBinding attachmentBinding, CardItemBinding commentBinding,
      ConstraintLayout actionsLayout, LinearLayout tagsLayout, SocialFeedMultiMediaView socialMediaView,
      PdfAttachmentsView pdfView, TagGroup tagGroup, TextView titleView, TextView authorView,
      TextView dateView, TextView bodyText, TextView countText) {
    // Java runs this before the assignments below, so any overridable method the base constructor
    // calls would still see these fields as null.
    super(_bindingComponent, _root, _localFieldCount);
    this.audioBorderView = audioBorderView;
    this.button = button;
    this.headerLayout = headerLayout;
    this.bodyLayout = bodyLayout;
    this.footerLayout = footerLayout;
    this.cardView = cardView;
    this.mediaBinding = mediaBinding;
    this.attachmentBinding = attachmentBinding;
    this.commentBinding = commentBinding;
    this.actionsLayout = actionsLayout;
    this.tagsLayout = tagsLayout;
    this.socialMediaView = socialMediaView;
    this.pdfView = pdfView;
    this.tagGroup = tagGroup;
    this.titleView = titleView;
    this.authorView = authorView;
    this.dateView = dateView;
    this.bodyText = bodyText;
    this.countText = countText;
  }

  public static SocialFeedPostBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static SocialFeedPostBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // attachToRoot follows LayoutInflater: true adds the inflated post to root, while false uses
    // root only for layout parameters.
    return ViewDataBinding.<SocialFeedPostBinding>inflateInternal(inflater, R.layout.social_feed_post, root, attachToRoot, component);
  }
}

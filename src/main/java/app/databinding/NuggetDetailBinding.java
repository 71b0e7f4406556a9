/*
 * Abstract base for the nugget detail screen. It holds final references to the views of that
 * layout plus the binding of its included attributes sub-layout. A concrete subclass such as
 * FragmentTextAnnouncementBinding maps the inflated tree and passes the views in through the
 * protected constructor, which only stores them; callers then reach the views through the public
 * fields. The inflate overloads create the layout with no parent, so the caller must attach the
 * returned root itself.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.utils.GifImageView;
import com.renrirel.knownuggetssdk.views.carouselView.ImageCarousel;

import me.gujun.android.taggroup.TagGroup;

public abstract class NuggetDetailBinding extends ViewDataBinding {
    public final Button actionButton;

    public final LinearLayout actionLayout;

    /**
     * A nested binding rather than a view. The text announcement subclass registers it as a
     * contained binding and forwards invalidation, the lifecycle owner and bind passes to it.
     */
    public final IconCardBaseBinding attributes;

    public final ImageCarousel backdrop;

    public final RelativeLayout body;

    public final TagGroup categoryTags;

    public final TextView date;

    public final TextView description;

    public final LinearLayout details;

    /**
     * Held as a plain View, so any view type in the layout can fill this slot.
     */
    public final View divider;

    public final LinearLayout downloadAttachments;

    public final TagGroup extraTags;

    public final GifImageView gifImage;

    public final ImageView iconImage;

    public final SimpleDraweeView image;

    /**
     * Root of the layout. The text announcement subclass clears its tag after mapping.
     */
    public final RelativeLayout nuggetContainer;

    public final ImageView nuggetLogo;

    public final LinearLayout optionsLayout;

    public final RelativeLayout photo;

    public final RelativeLayout postLayout;

    public final RelativeLayout section;

    public final SeekBar seekBar;

    public final TextView shared_to;

    public final TagGroup subtitleTags;

    public final RelativeLayout summary;

    public final TextView title;

    public final TagGroup titleTags;

    public final Toolbar toolbar;

    public final TextView type;

    public final ImageView typeImage;

    public final TextView uniqueId;

    public final PlayerView videoPlayer;

    public final ProgressBar videoPlayerProgress;

    /**
     * _localFieldCount is the number of observable slots the subclass will use. The remaining
     * arguments are stored exactly as given, so a null passed here stays null in the public field.
     */
    protected NuggetDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                  RelativeLayout nuggetContainer, Button actionButton, ImageCarousel backdrop,
                                  GifImageView gifImage, ImageView typeImage, ImageView nuggetLogo, SimpleDraweeView image,
                                  ImageView iconImage, LinearLayout details, LinearLayout actionLayout,
                                  LinearLayout optionsLayout, LinearLayout downloadAttachments, View divider,
                                  IconCardBaseBinding attributes, SeekBar seekBar, PlayerView videoPlayer,
                                  ProgressBar videoPlayerProgress, RelativeLayout body, RelativeLayout photo,
                                  RelativeLayout postLayout, RelativeLayout section, RelativeLayout summary,
                                  TagGroup titleTags, TagGroup categoryTags, TagGroup subtitleTags, TagGroup extraTags,
                                  Toolbar toolbar, TextView title, TextView description, TextView uniqueId,
                                  TextView shared_to, TextView date, TextView type) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nuggetContainer = nuggetContainer;
        this.actionButton = actionButton;
        this.backdrop = backdrop;
        this.gifImage = gifImage;
        this.typeImage = typeImage;
        this.nuggetLogo = nuggetLogo;
        this.image = image;
        this.iconImage = iconImage;
        this.details = details;
        this.actionLayout = actionLayout;
        this.optionsLayout = optionsLayout;
        this.downloadAttachments = downloadAttachments;
        this.divider = divider;
        this.attributes = attributes;
        this.seekBar = seekBar;
        this.videoPlayer = videoPlayer;
        this.videoPlayerProgress = videoPlayerProgress;
        this.body = body;
        this.photo = photo;
        this.postLayout = postLayout;
        this.section = section;
        this.summary = summary;
        this.titleTags = titleTags;
        this.categoryTags = categoryTags;
        this.subtitleTags = subtitleTags;
        this.extraTags = extraTags;
        this.toolbar = toolbar;
        this.title = title;
        this.description = description;
        this.uniqueId = uniqueId;
        this.shared_to = shared_to;
        this.date = date;
        this.type = type;
    }

    public static NuggetDetailBinding inflate(LayoutInflater inflater) {
        // Delegates with the app-wide default DataBindingComponent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static NuggetDetailBinding inflate(LayoutInflater inflater,
                                              Object component) {
        // Root null and attachToRoot false: the view is inflated without a parent, so layout
        // params from the XML root are not resolved against a container and the result is not
        // added anywhere.
        return ViewDataBinding.<NuggetDetailBinding>inflateInternal(inflater, ResourceIds2.nugget_detail, null, false, component);
    }
}

/*
 * Declares the view holder for the video_progress layout: a root ConstraintLayout, a DottedPoints
 * custom view, an icon, an ExoPlayer PlayerView, a ProgressBar, a RelativeLayout and a
 * SimpleDraweeView image, each kept in a final field. Construction goes through the static
 * factories: inflate supplies the default binding component, and inflateWithComponent has the data
 * binding runtime inflate the layout and build the concrete subclass.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renrirel.knownuggetssdk.lms.views.customviews.DottedPoints;
import com.renrirel.knownuggetssdk.LayoutIds;

public abstract class VideoProgressBinding extends ViewDataBinding {

    public final ConstraintLayout rootLayout;
    public final DottedPoints dottedPoints;
    public final ImageView icon;
    public final PlayerView playerView;
    public final ProgressBar progressBar;
    public final RelativeLayout progressContainer;
    public final SimpleDraweeView image;

    /**
     * Each view is stored exactly as the subclass passes it; localFieldCount goes to the base
     * class for observed-field tracking.
     */
    protected VideoProgressBinding(Object bindingComponent, View root, int localFieldCount,
                                   ConstraintLayout rootLayout,
                                   DottedPoints dottedPoints,
                                   ImageView icon,
                                   PlayerView playerView,
                                   ProgressBar progressBar,
                                   RelativeLayout progressContainer,
                                   SimpleDraweeView image) {
        super(bindingComponent, root, localFieldCount);
        this.rootLayout = rootLayout;
        this.dottedPoints = dottedPoints;
        this.icon = icon;
        this.playerView = playerView;
        this.progressBar = progressBar;
        this.progressContainer = progressContainer;
        this.image = image;
    }

    /**
     * DataBindingUtil.getDefaultComponent may return null when no default was set.
     */
    public static VideoProgressBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflateWithComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    public static VideoProgressBinding inflateWithComponent(LayoutInflater inflater, ViewGroup parent,
                                                            boolean attachToParent, Object bindingComponent) {
        // The cast holds only if video_progress is bound to a subclass of this type;
        // attachToParent true adds the inflated root to parent.
        return (VideoProgressBinding) ViewDataBinding.inflateInternal(
                inflater,
                LayoutIds.video_progress,
                parent,
                attachToParent,
                bindingComponent
        );
    }
}

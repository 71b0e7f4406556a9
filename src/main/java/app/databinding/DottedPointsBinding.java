/*
 * Declares the view holder for the dotted_points layout, which pairs a DottedPoints custom view
 * with an image, an icon, a ConstraintLayout container and title and subtitle text views. The
 * constructor stores each view in a final field once; the static factories are the way in, with
 * inflate picking the default binding component and inflateWithComponent asking the data binding
 * runtime to inflate the layout and build the concrete subclass.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.lms.views.customviews.DottedPoints;
import com.renrirel.knownuggetssdk.LayoutIds;

public abstract class DottedPointsBinding extends ViewDataBinding {

    public final DottedPoints dottedPoints;
    public final SimpleDraweeView image;
    public final ImageView icon;
    public final ConstraintLayout container;
    public final TextView titleView;
    public final TextView subtitleView;

    /**
     * Views are stored without null checks; whatever the subclass passes, including null, is
     * exposed as is.
     */
    protected DottedPointsBinding(Object bindingComponent, View root, int localFieldCount,
                                  DottedPoints dottedPoints,
                                  SimpleDraweeView image,
                                  ImageView icon,
                                  ConstraintLayout container,
                                  TextView titleView,
                                  TextView subtitleView) {
        super(bindingComponent, root, localFieldCount);
        this.dottedPoints = dottedPoints;
        this.image = image;
        this.icon = icon;
        this.container = container;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    public static DottedPointsBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent,
                                              boolean attachToParent) {
        return inflateWithComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    public static DottedPointsBinding inflateWithComponent(LayoutInflater inflater,
                                                           ViewGroup parent,
                                                           boolean attachToParent,
                                                           Object component) {
        // component may be null; the result is cast to this type and the cast fails if
        // dotted_points is bound to another binding class.
        return (DottedPointsBinding) ViewDataBinding.inflateInternal(
                inflater,
                LayoutIds.dotted_points,
                parent,
                attachToParent,
                component
        );
    }
}

/*
 * Abstract holder for a rating dialog layout: buttons, title, subtitle and message texts, a rating
 * slider, a scroll view and a close icon. All of them are stored once by the protected constructor
 * and exposed as public final fields. The inflate overloads inflate the rating dialog resource and
 * return the concrete binding the library creates for it.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.customViews.RatingSliderView;

public abstract class RatingDialogBinding extends ViewDataBinding {
    public final Button cancelButton;

    public final LinearLayout buttonsLayout;

    public final ImageView closeIcon;

    public final TextView messageText;

    public final RatingSliderView ratingSlider;

    public final ScrollView scrollView;

    public final Button submitButton;

    public final TextView subtitleText;

    public final TextView titleText;

    /**
     * Subclasses map the inflated tree and pass each view in here. SurveyNpsBinding is one such
     * subclass and declares zero observable fields.
     */
    protected RatingDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                  Button cancelButton, Button submitButton, LinearLayout buttonsLayout,
                                  TextView titleText, TextView subtitleText, TextView messageText, RatingSliderView ratingSlider,
                                  ScrollView scrollView, ImageView closeIcon) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cancelButton = cancelButton;
        this.submitButton = submitButton;
        this.buttonsLayout = buttonsLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.messageText = messageText;
        this.ratingSlider = ratingSlider;
        this.scrollView = scrollView;
        this.closeIcon = closeIcon;
    }

    public static RatingDialogBinding inflate(LayoutInflater inflater, ViewGroup root,
                                              boolean attachToRoot) {
        // Delegates with the default DataBindingComponent. With attachToRoot true the view is
        // added to root; otherwise root only supplies layout params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static RatingDialogBinding inflate(LayoutInflater inflater, ViewGroup root,
                                              boolean attachToRoot, Object component) {
        return ViewDataBinding.<RatingDialogBinding>inflateInternal(inflater, ResourceIds2.rating_dialog, root,
                attachToRoot, component);
    }
}

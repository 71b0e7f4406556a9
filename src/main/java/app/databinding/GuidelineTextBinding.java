/*
 * Declares the view holder for the guideline_text layout: a ConstraintLayout Guideline, title and
 * subtitle text views and an icon, each set once in the constructor. inflate uses the default
 * binding component and defers to inflateWithComponent, where the data binding runtime inflates
 * the layout and returns the concrete binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.LayoutIds;

public abstract class GuidelineTextBinding extends ViewDataBinding {

    public final Guideline guideline;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView icon;

    /**
     * localFieldCount goes straight to the base class, which sizes its observed-field tracking
     * from it.
     */
    protected GuidelineTextBinding(Object bindingComponent, View root, int localFieldCount,
                                   Guideline guideline,
                                   TextView titleView,
                                   TextView subtitleView,
                                   ImageView icon) {
        super(bindingComponent, root, localFieldCount);
        this.guideline = guideline;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.icon = icon;
    }

    public static GuidelineTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflateWithComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    public static GuidelineTextBinding inflateWithComponent(LayoutInflater inflater, ViewGroup parent,
                                                            boolean attachToParent, Object bindingComponent) {
        // The cast relies on guideline_text being bound to a subclass of this type; attachToParent
        // true also adds the inflated root to parent.
        return (GuidelineTextBinding) ViewDataBinding.inflateInternal(
                inflater,
                LayoutIds.guideline_text,
                parent,
                attachToParent,
                bindingComponent
        );
    }
}

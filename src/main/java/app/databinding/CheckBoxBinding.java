/*
 * Declares the view holder for the check_box_item layout: a CheckBox, the root ConstraintLayout,
 * an inner LinearLayout and a title TextView, stored as final fields by the constructor. inflate
 * adds the default binding component and delegates to inflateWithComponent, where the data binding
 * runtime inflates the layout and creates the concrete binding it returns.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.LayoutIds;

public abstract class CheckBoxBinding extends ViewDataBinding {

    public final CheckBox checkBox;
    public final ConstraintLayout rootLayout;
    public final LinearLayout contentLayout;
    public final TextView titleView;

    protected CheckBoxBinding(Object bindingComponent, View root, int localFieldCount,
                              CheckBox checkBox,
                              ConstraintLayout rootLayout,
                              LinearLayout contentLayout,
                              TextView titleView) {
        super(bindingComponent, root, localFieldCount);
        this.checkBox = checkBox;
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.titleView = titleView;
    }

    public static CheckBoxBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflateWithComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    public static CheckBoxBinding inflateWithComponent(LayoutInflater inflater, ViewGroup parent,
                                                       boolean attachToParent, Object bindingComponent) {
        // The cast succeeds only if check_box_item is bound to a subclass of this type; with
        // attachToParent false, parent only supplies layout params.
        return (CheckBoxBinding) ViewDataBinding.inflateInternal(
                inflater,
                LayoutIds.check_box_item,
                parent,
                attachToParent,
                bindingComponent
        );
    }
}

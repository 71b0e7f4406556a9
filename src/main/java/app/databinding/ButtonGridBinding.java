/*
 * Declares the view holder for the button_grid layout: two buttons, a GridLayout, a LinearLayout
 * button container, a title and a ScrollView, kept as final fields set once in the constructor.
 * Both factories end in the data binding runtime's inflateInternal, which inflates the layout and
 * returns the matching concrete binding; inflate only supplies the default component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.LayoutIds;

public abstract class ButtonGridBinding extends ViewDataBinding {

    public final Button firstButton;

    public final Button secondButton;

    public final GridLayout gridLayout;

    public final LinearLayout buttonContainer;

    public final TextView titleView;

    public final ScrollView scrollView;

    /**
     * localFieldCount is the number of observable fields the base class sets up listeners for; the
     * views arrive in parameter order and are stored unchanged.
     */
    protected ButtonGridBinding(Object bindingComponent,
                                View root,
                                int localFieldCount,
                                Button firstButton,
                                Button secondButton,
                                GridLayout gridLayout,
                                LinearLayout buttonContainer,
                                TextView titleView,
                                ScrollView scrollView) {
        super(bindingComponent, root, localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.gridLayout = gridLayout;
        this.buttonContainer = buttonContainer;
        this.titleView = titleView;
        this.scrollView = scrollView;
    }

    public static ButtonGridBinding inflate(LayoutInflater inflater,
                                            ViewGroup root,
                                            boolean attachToRoot) {
        return inflateWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ButtonGridBinding inflateWithComponent(LayoutInflater inflater,
                                                         ViewGroup root,
                                                         boolean attachToRoot,
                                                         Object bindingComponent) {
        // The cast throws ClassCastException if button_grid is bound to a class outside this
        // hierarchy; root, when given, supplies the layout params, and attachToRoot true also adds
        // the view to it.
        return (ButtonGridBinding) ViewDataBinding.inflateInternal(
                inflater,
                LayoutIds.button_grid,
                root,
                attachToRoot,
                bindingComponent
        );
    }
}

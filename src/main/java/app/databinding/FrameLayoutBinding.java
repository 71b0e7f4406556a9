/*
 * Exposes a layout's FrameLayout as a public field over the data binding base class. It has no
 * inflate helpers, so instances are created through a concrete subclass or the data binding
 * runtime.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

public abstract class FrameLayoutBinding extends ViewDataBinding {


    protected FrameLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount

            , FrameLayout frameLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);

        this.frameLayout = frameLayout;
    }
    public final android.widget.FrameLayout frameLayout;

}

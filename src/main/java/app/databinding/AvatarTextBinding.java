/*
 * Declares the typed view holder for the avatar_text layout: an avatar image, its ConstraintLayout
 * container and a title TextView, each fixed once by the constructor. Callers go through inflate,
 * which fills in the default binding component and hands off to inflateWithComponent, where the
 * data binding runtime inflates the layout and builds the concrete binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.LayoutIds;

public abstract class AvatarTextBinding extends ViewDataBinding {

    public final SimpleDraweeView avatar;
    public final ConstraintLayout container;
    public final TextView title;

    protected AvatarTextBinding(Object bindingComponent, View root, int localFieldCount,
                                SimpleDraweeView avatar,
                                ConstraintLayout container,
                                TextView title) {
        super(bindingComponent, root, localFieldCount);
        this.avatar = avatar;
        this.container = container;
        this.title = title;
    }

    /**
     * Uses the component last registered as the default with DataBindingUtil, which may be null.
     */
    public static AvatarTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflateWithComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    public static AvatarTextBinding inflateWithComponent(LayoutInflater inflater,
                                                         ViewGroup parent,
                                                         boolean attachToParent,
                                                         Object bindingComponent) {
        // The cast holds only while avatar_text is bound to a subclass of this type; with
        // attachToParent true the inflated root is also added to parent.
        return (AvatarTextBinding) ViewDataBinding.inflateInternal(
                inflater,
                LayoutIds.avatar_text,
                parent,
                attachToParent,
                bindingComponent
        );
    }
}

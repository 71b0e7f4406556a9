/*
 * Concrete avatar binding that finds its three views once and then runs a rebind cycle with no
 * expressions to evaluate. The constructor maps the view tree into an array, passes the slots to
 * the parent, tags the root and marks everything dirty so a first executeBindings pass is
 * scheduled; that pass only clears the flag.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.ResourceIds;

public class AvatarTextBindingImpl extends AvatarTextBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Maps each view id to its slot in the array that mapBindings fills, sized 3 below; slot 0 is
     * not mapped and is read as the container.
     */
    private static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();
    /**
     * Starts at -1, all bits set, so the binding counts as pending before any rebind; 0 means
     * nothing is pending.
     */
    private long dirtyFlags = -1L;

    static {
        viewIdMap.put(ResourceIds.avatar_image, 1);
        viewIdMap.put(ResourceIds.avatar_title, 2);
    }

    public AvatarTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includedLayouts, viewIdMap));
    }

    private AvatarTextBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (com.facebook.drawee.view.SimpleDraweeView) bindings[1],
                (androidx.constraintlayout.widget.ConstraintLayout) bindings[0],
                (android.widget.TextView) bindings[2]);

        this.container.setTag(null);
        setRootTag(root);

        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags == 0L) return false;
        }
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }
}

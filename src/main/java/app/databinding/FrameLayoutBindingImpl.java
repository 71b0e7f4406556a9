/*
 * Concrete binding for a layout that is just a FrameLayout. With no ids to look up, mapBindings
 * fills a one-slot array with the root, which becomes the base class field. Construction tags the
 * root and invalidates, and because nothing is bound, executeBindings only clears the dirty flag.
 */
package app.databinding;

import androidx.databinding.ViewDataBinding;

public class FrameLayoutBindingImpl extends FrameLayoutBinding {


    private static final ViewDataBinding.IncludedLayouts includes = null;


    /**
     * Null because no child view needs a field; only the root at slot 0 is mapped.
     */
    private static final android.util.SparseIntArray viewIds = null;

    // long field to indicate which bindings are dirty
    private long dirtyFlags = -1L;

    public FrameLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                  android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1,
                includes, viewIds));
    }

    private FrameLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                   android.view.View root, Object [] bindings) {
        super(bindingComponent, root, 0
        , (android.widget.FrameLayout) bindings[0]
        );
        // frameLayout is the root here, so its tag is reset before setRootTag stores this binding
        // on it.
        this.frameLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        boolean variableSet = true;

        return variableSet;
    }



    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int i) {
        return false;
    }



    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 1;
        }
        requestRebind();
    }



}

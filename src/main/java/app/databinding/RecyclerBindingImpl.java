/*
 * Concrete binding for a ConstraintLayout root holding one RecyclerView. mapBindings fills a
 * two-slot array: slot 1 becomes the public recyclerView field, and slot 0 is kept privately as
 * the root. With no expressions to bind, the dirty flag only tells the runtime whether a scheduled
 * rebind is still outstanding.
 */
package app.databinding;

import androidx.databinding.ViewDataBinding;

public class RecyclerBindingImpl extends RecyclerBinding {


    private static final ViewDataBinding.IncludedLayouts includes = null;


    // view ids mapped to their index in the bindings array
    private static final android.util.SparseIntArray viewIds = new android.util.SparseIntArray();
    static {

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.recyclerView, 1);
    }

    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    // long field to indicate which bindings are dirty
    private long dirtyFlags = -1L;

    public RecyclerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                               android.view.View root) {
        // Two slots: the root at 0 and the RecyclerView registered at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2,
                includes, viewIds));
    }

    private RecyclerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                android.view.View root, Object [] bindings) {
        super(bindingComponent, root, 0
        , (androidx.recyclerview.widget.RecyclerView) bindings[1]
        );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);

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
        // Guarded by the same monitor as invalidateAll and executeBindings, because invalidation
        // may come from a thread other than the one running bindings.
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
            // Any nonzero value marks the binding as pending, and 1 is the only bit this binding
            // uses.
            dirtyFlags = 1;
        }
        requestRebind();
    }



}

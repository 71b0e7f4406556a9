/*
 * Concrete binding for a layout whose ConstraintLayout root holds a RecyclerView and a TextView;
 * it binds no expressions and only tracks whether a rebind is pending. mapBindings locates the
 * views through the id-to-slot table, they are cast into the base class fields, and the root is
 * kept privately. Construction ends by invalidating, which schedules one executeBindings that only
 * clears the flag.
 */
package app.databinding;

import androidx.databinding.ViewDataBinding;

public class ConstraintRecyclerBindingImpl extends ConstraintRecyclerBinding {


    private static final ViewDataBinding.IncludedLayouts includes = null;


    // view ids mapped to their index in the bindings array
    private static final android.util.SparseIntArray viewIds = new android.util.SparseIntArray();
    static {

        // Slots 1 and 2 must match the casts in the private constructor; slot 0 is the root, which
        // makes three slots in total.
        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.constraintRecyclerView, 1);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.constraintRecyclerText, 2);
    }

    /**
     * Root of the inflated tree, taken from slot 0; the base class does not expose it.
     */
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    // long field to indicate which bindings are dirty
    private long dirtyFlags = -1L;

    public ConstraintRecyclerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                         android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3,
                includes, viewIds));
    }

    private ConstraintRecyclerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                          android.view.View root, Object [] bindings) {
        super(bindingComponent, root, 0
        , (androidx.recyclerview.widget.RecyclerView) bindings[1]
                , (android.widget.TextView) bindings[2]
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
            // There is nothing to bind, so running bindings only marks the state clean, and
            // hasPendingBindings returns false until the next invalidateAll.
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

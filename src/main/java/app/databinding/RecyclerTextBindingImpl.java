/*
 * Concrete binding for a ConstraintLayout root with a label, a list and a validation view.
 * mapBindings fills a four-slot array from the id table, the private constructor casts the slots
 * into the base class fields, and the root stays private. Construction ends with invalidateAll,
 * and the later executeBindings only clears the dirty flag because nothing is bound.
 */
package app.databinding;

import androidx.databinding.ViewDataBinding;

public class RecyclerTextBindingImpl extends RecyclerTextBinding {


    private static final ViewDataBinding.IncludedLayouts includes = null;


    // view ids mapped to their index in the bindings array
    private static final android.util.SparseIntArray viewIds = new android.util.SparseIntArray();
    static {

        // The label is slot 1, but the list, registered at 2, is the first constructor argument;
        // the casts follow slot numbers, not this order.
        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.recyclerTextLabel, 1);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.recyclerTextList, 2);
        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.recyclerTextValidation, 3);
    }

    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    // long field to indicate which bindings are dirty
    private long dirtyFlags = -1L;

    public RecyclerTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                   android.view.View root) {
        // Four slots: the root at 0 plus the ids at 1, 2 and 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4,
                includes, viewIds));
    }

    private RecyclerTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                    android.view.View root, Object [] bindings) {
        super(bindingComponent, root, 0
        , (androidx.recyclerview.widget.RecyclerView) bindings[2]
                , (android.widget.TextView) bindings[1]
                , (android.view.View) bindings[3]
        );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        // This layout declares no variables, so the value is not stored anywhere.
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

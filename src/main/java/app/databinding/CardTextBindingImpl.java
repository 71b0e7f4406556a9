/*
 * Concrete binding for the card layout: it resolves the card and text views from the inflated tree
 * and tracks a dirty flag, but binds no expressions. The public constructor maps views into a
 * two-slot array, and the private one casts the slots to the typed fields. It then tags the root
 * and marks everything dirty so a rebind is scheduled; the later executeBindings only clears the
 * flag.
 */
package app.databinding;

import androidx.databinding.ViewDataBinding;

public class CardTextBindingImpl extends CardTextBinding {


    private static final ViewDataBinding.IncludedLayouts includes = null;


    // view ids mapped to their index in the bindings array
    private static final android.util.SparseIntArray viewIds = new android.util.SparseIntArray();
    static {

        // Slot 0 is reserved for the root view, which here is the card itself, so the text view
        // takes slot 1.
        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.cardTextView, 1);
    }

    // long field to indicate which bindings are dirty
    private long dirtyFlags = -1L;

    public CardTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                               android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2,
                includes, viewIds));
    }

    private CardTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                android.view.View root, Object [] bindings) {
        super(bindingComponent, root, 0
        , (androidx.cardview.widget.CardView) bindings[0]
                , (android.widget.TextView) bindings[1]
        );
        // bindings[0] is the root, so this resets the root's tag before setRootTag attaches this
        // binding to it.
        this.cardView.setTag(null);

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

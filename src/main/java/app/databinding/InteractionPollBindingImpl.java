/*
 * Finds its views through mapBindings, which walks the inflated tree and puts each view whose id
 * appears in viewIds into that slot of a three-slot array. The private constructor then casts
 * slots 1 and 2 into the base fields. dirtyFlags is the only state and nothing is bound, so it
 * just records whether a pass is pending.
 */
package app.databinding;

import androidx.databinding.ViewDataBinding;

/**
 * The interaction_poll binding (a poll over a story card, PollsView): the question and the options
 * list, no variables.
 */
public class InteractionPollBindingImpl extends InteractionPollBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final android.util.SparseIntArray viewIds = new android.util.SparseIntArray();
    static {
        // Index 0 is the root LinearLayout.
        viewIds.put(com.renrirel.knownuggetssdk.R.id.questionText, 1);
        viewIds.put(com.renrirel.knownuggetssdk.R.id.optionsRecycler, 2);
    }

    /**
     * Starting at -1 keeps hasPendingBindings true until the first executeBindings zeroes it.
     */
    private long dirtyFlags = -1L;

    public InteractionPollBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                      android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewIds));
    }

    private InteractionPollBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                       android.view.View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (android.widget.TextView) bindings[1],
                (androidx.recyclerview.widget.RecyclerView) bindings[2]);
        setRootTag(root);
        // Sets dirtyFlags to 1 and requests a rebind, whose executeBindings clears it back to 0.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int i) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The lock keeps reads and writes of dirtyFlags consistent between threads that invalidate
        // the binding or check for pending work.
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        requestRebind();
    }
}

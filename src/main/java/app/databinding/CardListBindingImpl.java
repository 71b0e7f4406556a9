/*
 * Concrete binding for a card holding a title and a RecyclerView, with no expressions to evaluate.
 * The constructor fills a three-slot array from the view tree, passes the CardView, list and title
 * to the parent in that order, tags the root and schedules a first rebind, which just clears
 * dirtyFlags.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.ResourceIds;

public class CardListBindingImpl extends CardListBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();
    private long dirtyFlags = -1L;

    static {
        viewIdMap.put(ResourceIds.card_list_title, 1);
        viewIdMap.put(ResourceIds.card_list_recycler, 2);
    }

    public CardListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includedLayouts, viewIdMap));
    }

    private CardListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is not in viewIdMap and is read as the CardView, while slots 2 and 1 come from
        // the recycler and title ids.
        super(bindingComponent, root, 0,
                (androidx.cardview.widget.CardView) bindings[0],
                (androidx.recyclerview.widget.RecyclerView) bindings[2],
                (android.widget.TextView) bindings[1]);

        cardView.setTag(null);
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
        // Reads dirtyFlags under the same lock that executeBindings and invalidateAll write it
        // with.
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

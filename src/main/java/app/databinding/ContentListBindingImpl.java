/*
 * Concrete binding for a content list layout with a title, a RecyclerView and a plain View under a
 * root ConstraintLayout, none of them driven by expressions. The constructor maps the views into a
 * four-slot array, gives slots 3, 2 and 1 to the parent, keeps slot 0 as the root layout, tags it
 * and schedules a rebind; executeBindings only resets dirtyFlags to 0.
 */
package app.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.ResourceIds;

public class ContentListBindingImpl extends ContentListBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();
    private long dirtyFlags = -1L;
    /**
     * Slot 0, the one index viewIdMap never assigns, held here rather than passed to the parent.
     */
    private final ConstraintLayout rootLayout;

    static {
        viewIdMap.put(ResourceIds.content_list_title, 1);
        viewIdMap.put(ResourceIds.content_list_recycler, 2);
        viewIdMap.put(ResourceIds.content_list_view, 3);
    }

    public ContentListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 4 is the array size, one more than the highest mapped slot, 3.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includedLayouts, viewIdMap));
    }

    private ContentListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (android.view.View) bindings[3],
                (androidx.recyclerview.widget.RecyclerView) bindings[2],
                (android.widget.TextView) bindings[1]);

        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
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
        // With localFieldCount 0 there are no observed fields, so no change is ever reported as
        // needing a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }
}

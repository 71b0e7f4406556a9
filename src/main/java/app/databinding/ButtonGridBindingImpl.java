/*
 * Concrete button grid binding that locates its six named views and the root ConstraintLayout once
 * and has no expressions to rebind. mapBindings fills a seven-slot array using viewIdMap, the
 * private constructor hands slots 1 to 6 to the parent and keeps slot 0 itself, then invalidateAll
 * schedules a rebind whose executeBindings only resets the dirty flag, after which
 * hasPendingBindings reports false.
 */
package app.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.ResourceIds;

public class ButtonGridBindingImpl extends ButtonGridBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Slot numbers match the array indexes the private constructor reads; an id not found under
     * root leaves its slot null.
     */
    private static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();
    private long dirtyFlags = -1L;
    private final ConstraintLayout rootLayout;

    static {
        viewIdMap.put(ResourceIds.button_grid_scroll, 1);
        viewIdMap.put(ResourceIds.button_grid_title, 2);
        viewIdMap.put(ResourceIds.button_grid_layout, 3);
        viewIdMap.put(ResourceIds.button_grid_buttons, 4);
        viewIdMap.put(ResourceIds.button_grid_first, 5);
        viewIdMap.put(ResourceIds.button_grid_second, 6);
    }

    public ButtonGridBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includedLayouts, viewIdMap));
    }

    private ButtonGridBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order must match the parent constructor: slots 5 and 6 are the buttons, 3 the
        // grid, 4 the button row, 2 the title and 1 the scroll view.
        super(bindingComponent, root, 0,
                (android.widget.Button) bindings[5],
                (android.widget.Button) bindings[6],
                (android.widget.GridLayout) bindings[3],
                (android.widget.LinearLayout) bindings[4],
                (android.widget.TextView) bindings[2],
                (android.widget.ScrollView) bindings[1]);

        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // setRootTag stores this binding on root so DataBindingUtil.getBinding(root) can return it
        // later.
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

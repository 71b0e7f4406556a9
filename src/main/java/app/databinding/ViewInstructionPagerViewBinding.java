/*
 * Binds an instruction pager screen into the TabPagerBinding fields. mapBindings fills an
 * eight-slot array from the root and the seven ids below. Slots 1 to 7 are cast to the pager, tab
 * layout, image buttons and text views and passed up, and slot 0 is kept as the root layout. No
 * variables or observables are bound, so the one dirty flag only tracks a pending bind pass.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public class ViewInstructionPagerViewBinding extends TabPagerBinding {
    private static final ViewDataBinding.IncludedLayouts includedLayouts =
            null;
    private static final android.util.SparseIntArray viewIdMap =
            new android.util.SparseIntArray();

    static {
        viewIdMap.put(R.id.topBar, 1);
        viewIdMap.put(R.id.imgBtnClose, 2);
        viewIdMap.put(R.id.imgBtnBack, 3);
        viewIdMap.put(R.id.tabs, 4);
        viewIdMap.put(R.id.tvSkip, 5);
        viewIdMap.put(R.id.tvDone, 6);
        viewIdMap.put(R.id.tvNext, 7);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public ViewInstructionPagerViewBinding(DataBindingComponent bindingComponent, View root) {
        // 8 is one more than the highest id slot, 7, because slot 0 holds the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includedLayouts, viewIdMap));
    }
    private ViewInstructionPagerViewBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.ImageButton) bindings[2]
                , (android.widget.ImageButton) bindings[3]
                , (com.google.android.material.tabs.TabLayout) bindings[4]
                , (android.widget.TextView) bindings[7]
                , (android.widget.TextView) bindings[6]
                , (android.widget.TextView) bindings[5]
                , (androidx.viewpager2.widget.ViewPager2) bindings[1]
                );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // requestRebind schedules executeBindings rather than running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                // Nonzero means invalidateAll ran since the last executeBindings.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so there is no observed field whose change could be
        // reported.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

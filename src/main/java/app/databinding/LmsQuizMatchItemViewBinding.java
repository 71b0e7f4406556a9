/*
 * Binds a quiz match item layout. mapBindings fills a six-slot array; slots 1 to 5 go to the
 * ProfileBinding parent and slot 0 is kept as the root layout. With no variables or observed
 * fields, invalidateAll, hasPendingBindings and executeBindings only set, test and clear one dirty
 * flag.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public class LmsQuizMatchItemViewBinding extends ProfileBinding {
    private static final ViewDataBinding.IncludedLayouts includedLayouts =
            null;
    private static final android.util.SparseIntArray viewIdMap =
            new android.util.SparseIntArray();

    static {
        viewIdMap.put(R.id.conMatches, 1);
        viewIdMap.put(R.id.imgAvatar, 2);
        viewIdMap.put(R.id.tvTitle, 3);
        viewIdMap.put(R.id.imgErrorBack, 4);
        viewIdMap.put(R.id.imgErrorFront, 5);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public LmsQuizMatchItemViewBinding(DataBindingComponent bindingComponent, View root) {
        // Six slots: index 0 for the root, plus the five ids in viewIdMap.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, includedLayouts, viewIdMap));
    }
    private LmsQuizMatchItemViewBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
                , (com.facebook.drawee.view.SimpleDraweeView) bindings[3]
                , (android.widget.ImageView) bindings[5]
                , (android.widget.ImageView) bindings[4]
                , (android.widget.TextView) bindings[2]
                );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root was found by its layout tag, and the tag is cleared once the reference is held.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the new binding dirty and schedules the first bind pass through requestRebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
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
        // No observable fields are registered (local field count 0), so no change is ever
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

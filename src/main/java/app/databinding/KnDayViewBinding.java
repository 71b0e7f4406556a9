/*
 * Binds the day-view calendar layout with its category list. The constructor maps an eight-slot
 * array, passes slots 1 to 7 to the CalendarCategoriesBinding parent, and keeps slot 0 as the root
 * layout. Nothing is bound to variables or observables, so the dirty flag only records that a
 * rebind was requested, and executeBindings clears it.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public class KnDayViewBinding extends CalendarCategoriesBinding {
    private static final ViewDataBinding.IncludedLayouts includedLayouts =
        null;
    private static final android.util.SparseIntArray viewIdMap =
            new android.util.SparseIntArray();

    static {
        // Each id maps to the slot mapBindings fills with that view. The constructor casts slot 2
        // to the horizontal calendar view, slot 4 to the categories view, slot 6 to the swipe
        // refresh layout and slot 7 to the RecyclerView. The three text slots 1, 3 and 5 are cast
        // to TextViews.
        viewIdMap.put(R.id.defaultCategory, 1);
        viewIdMap.put(R.id.advancedCalendarView, 2);
        viewIdMap.put(R.id.selectedDate, 3);
        viewIdMap.put(R.id.categories, 4);
        viewIdMap.put(R.id.noNuggetText, 5);
        viewIdMap.put(R.id.refresh_layout, 6);
        viewIdMap.put(R.id.category_nuggets_list, 7);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public KnDayViewBinding(DataBindingComponent bindingComponent, View root) {
        // Eight slots: slot 0 for the root, plus the seven ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includedLayouts, viewIdMap));
    }
    private KnDayViewBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.renrirel.knownuggetssdk.calendarView.NewHorizontalCalendarView) bindings[2]
                , (com.renrirel.knownuggetssdk.views.categories.KNCategories) bindings[4]
                , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[6]
                , (androidx.recyclerview.widget.RecyclerView) bindings[7]
                , (android.widget.TextView) bindings[5]
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[3]
                );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The constructor's call here replaces the all-ones initial value with the single
                // bit 0x1.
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
        // Accepts any id and value without storing anything, and always reports success.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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

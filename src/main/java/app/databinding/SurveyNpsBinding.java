/*
 * Binds a survey layout into the RatingDialogBinding fields. mapBindings fills a ten-slot array;
 * slots 1 to 9 are cast and passed up, and slot 0 is kept as the root layout. No variables or
 * observables are bound, so a single dirty flag only tracks whether a bind pass is pending.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.R;

public class SurveyNpsBinding extends RatingDialogBinding {
    private static final ViewDataBinding.IncludedLayouts includedLayouts =
            null;
    private static final android.util.SparseIntArray viewIdMap =
            new android.util.SparseIntArray();

    static {
        viewIdMap.put(R.id.surveyImage, 1);
        viewIdMap.put(R.id.conSurvey, 2);
        viewIdMap.put(R.id.llRate, 3);
        viewIdMap.put(R.id.recyclerView, 4);
        viewIdMap.put(R.id.llComment, 5);
        viewIdMap.put(R.id.tvPlaceHolder, 6);
        viewIdMap.put(R.id.tvError, 7);
        viewIdMap.put(R.id.edtxtComment, 8);
        viewIdMap.put(R.id.btnContinue, 9);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public SurveyNpsBinding(DataBindingComponent bindingComponent, View root) {
        // Ten slots: slot 0 for the root and slots 1 to 9 for the ids in viewIdMap.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, includedLayouts, viewIdMap));
    }
    private SurveyNpsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.Button) bindings[8]
                , (android.widget.Button) bindings[9]
                , (android.widget.LinearLayout) bindings[7]
                , (android.widget.TextView) bindings[6]
                , (android.widget.TextView) bindings[5]
                , (android.widget.TextView) bindings[3]
                , (com.renrirel.knownuggetssdk.customViews.RatingSliderView) bindings[4]
                , (android.widget.ScrollView) bindings[1]
                , (android.widget.ImageView) bindings[2]
                );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Sets the dirty flag and schedules the first bind pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the all-ones initial value with 0x1, which is nonzero and so still
                // counts as pending.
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
        // No variable ids are known to this binding. Any id is accepted without being stored, and
        // true is returned.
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
            // There is nothing to apply to the views. Clearing the flag is what makes
            // hasPendingBindings return false afterwards.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}

/*
 * Concrete story binding extending StoryPagerBinding: a ViewPager2 with an overlay, a
 * SegmentedProgressBar, an image, guideline, divider, title, subtitle, two icon-and-text rows and
 * a loading ProgressBar under a root ConstraintLayout. The constructor has mapBindings fill a
 * 17-slot array, hands slots 1 to 16 to the parent, keeps slot 0 as the root and schedules a
 * rebind. No expressions exist, so executeBindings only clears dirtyFlags.
 */
package app.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.ResourceIds;

public class SegmentedStoryBindingImpl extends StoryPagerBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Sixteen ids map to slots 1 to 16; slot 0 is absent here and the constructor reads it as the
     * root layout.
     */
    private static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();
    private long dirtyFlags = -1L;
    private final ConstraintLayout rootLayout;

    static {
        viewIdMap.put(ResourceIds.story_pager, 1);
        viewIdMap.put(ResourceIds.story_overlay, 2);
        viewIdMap.put(ResourceIds.story_progress_segments, 3);
        viewIdMap.put(ResourceIds.story_image, 4);
        viewIdMap.put(ResourceIds.story_guideline, 5);
        viewIdMap.put(ResourceIds.story_divider, 6);
        viewIdMap.put(ResourceIds.story_title, 7);
        viewIdMap.put(ResourceIds.story_content_layout, 8);
        viewIdMap.put(ResourceIds.story_subtitle, 9);
        viewIdMap.put(ResourceIds.story_action_layout, 10);
        viewIdMap.put(ResourceIds.story_action_icon, 11);
        viewIdMap.put(ResourceIds.story_action_text, 12);
        viewIdMap.put(ResourceIds.story_option_layout, 13);
        viewIdMap.put(ResourceIds.story_option_icon, 14);
        viewIdMap.put(ResourceIds.story_option_text, 15);
        viewIdMap.put(ResourceIds.story_loading, 16);
    }

    public SegmentedStoryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 17 is the array size, covering slot 0 and the sixteen mapped slots.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, includedLayouts, viewIdMap));
    }

    private SegmentedStoryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the parent constructor, not slot order: the content layout is
        // slot 8 but comes first, the progress segments from slot 3 come second and the pager from
        // slot 1 comes last.
        super(bindingComponent, root, 0,
                (androidx.constraintlayout.widget.ConstraintLayout) bindings[8],
                (com.carlosmuvi.segmentedprogressbar.SegmentedProgressBar) bindings[3],
                (androidx.constraintlayout.widget.Guideline) bindings[5],
                (android.widget.ImageView) bindings[4],
                (android.widget.ImageView) bindings[14],
                (android.widget.ImageView) bindings[11],
                (android.widget.LinearLayout) bindings[13],
                (android.widget.LinearLayout) bindings[10],
                (android.widget.ProgressBar) bindings[16],
                (android.widget.TextView) bindings[15],
                (android.widget.TextView) bindings[12],
                (android.widget.TextView) bindings[9],
                (android.widget.TextView) bindings[7],
                (android.view.View) bindings[6],
                (android.view.View) bindings[2],
                (androidx.viewpager2.widget.ViewPager2) bindings[1]);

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
            // Any nonzero value, -1 from the initializer or 1 from invalidateAll, counts as
            // pending.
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
        // Returns false for every field change, so no observed field triggers a rebind here.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts every variable id without storing the value, so setting a variable changes no
        // view.
        return true;
    }
}

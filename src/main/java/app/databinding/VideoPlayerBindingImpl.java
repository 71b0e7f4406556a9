/*
 * Concrete binding for a video story item: a header, a card with a frame holding a thumbnail and
 * an ExoPlayer PlayerView, a footer with title, label and subtitle, and a details block with names
 * and an author, all mapped once from the view tree. mapBindings fills the array by viewIdMap, the
 * private constructor casts each slot to its view type and passes them to StoryItemViewBinding,
 * then tags the root and schedules a rebind. With no expressions, executeBindings only clears
 * dirtyFlags and hasPendingBindings then turns false.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrirel.knownuggetssdk.ResourceIds;

/**
 * Binding for the story item layout (view_story_item_view, a StoryItemViewBinding), whose root
 * ConstraintLayout is passed to the base class as content.
 */
public class VideoPlayerBindingImpl extends StoryItemViewBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Fifteen ids fill slots 1 to 15; slot 0 is not mapped and is read as the root
     * ConstraintLayout.
     */
    private static final android.util.SparseIntArray viewIdMap = new android.util.SparseIntArray();
    private long dirtyFlags = -1L;

    static {
        viewIdMap.put(ResourceIds.video_header_layout, 1);
        viewIdMap.put(ResourceIds.video_card, 2);
        viewIdMap.put(ResourceIds.video_frame, 3);
        viewIdMap.put(ResourceIds.video_thumbnail, 4);
        viewIdMap.put(ResourceIds.video_player, 5);
        viewIdMap.put(ResourceIds.video_footer_layout, 6);
        viewIdMap.put(ResourceIds.video_title, 7);
        viewIdMap.put(ResourceIds.video_label, 8);
        viewIdMap.put(ResourceIds.video_subtitle, 9);
        viewIdMap.put(ResourceIds.video_item_background, 10);
        viewIdMap.put(ResourceIds.video_item_layout, 11);
        viewIdMap.put(ResourceIds.video_name, 12);
        viewIdMap.put(ResourceIds.video_details_layout, 13);
        viewIdMap.put(ResourceIds.video_name_large, 14);
        viewIdMap.put(ResourceIds.video_author, 15);
    }

    public VideoPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count 16 is the highest slot, 15, plus one.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 16, includedLayouts, viewIdMap));
    }

    private VideoPlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Order follows the parent constructor: the label from slot 8 comes first and the root
        // layout from slot 0 is tenth; a wrong cast here throws ClassCastException when the
        // binding is built.
        super(bindingComponent, root, 0,
                (android.widget.TextView) bindings[8],
                (android.widget.RelativeLayout) bindings[1],
                (androidx.cardview.widget.CardView) bindings[2],
                (android.widget.FrameLayout) bindings[3],
                (com.facebook.drawee.view.SimpleDraweeView) bindings[4],
                (android.widget.TextView) bindings[7],
                (android.widget.TextView) bindings[9],
                (com.google.android.exoplayer2.ui.PlayerView) bindings[5],
                (android.widget.RelativeLayout) bindings[6],
                (androidx.constraintlayout.widget.ConstraintLayout) bindings[0],
                (android.view.View) bindings[10],
                (android.widget.RelativeLayout) bindings[11],
                (android.widget.TextView) bindings[12],
                (android.widget.LinearLayout) bindings[13],
                (android.widget.TextView) bindings[14],
                (android.widget.TextView) bindings[15]);

        // content (the root layout) is assigned by the base constructor, so this line must come after super.
        content.setTag(null);
        // setRootTag stores this binding on root so DataBindingUtil can look it up from the view.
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
        // Asks the base class to schedule executeBindings; the flag is set first so that pass
        // finds pending work.
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for every id and keeps no value.
        return true;
    }
}

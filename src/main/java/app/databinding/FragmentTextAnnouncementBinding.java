/*
 * Binds the nugget detail layout variant that contains one included attributes sub-layout. It maps
 * 33 slots of the inflated tree into the NuggetDetailBinding views and the nested
 * IconCardBaseBinding. The included binding is the only observed field. Invalidation, pending
 * checks, the lifecycle owner and executeBindings are all forwarded to it, and a whole-object
 * change notification from it sets a local dirty bit. No variables are bound, so a bind pass only
 * clears the flags and then runs the child's bindings.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renrirel.knownuggetssdk.BR;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.utils.GifImageView;
import com.renrirel.knownuggetssdk.views.carouselView.ImageCarousel;

import me.gujun.android.taggroup.TagGroup;

public class FragmentTextAnnouncementBinding extends NuggetDetailBinding {
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final android.util.SparseIntArray viewIdMap;

    static {
        // There are 33 slots. setIncludes records that the view in slot 1 contains the include
        // named nugget_attributes_layout, and that include's binding goes into slot 2.
        includedLayouts = new ViewDataBinding.IncludedLayouts(33);
        includedLayouts.setIncludes(1, new String[] {"nugget_attributes_layout"}, new int[] {2}, new int[] {ResourceIds2.nugget_attributes_layout});
        viewIdMap = new android.util.SparseIntArray();
        // Slots 3 to 32 are plain views found by id. Slot 0 is the root, and slots 1 and 2 are
        // reserved for the include parent and its binding.
        viewIdMap.put(R.id.avatar, 3);
        viewIdMap.put(R.id.image, 4);
        viewIdMap.put(R.id.gifImage, 5);
        viewIdMap.put(R.id.backdrop, 6);
        viewIdMap.put(R.id.videoPlayer, 7);
        viewIdMap.put(R.id.videoPlayerProgress, 8);
        viewIdMap.put(R.id.toAll, 9);
        viewIdMap.put(R.id.shared_to, 10);
        viewIdMap.put(R.id.textLayout, 11);
        viewIdMap.put(R.id.author, 12);
        viewIdMap.put(R.id.date, 13);
        viewIdMap.put(R.id.section, 14);
        viewIdMap.put(R.id.title, 15);
        viewIdMap.put(R.id.titleDividerView, 16);
        viewIdMap.put(R.id.title_tag, 17);
        viewIdMap.put(R.id.subtitle, 18);
        viewIdMap.put(R.id.uniqueId, 19);
        viewIdMap.put(R.id.description, 20);
        viewIdMap.put(R.id.summary, 21);
        viewIdMap.put(R.id.typeImg, 22);
        viewIdMap.put(R.id.type, 23);
        viewIdMap.put(R.id.calendar, 24);
        viewIdMap.put(R.id.nuggetLogo, 25);
        viewIdMap.put(R.id.content, 26);
        viewIdMap.put(R.id.divider, 27);
        viewIdMap.put(R.id.footer_title, 28);
        viewIdMap.put(R.id.details, 29);
        viewIdMap.put(R.id.actions, 30);
        viewIdMap.put(R.id.seekBar, 31);
        viewIdMap.put(R.id.downloadAttachments, 32);
    }
    // dirty flags: 0x1 = included attributes binding changed, 0x2 = full rebind requested
    private long mDirtyFlags = -1L;

    public FragmentTextAnnouncementBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 33, includedLayouts, viewIdMap));
    }

    private FragmentTextAnnouncementBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves one observable slot, id 0, which onFieldChange treats
        // as the included attributes binding.
        super(bindingComponent, root, 1
                , (RelativeLayout) bindings[0]
                , (Button) bindings[8]
                , (ImageCarousel) bindings[6]
                , (GifImageView) bindings[7]
                , (ImageView) bindings[27]
                , (ImageView) bindings[25]
                , (SimpleDraweeView) bindings[5]
                , (ImageView) bindings[10]
                , (LinearLayout) bindings[1]
                , (LinearLayout) bindings[9]
                , (LinearLayout) bindings[20]
                , (LinearLayout) bindings[14]
                , (View) bindings[21]
                , (IconCardBaseBinding) bindings[2]
                , (SeekBar) bindings[30]
                , (PlayerView) bindings[4]
                , (ProgressBar) bindings[23]
                , (RelativeLayout) bindings[26]
                , (RelativeLayout) bindings[24]
                , (RelativeLayout) bindings[22]
                , (RelativeLayout) bindings[3]
                , (RelativeLayout) bindings[28]
                , (TagGroup) bindings[17]
                , (TagGroup) bindings[15]
                , (TagGroup) bindings[18]
                , (TagGroup) bindings[16]
                , (Toolbar) bindings[32]
                , (TextView) bindings[11]
                , (TextView) bindings[29]
                , (TextView) bindings[19]
                , (TextView) bindings[12]
                , (TextView) bindings[13]
                , (TextView) bindings[31]);
        // The root and the details view were located by their layout tags during mapBindings. The
        // tags are cleared now that the references are held.
        this.nuggetContainer.setTag(null);
        this.details.setTag(null);
        // Registers the included binding as a child of this one, so rebind requests from the child
        // are routed through this binding.
        setContainedBinding(this.attributes);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 marks a full rebind. It replaces any earlier bits rather than OR-ing with them.
            mDirtyFlags = 0x2L;
        }
        // The child is invalidated too, so both layers rebind on the next pass.
        attributes.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts as pending for this one, even when the local
        // flags are clear.
        if (attributes.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included binding observes the same lifecycle as its container.
        attributes.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Local field 0 is the attributes binding. Every other local field id falls
                // through and reports no change.
                return onAttributesChanged((IconCardBaseBinding) object, fieldId);
        }
        return false;
    }

    private boolean onAttributesChanged(IconCardBaseBinding attributes, int fieldId) {
        // Only a whole-object notification (BR._all) marks this binding dirty. Returning true
        // tells the base class to request a rebind, while any specific property id is ignored and
        // returns false.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        // The flags are cleared before the child runs. A change raised during the child's pass
        // therefore sets bit 0x1 again instead of being lost.
        ViewDataBinding.executeBindingsOn(attributes);
    }
}

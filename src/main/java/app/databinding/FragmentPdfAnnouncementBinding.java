/*
 * Binds a PDF announcement layout whose root holds an included nugget_attributes_layout_new plus a
 * PdfRenderView, progress bar, relative layout, text, divider and button. The public constructor
 * maps the view tree into an eight-slot array and hands each slot, cast, to the superclass. The
 * include is registered as a contained binding, so invalidation, pending-binding checks, the
 * lifecycle owner and executeBindings all reach it too. dirtyFlags, always read and written under
 * synchronized(this), records pending work that executeBindings clears before running the
 * include's bindings.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.renrirel.knownuggetssdk.BR;
import com.renrirel.knownuggetssdk.customViews.PdfRenderView;

public class FragmentPdfAnnouncementBinding extends PdfViewerBinding {
  private static final ViewDataBinding.IncludedLayouts includedLayouts;

  private static final SparseIntArray viewIdsMap;

  private long dirtyFlags = -1L;

  static {
    // Eight slots: 0 is the root, 1 is the included nugget_attributes_layout_new, attached under
    // root slot 0, and slots 2 to 7 come from viewIdsMap below.
    includedLayouts = new ViewDataBinding.IncludedLayouts(8);
    includedLayouts.setIncludes(0, 
        new String[] {"nugget_attributes_layout_new"},
        new int[] {1},
        new int[] {com.renrirel.knownuggetssdk.ResourceIds2.nugget_attributes_layout_new});
    viewIdsMap = new SparseIntArray();
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.pdf_render_view, 2);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.pdf_progress_bar, 3);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.pdf_layout, 4);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.pdf_text, 5);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.pdf_divider, 6);
    viewIdsMap.put(com.renrirel.knownuggetssdk.ResourceIds.pdf_button, 7);
  }

  public FragmentPdfAnnouncementBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, includedLayouts, viewIdsMap));
  }

  private FragmentPdfAnnouncementBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The casts follow slot numbers; for example slot 7 (pdf_button) becomes the Button and slot 1
    // becomes the included BaseItemBinding. A local field count of 1 gives one observed field, id
    // 0, which onFieldChange treats as that include.
    super(bindingComponent, root, 1, (Button) bindings[7], (ConstraintLayout) bindings[0], (View) bindings[6], (BaseItemBinding) bindings[1], (ProgressBar) bindings[3], (PdfRenderView) bindings[2], (RelativeLayout) bindings[4], (TextView) bindings[5]);
    this.rootLayout.setTag(null);
    // This needs contentBinding, which the superclass constructor has just set; it makes this
    // binding the container of the include.
    setContainedBinding(this.contentBinding);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x2 requests a full rebind. Bit 0x1 is set only when the include reports BR._all.
        dirtyFlags = 0x2L;
    }
    // The include is invalidated as well, so a full rebind here also refreshes its views.
    contentBinding.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (dirtyFlags != 0) {
            return true;
        }
    }
    // Pending work inside the include counts as pending here even when this binding's own flags
    // are zero.
    if (contentBinding.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onNuggetChanged((BaseItemBinding) object, fieldId);
    }
    return false;
  }

  private boolean onNuggetChanged(BaseItemBinding Nugget, int fieldId) {
    switch (fieldId) {
      // Only a change of all fields sets the bit and returns true; any other fieldId returns false
      // and leaves dirtyFlags unchanged.
      case BR._all: {
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        this.dirtyFlags = 0;
    }
    // The flags are cleared first, under the lock, and only then is the include bound, so a change
    // reported during that pass sets a fresh bit for the next pass.
    executeBindingsOn(contentBinding);
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    contentBinding.setLifecycleOwner(lifecycleOwner);
  }
}

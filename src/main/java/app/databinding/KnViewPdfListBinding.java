/*
 * Binds kn_view_pdf_list through the data-binding library's mapBindings, and the slot-1 view
 * becomes PdfAttachmentsBinding.recyclerView. A single dirty bit tracks whether a rebind is due;
 * the layout has no expressions, so executeBindings only clears that bit.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;

/**
 * Binding of kn_view_pdf_list: the root (slot 0) has no field of its own; the list takes slot 1.
 */
public class KnViewPdfListBinding extends PdfAttachmentsBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps a view id to its array slot for mapBindings; slot 0 is kept for the root.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.pdf_list_recycler_view, 1);
  }

  /**
   * Starts with every bit set so the object reads as dirty until invalidateAll runs in the
   * constructor.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public KnViewPdfListBinding(DataBindingComponent bindingComponent, View root) {
    // Array length 2 covers the root plus the one view with an id.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }

  private KnViewPdfListBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (RecyclerView) bindings[1]
        );
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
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
    // Stores nothing and reports true for every id.
    return true;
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
}

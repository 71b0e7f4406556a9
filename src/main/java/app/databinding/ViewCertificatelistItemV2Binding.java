/*
 * Binds a card layout whose CardView root holds nine id-mapped views: header sections, an avatar,
 * a table, an image and three text views. It passes them to ProfileHeaderBinding in that class's
 * parameter order. No data is bound; invalidateAll raises a dirty flag, hasPendingBindings reports
 * it and executeBindings clears it.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.R;

public class ViewCertificatelistItemV2Binding extends ProfileHeaderBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // These slot numbers do not follow the base constructor's order; the constructor picks each
    // slot by the view type and role it expects.
    sViewsWithIds.put(R.id.header_content_layout, 1);
    sViewsWithIds.put(R.id.header_top_layout, 2);
    sViewsWithIds.put(R.id.header_avatar_view, 3);
    sViewsWithIds.put(R.id.header_bottom_layout, 4);
    sViewsWithIds.put(R.id.header_table_layout, 5);
    sViewsWithIds.put(R.id.header_count_view, 6);
    sViewsWithIds.put(R.id.header_title_view, 7);
    sViewsWithIds.put(R.id.header_subtitle_view, 8);
    sViewsWithIds.put(R.id.header_image_view, 9);
  }

  private final CardView mboundView0;

  private long mDirtyFlags = 0xffffffffffffffffL;

  public ViewCertificatelistItemV2Binding(DataBindingComponent bindingComponent,
      View root) {
    // 10 covers slots 1 to 9 plus slot 0 for the CardView root.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }
  private ViewCertificatelistItemV2Binding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Traced by id: header_count_view is slot 6 and arrives last as countView, while
    // header_bottom_layout is slot 4 and arrives first as bottomLayout.
    super(bindingComponent, root, 0
        , (ConstraintLayout) bindings[4]
        , (ConstraintLayout) bindings[1]
        , (ConstraintLayout) bindings[2]
        , (ImageView) bindings[9]
        , (SimpleDraweeView) bindings[3]
        , (TableLayout) bindings[5]
        , (TextView) bindings[7]
        , (TextView) bindings[8]
        , (TextView) bindings[6]
        );
    // The root CardView is kept only privately, since the base class fields cover the children,
    // not the root.
    this.mboundView0 = (CardView) bindings[0];
    this.mboundView0.setTag(null);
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
}

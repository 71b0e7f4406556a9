/*
 * Base binding for kn_view_pdf_list: a subclass built from the mapped views supplies the
 * RecyclerView, and the static inflate overloads send layout inflation through the data-binding
 * mapper.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;

/**
 * Holds the views of the kn_view_pdf_list layout (PdfAttachmentsView): the list of attached PDFs.
 */
public abstract class PdfAttachmentsBinding extends ViewDataBinding {
  public final RecyclerView recyclerView;

  protected PdfAttachmentsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
  }

  public static PdfAttachmentsBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // Uses the app-wide default DataBindingComponent, which is null unless one was set with
    // DataBindingUtil.setDefaultComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static PdfAttachmentsBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object component) {
    // Returns whichever subclass the mapper registers for this layout, cast to this type.
    return ViewDataBinding.<PdfAttachmentsBinding>inflateInternal(inflater, R.layout.kn_view_pdf_list, root, attachToRoot, component);
  }
}

/*
 * Only passes the binding component, root and local field count up to ViewDataBinding and declares
 * no views of its own.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base binding of layout/nugget_attributes_layout_new.xml (NuggetAttributesLayoutNewBinding), the
 * layout that fragment_pdf_announcement includes.
 */
public abstract class BaseItemBinding extends ViewDataBinding {

  protected BaseItemBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }
}

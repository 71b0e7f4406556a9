/*
 * Wraps an inflated image layout and exposes its Fresco SimpleDraweeView as a public field.
 * inflate has the data binding runtime create the views and the concrete binding for the image
 * layout id and returns it cast to this type; the three-argument form uses the default component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.drawee.view.SimpleDraweeView;

public abstract class ImageBinding extends ViewDataBinding {

  public final SimpleDraweeView imageView;

  protected ImageBinding(Object component, View root,int localFieldCount
    ,SimpleDraweeView imageView
  ) {
    super(component, root, localFieldCount);
    this.imageView = imageView;

  }





  public static ImageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  public static ImageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
    return (ImageBinding)
    ViewDataBinding.inflateInternal(inflater, com.renrirel.knownuggetssdk.LayoutIds.imageLayout, root, attachToRoot, component);
  }

}

/*
 * Holds typed references to a form layout's two buttons, input field, message text, container and
 * scroll view. Instances come from inflate, which has the data binding runtime create the views
 * and the matching concrete binding and returns it cast to this type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class FormBinding extends ViewDataBinding {

  public final Button submitButton;
  public final Button cancelButton;
  public final LinearLayout container;
  public final ScrollView scrollView;
  public final EditText inputField;
  public final TextView messageView;

  /**
   * Each view is passed by position, with the two Buttons first, so swapping those two arguments
   * would still compile and would silently exchange submit and cancel.
   */
  protected FormBinding(Object component, View root,int localFieldCount
    ,Button submitButton,Button cancelButton,LinearLayout container,ScrollView scrollView,EditText inputField,TextView messageView
  ) {
    super(component, root, localFieldCount);
    this.submitButton = submitButton;
    this.cancelButton = cancelButton;
    this.container = container;
    this.scrollView = scrollView;
    this.inputField = inputField;
    this.messageView = messageView;

  }





  public static FormBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  public static FormBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
    return (FormBinding)
    ViewDataBinding.inflateInternal(inflater, com.renrirel.knownuggetssdk.LayoutIds.formLayout, root, attachToRoot, component);
  }

}

/*
 * Looks up the printer settings screen's buttons and URL field once, in the constructor. Of the
 * two variables, only activity drives a binding: setting it marks the binding dirty and requests a
 * rebind. executeBindings then wires the dismiss button to activity.onDismiss. vm is stored and
 * returned but not bound to any view.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.swiggy.telvenor.R;
import com.telvenor.feature.printer.common.PrinterSettingsActivity;

import viewmodel.PrinterViewModel;

/**
 * Data binding of layout/activity_printer_settings.xml: variables vm and activity; the close
 * button calls activity.onDismiss.
 */
public class ActivityPrinterSettingsBinding extends ViewDataBinding {
  @NonNull
  public final Button demoPrinterStatus;
  @NonNull
  public final Button demoPdfButton;
  @NonNull
  public final EditText demoPdfUrlInput;
  @NonNull
  public final Button demoB2cPrinter;
  @NonNull
  public final Button demoInstabillingCopy;
  @NonNull
  public final Button demoPdfSample;
  @NonNull
  public final Button dismissButton;

  @Nullable
  private PrinterViewModel vm;
  @Nullable
  private PrinterSettingsActivity activity;
  /**
   * Starts true so the first rebind runs. hasPendingBindings reports this flag, and
   * executeBindings clears it.
   */
  private boolean dirty = true;

  public ActivityPrinterSettingsBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0);
    demoPrinterStatus = root.findViewById(R.id.demo_printer_status);
    demoPdfButton = root.findViewById(R.id.demo_pdf_button);
    demoPdfUrlInput = root.findViewById(R.id.demo_pdf_url_input);
    demoB2cPrinter = root.findViewById(R.id.demo_b2c_printer);
    demoInstabillingCopy = root.findViewById(R.id.demo_instabilling_copy);
    demoPdfSample = root.findViewById(R.id.demo_pdf_sample);
    dismissButton = root.findViewById(R.id.dismiss_button);
    setRootTag(root);
  }

  @Nullable
  public PrinterViewModel getVm() {
    return vm;
  }

  public void setVm(@Nullable PrinterViewModel vm) {
    // Unlike setActivity, this requests no rebind, since no view reads vm.
    this.vm = vm;
  }

  @Nullable
  public PrinterSettingsActivity getActivity() {
    return activity;
  }

  public void setActivity(@Nullable PrinterSettingsActivity activity) {
    this.activity = activity;
    invalidateAll();
  }

  @Override
  protected void executeBindings() {
    dirty = false;
    final PrinterSettingsActivity target = activity;
    // Reads the field once. A null activity clears the click listener rather than leaving an old
    // one attached, and onDismiss receives the clicked View.
    dismissButton.setOnClickListener(target == null ? null : target::onDismiss);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Returns false for any id, so setting a variable by id has no effect here; only setVm and
    // setActivity work.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void invalidateAll() {
    dirty = true;
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return dirty;
  }
}

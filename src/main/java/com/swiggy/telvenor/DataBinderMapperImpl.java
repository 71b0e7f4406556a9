/*
 * Creates the binding for the printer-settings layout when the data-binding library asks for it by
 * layout id. It answers null or 0 to everything else, so no other layout, multi-root view, tag or
 * BR id is resolved here.
 */
package com.swiggy.telvenor;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.ActivityPrinterSettingsBinding;

/**
 * Data-binding mapper of the app's own data-bound layouts.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.activity_printer_settings) {
      return new ActivityPrinterSettingsBinding(component, view);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return null;
  }
}

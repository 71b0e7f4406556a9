// Stand-in for the class that React Native's Gradle plugin generates at build time from the
// autolinked npm packages (node_modules is not in this repo). With no npm packages it lists only
// React Native's own core package, as the generated class does first.
package com.facebook.react;


import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}

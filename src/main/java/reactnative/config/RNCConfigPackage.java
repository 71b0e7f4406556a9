/*
 * Registers the RNCConfigModule native module with the React Native bridge. Each
 * createNativeModules call makes one new module for the given context, and the package contributes
 * no view managers.
 */
package reactnative.config;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lugg.RNCConfig.RNCConfigModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNCConfigPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new RNCConfigModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

}

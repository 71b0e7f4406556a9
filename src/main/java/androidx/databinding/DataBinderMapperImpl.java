/*
 * Builds the merged mapper at construction: the app module's mapper first, then the SDK's named by
 * package.
 */
package androidx.databinding;

/**
 * The app's data-binding mapper, which DataBindingUtil loads by this name (the data-binding
 * compiler writes it in an Android build): it merges the mapper of each module's layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // Added first, so the merged mapper searches its layouts before the SDK's.
    addMapper(new com.swiggy.telvenor.DataBinderMapperImpl());
    // The SDK's mapper (com.renrirel.knownuggetssdk.DataBinderMapperImpl), loaded by name when a
    // layout is not found in the mappers above; its collectDependencies adds the base adapters'.
    addMapper("com.renrirel.knownuggetssdk");
  }
}

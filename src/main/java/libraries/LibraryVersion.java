/*
 * Value type for a library name and version; create always returns a LibraryVersionValue.
 */
package libraries;

abstract class LibraryVersion {

  static LibraryVersion create(String libraryName, String version){
    return new LibraryVersionValue(libraryName, version);
  }

  public abstract String getLibraryName();
  public abstract String getVersion();
}

/*
 * Immutable LibraryVersion with a non-null name and version and value equality, so duplicates
 * collapse in a set.
 */
package libraries;

final class LibraryVersionValue extends LibraryVersion {
  private final String libraryName;
  private final String version;

  /**
   * Nulls are rejected with a NullPointerException naming the field, so equals and hashCode never
   * see null fields.
   */
  LibraryVersionValue(
      String libraryName,
      String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any LibraryVersion through its getters, not only this class.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return (this.libraryName.equals(that.getLibraryName()))
          && (this.version.equals(that.getVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by the prime 1000003 and XORs in each field's hash in turn, so the field order
    // affects the result.
    int h = 1;
    h *= 1000003;
    h ^= libraryName.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
        + "libraryName=" + libraryName + ", "
        + "version=" + version
        + "}";
  }

}

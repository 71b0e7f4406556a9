/*
 * Supplies a user-agent string describing the libraries in use.
 */
package libraries;

public interface LibraryInfo {

  String getUserAgent();
}

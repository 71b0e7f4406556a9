/*
 * Process-wide singleton for extra library versions, created lazily with double-checked locking;
 * volatile makes the fully built instance visible to other threads.
 */
package libraries;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryRegistry {

  private static volatile LibraryRegistry instance;
  private final Set<LibraryVersion> libraries = new HashSet<>();

  LibraryRegistry() {
  }

  public static LibraryRegistry getInstance() {
    LibraryRegistry result = instance;
    if (result == null) {
      synchronized (LibraryRegistry.class) {
        result = instance;
        if (result == null) {
          instance = result = new LibraryRegistry();
        }
      }
    }
    return result;
  }

  /**
   * Returns a read-only view, not a copy, so it reflects later changes to the set.
   */
  Set<LibraryVersion> getLibraries() {
    synchronized (libraries) {
      return Collections.unmodifiableSet(libraries);
    }
  }
}

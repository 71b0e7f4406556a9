/*
 * Builds a user-agent string from every LibraryVersion in the Firebase component set, plus any
 * held by the LibraryRegistry singleton. The component-set part is joined once, in the
 * constructor. The registry part is joined again on each getUserAgent call, so entries added to
 * the registry later still appear.
 */
package libraries;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryInfoComponent implements LibraryInfo {

  private final String userAgent;
  private final LibraryRegistry registry;

  LibraryInfoComponent(Set<LibraryVersion> libraries, LibraryRegistry registry){
    userAgent = joinLibraries(libraries);
    this.registry = registry;
  }

  public static Component component(){
    return Component.builder(LibraryInfo.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(LibraryInfoComponent::create)
        .build();
  }

  private static LibraryInfo create(ComponentContainer container){
    return new LibraryInfoComponent(container.setOf(LibraryVersion.class), LibraryRegistry.getInstance());
  }

  /**
   * Writes each entry as name/version separated by single spaces, e.g. a/1.0 b/2.0, in the set's
   * iteration order; an empty set gives "".
   */
  private static String joinLibraries(Set<LibraryVersion> libraries){
    StringBuilder userAgent = new StringBuilder();
    for (Iterator<LibraryVersion> it = libraries.iterator(); it.hasNext(); ) {
      LibraryVersion library = it.next();
      userAgent.append(library.getLibraryName()).append('/').append(library.getVersion());
      if(it.hasNext()){
        userAgent.append(' ');
      }
    }
    return userAgent.toString();
  }

  @Override public String getUserAgent() {
    return registry.getLibraries().isEmpty() ? userAgent
        : userAgent + " " + joinLibraries(registry.getLibraries());
  }
}

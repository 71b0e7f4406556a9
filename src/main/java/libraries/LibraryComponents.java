package libraries;

import android.content.Context;

import components.ComponentDefinition;
import components.ComponentFactory;
import components.Dependency;

public abstract class LibraryComponents {

  public static ComponentDefinition libraryComponent(String library, String version){
    // Contributes a fixed, already known version.
    return ComponentDefinition.of(LibraryVersion.create(library, version), LibraryVersion.class);
  }

  /**
   * Adds to the LibraryVersion set. The version is read from the Context when the container
   * creates it. A null result throws.
   */
  public static ComponentDefinition versionComponent(String library, VersionExtractor<Context> versionExtractor){
    return ComponentDefinition.intoSetBuilder(LibraryVersion.class)
        .dependsOn(Dependency.required(Context.class))
        .factory((c) -> createLibraryVersion(library, versionExtractor, c))
        .build();
  }

  private static LibraryVersion createLibraryVersion(String library, VersionExtractor<Context> extractor, ComponentFactory container) {
    return LibraryVersion.create(library, extractor.extract((Context) container.get(Context.class)));
  }

  public interface VersionExtractor<T> {

    String extract(T context);
  }
}

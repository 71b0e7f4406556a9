/*
 * Builds Firebase components that each add one LibraryVersion to the set of library versions.
 * libraryComponent adds a fixed name and version. versionComponent declares a required Context and
 * computes the version through the extractor when the container runs the factory.
 */
package libraries;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public abstract class LibraryComponents {

  public static Component libraryComponent(String library, String version){
    return Component.intoSet(LibraryVersion.create(library, version), LibraryVersion.class);
  }

  public static Component versionComponent(String library, VersionExtractor<Context> versionExtractor){
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory((c) -> createLibraryVersion(library, versionExtractor, c))
        .build();
  }

  private static LibraryVersion createLibraryVersion(String library, VersionExtractor<Context> extractor, ComponentContainer container) {
    return LibraryVersion.create(library, extractor.extract(container.get(Context.class)));
  }

  public interface VersionExtractor<T> {

    String extract(T context);
  }
}

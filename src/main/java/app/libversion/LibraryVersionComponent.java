/*
 * Component factory that builds a LibraryVersion on request, pairing the fixed library name with a
 * version the resolver computes from the container's Context.
 */
package app.libversion;

import android.content.Context;

import app.components.ComponentContainer;
import app.components.ComponentFactory;

/**
 * A {@link ComponentFactory} that creates a {@link LibraryVersion} instance.
 */
public final class LibraryVersionComponent implements ComponentFactory {

  public final String libraryName;
  public final LibraryVersionComponents.VersionResolver<Context> versionResolver;

  public LibraryVersionComponent(String libraryName, LibraryVersionComponents.VersionResolver<Context> resolver) {
    this.libraryName = libraryName;
    this.versionResolver = resolver;
  }

  @Override
  public final Object create(ComponentContainer container) {
    String libName = libraryName;
    // The version is resolved on each create call, not when the factory is built.
    String libVersion = versionResolver.resolve(container.get(Context.class));
    return new LibraryVersion(libName, libVersion);
  }

}

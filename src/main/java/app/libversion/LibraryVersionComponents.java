package app.libversion;

import android.content.Context;

import app.components.Component;
import app.components.ConstantFactory;
import app.components.Dependency;

/**
 * This class provides the components necessary to publish the library to
 * the Dependency Injection framework.
 */
public class LibraryVersionComponents {

  /**
   * Turns a context into a version string. The result must not be null, because LibraryVersion
   * rejects null.
   */
  public interface VersionResolver<T extends Object> {
    String resolve(T context);
  }

  /**
   * Creates a component that provides a constant value.
   */
  public static Component<?> constantComponent(String libraryName, String libVersion) {

    // Null name or version fails here, while the component is being built, not when it is later
    // requested.
    LibraryInfo lib = new LibraryVersion(libraryName, libVersion);

    Component.Builder builder = Component.builder(LibraryInfo.class);
    builder.type = 1;
    builder.factory = new ConstantFactory(lib);
    return builder.build();
  }

  public static Component<?> contextComponent(String libraryName, VersionResolver<Context> libVersion) {
    Component.Builder builder = Component.builder(LibraryInfo.class);
    builder.type = 1;
    // Declares the Context dependency so the container can pass a Context to
    // LibraryVersionComponent.create.
    builder.add(new Dependency(Context.class, 1, 0));
    builder.factory = new LibraryVersionComponent(libraryName, libVersion);
    return builder.build();
  }

}

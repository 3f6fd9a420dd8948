/*
 * Describes library versions as text. The constructor formats a fixed set once, and getDescription
 * appends the versions the VersionSetSource holds at call time.
 */
package app.libversion;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionSet implements LibraryInfoSource {

  public final String description;
  public final VersionSetSource versionSource;

  public LibraryVersionSet(Set<LibraryInfo> libraries, VersionSetSource source) {
    description = formatVersions(libraries);
    versionSource = source;
  }

  /**
   * Joins entries as name/version separated by single spaces, in the set's iteration order: a 1.0
   * and b 2.1 give "a/1.0 b/2.1", and an empty set gives an empty string.
   */
  public static String formatVersions(Set<LibraryInfo> libraries) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryInfo> itor = libraries.iterator();
    while (itor.hasNext()) {
      LibraryInfo library = itor.next();
      sb.append(library.getLibraryName());
      sb.append('/');
      sb.append(library.getVersion());
      if (itor.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getDescription() {
    if (versionSource.getVersions().isEmpty())
      return description;
    else
      return description + " " + formatVersions(versionSource.getVersions());
  }
}

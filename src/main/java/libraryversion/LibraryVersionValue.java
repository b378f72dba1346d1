/*
 * Immutable name-and-version pair that rejects nulls at construction. It counts as equal to any
 * LibraryVersion with the same name and version, whatever that object's class.
 */
package libraryversion;

import javax.annotation.Nonnull;

import text.StringConcat;

public final class LibraryVersionValue extends LibraryVersion {
  public final String libraryName;
  public final String version;

  public LibraryVersionValue(String libraryName, String version) {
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
  @Nonnull
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  @Nonnull
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return this.libraryName.equals(that.getLibraryName())
          && this.version.equals(that.getVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Multiplies by 1000003 before each xor, so the name's hash is mixed in before the version's;
    // swapping the two fields gives a different hash.
    h$ *= 1000003;
    h$ ^= libraryName.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    // Appends the name and a version label to the builder started from the prefix, then
    // StringConcat.finish adds the version and the closing brace.
    return StringConcat.finish(
        android.support.v4.media.b_2.a("LibraryVersion{libraryName=").append(libraryName).append(", version="),
        version, "}");
  }

}

/*
 * Holds a set of LibraryVersion entries, kept in insertion order or hash order depending on the
 * constructor mode. The set is guarded by locking on the set object itself.
 */
package libraryversion;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.p_2;

public class LibraryVersionRegistry {

    public static volatile LibraryVersionRegistry instance;

    public final Set<LibraryVersion> versions;

    public LibraryVersionRegistry(int mode) {
        // mode 1 keeps insertion order
        if (mode == 1) {
            versions = new LinkedHashSet<>();
        } else {
            versions = new HashSet<>();
        }

    }

    public void remove(p_2 version) {
        // Locks the same set object that VersionInfoProvider locks when it reads the registry.
        synchronized (versions) {
            versions.remove(version);
        }
    }

}

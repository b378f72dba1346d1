/*
 * Produces a space-separated name/version string. The versions passed to the constructor are
 * formatted once. Each getVersionString call then appends whatever the registry holds at that
 * moment.
 */
package libraryversion;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class VersionInfoProvider implements VersionInfo {


    public final String versionString;
    public final LibraryVersionRegistry registry;

    public VersionInfoProvider(Set<LibraryVersion> defaultVersions, LibraryVersionRegistry registry) {
        this.versionString = formatVersions(defaultVersions);
        this.registry = registry;
    }

    /**
     * Joins entries as name/version, separated by single spaces, in the set's iteration order.
     * Entries a:1 and b:2 give "a/1 b/2", and an empty set gives an empty string.
     */
    public static String formatVersions(Set<LibraryVersion> versions) {
        StringBuilder value = new StringBuilder();

        Iterator<LibraryVersion> iterator = versions.iterator();
        while (iterator.hasNext()) {
            LibraryVersion version = iterator.next();
            value.append(version.getLibraryName()).append('/').append(version.getVersion());

            if (iterator.hasNext()) {
                value.append(' ');
            }
        }


        return value.toString();

    }

    @Override
    public String getVersionString() {


        LibraryVersionRegistry current = registry;
        Set<LibraryVersion> libraryVersions;
        synchronized (current.versions) {
            libraryVersions = Collections.unmodifiableSet(current.versions);
        }

        // With an empty registry, only the precomputed defaults are returned, with no trailing
        // space.
        if(libraryVersions.isEmpty()){
            return versionString;
        }

        Set<LibraryVersion> registered;
        synchronized (registry.versions) {
            // Copies the registry under its lock, so formatting iterates a snapshot rather than
            // the shared set.
            registered = new LinkedHashSet<LibraryVersion>(registry.versions);
        }

        return versionString + ' ' + formatVersions(registered);
    }
}

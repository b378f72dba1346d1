/*
 * Static helpers that build LibraryVersion components in two ways. One wraps a fixed name and
 * version through InstanceFactory. The other declares a Context dependency and leaves the version
 * lookup to a LibraryVersionComponent.
 */
package libraryversion;

import android.content.Context;

import components.Component;
import components.Dependency;
import components.InstanceFactory;

public class LibraryVersionRegistrar {


    public static Component<?> createVersionComponent(String libraryName, String versionName) {

        // Building the value here makes a null name or version fail at once with
        // NullPointerException.
        LibraryVersionValue version = new LibraryVersionValue(libraryName, versionName);
        Component.Builder builder = Component.builder(LibraryVersion.class);
        builder.type = 1;
        builder.factory(new InstanceFactory(version, 0));
        return builder.build();
    }

    public static Component<?> createVersionComponentWithContext(String libraryName, VersionNameExtractor<Context> versionExtractor) {
        Component.Builder builder = Component.builder(LibraryVersion.class);
        builder.type = 1;
        builder.add(new Dependency(Context.class, 1, 0));
        builder.factory(new LibraryVersionComponent(libraryName, versionExtractor));
        return builder.build();

    }

    public interface VersionNameExtractor<T> {
        /**
         * Turns a dependency such as the Context into a version name.
         */
        String extract(T t);
    }

}

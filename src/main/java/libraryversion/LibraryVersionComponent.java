/*
 * Component factory that builds a LibraryVersionValue only when the container creates the
 * component. This means the version string is read from the Context at that point rather than at
 * registration.
 */
package libraryversion;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;

import components.ComponentFactory;

public final class LibraryVersionComponent implements ComponentFactory {
    public final String libraryName;
    public final LibraryVersionRegistrar.VersionNameExtractor<Context> versionExtractor;

    public LibraryVersionComponent(String libraryName, LibraryVersionRegistrar.VersionNameExtractor<Context> versionExtractor) {
        this.libraryName = libraryName;
        this.versionExtractor = versionExtractor;
    }

    @Override
    public final Object create(ComponentContainer container) {

        String name = libraryName;
        // The object container.a returns for Context.class is cast to Context. A null version from
        // the extractor makes the LibraryVersionValue constructor throw.
        String version = versionExtractor.extract((Context) container.a(Context.class));

        return new LibraryVersionValue(name, version);
    }
}

/*
 * Creates a StreamSerializer for a given int, which VersionedSerializer uses as a format version.
 */
package app.analytics;

public interface SerializerFactory<ObjectType> {
    StreamSerializer<ObjectType> create(int i);
}

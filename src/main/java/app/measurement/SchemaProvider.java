/*
 * Supplies a MessageCodec for a class and reports which classes it supports.
 */
package app.measurement;

public interface SchemaProvider {
    MessageCodec getSchema(Class<?> cls);

    boolean isSupported(Class<?> cls);
}

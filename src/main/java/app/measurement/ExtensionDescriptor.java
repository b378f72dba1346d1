/*
 * Empty final class whose type parameters tie a containing type to a value type.
 */
package app.measurement;

public final class ExtensionDescriptor<ContainingType extends ContainingTypeDescriptor, Type> {
}

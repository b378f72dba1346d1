/*
 * Method-less interface; NO_OP is a single shared empty implementation.
 */
package app.connection;

public interface NoOpListener {

    public NoOpListener NO_OP = new NoOpListener() {
    };
}

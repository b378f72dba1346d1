/*
 * Interface with no methods; NO_OP is its shared empty implementation.
 */
package app.connection;

public interface NoOpCallback {

    public NoOpCallback NO_OP = new NoOpCallback() {};

}

/*
 * Interface declaring nothing; NO_OP is its shared empty instance.
 */
package app.connection;

public interface NoOpObserver {

    public NoOpObserver NO_OP = new NoOpObserver() {};

}

/*
 * Callback taking four ints and three values of type T.
 */
package app.arabic;

public interface ItemCallback<T> {
    void accept(int x, T t1, int y, T t2, int index1, T destItem, int targetItem);
}

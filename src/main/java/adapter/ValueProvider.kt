package adapter

/**
 * A row holder that carries one value of any kind, such as the title it shows.
 */
interface ValueProvider {
    var value: Any
}

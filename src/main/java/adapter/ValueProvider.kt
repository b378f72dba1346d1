package adapter

/** A list row that carries a value of its own (ViewValueHolder: a header's text). */
interface ValueProvider {
    var value: Any
}

package handler

/**
 * Handles a coded message; returns true when it took it.
 */
abstract class Handler {
    abstract fun handle(code: Int, text: String?): Boolean
}

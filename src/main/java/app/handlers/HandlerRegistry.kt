package app.handlers

import handler.Handler

/**
 * The handlers registered at start-up; a coded message goes to each until one takes it.
 */
object HandlerRegistry {
    val handlers: MutableList<Handler> = mutableListOf()

    fun handle(code: Int, text: String?) = handlers.any { it.handle(code, text) }
}

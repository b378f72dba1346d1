/*
 * A Handler that declines every code and text by always returning false.
 */
package app.notification

import handler.Handler

class NoOpHandler : Handler() {
    override fun handle(code: Int, text: String?): Boolean {
        return false
    }
}

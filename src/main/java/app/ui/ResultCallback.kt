/*
 * Callback contract that receives a single Recitation through accept.
 */
package app.ui

import app.recitation.Recitation

interface ResultCallback {
  fun accept(value: Recitation)
}

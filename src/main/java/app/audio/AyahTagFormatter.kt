/*
 * Formats an ayah id as a bracketed tag, so 7 becomes "[a7]".
 */
package app.audio

object AyahTagFormatter : Function1<Int, String> {
  override fun invoke(id: Int): String = "[a" + id + "]"

}

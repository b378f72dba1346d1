/*
 * Holds a list of Arabic letters as strings, split from one literal, and a list of Arabic
 * diacritic marks as chars.
 */
package textutil

object ArabicChars {
  val arabicLetters: List<String> = "\u0636\u0635\u062b\u0642\u0641\u063a\u0639\u0647\u062e\u062d\u062c\u0629\u0643\u0645\u0646\u062a\u0627\u0644\u0628\u064a\u0633\u0634\u0638\u0637\u0630\u062f\u0632\u0631\u0648\u0622\u0649\u0626\u0621\u0623\u0625\u0624".split("")

  val diacritics: List<Char> = "\u064e\u064b\u0650\u064d\u064f\u064c\u0652\u0651".toCharArray().toList()
}

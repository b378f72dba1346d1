/*
 * Wraps a repeat count and turns it into a localized audio-option label.
 */
package app.ui

import app.audio.ResourceFunctions as ResourceUtils
import net.cyteria.quran_persian.R

data class RepeatTime(val time: Int) {

  /**
   * The label is rebuilt on each access. Zero means infinite; 1 and 2 have their own strings; any
   * other value, negatives included, uses the multiple format, so 5 gives TimesMultiple with 5.
   */
  val label: String get() {
    return when (time) {
      0 -> ResourceUtils.getStringFormatted(R.string.AudioOptions_Items_Repeat_Infinitely)
      1 -> ResourceUtils.getStringFormatted(R.string.AudioOptions_Items_Repeat_TimesSingle, time)
      2 -> ResourceUtils.getStringFormatted(R.string.AudioOptions_Items_Repeat_TimesTwo, time)
      else -> ResourceUtils.getStringFormatted(R.string.AudioOptions_Items_Repeat_TimesMultiple, time)
    }
  }
}

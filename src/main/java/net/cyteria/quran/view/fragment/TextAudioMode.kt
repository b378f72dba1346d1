/*
 * Text or audio mode with integer codes 0 and 1.
 */
package net.cyteria.quran.view.fragment

enum class TextAudioMode(val value: Int) {
    Audio(0), Text(1);

    companion object
}

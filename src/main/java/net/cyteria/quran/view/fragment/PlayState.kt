/*
 * Two-value playback state, either Normal or Play.
 */
package net.cyteria.quran.view.fragment

enum class PlayState {
    Normal, Play
}

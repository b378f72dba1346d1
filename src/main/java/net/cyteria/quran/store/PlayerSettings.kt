/*
 * Wraps SettingsManager.Player's playback settings as Kotlin properties, so callers can read and
 * assign them like fields. Each getter returns Player's current value and each setter calls the
 * matching Player setter, so this object holds no values of its own.
 */
package net.cyteria.quran.store

import app.recitation.Recitation
import app.recitation.Track.Segment.PauseDuration
import net.cyteria.quran.other.AudioPlayer

/**
 * SettingsManager.Player's playback settings as writable properties (the audio options and the
 * recitation picker assign them); each write goes through the Player setter that stores and
 * broadcasts it.
 */
object PlayerSettings {
    /**
     * A getter, not a stored reference, so every property access looks up SettingsManager.Player
     * afresh.
     */
    private val player get() = SettingsManager.Player

    /**
     * Three separate recitation slots (the main recitation, its translation and its tafsir), each
     * mapped to its own getter and setter.
     */
    var currentRecitation: Recitation
        get() = player.currentRecitation
        set(value) = player.setCurrentRecitation(value)
    var currentRecitationTranslation: Recitation
        get() = player.currentRecitationTranslation
        set(value) = player.setCurrentRecitationTranslation(value)
    var currentRecitationTafsir: Recitation
        get() = player.currentRecitationTafsir
        set(value) = player.setCurrentRecitationTafsir(value)
    var repeatCount: Int
        get() = player.repeatCount
        set(value) = player.setRepeatCount(value)
    var repeatRange: AudioPlayer.PlaybackSequence
        get() = player.repeatRange
        set(value) = player.setRepeatRange(value)
    var repeatRangeCount: Int
        get() = player.repeatRangeCount
        set(value) = player.setRepeatRangeCount(value)
    var playbackRate: Double
        get() = player.playbackRate
        set(value) = player.setPlaybackRate(value)
    var translationPlaybackRate: Double
        get() = player.translationPlaybackRate
        set(value) = player.setTranslationPlaybackRate(value)
    var tafsirPlaybackRate: Double
        get() = player.tafsirPlaybackRate
        set(value) = player.setTafsirPlaybackRate(value)
    var pauseDuration: PauseDuration
        get() = player.pauseDuration
        set(value) = player.setPauseDuration(value)
    /**
     * The Boolean getter is read under its is-prefixed name, isPlayDuaForSajdah.
     */
    var playDuaForSajdah: Boolean
        get() = player.isPlayDuaForSajdah
        set(value) = player.setPlayDuaForSajdah(value)
}

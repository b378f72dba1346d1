package net.cyteria.quran.store

/**
 * Declares only an empty companion object, and its constructor is protected.
 */
class QuranBase protected constructor() {
  companion object
}

package net.cyteria.quran.store

import androidx.appcompat.app.d_2

/**
 * The constructor is protected, so only subclasses create instances.
 */
class QuranBase protected constructor() : d_2(null, 0) {
  companion object
}

/*
 * Checks one recitation's downloaded audio at most once a day and deletes segments the store
 * reports as invalid. invoke measures the time since the recitation's entry in
 * ContentManager.timestamps, loads its segments through AudioSegmentLoader, checks each with the
 * store and deletes failures, then records the current time. Afterwards it posts the callback to
 * the Handler.
 */
package net.cyteria.quran.store

import android.os.Handler
import app.recitation.Recitation
import app.audio.AudioFiles
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Holds the store used for checking and deleting segments, the recitation to sync, and the Handler
 * whose thread runs the callback.
 */
class AudioSyncTask(
  private val store: ContentManager, private val recitation: Recitation,
  private val handler: Handler, private val callback: () -> Unit
) : () -> Boolean {
  override fun invoke(): Boolean {
    // Runs at most once a day per recitation; the timestamps are in milliseconds
    if (recitation.kind != Recitation.Kind.Tafsir
      && (Date().time - (ContentManager.timestamps[recitation] ?: 0L)).toDouble() / 3_600_000.0 > 24.0
    ) {
      // A loader failure yields null, which skips the sync without updating the timestamp, so the
      // next call tries again.
      val currentAudio = try {
        AudioSegmentLoader.loadSegmentsOfRecitation(recitation)
      } catch (e: Throwable) {
        null
      }
      if (currentAudio != null) {
        if (recitation.kind == Recitation.Kind.Tafsir) {
          val folder = "%09d".format(Locale.ROOT, recitation.kind)
          val directory = File(File(AudioFiles.AppDataDirs.appDataDir, "Audio"), folder)
          val files = directory.listFiles().orEmpty()
          val inventory = currentAudio
            .map {
              File(
                File(File(AudioFiles.AppDataDirs.appDataDir, "Audio"), "%09d".format(Locale.ROOT, it.recitation.kind)),
                AudioFiles.audioFileName(it)
              )
            }
            .associateWith { true }
            .toMutableMap()
          for ((_, file) in files.withIndex()) {
            if (inventory[file] == null)
              try {
                file.deleteRecursively()
              } catch (e: Throwable) {
              }
            inventory.remove(file)
          }
          ContentManager.timestamps[recitation] = Date().time
        } else {
          for (currentSegment in currentAudio) {
            val intact = try {
              store.isAudioSegmentDownloaded(currentSegment, checkPermanent = false, checkValidity = true, validateProperSize = false)
            } catch (e: Throwable) {
              null
            }
            // Only an explicit false deletes; a check that threw leaves the segment alone, and a
            // failed delete does not stop the loop.
            if (intact == false) {
              try {
                store.deleteAudioSegment(currentSegment)
              } catch (e: Throwable) {
              }
            }
          }
          ContentManager.timestamps[recitation] = Date().time
        }
      }
    }
    // Returns Handler.post's result, which is true when the callback was queued.
    return handler.post { callback() }
  }
}

/*
 * ContentManager downloads recitation audio segments, timing databases and Bismillah clips, turns
 * finished downloads into stored files, and answers whether content is already on disk and how
 * much of it there is. The create* methods build DownloadTasks that carry URL lists, size hints
 * and extras such as RelatedObject and SavePermanently. They wrap those tasks in a DownloadQueue,
 * register the queue in the shared map and resume it. Validators, finishers and progress notifiers
 * all run on handlers that share one background looper, and completeTask moves, unzips or
 * re-encrypts each temp file before posting the outcome to the caller's handler. The size and
 * presence checks read the same folder layout that completeTask writes, so the two sides must
 * change together.
 */
package net.cyteria.quran.store

import android.content.Context
import android.database.SQLException
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import app.model.Tafsir
import app.model.Translation
import download.DownloadProgress
import download.DownloadQueue
import download.DownloadTask
import download.ValidationResult
import files.FileUtils
import java.io.File
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import net.cyteria.quran.App
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.sqlcipher.database.SQLiteDatabase
import app.quran.AyahGroup
import app.recitation.AudioSegment
import app.recitation.Recitation
import app.audio.AudioFiles as StoragePaths
import app.audio.AudioFiles.AppCacheDirs
import app.audio.AudioFiles.AppDataDirs
import app.audio.AudioFiles.TempDirs.TempDownloadDirs
import util.Logger
import download.QueueState
import net.cyteria.quran.store.Result as QueueResult
import net.cyteria.quran.store.DownloadKey as TaskKey
import net.cyteria.quran.store.DownloadListenerKind as QueueKey
import net.cyteria.quran.store.ContentType as DownloadType
import security.passwordFor
import security.timingKeyMaterial
import storage.Mirror
import util.digest

object ContentManager {
    /**
     * Selects per-kind behaviour in handlerFor, completeTask and validateTask; Translation and
     * Tafsir go to textHandler, and the other three kinds go to downloadHandler.
     */
    enum class DownloadKind {
        AudioSegment,
        Timing,
        Bismillah,
        Translation,
        Tafsir
    }

    /// Pass closures for run-time parameterization of most common operations
    class ProgressCallback(val queue: Handler, val closure: ((DownloadProgress) -> Unit))
    /**
     * Carries the queue-level Result back to the caller; queueFinisher posts the closure on the
     * given handler instead of running it on the content thread.
     */
    class ResultCallback(val queue: Handler, val closure: ((QueueResult) -> Unit))

    /**
     * Per-task callback that runCompletionCallback reads from the CompletionHandler extra; on
     * success it receives the moved or converted file.
     */
    class CompletionCallback(val queue: Handler, val completionAction: (Outcome<File, Error>) -> Unit)

    /**
     * Error carried inside Outcome failures and ValidationResult.Failure; General holds a text
     * naming the task and the step that failed.
     */
    sealed class DownloadError : Error() {
        data class General(val internalDescription: String?) : DownloadError() {}
    }

    /**
     * Upper bound on concurrent tasks per queue: a requested worker count of 5 becomes 3, and 0 or
     * less becomes 1.
     */
    val maxParallelDownloads = 3

    /**
     * Monitor taken by getQueueMap, getTaskMap and validateTask when they reach the shared maps.
     */
    val lock = Any()
    /**
     * Standalone tasks started by downloadTiming, keyed by task id; completeTask removes the entry
     * when the task finishes.
     */
    var downloadTasks = mutableMapOf<Int, DownloadTask>()
    /**
     * Live queues keyed by queue id; an entry is added just before resume and removed by
     * queueFinisher or cancelQueue.
     */
    var downloadQueues: MutableMap<Int, DownloadQueue> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Last id handed out by nextId; tasks and queues draw from this single counter.
     */
    var lastId = 0
    /**
     * MD5 per segment, filled by isAudioSegmentDownloaded so repeated checks skip rehashing;
     * validateTask drops a segment's entry when a new copy arrives, so the next check hashes the
     * fresh file.
     */
    var checksumCache: MutableMap<AudioSegment, String> = Collections.synchronizedMap(mutableMapOf())
    var sizeCache = mutableMapOf<Recitation, Long>()
    /** When each recitation's stored audio was last checked (AudioSyncTask), in milliseconds. */
    var timestamps = mutableMapOf<Recitation, Long>()
    /**
     * All three handlers are replaced in init by handlers bound to the background looper, because
     * property initializers run before the init block.
     */
    var downloadHandler: Handler = Handler()
    var textHandler: Handler = Handler()
    /**
     * Looper of the background thread started in init; every handler below is built on it.
     */
    var contentLooper: Looper? = null
    var validationHandler: Handler = Handler()
    /**
     * The local mirror is used when enabled here or when the system property quran.localMirror
     * names it (e.g. http://127.0.0.1:8080/quranra/ for the content server in stubs/).
     */
    var localMirrorEnabled = false
        get() = field || System.getProperty("quran.localMirror") != null
    /**
     * Returns the system property value when it is set, and a fixed default otherwise;
     * createAudioQueue and getTimingUrls put this mirror first whenever localMirrorEnabled is
     * true.
     */
    val localMirror: String
        get() = System.getProperty("quran.localMirror") ?: "http://192.168.20.2/quranra/"

    /**
     * Starts one background-priority thread and binds all three handlers to its looper, so
     * download callbacks, text callbacks and validation run one at a time on that thread and never
     * in parallel with each other.
     */
    init {
        val thread =
                HandlerThread("ContentManager",
                        android.os.Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        contentLooper = thread.looper
        downloadHandler = Handler(contentLooper!!)
        textHandler = Handler(contentLooper!!)
        validationHandler = Handler(contentLooper!!)
    }

    /**
     * Maps a kind to the handler its work is posted on; every branch ends on the same looper, so
     * the choice does not change which thread runs the work.
     */
    fun handlerFor(kind: DownloadKind) : Handler {
        return when (kind) {
            DownloadKind.AudioSegment -> downloadHandler
            DownloadKind.Timing -> downloadHandler
            DownloadKind.Bismillah -> downloadHandler
            DownloadKind.Translation -> textHandler
            DownloadKind.Tafsir -> textHandler
        }
    }

    /**
     * Task listeners handed to the queues; each one fixes the kind so that completeTask picks the
     * right destination and conversion.
     */
    val audioFinisher: ((DownloadTask) -> Unit) = {
        completeTask(it, DownloadKind.AudioSegment)
    }

    val timingFinisher: ((DownloadTask) -> Unit) = {
        completeTask(it, DownloadKind.Timing)
    }

    val bismillahFinisher: (DownloadTask) -> Unit = {
        completeTask(it, DownloadKind.Bismillah)
    }

    /**
     * Runs when a queue ends: it drops the queue from the map and, if a ResultCallback was
     * registered, reports Success only when the queue has no lastError and every task carries
     * FinishedWithSuccess == true, which completeTask sets in its finally block.
     */
    val queueFinisher: ((DownloadQueue) -> Unit) = {
        getQueueMap().remove(it.queueId)
        val handler =
                it.extras.get(QueueKey.CompletionHandler) as? ResultCallback
        if (handler != null) {
            // lastError is read under the queue's own lock, the same way queueProgressNotifier
            // reads progress.
            val hasFailed = synchronized(it.lock) { it.lastError } != null
            // A task whose completion never ran has no FinishedWithSuccess entry and so counts as
            // failed; an empty task list passes this test.
            val wordFinishedSuccessfully = it.tasks.all { task ->
                task.extras.get(TaskKey.FinishedWithSuccess) == true
            }
            val result: QueueResult = if (!hasFailed && wordFinishedSuccessfully) {
                QueueResult.Success
            } else {
                QueueResult.Failure(Error())
            }
            // Posted to the caller's handler, so the closure runs on the caller's thread and not
            // on the content looper.
            handler.let { handler.queue.post { handler.closure(result) } }
        }
    }

    /**
     * Filter registered when skipDownloaded is set; it returns true when the segment is already
     * stored. A task missing RelatedObject or SavePermanently, or a check that throws, yields
     * false.
     */
    val audioDownloadedCheck: ((DownloadTask) -> Boolean) = {
        val obj = it.extras.get(TaskKey.RelatedObject)
        val save = it.extras.get(TaskKey.SavePermanently) as? Boolean
        if (obj !is AudioSegment || save == null) {
            false
        } else {
            val result = try {
                // Passes !save as checkPermanent and asks for checksum validation, the same
                // arguments createAudioQueue used when it built the queue.
                isAudioSegmentDownloaded(obj, !save, true, false)
            } catch (error: Throwable) {
                null
            }
            result == true
        }
    }

    /**
     * Validators run on validationHandler; each one fixes the kind passed to validateTask.
     */
    val audioValidator: (DownloadTask) -> ValidationResult = {
        validateTask(it, DownloadKind.AudioSegment)
    }

    /**
     * Same pattern as audioDownloadedCheck for the Bismillah clip; a missing Recitation or a
     * throwing check gives false.
     */
    val bismillahDownloadedCheck: (DownloadTask) -> Boolean = {
        val obj = it.extras.get(TaskKey.RelatedObject) as? Recitation
        var result: Boolean = false
        if (obj != null)
            result = try {
                isBismillahDownloaded(obj)
            } catch (error: Throwable) {
                null
            } ?: false
        result
    }

    val bismillahValidator: (DownloadTask) -> ValidationResult = {
        validateTask(it, DownloadKind.Bismillah)
    }

    /**
     * Same pattern for timing databases, with the version check on, so an outdated .sad file
     * counts as not downloaded.
     */
    val timingDownloadedCheck: (DownloadTask) -> Boolean = {
        val obj = it.extras.get(TaskKey.RelatedObject) as? Recitation
        var result: Boolean = false
        if (obj != null)
            result = try {
                isTimingDownloaded(obj, true)
            } catch (error: Throwable) {
                null
            } ?: false
        result
    }

    val timingValidator: (DownloadTask) -> ValidationResult = {
        validateTask(it, DownloadKind.Timing)
    }

    /**
     * Used only for the single tasks from downloadTiming; it posts the task's progress to the
     * ProgressCallback in its extras and does nothing when none was given.
     */
    var taskProgressNotifier: (DownloadTask) -> Unit = { task ->
        val handler =
                task.extras.get(TaskKey.ProgressHandler) as? ProgressCallback
        handler?.let { handler.queue.post { handler.closure(task.progress) } }
    }

    /**
     * Reports queue progress with the bytes of items skipped at creation added in, so skipped
     * items count as done. Example: a queue total of 800, 200 downloaded and DownloadedBytes of
     * 300 gives 500 of 1100; with a total of 0, only downloaded grows.
     */
    val queueProgressNotifier : (DownloadQueue) -> Unit = {
        val handler =
                it.extras.get(QueueKey.ProgressHandler) as? ProgressCallback
        if (handler != null) {
            // Each read of progress takes the queue lock, and total and downloaded come from two
            // separate reads.
            val progress = synchronized(it.lock) {it.progress}
            val updatedProgress = DownloadProgress(progress.total)
            updatedProgress.downloaded = synchronized(it.lock) {it.progress}.downloaded
            val downloadedBytes = it.extras.get(QueueKey.DownloadedBytes) as? Long
            if (downloadedBytes != null) {
                updatedProgress.downloaded += downloadedBytes
                // also make sure that the total is updated correctly
                if (updatedProgress.total > 0)
                    updatedProgress.total += downloadedBytes
            }
            handler.queue.post { handler.closure(updatedProgress) }
        }
    }

    /**
     * Posts the outcome to the handler of the task's CompletionCallback; queue tasks from the
     * create* methods carry no such extra, so for them it only logs the skip.
     */
    fun runCompletionCallback(task: DownloadTask, result: Outcome<File, Error>) {
        Logger.downloads().info("Running registered callback for $task...")
        val callback = task.extras.get(TaskKey.CompletionHandler)
        val handler = callback as? CompletionCallback
        if (handler != null) {
            handler.queue.post {
                handler.completionAction(result)
            }
        } else {
            Logger.downloads().info("No callback registered for $task. Skip running callbacks")
        }
    }

    /**
     * Finishes one task on the content looper: it removes the task from the task map, checks its
     * extras, picks the final path for the kind, then moves, unzips or re-encrypts the temp file.
     * Every return passes through the finally block, which deletes the temp file, records
     * FinishedWithSuccess and runs the completion callback.
     */
    fun completeTask(task: DownloadTask, kind: DownloadKind) {
        // Starts as a failure, so any early return still reports failure.
        var result: Outcome<File, Error> = FailureResult(DownloadError.General("Unknown error"))
        try {
            Logger.downloads().info("$task done. Running completion handler...")
            getTaskMap().remove(task.taskId)
            val related = task.extras.get(TaskKey.RelatedObject)
            if (related == null) {
                result = FailureResult(DownloadError.General("RelatedObject not provided for $task"))
                return
            }
            val doSavePermanently = task.extras.get(TaskKey.SavePermanently) as? Boolean
            if (doSavePermanently == null) {
                result = FailureResult(DownloadError.General("SavePermanently not provided for $task"))
                return
            }
            // Assigned only for AudioSegment and Bismillah, the two kinds that read it below.
            lateinit var finalLocation: File
            when (kind) {
                DownloadKind.AudioSegment -> {
                    val localObj = related as? AudioSegment
                    if (localObj == null) {
                        result = FailureResult(DownloadError.General("AudioSegment not provided for $task"))
                        return
                    }
                    // The folder name is the recitation id zero-padded to nine digits; for
                    // example, id 12 gives 000000012.
                    val folderName = "%09d".format(Locale.ROOT, localObj.recitation.id)
                    val fileName = StoragePaths.audioFileName(localObj)
                    finalLocation = File(File(File(AppDataDirs.appDataDir, "Audio"), folderName), fileName)
                    // temporary segments go to the cache unless they are already stored permanently
                    if (!doSavePermanently && !finalLocation.exists()) {
                        finalLocation = File(File(File(AppCacheDirs.appCacheDir, "Audio"), folderName), fileName)
                    }
                }
                DownloadKind.Bismillah -> {
                    val localObj = related as? Recitation
                    if (localObj == null) {
                        result = FailureResult(DownloadError.General("recitation not provided for $task"))
                        return
                    }
                    // Bismillah clips always go to the data dir, because their tasks set
                    // SavePermanently to true.
                    finalLocation = File(File(AppDataDirs.appDataDir, "Bismillah"),
                            StoragePaths.numberedFileName(localObj))
                }
                else -> {}
            }

            // Checked after the path is chosen but before any move, so a failed download does not
            // replace a stored file.
            if (task.error != null) {
                result = FailureResult(Error())
                return
            }
            val tempFile = task.file
            when (kind) {
                // moveFile deletes any old copy at the destination first.
                DownloadKind.AudioSegment -> result = moveFile(tempFile, finalLocation, task)
                DownloadKind.Timing -> {
                    val localObj = related as? Recitation
                    if (localObj == null) {
                        result = FailureResult(DownloadError.General("Recitation not provided for $task"))
                        return
                    }
                    // The key is derived from the recitation through passwordFor and a digest of
                    // timingKeyMaterial; isTimingDownloaded uses the same derivation to open the
                    // file, so both places must change together.
                    val password = QuranBase.passwordFor(localObj, HashSalts.digest(timingKeyMaterial(localObj)))
                    val timingFile = File(File(AppDataDirs.appDataDir, "Timing"),
                            "%09d.sad".format(Locale.ROOT, localObj.id))
                    val extractDirectory = File(File(AppDataDirs.appDataDir, "Timing"), "Extract")
                    // The old database is removed before extraction; if a later step fails, the
                    // recitation has no timing file until the next download.
                    deleteIfExists(task, timingFile, "Old file")
                    try {
                        timingFile.parentFile.mkdirs()
                        // Leftovers from an earlier run are cleared so that firstOrNull below sees
                        // only this archive's content.
                        extractDirectory.deleteRecursively()
                        extractDirectory.mkdirs()
                        try {
                            val zipFile = ZipFile(tempFile)
                            zipFile.setPassword(password.toCharArray())
                            zipFile.extractAll(extractDirectory.absolutePath)
                            val tempDirectoryContents = extractDirectory.listFiles()
                            // Only the first extracted entry is used; any further entries are
                            // ignored.
                            val plainDatabase = tempDirectoryContents.firstOrNull()
                            result = if (plainDatabase == null) {
                                FailureResult(DownloadError.General("Unzipping failed for $task"))
                            } else {
                                // Copies the plain database into the .sad file, encrypted with the
                                // same key that opened the archive.
                                downloadAndEncrypt(task, plainDatabase, timingFile, password)
                            }
                        } catch (error: ZipException) {
                            result = FailureResult(DownloadError.General("Unzipping failed for $task"))
                            error.printStackTrace()
                        } finally {
                            // Runs on both success and failure, so the extracted plain database is
                            // not left on disk.
                            deleteIfExists(task, extractDirectory, "Extract directory")
                        }
                    } catch (error: Exception) {
                        Logger.downloads().error(error.localizedMessage)
                        result = FailureResult(DownloadError.General("Could not move the temporary file of $task" +
                                " to its permanent location due to error: ${error.localizedMessage}"))
                    }
                }
                DownloadKind.Bismillah -> result = moveFile(tempFile, finalLocation, task)
                DownloadKind.Tafsir -> {
                    val localObj = related as? Tafsir
                    if (localObj == null) {
                        result = FailureResult(DownloadError.General("TafsirDB not provided for $task"))
                        return
                    }
                    // The Tafsir database lands directly in the cache dir as the zero-padded id
                    // with a .sad extension; unlike timing, the archive has no password set and
                    // the file is renamed as is, without re-encryption.
                    val tafsirFile = File(AppCacheDirs.appCacheDir, "%09d.sad".format(Locale.ROOT, localObj.id))
                    val extractDirectory = File(File(AppCacheDirs.appCacheDir, "Tafsir"), "Extract")
                    deleteIfExists(task, tafsirFile, "Old file")
                    try {
                        tafsirFile.parentFile.mkdirs()
                        deleteIfExists(task, extractDirectory, "Extract directory")
                        extractDirectory.mkdirs()
                        try {
                            ZipFile(tempFile).extractAll(extractDirectory.absolutePath)
                            val tempDirectoryContents = extractDirectory.listFiles()
                            val extractedFile = tempDirectoryContents.firstOrNull()
                            if (extractedFile == null) {
                                result = FailureResult(DownloadError.General("Unzipping failed for $task"))
                            } else {
                                // renameTo returns false instead of throwing, for example when
                                // source and target are on different file systems, so its result
                                // is turned into a failure here.
                                result = if (extractedFile.renameTo(tafsirFile)) {
                                    SuccessResult(tafsirFile)
                                } else {
                                    FailureResult(DownloadError.General("Could not move the extracted file of $task"))
                                }
                            }
                        } catch (error: ZipException) {
                            result = FailureResult(DownloadError.General("Unzipping failed for $task"))
                            error.printStackTrace()
                        } finally {
                            deleteIfExists(task, extractDirectory, "Extract directory")
                        }
                    } catch (error: Exception) {
                        Logger.downloads().error(error.localizedMessage)
                        result = FailureResult(DownloadError.General("Could not move the temporary file of $task" +
                                " to its permanent location due to error: ${error.localizedMessage}"))
                    }
                }
                // No handling for this kind, so result keeps its initial failure value.
                DownloadKind.Translation -> {}
            }
        } finally {
            // Also runs after a successful move; renameTo has already moved the file by then, so
            // exists() is false and nothing is deleted.
            deleteTempFile(task)
            // queueFinisher reads this flag to decide the result of the whole queue.
            task.extras.put(TaskKey.FinishedWithSuccess, result is SuccessResult)
            runCompletionCallback(task, result)
        }
    }

    /**
     * Decides whether a finished download is acceptable before completeTask runs. A task error or
     * a missing file fails at once. Audio, timing and translation files must match an expected MD5
     * hex string, compared case-insensitively, while Tafsir and Bismillah pass without a check. A
     * hashing exception also gives a failure.
     */
    fun validateTask(task: DownloadTask, kind: DownloadKind): ValidationResult {
        Logger.downloads().info("Validating $task...")
        var expectedChecksum = ""
        if (task.error != null) {
            return ValidationResult.Failure(DownloadError.General(""))
        } else if (!task.file.exists()) {
            return ValidationResult.Failure(DownloadError.General("destinationUrl is not reachable"))
        } else {
            val related = task.extras.get(TaskKey.RelatedObject)
            if (related == null) {
                return ValidationResult.Failure(DownloadError.General("RelatedObject not provided for $task"))
            } else {
                when (kind) {
                    DownloadKind.AudioSegment -> {
                        val localObj = related as? AudioSegment
                        if (localObj == null) {
                            return ValidationResult.Failure(DownloadError.General("AudioSegment not provided for $task"))
                        } else {
                            expectedChecksum = localObj.url
                            // The cached hash belongs to the previous file, so it is dropped and
                            // the next presence check hashes the new one.
                            synchronized(lock) {
                                checksumCache
                            }.remove(localObj)
                        }
                    }
                    DownloadKind.Timing -> {
                        val localObj = related as? Recitation
                        if (localObj == null) {
                            return ValidationResult.Failure(DownloadError.General("Recitation not provided for $task"))
                        } else {
                            expectedChecksum = localObj.code
                        }
                    }
                    DownloadKind.Translation -> {
                        val localObj = related as? Translation
                        if (localObj == null) {
                            return ValidationResult.Failure(DownloadError.General("Translation not provided for $task"))
                        } else {
                            expectedChecksum = localObj.checksum
                        }
                    }
                    DownloadKind.Tafsir -> return ValidationResult.Success
                    DownloadKind.Bismillah -> return ValidationResult.Success
                }
            }
        }
        try {
            // Reads the whole file; this runs on validationHandler, not on the caller's thread.
            val calculatedChecksum = FileUtils.fileMd5(task.file)
            if (!calculatedChecksum.equals(expectedChecksum, ignoreCase = true)) {
                return ValidationResult.Failure(DownloadError.General("$task " +
                        "downloaded file checksum $calculatedChecksum " +
                        "dose not match expected checksum $expectedChecksum"))
            }
        } catch (error: Exception) {
            return ValidationResult.Failure(DownloadError.General(""))
        }
        Logger.downloads().info("Validation of $task did succeed")
        return ValidationResult.Success
    }

    /**
     * Creates an empty destination file, attaches it with the passphrase as KEY, has
     * sqlcipher_export copy the extracted database into it, then detaches it. The source database
     * is closed on every path after it has been opened.
     */
    fun downloadAndEncrypt(task: DownloadTask, originalFile: File,
                           destinationLocation: File, passphrase: String): Outcome<File, Error> {
        val db = SQLiteDatabase.openDatabase(originalFile.absolutePath, "",
                null, SQLiteDatabase.OPEN_READWRITE)
        if (db.isOpen) {
            try {
                // Opening and closing once makes sure the destination file exists at that path
                // before ATTACH.
                val newDb = SQLiteDatabase.openOrCreateDatabase(destinationLocation, "", null)
                newDb.close()
                // Single quotes are doubled because the path and the key are pasted into SQL
                // string literals; for example, a'b becomes 'a''b'.
                val escapedPath = destinationLocation.path.replace("'", "''")
                val escapedPassphrase = passphrase.replace("'", "''")
                db.rawExecSQL("ATTACH DATABASE '$escapedPath' AS encrypted KEY '$escapedPassphrase'")
                // sqlcipher_export copies the schema and data of main into the attached, encrypted
                // database.
                db.rawExecSQL("SELECT sqlcipher_export('encrypted')")
                db.rawExecSQL("DETACH DATABASE encrypted")
            } catch (error: Exception) {
                return FailureResult(DownloadError.General("Could not encrypt the plain database for $task"))
            } finally {
                db.close()
            }
            return SuccessResult(destinationLocation)
        } else {
            return FailureResult(DownloadError.General("Could not open the plain database for $task"))
        }
    }

    /**
     * Logs only when something was actually removed; a directory is removed together with its
     * contents.
     */
    fun deleteIfExists(task: DownloadTask, location: File, itemName: String) {
        if (location.exists()) {
            location.deleteRecursively()
            Logger.downloads().info("$itemName of $task deleted")
        }
    }

    fun deleteTempFile(task: DownloadTask) {
        if (task.file.exists()) {
            task.file.deleteRecursively()
            Logger.downloads().info("Temporary file of $task deleted")
        }
    }

    /**
     * Stops a queue from outside: it marks the queue Canceled, cancels each task, empties the
     * pending and active lists, resets index, error and progress, and removes the queue from the
     * map. An unknown id does nothing.
     */
    fun cancelQueue(queueId: Int, kind: DownloadKind) {
        handlerFor(kind)
        val queue = getQueueMap()[queueId]
        if (queue != null) {
            Logger.downloads().log(Log.DEBUG, null, "Canceled")
            queue.state = QueueState.Canceled
            for (task in queue.tasks) {
                task.cancel()
            }
            queue.pendingTasks = ArrayList()
            queue.activeTasks = ArrayList()
            queue.lastIndex = -1
            queue.lastError = null
            // The new DownloadProgress has only the total set, so the reported progress starts
            // over against the same total.
            queue.updateProgress(DownloadProgress(queue.totalSize))
            getQueueMap().remove(queueId)
        }
    }

    /**
     * Builds and starts a queue for audio segments and returns its id, or null when the list is
     * empty or every segment was skipped. Each task downloads into the temp dir and carries one
     * URL per mirror. An invalid mirror string throws.
     */
    fun createAudioQueue(segments: List<AudioSegment>, savePermanently: Boolean,
                         skipDownloaded: Boolean, checkForValidity: Boolean,
                         workerCount: Int, progressCallback: ProgressCallback?,
                         completionCallback: ResultCallback?): Int? {

        Logger.downloads().log(Log.DEBUG, null, "Create DownloadQueue...")

        var excludedBytes = 0L
        val tasks = ArrayList<DownloadTask>()
        for (segment in segments) {
            // Segments already stored are left out, and their sizes go into excludedBytes, which
            // queueProgressNotifier later counts as downloaded; a check that throws counts as not
            // stored.
            if (skipDownloaded && (try {
                        isAudioSegmentDownloaded(segment, !savePermanently, true, false)
                    } catch (error: Throwable) {
                        null
                    }) == true) {
                Logger.downloads().info("$segment is already downloaded. Skip adding it to" +
                        " DownloadQueue")
                excludedBytes += segment.sizeBytes
                continue
            }
            val id = nextId()
            val urls = ArrayList<URL>()
            // A segment with an empty fileName gets no URLs.
            if (segment.fileName.isNotEmpty()) {
                val mirrors = mutableListOf<String>(
                        "https://dl1.recitations.example/quran/",
                        "https://dl2.recitations.example/quran/",
                        "https://dl3.recitations.example/quran/",
                        "https://dl4.recitations.example/quran/")
                // For the listed recitation ids the first two default mirrors swap places.
                // Example: recitation 2 with both extra mirrors on gives the local mirror, the
                // extra mirror, the second default, the first default, the third and the fourth.
                if (segment.recitation.id in listOf(2, 4, 6, 9))
                    Collections.swap(mirrors, 0, 1)
                if (segment.recitation.id in listOf(10, 11, 12))
                    Collections.swap(mirrors, 0, 1)
                // Each add(0, …) goes in front, so the local mirror, added last, ends up first.
                if (Mirror.enabled.value) {
                    mirrors.add(0, "https://dl10.recitations.example/quran/")
                }
                if (localMirrorEnabled) {
                    mirrors.add(0, localMirror)
                }
                for (mirror in mirrors) {
                    val mirrorUrl = try {
                        URL(mirror)
                    } catch (error: Exception) {
                        null
                    }
                    if (mirrorUrl == null) {
                        Logger.general().error("Could not create URL from \"$mirror\"")
                        // One bad mirror aborts the whole queue build, because the exception
                        // leaves this function.
                        throw Exception()
                    }
                    // Produces mirror/audio/<recitation key>/<fileName>; both directories get
                    // trailing slashes so that the next part is appended rather than replacing the
                    // last segment.
                    urls += appendingPath(appendingPath(appendingPath(mirrorUrl, "audio", true),
                            segment.recitation.key, true), segment.fileName, false)
                }
            }
            val destination = File(File(File(TempDownloadDirs.getTempDir(), "Audio"),
                    "%09d".format(Locale.ROOT, segment.recitation.id)), StoragePaths.audioFileName(segment))
            val task = DownloadTask(id, false, urls, segment.sizeBytes, destination)
            task.extras.put(TaskKey.DownloadType, DownloadType.AudioSegment)
            task.extras.put(TaskKey.RelatedObject, segment)
            task.extras.put(TaskKey.SavePermanently, savePermanently)
            tasks.add(task)
            Logger.downloads().info("$task for $segment added to DownloadQueue")
        }
        if (tasks.isEmpty()) {
            return null
        } else {
            val id = nextId()
            // Clamped to the range 1 to maxParallelDownloads.
            val parallelTaskCount = if (workerCount >= 1) Math.min(workerCount, maxParallelDownloads) else 1
            val queue = DownloadQueue(id, tasks, checkForValidity,
                    maxConcurrent = parallelTaskCount)
            // Queue callbacks run on downloadHandler and validation on validationHandler; both
            // share the content looper.
            queue.setQueueCallback(downloadHandler, queueFinisher)
            queue.extras.put(QueueKey.CompletionHandler, completionCallback)
            if (progressCallback != null) {
                queue.setProgressCallback(downloadHandler, queueProgressNotifier)
                queue.extras.put(QueueKey.ProgressHandler, progressCallback)
            }
            if (skipDownloaded) {
                queue.setFilterCallback(downloadHandler, audioDownloadedCheck)
            }
            queue.setTaskListener(downloadHandler, audioFinisher)
            queue.setValidator(validationHandler, audioValidator)
            // Stored even when it is zero, for queueProgressNotifier to read.
            queue.extras.put(QueueKey.DownloadedBytes, excludedBytes)
            // Registered before resume, so queueFinisher can find the queue and remove it.
            getQueueMap()[id] = queue
            Logger.downloads().info("$queue created")
            queue.resume()
            return id
        }
    }

    /**
     * Same shape as createAudioQueue for the Bismillah clips of the given recitations: one URL per
     * recitation from a single base, a size of 0 for non-Quran kinds, and SavePermanently always
     * true. It throws when the base URL is invalid.
     */
    @Throws(Exception::class)
    fun createBismillahQueue(recitations: List<Recitation>, skipDownloaded: Boolean,
                             checkForValidity: Boolean, workerCount: Int,
                             progressCallback: ProgressCallback?,
                             completionCallback: ResultCallback?): Int? {
        Logger.downloads().log(Log.DEBUG, null, "Create DownloadQueue...")

        val tasks = ArrayList<DownloadTask>()
        var excludedBytes = 0L
        for (recitation in recitations) {
            if (skipDownloaded &&
                    (try {
                        isBismillahDownloaded(recitation)
                    } catch (error: Throwable) {
                        null
                    }) == true) {
                Logger.downloads().info("Bismillah for $recitation is already downloaded. Skip adding it to DownloadQueue")
                // Same formula as sizeBytes below, so skipped clips and downloaded clips weigh the
                // same in the progress report.
                excludedBytes +=
                        if (recitation.kind != Recitation.Kind.Quran)
                            0L
                        else
                            recitation.timestamp * 5
                continue
            }
            val id = nextId()
            val urls = ArrayList<URL>()
            val baseUrls = mutableListOf<String>("https://dl1.recitations.example/quran/bismillah/")
            for (baseUrlString in baseUrls) {
                val baseUrl = try {
                    URL(baseUrlString)
                } catch (error: Exception) {
                    null
                }
                if (baseUrl != null) {
                    // The file is named by the recitation id padded to six digits; for example, id
                    // 7 gives 000007.mp3.
                    val bismillahUrl = appendingPath(baseUrl, "%06d.mp3".format(Locale.ROOT, recitation.id), false)
                    urls += bismillahUrl
                } else {
                    Logger.general().error("Could not create URL from \"$baseUrlString\"")
                    throw Exception()
                }
            }

            val fileName = StoragePaths.numberedFileName(recitation)
            val destination = File(File(TempDownloadDirs.getTempDir(), "Bismillah"), fileName)
            val sizeBytes = if (recitation.kind != Recitation.Kind.Quran)
                0L
            else
                recitation.timestamp * 5
            val task = DownloadTask(id, false, urls, sizeBytes, destination)
            task.extras.put(TaskKey.DownloadType, DownloadType.Bismillah)
            task.extras.put(TaskKey.RelatedObject, recitation)
            task.extras.put(TaskKey.SavePermanently, true)
            tasks.add(task)
            Logger.downloads().info("$task for bismillah of $recitation added to DownloadQueue")
        }
        if (tasks.isEmpty()) {
            return null
        } else {
            val id = nextId()
            val parallelTaskCount = if (workerCount >= 1) Math.min(workerCount, maxParallelDownloads) else 1
            val queue = DownloadQueue(id, tasks, checkForValidity, maxConcurrent = parallelTaskCount)
            queue.setQueueCallback(downloadHandler, queueFinisher)
            if (completionCallback != null) {
                queue.extras.put(QueueKey.CompletionHandler, completionCallback)
            }
            if (progressCallback != null) {
                queue.setProgressCallback(downloadHandler, queueProgressNotifier)
                queue.extras.put(QueueKey.ProgressHandler, progressCallback)
            }
            if (skipDownloaded) {
                queue.setFilterCallback(downloadHandler, bismillahDownloadedCheck)
            }
            queue.setTaskListener(downloadHandler, bismillahFinisher)
            queue.setValidator(validationHandler, bismillahValidator)
            queue.extras.put(QueueKey.DownloadedBytes, excludedBytes)
            getQueueMap()[id] = queue
            Logger.downloads().info("$queue created")
            queue.resume()
            return id
        }
    }

    /**
     * Temp download path of a timing archive; for example, id 12 gives Timing/000000012.sac in the
     * temp dir, while completeTask writes the re-encrypted result as a .sad file in the data dir.
     */
    fun getTimingFile(recitation: Recitation): File {
        val fileName = "%09d.sac".format(Locale.ROOT, recitation.id)
        val folder = File(TempDownloadDirs.getTempDir(), "Timing")
        return File(folder, fileName)
    }

    /**
     * Queue builder for timing archives; recitation.timestamp serves both as the size hint of each
     * task and as the excluded byte count of skipped recitations, and the skip test checks the
     * database version.
     */
    fun createTimingQueue(recitations: List<Recitation>, skipDownloaded: Boolean,
                          checkForValidity: Boolean, workerCount: Int,
                          progressCallback: ProgressCallback?,
                          completionCallback: ResultCallback?): Int? {
        Logger.downloads().log(Log.DEBUG, null, "Create DownloadQueue...")

        var excludedBytes = 0L

        val tasks = ArrayList<DownloadTask>()
        for (recitation in recitations) {
            if (skipDownloaded && (try {
                        isTimingDownloaded(recitation, true)
                    } catch (error: Throwable) {
                        null
                    }) == true) {
                Logger.downloads().info("Timing for $recitation is already downloaded. Skip adding it to DownloadQueue")
                excludedBytes += recitation.timestamp
                continue
            }
            val id = nextId()
            val urls = getTimingUrls(recitation)
            val destination = getTimingFile(recitation)
            val sizeBytes = recitation.timestamp
            val task = DownloadTask(id, false, urls, sizeBytes, destination)
            task.extras.put(TaskKey.DownloadType, DownloadType.Timing)
            task.extras.put(TaskKey.RelatedObject, recitation)
            task.extras.put(TaskKey.SavePermanently, true)
            tasks.add(task)
            Logger.downloads().info("$task for timing of $recitation added to DownloadQueue")
        }
        if (tasks.isEmpty()) {
            return null
        } else {
            val id = nextId()
            val parallelTaskCount = if (workerCount >= 1) Math.min(workerCount, maxParallelDownloads) else 1
            val queue = DownloadQueue(id, tasks, checkForValidity, maxConcurrent = parallelTaskCount)
            queue.setQueueCallback(downloadHandler, queueFinisher)
            if (completionCallback != null) {
                queue.extras.put(QueueKey.CompletionHandler, completionCallback)
            }
            if (progressCallback != null) {
                queue.setProgressCallback(downloadHandler, queueProgressNotifier)
                queue.extras.put(QueueKey.ProgressHandler, progressCallback)
            }
            if (skipDownloaded) {
                queue.setFilterCallback(downloadHandler, timingDownloadedCheck)
            }
            queue.setTaskListener(downloadHandler, timingFinisher)
            queue.setValidator(validationHandler, timingValidator)
            queue.extras.put(QueueKey.DownloadedBytes, excludedBytes)
            getQueueMap()[id] = queue
            Logger.downloads().info("$queue created")
            queue.resume()
            return id
        }
    }

    /**
     * Starts a single timing download outside any queue and returns its task id, or null when the
     * stored database already has the expected version. Listeners are set on the task itself, and
     * the task is kept in the task map until completeTask removes it.
     */
    fun downloadTiming(recitation: Recitation,
                       checkForValidity: Boolean,
                       progressCallback: ProgressCallback?,
                       completionCallback: CompletionCallback?): Int? {
        Logger.downloads().info("Download timing for Recitation[id:${recitation.id}, localizationKey:${recitation.key}]...")

        // The presence check runs only when checkForValidity is true; otherwise any existing file
        // is replaced after the download.
        if (checkForValidity && (try {
                    isTimingDownloaded(recitation, true)
                } catch (error: Throwable) {
                    null
                }) == true) {
            Logger.downloads().info("Timing for $recitation is already downloaded. Skip download")
            return null
        } else {
            val id = nextId()
            val urls = getTimingUrls(recitation)
            val destination = getTimingFile(recitation)
            val sizeBytes = recitation.timestamp
            val task = DownloadTask(id, false, urls, sizeBytes, destination)
            task.queue = DownloadTask.TaskListener(downloadHandler, timingFinisher)
            task.extras.put(TaskKey.CompletionHandler, completionCallback)
            task.progressListener = DownloadTask.ProgressListener(downloadHandler, taskProgressNotifier)
            task.extras.put(TaskKey.ProgressHandler, progressCallback)
            task.validator = DownloadTask.TaskValidator(validationHandler, timingValidator)
            task.extras.put(TaskKey.DownloadType, DownloadType.Timing)
            task.extras.put(TaskKey.RelatedObject, recitation)
            task.extras.put(TaskKey.SavePermanently, true)

            getTaskMap()[id] = task
            Logger.downloads().info("$task for timing of $recitation created")
            task.resume()
            return id
        }
    }

    /**
     * Builds one URL per mirror by appending the recitation's label as a file name, using the same
     * mirror order as createAudioQueue. An empty label gives an empty list; an invalid mirror
     * string throws.
     */
    fun getTimingUrls(timingOfRecitation: Recitation): List<URL> {
        val urls = ArrayList<URL>()
        if (timingOfRecitation.label.isEmpty()) {
            return urls
        } else {
            val mirrors = mutableListOf<String>(
                    "https://dl1.recitations.example/quran/",
                    "https://dl2.recitations.example/quran/",
                    "https://dl3.recitations.example/quran/",
                    "https://dl4.recitations.example/quran/")
            if (timingOfRecitation.id in listOf(2, 4, 6, 9))
                Collections.swap(mirrors, 0, 1)
            if (timingOfRecitation.id in listOf(10, 11, 12))
                Collections.swap(mirrors, 0, 1)
            if (Mirror.enabled.value) {
                mirrors.add(0, "https://dl10.recitations.example/quran/")
            }
            if (localMirrorEnabled) {
                mirrors.add(0, localMirror)
            }
            for (mirror in mirrors) {
                val mirrorUrl = try {
                    URL(mirror)
                } catch (error: Exception) {
                    null
                }
                if (mirrorUrl != null) {
                    val url = appendingPath(mirrorUrl, timingOfRecitation.label, false)
                    urls += url
                } else {
                    Logger.general().error("Could not create URL from \"$mirror\"")
                    throw Exception()
                }
            }
            return urls
        }
    }

    /**
     * Access points to the shared maps; the lock is held only while the map reference is handed
     * out.
     */
    fun getQueueMap() : MutableMap<Int, DownloadQueue> {
        synchronized(lock) {
            return downloadQueues
        }
    }

    fun getTaskMap() : MutableMap<Int, DownloadTask> {
        synchronized(lock) {
            return downloadTasks
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    fun isNetworkConnected(): Boolean {
        val cm = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        var connected = false

        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        if (activeNetwork != null) {
            val isConnected: Boolean = cm.activeNetworkInfo?.isConnected == true
            if (isConnected)
                connected = true
        }
        return connected
    }

    /**
     * Deletes any existing destination, creates its parent folders, then moves the temp file with
     * renameTo. Returns the destination on success; a false renameTo or an exception becomes a
     * failure that names the task.
     */
    fun moveFile(tempLocation: File, destinationLocation: File,
                 tag: DownloadTask) : Outcome<File, Error> {
        if (destinationLocation.exists()) {
            destinationLocation.deleteRecursively()
            Logger.downloads().info("Old file of $tag deleted")
        }
        try {
            val parentFile = destinationLocation.parentFile
            parentFile.mkdirs()
            if (!tempLocation.renameTo(destinationLocation)) {
                return FailureResult(DownloadError.General("Could not move the temporary file of $tag" +
                        " to its final location"))
            }
        } catch (error: Exception) {
            return FailureResult(DownloadError.General("Could not move the temporary file of $tag" +
                    " to its final location due to error: ${error.message}"))
        }
        return SuccessResult(destinationLocation)
    }

    /**
     * Runs computeRecitationSize on the content looper and posts the outcome to queue; any
     * throwable, such as an SQL error from the timing version check, becomes a failure.
     */
    fun computeRecitationSizeAsync(recitation: Recitation, ayahGroup: AyahGroup? = null,
                                   segments: List<AudioSegment>? = null, checkPermanent: Boolean,
                                   checkValidity: Boolean, queue: Handler,
                                   completion: (Outcome<DownloadProgress, Error>) -> Unit) {
        downloadHandler.post {
            val result: Outcome<DownloadProgress, Error> = try {
                SuccessResult(computeRecitationSize(recitation, ayahGroup, segments, checkPermanent, checkValidity))
            } catch (error: Throwable) {
                FailureResult(DownloadError.General(error.localizedMessage))
            }
            queue.post { completion(result) }
        }
    }

    /**
     * Overload that passes segments = null, so group sizes come from AudioSegmentLoader.
     */
    fun computeRecitationSizeAsync(recitation: Recitation, ayahGroup: AyahGroup?, checkPermanent: Boolean, checkValidity: Boolean,
        queue: Handler, completion: (Outcome<DownloadProgress, Error>) -> Unit) =
        computeRecitationSizeAsync(recitation, ayahGroup, null, checkPermanent, checkValidity, queue, completion)

    /**
     * Same null forwarding for the synchronous size query.
     */
    fun getRecitationSize(recitation: Recitation, ayahGroup: AyahGroup?, checkPermanent: Boolean, checkValidity: Boolean) =
        getRecitationSize(recitation, ayahGroup, null, checkPermanent, checkValidity)

    fun computeRecitationSize(recitation: Recitation, ayahGroup: AyahGroup?,
                              segments: List<AudioSegment>? = null, checkPermanent: Boolean,
                              checkValidity: Boolean): DownloadProgress {
        return getRecitationSize(recitation, ayahGroup, segments, checkPermanent, checkValidity)
    }

    /**
     * Sums total and downloaded over all recitations; one recitation that throws aborts the whole
     * sum, because nothing is caught here.
     */
    fun getTotalRecitationSize(recitations: List<Recitation>, ayahGroup: AyahGroup?,
                               checkPermanent: Boolean, checkValidity: Boolean): DownloadProgress {
        val progress = DownloadProgress()
        for (recitation in recitations) {
            val subProgress = getRecitationSize(recitation, ayahGroup,
                    checkPermanent = checkPermanent, checkValidity = checkValidity)
            progress.total += subProgress.total
            progress.downloaded += subProgress.downloaded
        }
        return progress
    }

    /**
     * Without an ayah group, the total is timing size (recitation.timestamp) plus lengthMs, and
     * downloaded is the timing size when current plus the byte size of the stored audio folder.
     * With a group, it sums sizeBytes of the group's segments and counts those already present.
     */
    fun getRecitationSize(recitation: Recitation, ayahGroup: AyahGroup?,
                          segments: List<AudioSegment>? = null, checkPermanent: Boolean,
                          checkValidity: Boolean): DownloadProgress {
        var totalSize = 0L
        var downloadSize = 0L
        if (ayahGroup == null) {
            totalSize += recitation.timestamp
            if (isTimingDownloaded(recitation, checkValidity)) {
                downloadSize += recitation.timestamp
            }
            val folder = File(File(AppDataDirs.appDataDir, "Audio"), "%09d".format(Locale.ROOT, recitation.id))
            // With no stored audio folder, the full total is reported and only timing counts as
            // downloaded.
            if (!folder.exists()) {
                val progress = DownloadProgress(totalSize + recitation.lengthMs)
                progress.downloaded = downloadSize
                return progress
            }
            val downloadedByteSize = try {
                FileUtils.directorySize(folder)
            } catch (e: Throwable) {
                null
            }
            // When the folder size cannot be read, lengthMs is left out of the total as well.
            if (downloadedByteSize != null) {
                try {
                    totalSize += recitation.lengthMs
                    downloadSize += downloadedByteSize
                } catch (e: Exception) {
                    Logger.general().error(e.localizedMessage)
                }
            }
            val progress = DownloadProgress(totalSize)
            // When stored bytes exceed the total, downloaded is capped just below the total; for
            // example, a total of 1000 with 1200 stored gives 991. Recitation id 3 is capped at
            // the total itself.
            progress.downloaded = if (downloadSize > totalSize) {
                if (recitation.id != 3) (totalSize * 0.991).toLong() else totalSize
            } else {
                downloadSize
            }
            return progress
        }

        val firstAyah = ayahGroup.ayahs.firstOrNull()
        val lastAyah = ayahGroup.ayahs.lastOrNull()
        val segmentsToCheck = if (segments != null && firstAyah != null && lastAyah != null) {
            // Ayah numbers are 1-based and subList's end is exclusive, so ayahs 3 to 5 take
            // indices 2 through 4; distinct removes repeats where several ayahs share one segment.
            segments.subList(firstAyah.ayahNumber - 1, lastAyah.ayahNumber).distinct()
        } else {
            AudioSegmentLoader.loadSegmentsForRecitation(ayahGroup, recitation)
        }

        for (segment in segmentsToCheck) {
            totalSize += segment.sizeBytes
            if (isAudioSegmentDownloaded(segment, checkPermanent, checkValidity, false))
                downloadSize += segment.sizeBytes
        }
        val progress = DownloadProgress(totalSize)
        progress.downloaded = downloadSize
        return progress
    }

    /**
     * Tells whether a segment file exists and, when checkValidity is set, whether it matches by
     * exact size or by cached MD5. It looks in the data dir first and, when that copy is missing
     * and checkPermanent is true, looks in the cache dir instead.
     */
    fun isAudioSegmentDownloaded(segment: AudioSegment, checkPermanent: Boolean, checkValidity: Boolean, validateProperSize: Boolean): Boolean {
        val location = File(File(AppDataDirs.appDataDir, "Audio"), "%09d".format(Locale.ROOT, segment.recitation.id))
        var file = File(location, StoragePaths.audioFileName(segment))
        if (!file.exists() && checkPermanent) {
            file = File(File(AppCacheDirs.appCacheDir, "Audio"), "%09d".format(Locale.ROOT, segment.recitation.id))
            file = File(file, StoragePaths.audioFileName(segment))
        }
        if (!file.exists()) {
            return false
        } else {
            if (!checkValidity)
                return true
            else {
                if (validateProperSize)
                    // The size check avoids hashing; the byte count must equal sizeBytes exactly.
                    return file.length() == segment.sizeBytes
                else {
                    // A cached hash is reused across calls until validateTask clears it for a
                    // newly downloaded copy.
                    val checksum = checksumCache[segment] ?: run {
                        FileUtils.fileMd5(file).apply {
                            checksumCache[segment] = this
                        }
                    }
                    return segment.url.equals(checksum, ignoreCase = true)
                }
            }
        }
    }

    fun isBismillahDownloaded(recitation: Recitation): Boolean {
        // only quran recitations need Bismillah
        if (recitation.kind != Recitation.Kind.Quran)
            return true

        val fileName = StoragePaths.numberedFileName(recitation)
        val filePath = File(File(AppDataDirs.appDataDir, "Bismillah"), fileName)
        if (!filePath.exists()) {
            return false
        } else {
            // Files under 10 KB are deleted and reported missing; for example, 8192 bytes is 8.0
            // KB, so that file is removed and the Bismillah is downloaded again.
            val kb = filePath.length().toDouble() / 1024
            if (kb < 10) {
                filePath.delete()
                return false
            }
            return true
        }
    }

    /**
     * A timestamp of 0 counts as present with no file. Otherwise the .sad file must exist, and
     * with checkVersion the file is opened with the derived key and its Info.version must equal
     * recitation.order. An empty Info table reads as version 0, and SQL errors are logged and
     * rethrown.
     */
    fun isTimingDownloaded(recitation: Recitation, checkVersion: Boolean): Boolean {
        if (recitation.timestamp == 0L) {
            return true
        } else {
            val sadFile = "%09d.sad".format(Locale.ROOT, recitation.id)
            val sadPath = File(File(AppDataDirs.appDataDir, "Timing"), sadFile)
            if (!sadPath.exists()) {
                return false
            } else {
                if (!checkVersion)
                    return true
                else {
                    Logger.timing().info("Loading Timing's database version for $recitation")
                    val queryQueue = "SELECT version FROM Info LIMIT 1"
                    val fileName = "%09d.sad".format(Locale.ROOT, recitation.id)
                    val dbPath = File(File(AppDataDirs.appDataDir, "Timing"), fileName)
                    if (!dbPath.exists()) {
                        throw DownloadError.General("Could not find RecitationTiming database of $recitation")
                    } else {
                        val password = QuranBase.passwordFor(recitation, HashSalts.digest(timingKeyMaterial(recitation)))
                        val db = SQLiteDatabase.openDatabase(dbPath.absolutePath, password, null, SQLiteDatabase.OPEN_READWRITE)
                        try {
                            db.rawQuery(queryQueue, null).use { cursor ->
                                var persistedVersion = 0
                                if (cursor.moveToFirst()) {
                                    persistedVersion = cursor.getInt(0)
                                }
                                // Returning inside use still closes the cursor, and the finally
                                // block closes the database.
                                return persistedVersion == recitation.order
                            }
                        } catch (sqlError: SQLException) {
                            Logger.timing().error(sqlError.localizedMessage)
                            throw sqlError
                        } finally {
                            db.close()
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes only the data-dir copy; a cached copy stays.
     */
    fun deleteAudioSegment(segment: AudioSegment) {
        val folder = File(File(AppDataDirs.appDataDir, "Audio"), "%09d".format(Locale.ROOT, segment.recitation.id))
        val file = File(folder, StoragePaths.audioFileName(segment))
        if (file.exists()) {
            file.deleteRecursively()
        }
    }

    /**
     * Without a group, fromCache removes only the cached audio folder; otherwise the data audio
     * folder, the .sad timing file and the Bismillah clip are removed. With a group, only that
     * group's segment files are removed from the chosen root.
     */
    fun deleteRecitationFiles(recitation: Recitation, ayahGroup: AyahGroup?, fromCache: Boolean) {
        if (ayahGroup == null) {
            var timingDir: File? = null
            val audioDir: File
            val bismillahFile: File?
            if (fromCache) {
                // Timing and Bismillah files are stored only in the data dir, so a cache delete
                // leaves them alone.
                audioDir = File(File(AppCacheDirs.appCacheDir, "Audio"), "%09d".format(Locale.ROOT, recitation.id))
                bismillahFile = null
            } else {
                audioDir = File(File(AppDataDirs.appDataDir, "Audio"), "%09d".format(Locale.ROOT, recitation.id))
                timingDir = File(File(AppDataDirs.appDataDir, "Timing"), "%09d.sad".format(Locale.ROOT, recitation.id))
                bismillahFile = File(File(AppDataDirs.appDataDir, "Bismillah"), StoragePaths.numberedFileName(recitation))
            }
            if (audioDir.exists())
                audioDir.deleteRecursively()
            if (timingDir != null && timingDir.exists())
                timingDir.deleteRecursively()
            if (bismillahFile != null && bismillahFile.exists())
                bismillahFile.deleteRecursively()
        } else {
            for (segment in AudioSegmentLoader.loadSegmentsForRecitation(ayahGroup, recitation)) {
                val folder = if (fromCache) {
                    File(File(AppCacheDirs.appCacheDir, "Audio"), "%09d".format(Locale.ROOT, segment.recitation.id))
                } else {
                    File(File(AppDataDirs.appDataDir, "Audio"), "%09d".format(Locale.ROOT, segment.recitation.id))
                }
                val file = File(folder, StoragePaths.audioFileName(segment))
                if (file.exists()) {
                    file.deleteRecursively()
                }
            }
        }
    }

    /**
     * Shared counter for task and queue ids; the first call returns 1.
     */
    fun nextId() : Int {
        lastId += 1
        return lastId
    }
}

/**
 * url with component appended as one more path segment; a directory gets a trailing slash.
 */
fun appendingPath(url: URL, component: String, isDirectory: Boolean): URL {
    // A slash is added to the base only when it is missing.
    val base = url.toString().let { if (it.endsWith("/")) it else "$it/" }
    // Leading slashes are stripped from component to avoid a double slash; for example, …/q with
    // /audio and isDirectory true gives …/q/audio/.
    return URL(base + component.trimStart('/') + if (isDirectory && !component.endsWith("/")) "/" else "")
}

/*
 * Packs many small deferred actions into one Runnable. Each public constructor pairs a target
 * object with an argument and fixes an integer kind. run() switches on that kind, casts both
 * values back and performs the matching action. The actions include finishing a job, updating
 * player and media-source state, DRM and codec bookkeeping, one-shot providers, event delivery,
 * download progress callbacks and notifications, and activity and view updates. Instances hold no
 * other state, so a caller builds one and passes it to whatever runs Runnables, such as a Handler.
 * The primary constructor is private and reachable only through the typed constructors, so the
 * casts in run() match every kind those constructors produce.
 */
package m4

import android.app.job.JobParameters
import android.content.Intent
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.e0_2
import com.google.android.exoplayer2.k_2
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.x_2
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.events.Event
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import d6.p_2
import download.DownloadProgress
import download.DownloadQueue
import download.DownloadTask
import app.ui.PageFragment
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref
import app.quran.Ayah
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran.store.DownloadManager
import net.cyteria.quran.store.DownloadManagerService
import net.cyteria.quran.store.FailureResult
import net.cyteria.quran.store.Outcome
import net.cyteria.quran.store.Result
import net.cyteria.quran.store.ShortcutAction
import net.cyteria.quran.view.activity.LaunchActivity
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran.view.activity.TafsirActivity
import net.cyteria.quran_persian.R
import r4.v_2
import app.quran.ui.MainActivityTask
import util.Extensions
import util.PlaybackErrorTask

/**
 * kind selects the branch of run(). target is the object acted on and argument is the value passed
 * to it. Among the constructors, only the MediaCodec? case (kind 5) can supply a null argument.
 */
class DispatchRunnable private constructor(
    val kind: Int,
    val target: Any,
    val argument: Any?,
) : Runnable {
    /**
     * Each constructor fixes a distinct kind. Overloads that share a target type differ by
     * argument type: MainActivity with ShortcutAction gives 24, while MainActivity with AyahRange
     * gives 26. A new action needs a new constructor, a new number and a new branch.
     */
    constructor(o: PageFragment, p: List<*>) : this(25, o, p)
    constructor(o: JobInfoSchedulerService, p: JobParameters) : this(0, o, p)
    constructor(o: com.google.android.exoplayer2.audio.b_2.a_2, p: String) : this(3, o, p)
    constructor(o: DefaultDrmSessionManager.d_2, p: com.google.android.exoplayer2.n_2) : this(4, o, p)
    constructor(o: k_2, p: com.google.android.exoplayer2.m_2.d_2) : this(1, o, p)
    constructor(o: com.google.android.exoplayer2.m_2, p: x_2) : this(2, o, p)
    constructor(o: com.google.android.exoplayer2.source.m_2, p: w4.x_2) : this(6, o, p)
    constructor(o: Snackbar, p: TafsirActivity) : this(28, o, p)
    constructor(o: p_2, p: p_2.b_2) : this(8, o, p)
    constructor(o: e6.m_2.a_2, p: e6.n_2) : this(9, o, p)
    constructor(o: e6.m_2.a_2, p: Exception) : this(11, o, p)
    constructor(o: e6.m_2.a_2, p: String) : this(10, o, p)
    constructor(o: h5.e_2, p: MediaCodec?) : this(5, o, p)
    constructor(o: Map.Entry<*, *>, p: Event<*>) : this(14, o, p)
    constructor(o: DownloadQueue.QueueCallback, p: DownloadQueue) : this(16, o, p)
    constructor(o: DownloadQueue, p: DownloadTask) : this(15, o, p)
    constructor(o: DownloadProgress, p: MainActivity) : this(27, o, p)
    constructor(o: Function1<Result, *>, p: Outcome) : this(29, o, p)
    constructor(o: AudioPlayer, p: Throwable) : this(17, o, p)
    constructor(o: DownloadManagerService, p: DownloadProgress) : this(22, o, p)
    constructor(o: ContentManager.ProgressCallback, p: DownloadTask) : this(21, o, p)
    constructor(o: ContentManager.ProgressCallback, p: DownloadProgress) : this(20, o, p)
    constructor(o: ContentManager.ResultCallback, p: Ref.ObjectRef<Result?>) : this(19, o, p)
    constructor(o: ContentManager.CompletionCallback, p: Outcome) : this(18, o, p)
    constructor(o: LaunchActivity, p: Intent) : this(23, o, p)
    constructor(o: MainActivity, p: AyahRange) : this(26, o, p)
    constructor(o: MainActivity, p: ShortcutAction) : this(24, o, p)
    constructor(o: u8.m_2<Any>, p: s9.b_2<Any>) : this(13, o, p)
    constructor(o: u8.o_2<Any>, p: s9.b_2<Any>) : this(12, o, p)

    @Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
    override fun run() {
        // Kind 29, produced by the Function1 constructor, falls through to the else branch.
        when (kind) {
            0 -> {
                val o = target as JobInfoSchedulerService
                val p = argument as JobParameters
                // Passing false tells JobScheduler not to reschedule the job, so this marks it
                // done on whatever thread runs this Runnable.
                o.jobFinished(p, false)
            }

            1 -> {
                val o = target as k_2
                val p = argument as com.google.android.exoplayer2.m_2.d_2
                // The new state is applied only once the pending count reaches zero. With o.s = 2
                // and p.c = 1 the count drops to 1 and nothing is notified; a later run with p.c =
                // 1 brings it to 0 and runs the block below.
                o.s -= p.c
                val pendingOperationAdjustment = o.s
                // These flag values are stored in o.t, o.u and o.v_3 even while updates are still
                // pending, so they are kept until the count reaches zero.
                if (p.d) {
                    o.t = p.e
                    o.u = true
                }
                if (p.f) {
                    o.v_3 = p.g
                }
                if (pendingOperationAdjustment == 0) {
                    var positionDiscontinuity = false
                    var discontinuityPositionUs: Long = -9223372036854775807L
                    val timeline = p.b.a
                    // When the stored timeline was non-empty and the new one is empty, o.B and o.C
                    // are reset to -1 and 0.
                    if (!o.A.a.r() && timeline.r()) {
                        o.B = -1
                        o.C = 0L
                    }
                    if (!timeline.r()) {
                        val timelines = (timeline as v_2).v
                        val castTimelines = listOf(*timelines)
                        // A non-empty timeline is cast to v_2. Its array must have exactly as many
                        // entries as o.l, which this assertion checks before each entry of o.l
                        // receives the element at the same index.
                        com.google.android.exoplayer2.util.a_2.d(castTimelines.size == o.l.size)
                        for (i in castTimelines.indices) {
                            (o.l[i]).b = castTimelines[i] as e0_2
                        }
                    }
                    if (o.u) {
                        // A discontinuity is reported only if o.u was set, and only when the
                        // period id or the position differs from the stored state.
                        positionDiscontinuity = p.b.b != o.A.b || p.b.d != o.A.s
                        if (positionDiscontinuity) {
                            if (!timeline.r() && !p.b.b.a()) {
                                val mediaPeriodId = p.b.b
                                val periodPositionUs = p.b.d
                                // timeline.i fills o.k for the period, and o.k.r is added to the
                                // period position. For an empty timeline, or when p.b.b.a() holds,
                                // the period position is used unchanged.
                                timeline.i(mediaPeriodId.a, o.k)
                                discontinuityPositionUs = (periodPositionUs
                                        + o.k.r)
                            } else {
                                discontinuityPositionUs = p.b.d
                            }
                        }
                    }
                    // o.u is cleared before N is called, so the next completed batch starts with
                    // the flag unset.
                    o.u = false
                    o.N(
                        p.b,
                        1,
                        o.v_3,
                        false,
                        positionDiscontinuity,
                        o.t,
                        discontinuityPositionUs,
                        -1
                    )
                }
            }

            2 -> {
                val o = target as com.google.android.exoplayer2.m_2
                val p = argument as x_2
                try {
                    // run() cannot throw checked exceptions, so any ExoPlaybackException is logged
                    // under the internal tag and rethrown wrapped in a RuntimeException, which
                    // reaches the thread running this Runnable.
                    o.c(p)
                } catch (e: ExoPlaybackException) {
                    com.google.android.exoplayer2.util.b_2.b("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    throw RuntimeException(e)
                }
            }

            3 -> {
                val o = target as com.google.android.exoplayer2.audio.b_2.a_2
                val p = argument as String
                o.b.Q(p)
            }

            4 -> {
                val o = target as DefaultDrmSessionManager.d_2
                val p = argument as com.google.android.exoplayer2.n_2
                val manager = o.`this$0`
                // Work happens only when manager.p is non-zero and o.p is false. manager.t must be
                // non-null here, or !! throws NullPointerException. The result of manager.e is
                // stored in o.o, and o is added to manager.n.
                if (manager.p != 0 && !o.p) {
                    val looper = manager.t!!
                    o.o = manager.e(looper, o.n, p, false)
                    o.`this$0`.n.add(o)
                }
            }

            5 -> {
                val o = target as h5.e_2
                val p = argument as MediaCodec?
                synchronized(o.a) {
                    if (o.l) {
                        return
                    }
                    // o.k acts as a pending count. While it stays above zero this run only
                    // decrements it. Below zero is reported through o.d as an
                    // IllegalStateException. At exactly zero, o.b() runs and then the codec starts
                    // if one was given; for example, k = 2 needs two runs before the start.
                    o.k--
                    if (o.k > 0L) {
                        return
                    } else if (o.k < 0L) {
                        o.d(java.lang.IllegalStateException())
                    } else {
                        o.b()
                        if (p != null) {
                            try {
                                p.start()
                            } catch (e: IllegalStateException) {
                                // Start failures go to o.d, and anything that is not already an
                                // IllegalStateException is wrapped in one.
                                o.d(e)
                            } catch (e: java.lang.Exception) {
                                o.d(java.lang.IllegalStateException(e))
                            }
                        }
                    }
                }
            }

            6 -> {
                val o = target as com.google.android.exoplayer2.source.m_2
                val p = argument as w4.x_2
                // o.L takes p only when o.E is null. Otherwise it gets a new w4.x_2.b_2 built from
                // zero and the same sentinel constant used on the next lines.
                o.L = if (o.E == null) p else w4.x_2.b_2(-9223372036854775807L, 0L)
                o.M = p.j()
                // o.N holds only when o.S is -1 and p.j() returns that sentinel. In that case o.O
                // becomes 7 instead of 1.
                o.N = o.S == -1L && p.j() == -9223372036854775807L
                o.O = if (o.N) 7 else 1
                (o.t as com.google.android.exoplayer2.source.n_2).v(o.M, p.e(), o.N)
                // o.x() runs only while o.I is false.
                if (!o.I) {
                    o.x()
                }
            }

            7 -> {
                val o = target as AdsMediaSource.a_2
                val p = argument as com.google.android.exoplayer2.source.i_2.a_2
                throw NullPointerException()
            }

            8 -> {
                val o = target as p_2
                val p = argument as p_2.b_2
                // o.d is read under the lock on o.c, and p.a is called after the lock is released,
                // so the callback never runs while holding it.
                val d = synchronized(o.c) {
                    o.d
                }
                p.a(d)
            }

            9 -> {
                val o = target as e6.m_2.a_2
                val p = argument as e6.n_2
                // Kinds 9 to 11 share the target type and differ only by argument: an e6.n_2 goes
                // to f, a String to m and an Exception to J, each on o.b.
                o.b.f(p)
            }

            10 -> {
                val o = target as e6.m_2.a_2
                val p = argument as String
                o.b.m(p)
            }

            11 -> {
                val o = target as e6.m_2.a_2
                val p = argument as Exception
                o.b.J(p)
            }

            12 -> {
                val o = target as u8.o_2<Any>
                val p = argument as s9.b_2<Any>
                // o.b starts as the marker u8.n_2.a, so any other value means a value was already
                // supplied and a second call throws. Under the lock on o, o.a is swapped out for
                // null and o.b is set to p. handler.j(p) runs only after the lock is released.
                if (o.b !== u8.n_2.a) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler = synchronized(o) {
                    val pending = o.a
                    o.a = null
                    o.b = p
                    pending
                }
                handler.j(p)
            }

            13 -> {
                val o = target as u8.m_2<Any>
                val p = argument as s9.b_2<Any>
                synchronized(o) {
                    // While o.b is null, p is queued in o.a. Once o.b exists, p.get() is added to
                    // it directly. Both paths run under the lock on o, so no entry lands in both
                    // collections.
                    if (o.b == null) {
                        o.a.add(p)
                    } else {
                        o.b!!.add(p.get())
                    }
                }
            }

            14 -> {
                val o = target as Map.Entry<*, *>
                // The entry key is cast to p9.a_2 and handed the event; the entry value is not
                // used.
                val p = argument as Event<Any?>
                (o.key as p9.a_2<Any?>).handle(p)
            }

            15 -> {
                val o = target as DownloadQueue
                val p = argument as DownloadTask
                // If the listener or its callback is null, nothing happens.
                o.listener?.callback?.invoke(p)
            }

            16 -> {
                val o = target as DownloadQueue.QueueCallback
                val p = argument as DownloadQueue
                o.handler.invoke(p)
            }

            17 -> {
                val o = target as AudioPlayer
                val p = argument as Throwable
                // Tries to recover by reinitialising and moving to the next item. If that fails,
                // playback stops and PlaybackErrorTask gets p, wrapped in an Error when p is not
                // one already.
                try {
                    o.initializePlayers()
                    o.playNextItem()
                } catch (e: Throwable) {
                    o.stopPlayback()
                    val error = p as? Error ?: Error(p)
                    af.b_2.a(o, null, PlaybackErrorTask(o, error), 1)
                    return
                }
                // Prefetch runs only after recovery succeeded, because the failure path above
                // returns early.
                try {
                    o.prefetchAyahs()
                } catch (e: Throwable) {
                    // prefetch failures are not fatal
                }
            }

            18 -> {
                val o = target as ContentManager.CompletionCallback
                val p = argument as Outcome
                o.handler.invoke(p)
            }

            19 -> {
                val o = target as ContentManager.ResultCallback
                val p = argument as Ref.ObjectRef<Result?>
                // The reference must be filled before kind 19 runs. A null element throws
                // UninitializedPropertyAccessException with the message shown instead of passing
                // null to the handler.
                val endResult = p.element
                    ?: throw UninitializedPropertyAccessException("lateinit property endResult has not been initialized")
                o.handler.invoke(endResult)
            }

            20 -> {
                val o = target as ContentManager.ProgressCallback
                val p = argument as DownloadProgress
                o.handler.invoke(p)
            }

            21 -> {
                val o = target as ContentManager.ProgressCallback
                val p = argument as DownloadTask
                // The task is converted with getProgress(), so the same progress handler serves
                // both kind 20 and kind 21.
                o.handler.invoke(p.getProgress())
            }

            22 -> {
                val o = target as DownloadManagerService
                val p = argument as DownloadProgress
                // Every step is skipped when builder is null, and then no notification is posted.
                // The value p.getFraction() * 100 (25.0 for a fraction of 0.25) goes through
                // com.kaopiz.kprogresshud.h_2.d for both the percentage text and it.o, with it.n
                // set to 100. Finally it.b() is posted under notificationId.
                val progressNotifier = o.progressNotifier
                progressNotifier.builder?.e("${Extensions.formatBytes(p.getDownloaded())} / ${Extensions.formatBytes(p.getTotal())}")
                progressNotifier.builder?.m =
                    a0.m_2.d("${com.kaopiz.kprogresshud.h_2.d(p.getFraction() * 100)}%")
                progressNotifier.builder?.let {
                    val percent = com.kaopiz.kprogresshud.h_2.d(p.getFraction() * 100)
                    it.n = 100
                    it.o = percent
                    it.p = false
                }
                progressNotifier.builder?.let { progressNotifier.notificationManager.notify(progressNotifier.notificationId, it.b()) }
            }

            23 -> {
                val o = target as LaunchActivity
                val p = argument as Intent
                o.startActivity(p)
                // The fade transition is set right after startActivity, so it applies to that
                // switch. finish() then removes the launch screen from the back stack.
                o.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                o.finish()
            }

            24 -> {
                val o = target as MainActivity
                val p = argument as ShortcutAction
                o.handlePlayerAction(p)
            }

            25 -> {
                val o = target as PageFragment
                val p = argument as List<*>
                // The value returned by jc.i_2.N for p must be an Ayah, or the cast throws
                // ClassCastException.
                o.showAyah(jc.i_2.N(p) as Ayah, false)
            }

            26 -> {
                val o = target as MainActivity
                val p = argument as AyahRange
                // Playback starts at the range's first ayah and is told to stop at its last one,
                // using the activity's pendingDisplayMode.
                o.playAyah(p.getFromAyah(), AudioPlayer.StopPoint.ToAyah(p.getToAyah()), o.pendingDisplayMode)
            }

            27 -> {
                val o = target as DownloadProgress
                val p = argument as MainActivity
                // On completion, the active recitation list is replaced with an empty one, and
                // MainActivityTask(p, 23) is posted to the main looper 1000 ms later. The progress
                // views below still update in this same run.
                if (o.isComplete()) {
                    DownloadManager.activeRecitations = ArrayList()
                    Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(p, 23), 1000)
                }
                val progress = (o.getFraction() * 100).toFloat()
                // at least 1% so the ring is never drawn empty
                p.findViewById<CircularProgressBar>(R.id.downloadAllProgress).progress =
                    if (progress < 1.0f) 1.0f else progress
                // The text uses the truncated value and is hidden only when the ring reads exactly
                // 100. For a fraction of 0.004, the ring shows 1 but the text reads %0.
                p.findViewById<TextView>(R.id.downloadAllProgressTextView).text = "%" + progress.toInt()
                p.findViewById<TextView>(R.id.downloadAllProgressTextView).visibility =
                    if (p.findViewById<CircularProgressBar>(R.id.downloadAllProgress).progress != 100f) View.VISIBLE else View.GONE
                // The ring and its container are made visible only when the player is not playing;
                // this branch never hides them.
                if (p.audioPlayer.state != AudioPlayer.PlaybackState.Playing)
                {
                    p.findViewById<CircularProgressBar>(R.id.downloadAllProgress).visibility = View.VISIBLE
                    p.findViewById<ConstraintLayout>(R.id.progressContainer).visibility = View.VISIBLE
                }
            }

            28 -> {
                val o = target as Snackbar
                val p = argument as TafsirActivity
                // The view at o.c is lifted above the bottom app bar. Its bottom margin becomes
                // the bar height plus 16 dp converted to pixels, and reassigning layoutParams
                // makes the view apply the change. The cast requires FrameLayout.LayoutParams.
                o.c.layoutParams.let {
                    (it as FrameLayout.LayoutParams).bottomMargin =
                        p.findViewById<BottomAppBar>(R.id.bottomAppBar).height + Extensions.dpToPx(
                            p,
                            16
                        )
                    o.c.layoutParams = it
                }
            }

            else -> {
                // Only kind 29 reaches here. The outcome must be a FailureResult whose error is an
                // Error, or a cast throws ClassCastException. The function receives that error
                // wrapped in Result.Failure.
                val o = target as Function1<Result, *>
                val p = argument as Outcome
                o(Result.Failure((p as FailureResult).error as Error))
            }
        }
    }}

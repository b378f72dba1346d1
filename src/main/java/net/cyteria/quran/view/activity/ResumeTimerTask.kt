/*
 * Timer task that, when it fires on the timer thread, starts an Anko async block, which then runs
 * ResumeAction on the UI thread.
 */
package net.cyteria.quran.view.activity

import org.jetbrains.anko.doAsync
import java.util.TimerTask

class ResumeTimerTask(val activity: MainActivity):TimerTask() {

    override fun run() {
        doAsync(null,ResumeTimerBody(activity))

    }
}

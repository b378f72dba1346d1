/*
 * Holds an activity and a global-layout listener only through weak references, so that unregister
 * can later detach the listener from the activity's root view tree observer without keeping either
 * one alive.
 */
package app.layout

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewTreeObserver

import java.lang.ref.WeakReference

class GlobalLayoutRemover(
    activity: Activity,
    listener: ViewTreeObserver.OnGlobalLayoutListener
) : Unregisterable {
    val activityRef: WeakReference<Activity> = WeakReference(activity)
    val listenerRef: WeakReference<ViewTreeObserver.OnGlobalLayoutListener> =
        WeakReference(listener)

    override fun unregister() {
        val activity = activityRef.get()
        val listener = listenerRef.get()
        if (activity != null && listener != null) {
            val content = activity.findViewById<ViewGroup>(android.R.id.content).rootView
            val observer = content.viewTreeObserver
            observer.removeOnGlobalLayoutListener(listener)
        }
        // Both references are cleared on every call, so a second unregister finds them empty and
        // does nothing.
        activityRef.clear()
        listenerRef.clear()
    }
}

/*
 * A task that calls onSessionStarted on each listener in the list it was given, in list order.
 */
package app.analytics;

import com.flurry.android.FlurryAgentListener;

import java.util.Iterator;
import java.util.List;

public final class SessionStartNotifier extends Task {
  public final List listeners;
  
  public SessionStartNotifier(ReportScheduler scheduler, List listeners) {
    this.listeners = listeners;
  }
  
  @Override
  public final void execute() {
    // The raw list is read as FlurryAgentListener, so any other element type throws
    // ClassCastException.
    Iterator<FlurryAgentListener> iterator = this.listeners.iterator();
    while (true) {
      boolean hasNext = iterator.hasNext();
      if (hasNext) {
        FlurryAgentListener listener = iterator.next();
        // Null entries are skipped, so one missing listener does not stop the rest.
        if (listener != null)
          listener.onSessionStarted(); 
        continue;
      } 
      return;
    } 
  }
}

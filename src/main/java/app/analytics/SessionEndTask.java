/*
 * A queued task that, when run, reports its stored event to the given ReportScheduler as a
 * SESSION_END action. It passes along the automatic flag given at construction.
 */
package app.analytics;

public final class SessionEndTask extends Task {
  public final boolean automatic;
  
  public final com.flurry.sdk.o_2 event;
  
  public final ReportScheduler session;
  
  public SessionEndTask(ReportScheduler session, com.flurry.sdk.o_2 event, boolean automatic) {
    this.session = session;
    this.event = event;
    this.automatic = automatic;
  }
  
  @Override
  public final void execute() {
    com.flurry.sdk.o_2 eventType = this.event;
    eventType.name();
    ReportScheduler reportScheduler = this.session;
    com.flurry.sdk.o_2 eventType1 = this.event;
    com.flurry.sdk.n_2 actionType = com.flurry.sdk.n_2.SESSION_END;
    boolean automatic = this.automatic;
    // reportEvent is static, so the scheduler instance is handed in as its first argument.
    ReportScheduler.reportEvent(reportScheduler, eventType1, actionType, automatic);
  }
}

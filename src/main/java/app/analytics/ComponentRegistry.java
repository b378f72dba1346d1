/*
 * Holds one instance of each event handler, timer, dispatcher and reporter as public fields, all
 * created by field initializers when a registry is constructed; the static instance field is the
 * shared slot for a registry.
 */
package app.analytics;

public final class ComponentRegistry {
    public static ComponentRegistry instance;

    /**
     * Several classes appear twice with different int arguments (0 and 1), giving two separately
     * configured instances of the same type, as with these two timers.
     */
    public StartupTimer basicEventQueue = new StartupTimer(0);
    public StartupTimer timedEventQueue = new StartupTimer(1);
    public FrameHandler frameLogger = new FrameHandler(0);
    public ConsentEventHandler deviceInfo = new ConsentEventHandler();
    public com.flurry.sdk.q1_2 connectivity = new com.flurry.sdk.q1_2();

    public EventDispatcher sessionTracker = new EventDispatcher(0);
    public LocationEventHandler sessionInfo = new LocationEventHandler();
    public com.flurry.sdk.r1_2 reportFactory = new com.flurry.sdk.r1_2();
    public UserIdEventHandler eventBus = new UserIdEventHandler();

    public EventReporter cacheManager = new EventReporter(1);
    public EventDispatcher reportScheduler = new EventDispatcher(1);
    public EventReporter configHandler = new EventReporter(0);
    public FrameHandler adTracker = new FrameHandler(1);

    public ErrorReporter userTracker = new ErrorReporter();
    public com.flurry.sdk.p1_2 configLoader = new com.flurry.sdk.p1_2();
}

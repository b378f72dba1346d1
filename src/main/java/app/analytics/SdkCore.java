/*
 * Builds and holds the main components as a lazily created singleton. The constructor wires them
 * in dependency order, sharing one locationState, one eventBus and one localeInfo among the
 * objects that take them. Only after every field is set does it call localeInfo.o() and
 * reportSender.initialize().
 */
package app.analytics;

public final class SdkCore {
    public LocationProvider locationProvider;
    public LocaleProvider localeProvider;
    public ReportStore reportStore;
    public ReportSender reportSender;
    public ReportCounter reportCounter;
    public CacheManager cacheManager;
    public com.flurry.sdk.j_2 locationState;
    public com.flurry.sdk.h_2 localeInfo;
    public com.flurry.sdk.c2_2 eventBus;
    public com.flurry.sdk.b_2 reportFactory;
    public com.flurry.sdk.l_2 sessionManager;
    public ReportScheduler reportScheduler;
    public ReportController reportController;
    public ConfigHandler configHandler;
    public ConfigHandler configLoader;
    public com.flurry.sdk.e2_2 eventLogger;

    public static SdkCore instance;

    public SdkCore() {
        // Created first because localeInfo and eventBus both take it.
        this.locationState = new com.flurry.sdk.j_2();
        this.localeProvider = new LocaleProvider();
        this.reportStore = new ReportStore();
        this.reportCounter = new ReportCounter();
        this.localeInfo = new com.flurry.sdk.h_2(this.locationState);
        // The event bus must exist before ReportSender, LocationProvider, CacheManager, the
        // session manager and ReportScheduler, which all receive it.
        this.eventBus = new com.flurry.sdk.c2_2(this.locationState);
        this.reportSender = new ReportSender(this.eventBus);
        this.locationProvider = new LocationProvider(this.eventBus);
        this.reportFactory = new com.flurry.sdk.b_2(this.localeInfo, this.eventBus);
        this.cacheManager = new CacheManager(this.eventBus);
        this.sessionManager = new com.flurry.sdk.l_2(this.eventBus);
        this.reportScheduler = new ReportScheduler(this.eventBus);
        this.configHandler = new ConfigHandler(1);
        // Needs the already built reportScheduler and localeInfo.
        this.reportController = new ReportController(this.reportScheduler, this.localeInfo);
        this.configLoader = new ConfigHandler(0);
        this.eventLogger = new com.flurry.sdk.e2_2();
        this.localeInfo.o();
        this.reportSender.initialize();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }
}

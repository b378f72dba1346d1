/*
 * Getter-only description of a report; LockedCallbackTask passes one to i1_2.k.
 */
package app.analytics;

public interface ReportConfig {
    com.flurry.sdk.x1_2 getIdType();

    String getName();

    FrameData getData();

    byte getFlags();

    long getStartTime();

    boolean isFlagged();

    long getEndTime();
}

/*
 * Two boolean queries, hasEnabled and isInitialized, for implementing types to answer.
 */
package app.measurement;

public interface FlagChecks {
    boolean hasEnabled();
    boolean isInitialized();
}

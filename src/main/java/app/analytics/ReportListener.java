/*
 * Marker interface that declares no methods for implementers to provide.
 */
package app.analytics;

public interface ReportListener {
}

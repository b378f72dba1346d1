/*
 * Callback that receives a ReportConfig through its single method, onFileComplete.
 */
package app.analytics;

public interface ReportMarker {
    void onFileComplete(ReportConfig reportConfig);
}

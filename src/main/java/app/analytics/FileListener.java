/*
 * Listener interface; FileCollectTask calls onFilesReady with the absolute paths of files that
 * exist.
 */
package app.analytics;

import java.util.List;

public interface FileListener {
    void onStart();

    void onFilesReady(List<String> files);
}

/*
 * Watches a directory path and, when a file there is closed after writing, hands that file as a
 * one-element list to the listener (cast to y1_2) through a FileCollectTask.
 */
package app.analytics;

import android.os.FileObserver;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class FinishedFileObserver extends FileObserver {
    public String path;
    public FileWriteListener listener;

    public FinishedFileObserver(String str, FileWriteListener fileWriteListener) {
        super(str);
        this.path = str;
        this.listener = fileWriteListener;
    }

    @Override
    public final void onEvent(int i, String str) {
        // Events not tied to a named file arrive with a null name and are ignored.
        if (str == null) {
            return;
        }
        // 8 is FileObserver.CLOSE_WRITE
        if ((i & 8) != 0) {
            // Reached for any event mask containing the close-write bit; 8 | 2, for example, still
            // passes. The message string built here is discarded.
            strings.Appender.append(new StringBuilder(), this.path, "/", str, " is written and closed\n");
            com.flurry.sdk.y1_2 collector = (com.flurry.sdk.y1_2) this.listener;
            String directory = StorageUtils.getDirectory();
            // The file is resolved against StorageUtils.getDirectory() rather than this.path, and
            // only a file that exists is passed on.
            File file = new File(text.Concat.join(android.support.v4.media.b_2.a(directory), File.separator, str));
            if (file.exists()) {
                List<File> asList = Arrays.asList(new File[]{file});
                if (asList.size() != 0) {
                    collector.f(new FileCollectTask(collector, asList));
                }
            }
        }
    }
}

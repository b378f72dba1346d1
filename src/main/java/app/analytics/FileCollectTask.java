/*
 * A Task that reduces a list of files to the absolute paths of those that exist and hands the
 * result to the owner's w listener.
 */
package app.analytics;

import com.flurry.sdk.y1_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FileCollectTask extends Task {
    public FileCollectTask(y1_2 owner, List<File> list) {
        this.owner = owner;
        this.files = list;
    }

    @Override
    public final void execute() {
        this.files.size();
        ArrayList<String> arrayList = new ArrayList<>();
        Iterator<File> it = this.files.iterator();
        while (it.hasNext()) {
            File file = it.next();
            // Missing files are skipped silently, so the reported list can be shorter than the
            // input or empty.
            if (file.exists()) {
                arrayList.add(file.getAbsolutePath());
            }
        }
        FileListener fileListener = this.owner.w;
        // When no listener is set, the collected paths are discarded.
        if (fileListener != null) {
            fileListener.onFilesReady(arrayList);
        }
    }
    public final y1_2 owner;
    public final List<File> files;
}

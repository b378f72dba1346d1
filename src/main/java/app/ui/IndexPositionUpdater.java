/*
 * Runnable that stores its captured index, boxed as an Integer, in the static
 * IndexActivity.pendingSubIndex. The companion reads have no other effect, so when several
 * updaters run, the last one's value remains.
 */
package app.ui;

import java.util.Objects;

import net.cyteria.quran.view.activity.IndexActivity;
import net.cyteria.quran.view.fragment.BookmarkFragment;

public final class IndexPositionUpdater implements Runnable {
    public final int index;

    @Override
    public final void run() {
        int position = this.index;
        BookmarkFragment.Companion companion = BookmarkFragment.Companion;
        IndexActivity.Companion companion2 = IndexActivity.Companion;
        Integer subIndex = Integer.valueOf(position);
        Objects.requireNonNull(companion2);
        IndexActivity.pendingSubIndex = subIndex;
    }

    public IndexPositionUpdater(int index) {
        this.index = index;
    }
}

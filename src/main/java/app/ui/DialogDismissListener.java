/*
 * Dialog button listener whose onClick only reads a companion object chosen by kind:
 * DownloadManagerListFragment's for kind 0 and RecitationListFragment's otherwise. Neither branch
 * changes any state.
 */
package app.ui;

import android.content.DialogInterface;

import net.cyteria.quran.view.fragment.RecitationListFragment;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                {
                    DownloadManagerListFragment.DownloadListCompanion companion = DownloadManagerListFragment.Companion;
                    break;
                }
            default:
                {
                    RecitationListFragment.Companion companion2 = RecitationListFragment.Companion;
                    break;
                }
        }
    }

    public DialogDismissListener(int kind) {
        this.kind = kind;
    }

    /**
     * CLOSE_INSTANCE has kind 0 and OPEN_INSTANCE has kind 1. INSTANCE is the very same object as
     * CLOSE_INSTANCE, so a reference comparison between them is true.
     */
    public static final DialogDismissListener CLOSE_INSTANCE =
            new DialogDismissListener(0);
    public static final DialogDismissListener OPEN_INSTANCE =
            new DialogDismissListener(1);
    public static final DialogDismissListener INSTANCE = CLOSE_INSTANCE;
}

/*
 * Handles four dialog confirmations behind one type code, which the constructor overload sets.
 * onClick ignores both the dialog and which button was pressed, and each branch acts on its own
 * target. The branches run a stored callback, delete a recitation's downloads, clear and dismiss a
 * note, or clear all downloads and refresh a list.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.recitation.Recitation;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import net.cyteria.quran.store.ContentManager;
import net.cyteria.quran.store.DownloadManager;
import net.cyteria.quran.view.fragment.BookmarkFragment;
import net.cyteria.quran.view.fragment.RecitationListFragment;
import net.cyteria.quran_persian.R;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    // Selects which of the merged actions this instance runs.
    public final int type;
    /**
     * Subject of the branch. Its class must match type, or the cast in onClick throws.
     */
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int w) {
        switch (type) {
            case 0: {
                // The callback is read from the ref at click time, so the function invoked is
                // whatever was assigned to the ref after the dialog was built.
                Ref.ObjectRef actionDone = (Ref.ObjectRef)this.target;
                BookmarkFragment.Companion companion = BookmarkFragment.Companion;
                Intrinsics.checkNotNullParameter(actionDone, "$actionDone");
                ((Function0)actionDone.element).invoke();
                return;
            }
            case 1: {
                DownloadManagerListFragment downloadManagerListFragment = (DownloadManagerListFragment) this.target;
                DownloadManagerListFragment.DownloadListCompanion companion = DownloadManagerListFragment.Companion;
                Intrinsics.checkNotNullParameter(downloadManagerListFragment, "this$0");
                // The recitation is removed from the download manager before its files are
                // deleted. Both steps read the fragment's recitation, which must be set.
                DownloadManager scheduler = DownloadManager.INSTANCE;
                Recitation recitation = downloadManagerListFragment.recitation;
                if (recitation == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("recitation");
                    throw null;
                }
                scheduler.removeRecitation(recitation);
                // Any failure while deleting files is ignored, and the list is still refreshed
                // below.
                try {
                    ContentManager contentManager = ContentManager.INSTANCE;
                    Recitation recitationToDelete = downloadManagerListFragment.recitation;
                    if (recitationToDelete == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("recitation");
                        throw null;
                    }
                    contentManager.deleteRecitationFiles(recitationToDelete, null, false);
                } catch (Throwable ignored) {
                }

                // Redraws every row so the deleted recitation's state shows. A missing adapter
                // skips the refresh, but a missing view throws.
                RecyclerView.Adapter adapter = ((RecyclerView)downloadManagerListFragment.findRecyclerViewById(R.id.recyclerView)).getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            case 2: {
                NoteFragment noteFragment = (NoteFragment)target;
                Intrinsics.checkNotNullParameter(noteFragment, "this$0");
                ((EditText)noteFragment.requireView().findViewById(R.id.editText)).getText().clear();
                noteFragment.dismiss();
                return;
            }
            default: {
                RecitationListFragment recitationListFragment = (RecitationListFragment) this.target;
                RecitationListFragment.Companion companion = RecitationListFragment.Companion;
                Intrinsics.checkNotNullParameter(recitationListFragment, "this$0");
                // Clears every download first, then refreshes the list so its rows show the
                // cleared state.
                DownloadManager.INSTANCE.clearAll();
                recitationListFragment.refreshUi();
                return;
            }
        }
    }

    public DialogClickListener(Ref.ObjectRef actionDone) {
        this.type = 0;
        this.target = actionDone;
    }

    public DialogClickListener(DownloadManagerListFragment downloadManagerListFragment) {
        this.type = 1;
        this.target = downloadManagerListFragment;
    }

    public DialogClickListener(NoteFragment noteFragment) {
        this.type = 2;
        this.target = noteFragment;
    }

    public DialogClickListener(RecitationListFragment recitationListFragment) {
        this.type = 3;
        this.target = recitationListFragment;
    }
}

/*
 * Focus-change listener shared by two owners, chosen by which constructor built it. For
 * TafsirActivity it shows the soft keyboard for the focused view when focus is gained. For
 * NoteFragment it refreshes the fragment's toolbar on every focus change, gained or lost.
 */
package app.quran.ui;

import app.ui.NoteFragment;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.cyteria.quran.view.activity.TafsirActivity;

public final class FocusListener implements View.OnFocusChangeListener {
    public final int caseIndex;
    /**
     * Holds either a TafsirActivity or a NoteFragment; the cast in onFocusChange relies on
     * caseIndex matching the constructor that set it.
     */
    public final Object target;

    public FocusListener(NoteFragment fragment) {
        this.caseIndex = 1;
        this.target = fragment;
    }

    public FocusListener(TafsirActivity tafsirActivity) {
        this.caseIndex = 0;
        this.target = tafsirActivity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (this.caseIndex) {
            case 0: {
                TafsirActivity activity = (TafsirActivity) this.target;
                if (hasFocus && v != null) {
                    // findFocus returns the focused view within v's hierarchy, which may be a
                    // descendant rather than v itself, so the keyboard targets that view.
                    View newFocusView = v.findFocus();
                    Object systemService = activity.getSystemService("input_method");
                    // A service object that is not an InputMethodManager is treated as absent, so
                    // the keyboard request is skipped instead of failing on the cast.
                    if (!(systemService instanceof InputMethodManager)) {
                        systemService = null;
                    }
                    InputMethodManager inputMethodManager = (InputMethodManager) systemService;
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(newFocusView, 0);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                NoteFragment fragment = (NoteFragment) this.target;
                NoteFragment.Companion companion = NoteFragment.Companion;
                fragment.updateToolbar();
                return;
            }
        }
    }
}

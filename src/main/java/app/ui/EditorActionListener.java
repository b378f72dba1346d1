/*
 * Submits the go-to-page dialog when the soft keyboard sends its done action from the text field
 * this listener is attached to. It reports every editor action as handled, whether or not it
 * submitted anything.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final GoToPageDialog owner;


    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {


        GoToPageDialog dialog = this.owner;
        // Throws NullPointerException if the listener was built without a dialog, before the
        // action is even checked.
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        // 6 is the "done" IME action
        if (actionId == 6) {
            dialog.submitPage();
            return true;
        }
        return true;
    }

    public EditorActionListener(GoToPageDialog owner) {
        this.owner = owner;
    }
}

/*
 * Extends the spinner so an optional listener hears when its dropdown opens and closes. A click
 * sets the clicked flag and reports opening before the normal click handling shows the dropdown.
 * The next time the window regains focus while the flag is set, the flag is cleared and closing is
 * reported, so each reported open is followed by at most one close.
 */
package net.cyteria.quran.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {
    /**
     * Set by a click and cleared on the first focus regain after it, so focus changes with no
     * click before them are never reported as a close.
     */
    public boolean clicked = false;
    public SpinnerEventsListener spinnerEventsListener;

    public interface SpinnerEventsListener {
        void onDropdownClosed(Spinner spinner);

        void onDropdownOpened(Spinner spinner);
    }

    public CustomSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean performClick() {
        this.clicked = true;
        SpinnerEventsListener spinnerEventsListener = this.spinnerEventsListener;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onDropdownOpened(this);
        }
        // The listener is notified before the dropdown is actually shown by the superclass.
        return super.performClick();
    }

    // Regaining window focus after a click means the dropdown was dismissed.
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (this.clicked && hasWindowFocus) {
            this.clicked = false;
            SpinnerEventsListener spinnerEventsListener = this.spinnerEventsListener;
            if (spinnerEventsListener != null) {
                spinnerEventsListener.onDropdownClosed(this);
            }
        }
    }

    public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
        this.spinnerEventsListener = spinnerEventsListener;
    }
}

/*
 * Adjusts a TimePickerDialog once it is shown. Each touchable image button in the dialog window is
 * clicked programmatically with sound off, and after each click every touchable text field then
 * present is limited to digit input. Finally the decor view is made fully opaque. The window and
 * decor view are fetched again at each stage, and a missing one just skips that stage.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

public final class TimePickerShowListener implements DialogInterface.OnShowListener {

    /**
     * The dialog whose window is searched; the DialogInterface passed to onShow is not used.
     */
    public final TimePickerDialog dialog;

    @Override
    public final void onShow(DialogInterface it) {
        Iterable touchables;
        TimePickerDialog timePickerDialog = dialog;
        Window windows = timePickerDialog.getWindow();
        if (windows != null) {
            View decorView = windows.getDecorView();
            if (decorView != null) {
                touchables = decorView.getTouchables();
                if (touchables != null) {
                    // The touchables list is taken before any click, so views a click adds are not
                    // visited by this loop.
                    for (Object element : touchables) {
                        View touchable = (View) element;
                        if (touchable instanceof AppCompatImageButton) {
                            // Click the control without its click sound
                            ((AppCompatImageButton) touchable).setSoundEffectsEnabled(false);
                            touchable.performClick();
                            ((AppCompatImageButton) touchable).setSoundEffectsEnabled(true);
                            // Sound is switched back on so later user taps stay audible; the
                            // touchables are then queried again so fields that appeared after the
                            // click are included.
                            Window inputWindow = timePickerDialog.getWindow();
                            if (inputWindow != null) {
                                View inputDecorView = inputWindow.getDecorView();
                                if (inputDecorView != null) {
                                    Iterable inputTouchables = inputDecorView.getTouchables();
                                    if (inputTouchables != null) {
                                        for (Object inputElement : inputTouchables) {
                                            View input = (View) inputElement;
                                            // Each field found gets the IME options, the input
                                            // type and a DigitsKeyListener that accepts only the
                                            // characters 0 through 9 from key input.
                                            if (input instanceof AppCompatEditText) {
                                                // Restrict the text fields to digits
                                                ((AppCompatEditText) input).setImeOptions(Integer.MIN_VALUE);
                                                ((AppCompatEditText) input).setInputType(2);
                                                ((AppCompatEditText) input).setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs whether or not the loops found anything, so when the dialog has a window its decor
        // view always ends at alpha 1.0.
        Window window2 = timePickerDialog.getWindow();
        View decorView2 = window2 == null ? null : window2.getDecorView();
        if (decorView2 != null) {
            decorView2.setAlpha(1.0f);
        }
    }

    public TimePickerShowListener(TimePickerDialog dialog) {
        this.dialog = dialog;
    }
}

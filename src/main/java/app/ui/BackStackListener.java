/*
 * Keeps the host's action bar in step with a picker bottom sheet's child back stack. On every
 * change it asks the activity to rebuild its options menu, then sets the home-as-up indicator.
 * With child entries stacked, the theme's default indicator is used. With an empty stack, the
 * expand-more icon is used, so the same button reads as back or as collapse.
 */
package app.ui;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.view.fragment.PickerBottomSheetFragment;
import net.cyteria.quran_persian.R;

public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    /**
     * Picker whose child fragment manager and host activity are read on every back stack change.
     */
    public final PickerBottomSheetFragment fragment;

    public BackStackListener(PickerBottomSheetFragment pickerBottomSheetFragment) {
        this.fragment = pickerBottomSheetFragment;
    }

    @Override  // androidx.fragment.app.FragmentManager$OnBackStackChangedListener
    public final void onBackStackChanged() {
        PickerBottomSheetFragment pickerFragment = fragment;
        PickerBottomSheetFragment.PickerFactory companion = PickerBottomSheetFragment.PickerFactory;
        Intrinsics.checkNotNullParameter(pickerFragment, "this$0");
        // getActivity returns null once the fragment is detached, so every use of the activity is
        // guarded.
        Activity currentActivity = pickerFragment.getActivity();
        if (currentActivity != null) {
            currentActivity.invalidateOptionsMenu();
        }

        // With one or more child entries, passing null to setHomeAsUpIndicator restores the
        // theme's default up indicator.
        if (pickerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            FragmentActivity hostActivity = pickerFragment.getActivity();
            AppCompatActivity activity = null;
            // A host that is not a AppCompatActivity, or a missing action bar, leaves the indicator
            // unchanged.
            if(hostActivity instanceof AppCompatActivity) {
                activity = ((AppCompatActivity)hostActivity);
            }

            if (activity != null) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setHomeAsUpIndicator((android.graphics.drawable.Drawable) null);
                }

            }

        } else {
            // With an empty stack the root picker is showing, so the expand-more drawable replaces
            // the up arrow.
            FragmentActivity hostActivity = pickerFragment.getActivity();
            AppCompatActivity activity = null;
            if(hostActivity instanceof AppCompatActivity) {
                activity = ((AppCompatActivity)hostActivity);
            }

            if (activity != null) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_expand_more);
                }

            }
        }
    }
}

/*
 * Turns a picked hour and minute into a TimeOfDay and stores it in one of two static caches on
 * SettingsManager.Notification. The matching setter persists a formatted string only when the new
 * time differs from the cached one. Both branches then reschedule all reminders and refresh the
 * preference list so the shown time updates. Rescheduling and the refresh also run when the time
 * did not change.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.store.ReminderNotifier;
import net.cyteria.quran.store.SettingsManager;
import net.cyteria.quran.store.TimeOfDay;
import net.cyteria.quran.view.fragment.PreferencesFragment;

/**
 * Time-set handler for two notification times. Kind 0 writes the daily-ayah time, and any other
 * kind writes the daily-reminder time.
 */
public final class TimePickerChangeListener implements TimePickerDialog.OnTimeSetListener {
    public final int kind;
    public final PreferencesFragment preferences;

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        switch (kind) {
            case 0:
                PreferenceFragmentCompat preferenceFragment = preferences;
                PreferencesFragment.Companion companion = PreferencesFragment.Companion;
                Intrinsics.checkNotNullParameter(preferenceFragment, "this$0");
                SettingsManager.Notification instance = SettingsManager.Notification.INSTANCE;
                TimeOfDay timeOfDay = new TimeOfDay(hourOfDay, minute);
                Objects.requireNonNull(instance);
                TimeOfDay todayTimeCache = SettingsManager.Notification.todayTimeCache;
                // A null cache counts as changed, so the first pick is always saved. Picking a
                // time equal to the cached one skips the format and the save.
                if (todayTimeCache == null || !Intrinsics.areEqual(todayTimeCache, timeOfDay)) {
                    SettingsManager.Notification.todayTimeCache = timeOfDay;
                    SimpleDateFormat simpleDateFormat = SettingsManager.timeFormat;
                    Intrinsics.checkNotNullParameter(simpleDateFormat, "formatter");
                    // The saved text is the time turned into a date by getToDate and formatted
                    // with the shared SettingsManager.timeFormat, so it follows that formatter's
                    // pattern.
                    String format = simpleDateFormat.format(timeOfDay.getToDate());
                    Intrinsics.checkNotNullExpressionValue(format, "formatter.format(toDateOfToday())");
                    instance.setTodayDateComponentsUserData(format);
                }
                // Runs on every pick, not just changed ones, so scheduling is redone after each
                // confirmation.
                ReminderNotifier.ReminderScheduler.rescheduleAll();
                // notifyDataSetChanged redraws every preference row, including the one showing
                // this time. A list with no adapter is left alone.
                RecyclerView.Adapter adapter = preferenceFragment.getListView().getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            // Same steps as kind 0, but using dailyReminderTimeCache and
            // setDailyReminderDateComponentsUserData.
            default:
                PreferenceFragmentCompat preferenceFragment2 = preferences;
                PreferencesFragment.Companion companion2 = PreferencesFragment.Companion;
                Intrinsics.checkNotNullParameter(preferenceFragment2, "this$0");
                SettingsManager.Notification instance2 = SettingsManager.Notification.INSTANCE;
                TimeOfDay timeOfDay2 = new TimeOfDay(hourOfDay, minute);
                Objects.requireNonNull(instance2);
                TimeOfDay dailyReminderTimeCache = SettingsManager.Notification.dailyReminderTimeCache;
                // As above, a null cache forces a save, and an equal time skips it.
                if (dailyReminderTimeCache == null || !Intrinsics.areEqual(dailyReminderTimeCache, timeOfDay2)) {
                    SettingsManager.Notification.dailyReminderTimeCache = timeOfDay2;
                    SimpleDateFormat simpleDateFormat2 = SettingsManager.timeFormat;
                    Intrinsics.checkNotNullParameter(simpleDateFormat2, "formatter");
                    String format2 = simpleDateFormat2.format(timeOfDay2.getToDate());
                    Intrinsics.checkNotNullExpressionValue(format2, "formatter.format(toDateOfToday())");
                    instance2.setDailyReminderDateComponentsUserData(format2);
                }
                ReminderNotifier.ReminderScheduler.rescheduleAll();
                RecyclerView.Adapter adapter2 = preferenceFragment2.getListView().getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                    return;
                }
                return;
        }
    }

    public TimePickerChangeListener(PreferencesFragment preferencesFragment, int kind) {
        this.kind = kind;
        this.preferences = preferencesFragment;
    }
}

package app.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Objects;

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
                SettingsManager.Notification instance = SettingsManager.Notification.INSTANCE;
                TimeOfDay timeOfDay = new TimeOfDay(hourOfDay, minute);
                Objects.requireNonNull(instance);
                TimeOfDay todayTime = instance.getTodayTime();
                // The cache and stored preference change only when the picked time differs from
                // the cached one. An equal time skips the write.
                if (todayTime.getHour() != hourOfDay || todayTime.getMinute() != minute) {
                    // The preference stores the time as text formatted with the shared
                    // SettingsManager.timeFormat, not as a TimeOfDay.
                    instance.setTodayTime(timeOfDay);
                }
                // Reminders are rescheduled even when the time did not change.
                ReminderNotifier.ReminderScheduler.rescheduleAll();
                RecyclerView.Adapter adapter = preferenceFragment.getListView().getAdapter();
                // This step is skipped when the preference list has no adapter.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            default:
                PreferenceFragmentCompat preferenceFragment2 = preferences;
                SettingsManager.Notification instance2 = SettingsManager.Notification.INSTANCE;
                TimeOfDay timeOfDay2 = new TimeOfDay(hourOfDay, minute);
                Objects.requireNonNull(instance2);
                TimeOfDay dailyReminderTime = instance2.getDailyReminderTime();
                // Same rule as kind 0: write only on change, and always reschedule afterwards.
                if (dailyReminderTime.getHour() != hourOfDay || dailyReminderTime.getMinute() != minute) {
                    instance2.setDailyReminderTime(timeOfDay2);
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

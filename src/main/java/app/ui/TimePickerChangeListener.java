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
 * Time-set handler for two notification times. Kind 0 writes todayTimePref through delegates[1],
 * and any other kind writes dailyReminderTimePref through delegates[3].
 */
public final class TimePickerChangeListener implements TimePickerDialog.OnTimeSetListener {
    public final int kind;
    public final PreferencesFragment preferences;

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        switch (kind) {
            case 0:
                PreferenceFragmentCompat preferenceFragment = preferences;
                PreferencesFragment.PreferencesCompanion companion = PreferencesFragment.Companion;
                z3.e0_2.i(preferenceFragment, "this$0");
                SettingsManager.Notification instance = SettingsManager.Notification.instance;
                TimeOfDay timeOfDay = new TimeOfDay(hourOfDay, minute);
                Objects.requireNonNull(instance);
                TimeOfDay todayTimeCache = SettingsManager.Notification.todayTimeCache;
                // The cache and stored preference change only when the picked time differs from
                // the cached one. An equal time skips the write.
                if (todayTimeCache == null || !z3.e0_2.d(todayTimeCache, timeOfDay)) {
                    SettingsManager.Notification.todayTimeCache = timeOfDay;
                    SimpleDateFormat simpleDateFormat = SettingsManager.timeFormat;
                    z3.e0_2.i(simpleDateFormat, "formatter");
                    // The preference stores the time as text formatted with the shared
                    // SettingsManager.timeFormat, not as a TimeOfDay.
                    String format = simpleDateFormat.format(timeOfDay.toDate());
                    z3.e0_2.g(format, "formatter.format(toDateOfToday())");
                    tc.a_2 todayTimePref = SettingsManager.Notification.todayTimePref;
                    xc.g_2 property = SettingsManager.Notification.delegates[1];
                    ((x3.a_2) todayTimePref).g(instance, property, format);
                }
                // Reminders are rescheduled even when the time did not change.
                ReminderNotifier.ReminderScheduler.rescheduleAll();
                RecyclerView.Adapter adapter = preferenceFragment.j0.getAdapter();
                // This step is skipped when the preference list has no adapter.
                if (adapter != null) {
                    adapter.a.b();
                    return;
                }
                return;
            default:
                PreferenceFragmentCompat preferenceFragment2 = preferences;
                PreferencesFragment.PreferencesCompanion companion2 = PreferencesFragment.Companion;
                z3.e0_2.i(preferenceFragment2, "this$0");
                SettingsManager.Notification instance2 = SettingsManager.Notification.instance;
                TimeOfDay timeOfDay2 = new TimeOfDay(hourOfDay, minute);
                Objects.requireNonNull(instance2);
                TimeOfDay dailyReminderTimeCache = SettingsManager.Notification.dailyReminderTimeCache;
                // Same rule as kind 0: write only on change, and always reschedule afterwards.
                if (dailyReminderTimeCache == null || !z3.e0_2.d(dailyReminderTimeCache, timeOfDay2)) {
                    SettingsManager.Notification.dailyReminderTimeCache = timeOfDay2;
                    SimpleDateFormat simpleDateFormat2 = SettingsManager.timeFormat;
                    z3.e0_2.i(simpleDateFormat2, "formatter");
                    String format2 = simpleDateFormat2.format(timeOfDay2.toDate());
                    z3.e0_2.g(format2, "formatter.format(toDateOfToday())");
                    tc.a_2 dailyReminderTimePref = SettingsManager.Notification.dailyReminderTimePref;
                    xc.g_2 property2 = SettingsManager.Notification.delegates[3];
                    ((x3.a_2) dailyReminderTimePref).g(instance2, property2, format2);
                }
                ReminderNotifier.ReminderScheduler.rescheduleAll();
                RecyclerView.Adapter adapter2 = preferenceFragment2.j0.getAdapter();
                if (adapter2 != null) {
                    adapter2.a.b();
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

package net.cyteria.quran.store;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.quran.Annotation;

public final class SaveDailyStateTask implements Runnable {
    public static final SaveDailyStateTask INSTANCE = new SaveDailyStateTask();

    // Stores the daily ayahs and the update time in the shared settings, refreshing the widgets in between.
    @Override
    public final void run() {
        DailyAyahRepository dailyAyahRepository = DailyAyahRepository.INSTANCE;
        AppGroupStore appGroupStore = AppGroupStore.INSTANCE;
        List<Annotation> dailyAyahs = DailyAyahRepository._dailyAyahs;
        // The repository list must be set before this task runs. Otherwise throw null raises
        // NullPointerException and nothing is saved.
        if (dailyAyahs == null) {
            z3.e0_2.q("_dailyAyahs");
            throw null;
        }
        AppGroupStore.sharedUserDefaults sharedUserDefaults = AppGroupStore.sharedUserDefaults.INSTANCE;
        Objects.requireNonNull(sharedUserDefaults);
        z3.e0_2.i(dailyAyahs, "newValue");
        List<Annotation> storedDailyAyahs = AppGroupStore.sharedUserDefaults.dailyAyahs;
        // Writes only when no list is stored yet or the stored one differs, so an unchanged list
        // causes no settings write.
        if (storedDailyAyahs == null || !z3.e0_2.d(storedDailyAyahs, dailyAyahs)) {
            AppGroupStore.sharedUserDefaults.dailyAyahs = dailyAyahs;
            tc.a_2 dailyAyahsDelegate = AppGroupStore.sharedUserDefaults.dailyAyahsDelegate;
            // Index 1 pairs with dailyAyahs and index 0 with lastUpdateDate below. Keep them
            // matched if properties are reordered.
            xc.g_2 dailyAyahsProperty = AppGroupStore.sharedUserDefaults.properties[1];
            ((x3.a_2) dailyAyahsDelegate).g(sharedUserDefaults, dailyAyahsProperty, dailyAyahs);
        }
        // Widgets refresh after the new ayahs are stored but before the update time is written.
        appGroupStore.updateAllWidgets();
        Date date = new Date();
        Date lastUpdateDate = AppGroupStore.sharedUserDefaults.lastUpdateDate;
        if (lastUpdateDate == null || !z3.e0_2.d(lastUpdateDate, date)) {
            AppGroupStore.sharedUserDefaults.lastUpdateDate = date;
            // The in-memory field keeps the Date, while the persisted value is the formatter's
            // string.
            String formattedDate = AppGroupStore.sharedUserDefaults.settingDateFormatter.format(date);
            z3.e0_2.g(formattedDate, "SettingDateFormatter.format(newValue)");
            tc.a_2 lastUpdateDateDelegate = AppGroupStore.sharedUserDefaults.lastUpdateDateDelegate;
            xc.g_2 lastUpdateDateProperty = AppGroupStore.sharedUserDefaults.properties[0];
            ((x3.a_2) lastUpdateDateDelegate).g(sharedUserDefaults, lastUpdateDateProperty, formattedDate);
        }
    }
}

/*
 * Copies the repository's daily ayah list into the shared settings, refreshes every widget, then
 * records the current time as the last update. Each value is written only when it differs from the
 * cached copy, so an unchanged list causes no write.
 */
package net.cyteria.quran.store;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.quran.Annotation;
import kotlin.jvm.internal.Intrinsics;

public final class SaveDailyStateTask implements Runnable {
    public static final SaveDailyStateTask INSTANCE = new SaveDailyStateTask();

    // Stores the daily ayahs and the update time in the shared settings, refreshing the widgets in between.
    @Override
    public final void run() {
        DailyAyahRepository dailyAyahRepository = DailyAyahRepository.INSTANCE;
        AppGroupStore appGroupStore = AppGroupStore.INSTANCE;
        List<Annotation> dailyAyahs = DailyAyahRepository._dailyAyahs;
        // The repository list must be set before this task runs; otherwise run throws before
        // anything is stored or refreshed.
        if (dailyAyahs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_dailyAyahs");
            throw null;
        }
        AppGroupStore.sharedUserDefaults sharedUserDefaults = AppGroupStore.sharedUserDefaults.INSTANCE;
        Objects.requireNonNull(sharedUserDefaults);
        Intrinsics.checkNotNullParameter(dailyAyahs, "newValue");
        List<Annotation> storedDailyAyahs = AppGroupStore.sharedUserDefaults.dailyAyahs;
        // A list equal to the cached one skips both the cache update and the persisted user data
        // write.
        if (storedDailyAyahs == null || !Intrinsics.areEqual(storedDailyAyahs, dailyAyahs)) {
            AppGroupStore.sharedUserDefaults.dailyAyahs = dailyAyahs;
            sharedUserDefaults.setDailyAyahsUserData(dailyAyahs);
        }
        // Widgets refresh even when the list was unchanged, and before the update time is
        // recorded.
        appGroupStore.updateAllWidgets();
        Date date = new Date();
        Date lastUpdateDate = AppGroupStore.sharedUserDefaults.lastUpdateDate;
        // Date equality compares milliseconds, so the time is written unless the cached date has
        // the very same millisecond.
        if (lastUpdateDate == null || !Intrinsics.areEqual(lastUpdateDate, date)) {
            AppGroupStore.sharedUserDefaults.lastUpdateDate = date;
            // The date is persisted as text in the shared ISO 8601 24-hour format.
            String formattedDate = AppGroupStore.sharedUserDefaults.ISO_8601_24H_FULL_FORMAT.format(date);
            Intrinsics.checkNotNullExpressionValue(formattedDate, "SettingDateFormatter.format(newValue)");
            sharedUserDefaults.setLastUpdateDateUserData(formattedDate);
        }
    }
}

/*
 * Publishes the device's default language and country as LocaleInfo values. A receiver registered
 * at construction reacts to system locale changes by passing f a NotifyListenersTask carrying the
 * fresh locale. k also gives each newly added listener the current locale through its own task, so
 * a new listener need not wait for a change.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

public final class LocaleProvider extends com.flurry.sdk.a2_2<LocaleInfo> {
    public static final int defaultFlag = 0;
    public BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            LocaleProvider localeProvider = LocaleProvider.this;
            LocaleInfo currentLocale = LocaleProvider.currentLocale();
            localeProvider.f(new NotifyListenersTask(localeProvider, currentLocale));
        }
    };

    public LocaleProvider() {
        super("LocaleProvider");
        Context context = AppContext.context;
        IntentFilter filter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
        // Without an app context no receiver is registered, so system locale changes then produce
        // no notification from this class.
        if (context != null) {
            context.registerReceiver(this.localeReceiver, filter);
        }
    }

    public static LocaleInfo currentLocale() {
        // Read fresh on every call, so each value reflects the default locale at that moment.
        return new LocaleInfo(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    }

    @Override
    public final void k(ValueListener<LocaleInfo> listener) {
        super.k(listener);
        f(new Task() {
            @Override
            public final void run() {
                listener.onValue(LocaleProvider.currentLocale());
            }
        });
    }
}

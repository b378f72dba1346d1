/*
 * A Consumer whose type picks the payload. Type 0 expects a LocaleInfo and builds a LocaleEvent.
 * Any other type expects a time-zone String and builds a TimeZoneEvent. Either event is wrapped in
 * an EventTask and passed to r0_2.a().b.
 */
package app.analytics;

import com.flurry.sdk.r0_2;

public final class EventDispatcher implements Consumer {
    public final int type;

    public EventDispatcher(int type) {
        this.type = type;
    }

    @Override
    public final void accept(Object o) {
        switch (this.type) {
            case 0:
                LocaleInfo localeInfo = (LocaleInfo) o;
                String language = localeInfo.language;
                String country = localeInfo.country;
                // Returns early only when both parts are null or empty: ("en", null) still
                // dispatches, while ("", null) does not.
                if ((language == null || language.isEmpty()) && (country == null || country.isEmpty())) {
                    return;
                }
                LocaleEvent localeEvent = new LocaleEvent(language, country, 0);
                EventTask eventTask1 = new EventTask(localeEvent);
                r0_2.a().b(eventTask1);
                return;
            default:
                // An argument that is not a String fails here with ClassCastException.
                String timeZone = (String) o;
                TimeZoneEvent timeZoneEvent = new TimeZoneEvent(timeZone, 0);
                EventTask eventTask = new EventTask(timeZoneEvent);
                r0_2.a().b(eventTask);
                "TimeZoneProvider".concat(String.valueOf(timeZone));
                return;
        }
    }
}

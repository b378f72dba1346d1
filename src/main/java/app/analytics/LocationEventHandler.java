/*
 * Consumer that turns a LocationInfo into a LocationEvent with -1 as its first argument, wraps it
 * in an EventTask with second argument 3, and passes it to r0_2.a().b.
 */
package app.analytics;

import com.flurry.sdk.r0_2;

import java.util.Objects;

public final class LocationEventHandler implements Consumer {
    @Override
    public final void accept(Object o) {
        LocationInfo locationInfo = (LocationInfo) o;
        // A null argument throws NullPointerException before anything is built.
        Objects.requireNonNull(locationInfo);
        LocationEvent locationEvent = new LocationEvent(-1, locationInfo.enabled, locationInfo.tracking, locationInfo.location);
        EventTask eventTask = new EventTask(locationEvent, 3);
        r0_2.a().b(eventTask);
        "LocationProvider".concat(String.valueOf(locationInfo));
    }
}

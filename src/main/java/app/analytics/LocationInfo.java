/*
 * As built by LocationProvider, enabled carries locationAllowed, tracking carries
 * permissionGranted, and location may be null when no location was ever obtained.
 */
package app.analytics;

import android.location.Location;

public final class LocationInfo {
    public boolean enabled;
    public boolean tracking;
    public final Location location;

    public LocationInfo(boolean enabled, boolean tracking, Location location) {
        this.enabled = enabled;
        this.tracking = tracking;
        this.location = location;
    }
}

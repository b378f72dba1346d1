/*
 * Supplies LocationInfo snapshots to listeners. The constructor subscribes to the event bus so
 * that state changes update inForeground, and each move to the foreground triggers reportLocation.
 * Both reportLocation and the task queued by k look up the location through lastKnownLocation and
 * send the allowed flag, the permission flag and the location together.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;

public final class LocationProvider extends com.flurry.sdk.a2_2<LocationInfo> {
    public boolean locationAllowed = true;
    public boolean permissionGranted = false;
    public boolean inForeground = false;
    public Location lastLocation;
    public ValueListener<StateChange> listener;

    public LocationProvider(com.flurry.sdk.c2_2 eventBus) {
        super("LocationProvider");
        ValueListener<StateChange> stateListener = new ValueListener<StateChange>() {
            @Override
            public final void onValue(StateChange stateChange) {
                // Any state other than FOREGROUND counts as background, which makes later lookups
                // return null.
                LocationProvider.this.inForeground = stateChange.state == com.flurry.sdk.b2_2.FOREGROUND;
                if (LocationProvider.this.inForeground) {
                    LocationProvider.this.reportLocation();
                }
            }
        };
        this.listener = stateListener;
        eventBus.k(stateListener);
    }

    @Override
    public final void k(final ValueListener<LocationInfo> listener) {
        super.k(listener);
        f(new Task() {
            @Override
            public final void run() {
                Location lastKnownLocation = LocationProvider.this.lastKnownLocation();
                // A null lookup keeps the earlier location, so listeners may receive an older but
                // non-null Location.
                if (lastKnownLocation != null) {
                    LocationProvider.this.lastLocation = lastKnownLocation;
                }
                listener.onValue(new LocationInfo(LocationProvider.this.locationAllowed, LocationProvider.this.permissionGranted, LocationProvider.this.lastLocation));
            }
        });
    }

    @SuppressLint({"MissingPermission"})
    public final Location lastKnownLocation() {
        Location location = null;
        // Lookups happen only while location is allowed and the app is in the foreground;
        // otherwise null is returned and permissionGranted keeps its old value.
        if (this.locationAllowed && this.inForeground) {
            if (permissions.PermissionCheck.isGranted("android.permission.ACCESS_FINE_LOCATION") || permissions.PermissionCheck.isGranted("android.permission.ACCESS_COARSE_LOCATION")) {
                // Fine permission selects the passive provider; with only coarse permission, the
                // network provider is used.
                String str = permissions.PermissionCheck.isGranted("android.permission.ACCESS_FINE_LOCATION") ? "passive" : "network";
                this.permissionGranted = true;
                LocationManager locationManager = (LocationManager) AppContext.context.getSystemService("location");
                if (locationManager != null) {
                    location = locationManager.getLastKnownLocation(str);
                }
                return location;
            }
            // Neither permission is held, so the flag is cleared and null is returned.
            this.permissionGranted = false;
        }
        return null;
    }

    public final void reportLocation() {
        Location lastKnownLocation = lastKnownLocation();
        if (lastKnownLocation != null) {
            this.lastLocation = lastKnownLocation;
        }
        LocationInfo locationInfo = new LocationInfo(this.locationAllowed, this.permissionGranted, this.lastLocation);
        f(new NotifyListenersTask(this, locationInfo));
    }
}

// Stand-in for Smart Location (io.nlopez.smartlocation), not served here: with(context).location() with
// state().isAnyProviderAvailable() and start(listener), answered by the platform's LocationManager.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class SmartLocation {

    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public static class LocationControl {
        private final LocationManager locationManager;

        LocationControl(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        public LocationState state() {
            return new LocationState(locationManager);
        }

        /**
         * Gives the newest last known fix of the enabled providers at once, if there is one, then the
         * updates of the GPS and network providers (every 5 s) on the main thread. Without the location
         * permission nothing is delivered.
         */
        public void start(OnLocationUpdatedListener listener) {
            try {
                Location last = null;
                for (String provider : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
                }
                if (last != null) listener.onLocationUpdated(last);
                for (String provider : locationManager.getAllProviders()) {
                    if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(provider, 5000, 0f, listener::onLocationUpdated, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                Log.w("SmartLocation", "no location permission", e);
            }
        }
    }

    public static class LocationState {
        private final LocationManager locationManager;

        LocationState(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        /** Whether the GPS or the network location provider is on. */
        public boolean isAnyProviderAvailable() {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }
}

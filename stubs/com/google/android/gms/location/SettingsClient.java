// Stand-in for Google Play services' SettingsClient (com.google.android.gms.location), not served here: the
// check passes when the GPS or the network location provider is on; else it fails with a
// ResolvableApiException that opens LocationSettingsActivity.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (anyProviderEnabled(context)) return Task.forResult(new LocationSettingsResponse());
        return Task.forException(new ResolvableApiException("Location is off",
                new Intent(context, LocationSettingsActivity.class)));
    }

    static boolean anyProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}

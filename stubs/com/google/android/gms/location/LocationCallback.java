// Stand-in for Google Play services' LocationCallback (com.google.android.gms.location), not served here.
package com.google.android.gms.location;

import android.location.LocationListener;

public abstract class LocationCallback {

    /** The platform listener the stand-in client registered for this callback, if any. */
    LocationListener listener;

    public void onLocationResult(LocationResult result) {
    }
}

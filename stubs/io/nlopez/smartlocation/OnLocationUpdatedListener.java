// Stand-in for Smart Location's OnLocationUpdatedListener (io.nlopez.smartlocation), not served here.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}

// Stand-in for Google Play services' LocationSettingsRequest and its Builder (com.google.android.gms.location),
// not served here. The stand-in settings check only asks whether a location provider is on.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

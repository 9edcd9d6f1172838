// Stand-in for Google Play services' LocationSettingsRequest (for the Google Play services app, not here): the
// stand-in's settings check looks at the GPS provider only, so the requests are not kept.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

// Stand-in for Google Play services' LocationRequest (for the Google Play services app, not here): the stand-in
// always gives GPS fixes, so the priority asked for is not kept.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}

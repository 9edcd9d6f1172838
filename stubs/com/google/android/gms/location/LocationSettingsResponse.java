// Stand-in for Google Play services' LocationSettingsResponse (from the Google Play services app, not here): the settings check passed.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}

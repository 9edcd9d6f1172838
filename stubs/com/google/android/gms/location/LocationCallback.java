// Stand-in for Google Play services' LocationCallback (for the Google Play services app, not here): receives the fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}

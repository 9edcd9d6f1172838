// Stand-in for Google Play services' FusedLocationProviderClient (served by the Google Play services app, not here): GPS fixes from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {

    // Shared by all clients, as the real registrations live in one place: a callback requested
    // through one client can be removed through another.
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = locationManagerOf(context);
    }

    // Throws SecurityException when the app may not read the location.
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        synchronized (listeners) {
            LocationListener old = listeners.remove(callback);
            if (old != null) {
                locationManager.removeUpdates(old);
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener,
                    looper != null ? looper : Looper.getMainLooper());
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (listeners) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) {
                locationManager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }

    // The application's LocationManager, so that every client (and SettingsClient) uses the same one.
    static LocationManager locationManagerOf(Context context) {
        Context app = context.getApplicationContext();
        return (LocationManager) (app != null ? app : context).getSystemService(Context.LOCATION_SERVICE);
    }
}

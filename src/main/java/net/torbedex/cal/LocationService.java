/*
 * Runs only while started. onStartCommand stops the service when the coarse location permission is
 * missing. Otherwise it broadcasts the last known fix of every enabled provider and asks the
 * network provider for further updates, each delivered through onLocationChanged. onDestroy
 * removes those updates.
 */
package net.torbedex.cal;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

/**
 * While started, broadcasts the device's coarse location as CalActivity.ACTION_LOCATION_CHANGE
 * with "LAT" and "LON": the last known fix at once, then each update.
 */
public class LocationService extends Service implements LocationListener {
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers; a provider with no stored fix is
        // skipped.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) onLocationChanged(last);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15 * DateUtils.MINUTE_IN_MILLIS, 5000, this);
        // Not sticky, so the system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        sendBroadcast(new Intent(CalActivity.ACTION_LOCATION_CHANGE)
                .putExtra("LAT", location.getLatitude())
                .putExtra("LON", location.getLongitude()));
    }

    @Override
    public void onDestroy() {
        // locationManager is still null when the permission check stopped the service.
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.google.android.gms.maps.model;

/** Stand-in for the Maps SDK's coordinate pair, which no registry serves here. */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // No clamping, unlike real LatLng.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

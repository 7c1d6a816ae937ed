package com.google.android.gms.maps.model;

/** Stand-in for the Maps SDK's bounding box, which no registry serves here. */
public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No latitude-order check, unlike real.
        this.southwest = southwest;
        this.northeast = northeast;
    }
}

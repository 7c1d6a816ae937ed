package com.google.android.gms.location.places;

/** Stand-in for the Places SDK's entry point (see GeoDataApi). */
public class Places {
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}

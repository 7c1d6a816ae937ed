package com.google.android.gms.location.places;

/** Stand-in for the Places SDK's autocomplete filter type. */
public class AutocompleteFilter {
}

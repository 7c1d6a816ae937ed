package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Places SDK's geo-data API. No Places server can be had here, so every
 * autocomplete request answers at once with no predictions.
 */
public class GeoDataApi {
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        // Answers at once with an empty buffer; the real call queries the Places service.
        return PendingResults.immediatePendingResult(new AutocompletePredictionBuffer());
    }
}

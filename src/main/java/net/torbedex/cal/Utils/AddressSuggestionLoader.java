/*
 * Gathers address suggestions for a query from two asynchronous sources, Places autocomplete
 * predictions and contacts with a postal address, and merges them into one AutoSuggestion array
 * with contacts first and places after. search resets the shared array and counters, starts the
 * Places request, then restarts the contacts loader. The two answers may come in either order, and
 * whichever comes second rebuilds the array around what the first left. Each answer triggers the
 * callback, so the later report holds the combined list.
 */
package net.torbedex.cal.Utils;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.style.CharacterStyle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;

public class AddressSuggestionLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * deliverContacts reads by position: index 1 is the display name and index 2 the formatted
     * address.
     */
    private static final String[] PROJECTION = new String[] {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS };

    public interface AddressResultsCallback {
        /**
         * @param items the combined contact and place suggestions, or null if none are available.
         */
        void onResults(AutoSuggestion[] items);
    }

    private String query;
    private final Activity activity;
    private final int kindPlaces = 1;
    private final int kindContacts = 2;
    private final GoogleApiClient apiClient;
    private final LatLngBounds bounds;
    private AddressResultsCallback callback;
    /**
     * Shared by the Places callback and deliverContacts: contacts fill indices 0 to contactCount-1
     * and places follow them.
     */
    private AutoSuggestion[] suggestions = null;
    private int contactCount = 0;
    private int placeCount = 0;

    public AddressSuggestionLoader(Activity activity, GoogleApiClient apiClient, LatLngBounds bounds) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.bounds = bounds;
    }

    public void search(String query, AddressResultsCallback callback) {
        // Short queries or a finishing activity return before any state changes, so the previous
        // results and callback stay.
        if (activity.isFinishing() || query.length() < 3)
            return;

        this.query = query;
        this.callback = callback;
        // Each search starts empty, so the last query's contacts and places are not merged in.
        suggestions = null;
        contactCount = 0;
        placeCount = 0;

        PendingResult<AutocompletePredictionBuffer> result =
                Places.GeoDataApi.getAutocompletePredictions(apiClient, this.query, this.bounds, (AutocompleteFilter) null);

        if(result != null) {
            // If contacts answered first, suggestions already holds them and contactCount says how
            // many.
            result.setResultCallback(new ResultCallback<Result>() {
                @Override
                public void onResult(Result result) {
                    Log.e("ContactsAutocomplete", "Locations - " + (suggestions!=null));
                    AutocompletePredictionBuffer autocompletePredictions = (AutocompletePredictionBuffer)result;

                    placeCount = autocompletePredictions.getCount();
                    Log.e("ContactsAutocomplete", "Locations - number=" + placeCount);

                    // Example with 2 stored contacts and 3 predictions: a 5-slot array is made,
                    // contacts copied to 0 and 1, predictions written to 2, 3 and 4.
                    if (placeCount > 0) {
                        if (suggestions == null) {
                            suggestions = new AutoSuggestion[placeCount];
                        } else {
                            // Keep the contacts at the front, places follow them
                            AutoSuggestion[] combined = new AutoSuggestion[contactCount + placeCount];

                            for (int ixC = 0; ixC < contactCount; ixC++) {
                                combined[ixC] = suggestions[ixC];
                            }
                            suggestions = combined;
                        }

                        for (int ixC = contactCount, ixP = 0; ixC < contactCount + placeCount; ixC++, ixP++) {
                            suggestions[ixC] = new AutoSuggestion(0, R.drawable.ic_location, autocompletePredictions.get(ixP).getPrimaryText((CharacterStyle) null).toString(), autocompletePredictions.get(ixP).getSecondaryText((CharacterStyle) null).toString());
                        }


                        // Released only after every prediction's text has been copied into a
                        // String.
                        autocompletePredictions.release();

                    } else if (contactCount == 0) {
                        // No predictions and no contacts give null; with stored contacts the array
                        // is left holding only them.
                        suggestions = null;
                    }

                    // The contacts may not have arrived yet, so this report can hold places alone.
                    callback.onResults(suggestions);

                }
            });
        }

        // Contacts are looked up only once CalActivity.permissionsRequested is set.
        if (CalActivity.permissionsRequested)
            restartContactsLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        deliverContacts(loader, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if(id == 256) {
            // Bound once as ?1 for both LIKE tests, so the query matches anywhere in the address
            // (data1) or the display name.
            String filter="%"+query+"%";
            loader = new CursorLoader(activity
                    , ContactsContract.Data.CONTENT_URI
                    , PROJECTION
                    , "mimetype='vnd.android.cursor.item/postal-address_v2' AND (data1 LIKE ?1 OR display_name LIKE ?1)"
                    , new String[]{filter}
                    , null);
        }
        return loader;
    }

    public void deliverContacts(Loader<Cursor> loader, Cursor cursor) {
        Log.e("ContactsAutocomplete", "Contacts - " + (suggestions!=null));
        // Stored contacts are dropped and the last placeCount entries kept. Example: 2 contacts
        // and 3 places (length 5) copy indices 2, 3 and 4 into a 3-slot array.
        if(cursor == null || !cursor.moveToFirst() ){
            contactCount = 0;

            if(placeCount>0) {
                AutoSuggestion[] placesOnly = new AutoSuggestion[placeCount];
                for (int ixC = 0; ixC < (contactCount + placeCount); ixC++) {
                    placesOnly[ixC] = suggestions[suggestions.length - placeCount + ixC];
                }
                suggestions = placesOnly;
            } else {
                //contact count is 0 and place count is 0
                suggestions = null;
            }
        } else {
            contactCount = cursor.getCount();
            Log.e("ContactsAutocomplete", "Contacts - number=" + contactCount);

            if(suggestions == null) {
                suggestions = new AutoSuggestion[contactCount];
                placeCount = 0;
            }
            else {
                // Move the existing places behind the new contacts
                placeCount = suggestions.length;
                // The whole existing array counts as places: 3 places and 2 new contacts give 5
                // slots, places moved to 2, 3 and 4, leaving 0 and 1 for the rows below.
                AutoSuggestion[] combined = new AutoSuggestion[placeCount + contactCount];

                for(int ixC = contactCount, ixP = 0; ixC < contactCount + placeCount; ixC++, ixP++ ) {
                    combined[ixC] = suggestions[ixP];
                }
                suggestions = combined;
            }

            int i = 0;
            do {
                suggestions[i++] = new AutoSuggestion(0, R.drawable.ic_person_white, cursor.getString(1), cursor.getString(2));
            } while (cursor.moveToNext());
        }

        callback.onResults(suggestions);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Needs READ_CONTACTS; an IllegalStateException from the LoaderManager is swallowed and the
     * search reports places only.
     */
    void restartContactsLoader() {
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED)
            try {
                activity.getLoaderManager().restartLoader(256, null, this);
            } catch(IllegalStateException ise) { }
    }
}

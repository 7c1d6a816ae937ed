/*
 * Hosts a SettingsFragment under a toolbar with an up button and tells its caller whether any
 * setting changed. Back and up both set RESULT_OK when settingsChanged is true and RESULT_CANCELED
 * otherwise. The flag survives recreation through the saved state, and the activity stays
 * registered on EventBus only between onStart and onStop.
 */
package net.torbedex.cal;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Public so other code can set it. It becomes the result in onBackPressed and is saved across
     * recreation.
     */
    public boolean settingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null restores no saved fragment state, so the replace below always adds one
        // fresh SettingsFragment. Only the changed flag is carried over a recreation.
        super.onCreate(null);
        settingsChanged = savedInstanceState != null && savedInstanceState.getBoolean("changed");
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment())
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("changed", settingsChanged);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Up goes through onBackPressed, so it sets the same result as the back key.
            case android.R.id.home:
                try {
                    onBackPressed();
                } catch (IllegalStateException e) {
                    // Don't attempt to complete if save has been called.
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(settingsChanged ? RESULT_OK : RESULT_CANCELED);
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (IllegalStateException e) {
            // Don't attempt to complete if save has been called.
        }
    }
}

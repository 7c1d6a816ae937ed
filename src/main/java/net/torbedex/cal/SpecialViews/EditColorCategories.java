/*
 * Screen for renaming the eleven colour categories. onCreate tints each colour patch with its
 * userColors entry and fills the text fields from CategoryPickerDialog's cached names. Saving
 * writes the keys category1..category11, reloads the cache and posts a CategoryChangedEvent so
 * listeners can refresh. The activity is registered on the EventBus only between onStart and
 * onStop.
 */
package net.torbedex.cal.SpecialViews;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import net.torbedex.cal.EventBus;
import net.torbedex.cal.R;
import net.torbedex.cal.Utils.ThemedActivity;

public class EditColorCategories extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_color_categories);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's up arrow is routed to onBackPressed in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((ImageView) findViewById(R.id.color_patch_1)).setColorFilter(CategoryPickerDialog.getUserColor(1), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_2)).setColorFilter(CategoryPickerDialog.getUserColor(2), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_3)).setColorFilter(CategoryPickerDialog.getUserColor(3), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_4)).setColorFilter(CategoryPickerDialog.getUserColor(4), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_5)).setColorFilter(CategoryPickerDialog.getUserColor(5), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_6)).setColorFilter(CategoryPickerDialog.getUserColor(6), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_7)).setColorFilter(CategoryPickerDialog.getUserColor(7), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_8)).setColorFilter(CategoryPickerDialog.getUserColor(8), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_9)).setColorFilter(CategoryPickerDialog.getUserColor(9), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_10)).setColorFilter(CategoryPickerDialog.getUserColor(10), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.color_patch_11)).setColorFilter(CategoryPickerDialog.getUserColor(11), PorterDuff.Mode.SRC_IN);

        ((EditText) findViewById(R.id.Category_1)).setText(CategoryPickerDialog.getCategoryName(1));
        ((EditText) findViewById(R.id.Category_2)).setText(CategoryPickerDialog.getCategoryName(2));
        ((EditText) findViewById(R.id.Category_3)).setText(CategoryPickerDialog.getCategoryName(3));
        ((EditText) findViewById(R.id.Category_4)).setText(CategoryPickerDialog.getCategoryName(4));
        ((EditText) findViewById(R.id.Category_5)).setText(CategoryPickerDialog.getCategoryName(5));
        ((EditText) findViewById(R.id.Category_6)).setText(CategoryPickerDialog.getCategoryName(6));
        ((EditText) findViewById(R.id.Category_7)).setText(CategoryPickerDialog.getCategoryName(7));
        ((EditText) findViewById(R.id.Category_8)).setText(CategoryPickerDialog.getCategoryName(8));
        ((EditText) findViewById(R.id.Category_9)).setText(CategoryPickerDialog.getCategoryName(9));
        ((EditText) findViewById(R.id.Category_10)).setText(CategoryPickerDialog.getCategoryName(10));
        ((EditText) findViewById(R.id.Category_11)).setText(CategoryPickerDialog.getCategoryName(11));

        ((Button) findViewById(R.id.save_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field's text is saved even when empty, and loadCategoryNames then keeps
                // that empty string instead of the default name.
                final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(EditColorCategories.this).edit();
                prefs.putString("category1", ((EditText) findViewById(R.id.Category_1)).getText().toString());
                prefs.putString("category2", ((EditText) findViewById(R.id.Category_2)).getText().toString());
                prefs.putString("category3", ((EditText) findViewById(R.id.Category_3)).getText().toString());
                prefs.putString("category4", ((EditText) findViewById(R.id.Category_4)).getText().toString());
                prefs.putString("category5", ((EditText) findViewById(R.id.Category_5)).getText().toString());
                prefs.putString("category6", ((EditText) findViewById(R.id.Category_6)).getText().toString());
                prefs.putString("category7", ((EditText) findViewById(R.id.Category_7)).getText().toString());
                prefs.putString("category8", ((EditText) findViewById(R.id.Category_8)).getText().toString());
                prefs.putString("category9", ((EditText) findViewById(R.id.Category_9)).getText().toString());
                prefs.putString("category10", ((EditText) findViewById(R.id.Category_10)).getText().toString());
                prefs.putString("category11", ((EditText) findViewById(R.id.Category_11)).getText().toString());
                prefs.apply();

                // apply() updates the in-memory SharedPreferences at once, so this reload already
                // sees the new names even before the disk write ends.
                CategoryPickerDialog.loadCategoryNames(EditColorCategories.this);
                // Posted after the reload, so subscribers that read getCategoryName get the new
                // names.
                EventBus.getBus().post(new CategoryChangedEvent());

                EditColorCategories.this.finish();
            }
        });
    }


    @Override
    protected void onStart() {
        // Registered while started and unregistered in onStop, which keeps the bus registrations
        // balanced.
        EventBus.getBus().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getBus().unregister(this);
        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation shares the back path, including its fade transition.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // If the back handling throws IllegalStateException, the exception is swallowed, and
        // finish and the transition are skipped for that press.
        try {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (IllegalStateException ignored) {
        }
    }
}

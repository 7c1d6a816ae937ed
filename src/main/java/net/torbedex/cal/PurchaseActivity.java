/*
 * Shows an upgrade button for the "premium" product using the shared billing helper held by
 * LicenseCheckTask. onCreate queries the inventory, and the button becomes active only once
 * product details arrive and no purchase exists, tracked by purchasable. A click starts the
 * purchase flow, Google Play's reply comes back through onActivityResult to the helper, and a
 * successful purchase saves a preference flag, logs the event and finishes with RESULT_OK. If the
 * helper is null the button keeps its waiting text and clicks do nothing.
 */
package net.torbedex.cal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import net.torbedex.cal.billing.BillingHelper;
import net.torbedex.cal.billing.BillingResult;
import net.torbedex.cal.billing.Inventory;
import net.torbedex.cal.billing.ProductDetails;
import net.torbedex.cal.billing.Purchase;

public class PurchaseActivity extends AppCompatActivity
{
	Button purchaseButton;
	TextView claimText;
	/**
	 * Set true only after the inventory query returns price details for an unpurchased product;
	 * the click handler checks it, so taps during loading or after purchase are ignored.
	 */
	boolean purchasable = false;
	/**
	 * Kept from the inventory query so the purchase callback can report price and currency.
	 */
	ProductDetails premiumDetails = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

 		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
 		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Button
        purchaseButton = (Button) findViewById(R.id.button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (purchasable) {
					launchPurchase(PurchaseActivity.this);
				}
			}
		});

        
        purchaseButton.setText(R.string.iab_wait);
        claimText = (TextView) findViewById(R.id.claim);

        // Hide Evernote panel below API 21
        if (Build.VERSION.SDK_INT < 21) {
        	View frame = findViewById(R.id.evernote_frame);
        	frame.setVisibility(View.GONE);
        }
        
        if (LicenseCheckTask.billingHelper != null) {
	        // Fetch inventory to determine any purchases
	        ArrayList<String> skuList = new ArrayList<String> ();
	        skuList.add("premium");
	        LicenseCheckTask.billingHelper.resetAsyncState();
	        LicenseCheckTask.billingHelper.queryInventoryAsync(true, skuList, new BillingHelper.InventoryListener() {
	        	
				@Override
				public void onInventoryLoaded(BillingResult result, Inventory inventory) {
					// The helper is static and may be cleared while the query runs, so the
					// callback checks it again before touching the views.
					if (LicenseCheckTask.billingHelper == null) {
						return;
					}
					if (result.isFailure()) {
						// Display message and disable
						purchaseButton.setText(R.string.iab_failure);
						purchasable = false;
						Log.e("PurchaseActivity", "Failed to query inventory: " + result);
					} else {
						// Premium
						if (LicenseCheckTask.isPremium(PurchaseActivity.this) || inventory.hasPurchase("premium")) {
							purchaseButton.setText(R.string.iab_purchased);
							purchasable = false;
							claimText.setVisibility(View.GONE);
						} else {
							// Not purchased
							premiumDetails = inventory.getProductDetails("premium");
							// Without details the button keeps its waiting text and stays
							// inactive.
							if (premiumDetails != null) {
								purchaseButton.setText(getString(R.string.iab_upgrade_now) + "\n" + premiumDetails.getPrice());
								purchasable = true;
							}
						}
					}
				}
			});
        }
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home: // Up button
				try {
					// Up behaves like Back; an IllegalStateException from it is ignored and the
					// item still counts as handled.
					super.onBackPressed();
				} catch (IllegalStateException ex) {
					// Do nothing
				}
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/** Starts the premium purchase flow. */
    public void launchPurchase(final Activity activity) {
		if (LicenseCheckTask.billingHelper == null) {
			return;
		}
    	LicenseCheckTask.billingHelper.resetAsyncState();
		// Request code 10007 marks the reply that onActivityResult passes to handleActivityResult.
		LicenseCheckTask.billingHelper.launchPurchaseFlow(activity, "premium", "inapp", 10007, new BillingHelper.PurchaseListener() {
			
			@Override
			public void onPurchaseFinished(BillingResult result, Purchase info) {
				if (LicenseCheckTask.billingHelper != null && !result.isFailure()) {
					if (info.getSku().equals("premium")) {
						purchaseButton.setText(R.string.iab_purchased);
						purchasable = false;
						
						// Return to the caller, indicating premium purchase has been made
						PurchaseActivity.this.setResult(RESULT_OK);
						PurchaseActivity.this.finish();
						
						// Commit
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor edit = pref.edit();
						edit.putBoolean("14", true);
						edit.apply();
						
						// Report purchase event
						try {
							// Any error while building the event, for example premiumDetails still
							// being null, is ignored so reporting cannot affect the purchase
							// result.
							Answers.getInstance().logPurchase(new PurchaseEvent()
								.putItemPrice(BigDecimal.valueOf(premiumDetails.getPriceAmount()))
								.putCurrency(Currency.getInstance(premiumDetails.getCurrencyCode()))
								.putItemName("premium")
								.putItemId("premium")
								.putSuccess(true));
						} catch (Exception ex) {
							// Do nothing
						}
						
						// Log user status
					    Crashlytics.setBool("Pro", true);
					}
				} else {
					// A null result or response code -1005 leaves the button text unchanged and is
					// not reported.
					if (result != null && result.getResponse() != -1005) {
						purchaseButton.setText(result.getMessage());
						Crashlytics.logException(new Throwable("PurchaseActivity: failed: " + result.getMessage()));
					}
				}
			}
		},
		"net.torbedex.cal");
    }
 
    /** Handle result from Google Play */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (LicenseCheckTask.billingHelper != null && !LicenseCheckTask.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
		    // not handled, so handle it ourselves
		    super.onActivityResult(requestCode, resultCode, data);
		}
    }
}

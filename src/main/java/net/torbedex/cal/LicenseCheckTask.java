/*
 * Finds out in the background whether the user owns the "premium" purchase and whether the app is
 * licensed, and stores both answers as boolean preferences that isPremium and isLicensed read
 * later. doInBackground takes a context and a boolean that says whether that context is a
 * CalActivity. It only starts the billing setup and the license check; their results arrive later
 * through callbacks. The billing chain runs setup, then an inventory query, then writes key "14",
 * while the license callback writes key "18" through setLicensed. The helper and the checker are
 * kept in static fields.
 */
package net.torbedex.cal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import net.torbedex.cal.billing.BillingHelper;
import net.torbedex.cal.billing.BillingResult;
import net.torbedex.cal.billing.Inventory;

public class LicenseCheckTask extends AsyncTask<Object, Void, Object> {

    // Placeholder salt
    private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static LicenseChecker licenseChecker;
    static BillingHelper billingHelper;
    private static boolean premiumCached = false;
    CalActivity activity;
    Context context;


    public static boolean isPremium(Context context) {
        // A null context gives false. Otherwise the stored purchase flag decides, and the licensed
        // flag counts only when premiumCached is also true.
        return (context != null) && (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("14", false) || (premiumCached & isLicensed(context)));
    }

    public static boolean isLicensed(Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("18", false);
        }
        return false;
    }


    @Override
    protected Object doInBackground(Object... params) {

        // params[0] is cast to CalActivity only when params[1] is true; that activity gets its
        // drawer rebuilt once the purchase state is known.
        if ((boolean) params[1]) {
            activity = (CalActivity) params[0];
        } else {
            activity = null;
        }
        context = (Context) params[0];

        // Premium via In-app Purchase
        billingHelper = new BillingHelper(context, "REPLACE_WITH_BASE64_PUBLIC_KEY");
        // Disable debug logging
        billingHelper.enableDebugLogging(false);
        billingHelper.initialize();
        // Setup is asynchronous, and the inventory query starts only from its callback after a
        // successful result.
        billingHelper.startSetup(new BillingHelper.OnSetupListener() {
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Crashlytics.log("SetupBilling: Problem setting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                billingHelper.queryInventoryAsync(new BillingHelper.InventoryListener() {
                    public void onInventoryLoaded(BillingResult result, Inventory inventory) {

                        // Have we been disposed of in the meantime? If so, quit.
                        if (billingHelper == null) return;

                        // Is it a failure?
                        if (result.isFailure()) {
                            Crashlytics.log("SetupBilling: Failed to query inventory: " + result);
                            return;
                        }
                        // Owning "premium" marks the user as premium. A failed setup or query returns early and leaves the stored flag
                        // unchanged.
                        boolean premium = inventory.hasPurchase("premium");
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        sharedPreferencesEditor.putBoolean("14", premium);
                        sharedPreferencesEditor.apply();

                        Crashlytics.setBool("Pro", premium);
                        Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Pro", (premium ? "Pro" : "Free")));

                        // Set only when the task was started with a CalActivity.
                        if (activity != null)
                            activity.buildDrawerItems();

                    }
                });
            }
        });

        // Check license
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            LicenseCallback licenseCallback = new LicenseCallback();

            licenseChecker = new LicenseChecker(context, new ServerManagedPolicy(context, new AESObfuscator(salt, context.getPackageName(), android_id)), "REPLACE_WITH_BASE64_PUBLIC_KEY");
            licenseChecker.checkAccess(licenseCallback);

        } catch (VerifyError notSupported) {
            // Licensing unavailable: treat as unlicensed
            setLicensed(false);
        }

        return null;
    }

    /**
     * Persists the result under key "18" and mirrors it into the crash reports.
     */
    private void setLicensed(boolean licensed) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putBoolean("18", licensed);
        sharedPreferencesEditor.apply();
        Crashlytics.setBool("Lic", licensed);
    }

    private class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            // Only a LICENSED reason stores true; other allow reasons, such as a retry, keep the
            // previously stored flag.
            if (reason == Policy.LICENSED) setLicensed(true);
            Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Licensed", "Licensed"));
        }

        @Override
        public void dontAllow(int reason) {
            // Only NOT_LICENSED stores false; any other reason leaves the previous value in place.
            if (reason == Policy.NOT_LICENSED) setLicensed(false);
            Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Licensed", "Not licensed"));
        }

        @Override
        public void applicationError(int errorCode) {
            // Errors are only logged, and the stored flag is unchanged.
            Answers.getInstance().logContentView(new ContentViewEvent().putCustomAttribute("Licensed", "Licensing error"));
        }
    }

}

package net.torbedex.cal.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Google Play in-app billing service. Nobody here is paid: the store lists its
 * products, owns nothing and refuses every purchase flow. Only a test's own call to
 * {@link #ownForTest(String)} makes a product owned. Answers arrive on the main thread, as the
 * service's do.
 */
public class BillingHelper {
    /** Response the store gives when billing is not available to the app. */
    public static final int BILLING_UNAVAILABLE = 3;

    private static final Set<String> owned = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * The context and public key are ignored, so no purchase signature is ever checked, while the
     * Play billing helper uses the key to verify purchases.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** Marks a product as bought; for tests only. */
    public static void ownForTest(String sku) {
        owned.add(sku);
    }

    /** A new device's store: nothing bought. */
    public static void resetForTest() {
        owned.clear();
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void initialize() {
    }

    public void startSetup(final OnSetupListener listener) {
        // Setup always succeeds, even where the device has no Play billing service.
        main.post(new Runnable() {
            public void run() {
                listener.onSetupFinished(new BillingResult(0, "Setup successful"));
            }
        });
    }

    public void queryInventoryAsync(InventoryListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
        final Inventory inventory = new Inventory(owned, querySkuDetails ? skus : null);
        main.post(new Runnable() {
            public void run() {
                if (!disposed)
                    listener.onInventoryLoaded(new BillingResult(0, "Inventory refresh successful"), inventory);
            }
        });
    }

    public void resetAsyncState() {
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   final PurchaseListener listener, String developerPayload) {
        main.post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing unavailable"), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    public interface OnSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }
}

/*
 * Stand-in for the store billing helper (IabHelper). No store is reached: setup succeeds, the
 * inventory holds no purchase and a purchase flow ends unpaid with BILLING_UNAVAILABLE. Only a
 * test's own call to setTestPurchase makes the store own a SKU; then the inventory holds it and
 * a purchase flow for it succeeds. Results are posted on the main looper, as the store's are.
 */
package com.valbevia.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static volatile String testPurchaseSku;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Makes the stand-in store own sku (null: nothing owned); for a test only. */
    public static void setTestPurchase(String sku) {
        testPurchaseSku = sku;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Another operation is in progress: query inventory");
        }
        asyncInProgress = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                if (disposed) return;
                Inventory inventory = new Inventory();
                String sku = testPurchaseSku;
                if (sku != null) {
                    inventory.addPurchase(new Purchase(sku));
                }
                listener.onQueryInventoryFinished(new IabResult(setupDone
                        ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Another operation is in progress: launch purchase flow");
        }
        boolean paid = setupDone && !disposed && sku != null && sku.equals(testPurchaseSku);
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(paid
                    ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE),
                    paid ? new Purchase(sku) : null);
        }
    }

    /** No store activity is ever started, so no activity result is the helper's own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        disposed = true;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}

/*
 * Wraps Play Billing for the app's one-time products. startSetup connects and records readiness in
 * setupDone, which the inventory query and the purchase flow check first. queryInventoryAsync runs
 * queryInventory on a worker thread, which blocks on CountDownLatch objects until each
 * asynchronous store callback answers or the timeout passes, and turns any non-OK answer into a
 * BillingException. A purchase keeps its listener, sku and request code in fields from
 * launchPurchaseFlow until finishPurchase clears them and posts the outcome, so only one purchase
 * is tracked at a time and a second launch replaces the first one's listener. dispose ends the
 * connection and clears the ready flag.
 */
package iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import com.evvonix.scanwritr.PurchaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The in-app billing helper of the "native" store, over Play Billing: setup, the owned products
 * with their details, and the purchase flow. Listeners are called on the main thread. Without the
 * Play Store every call ends in a failed result, and the user stays unpaid.
 */
public class GoogleBillingClient implements PurchasesUpdatedListener {

    public interface ReadyListener {
        void onReady(PurchaseResult result);
    }

    public interface InventoryListener {
        void onInventory(PurchaseResult result, OwnedPurchases inventory);
    }

    public interface GooglePurchaseListener {
        void onPurchase(PurchaseResult result, PurchaseData info);
    }

    /**
     * await waits this long for each blocking store query; past it the query fails with
     * SERVICE_TIMEOUT.
     */
    public static final long TIMEOUT_SECONDS = 30;

    public final Context context;
    /**
     * Carries listener calls from Play Billing callbacks and from the inventory worker thread to
     * the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BillingClient billingClient;
    /**
     * True only after setup finished with OK. A disconnect or dispose sets it back to false, and
     * the queries and the purchase flow refuse to run while it is false.
     */
    public boolean setupDone = false;
    /**
     * Source of the product skus: getItemSkus lets it fill a Bundle and reads ITEM_ID_LIST from
     * it.
     */
    public PurchaseManager.BundleFiller bundleFiller;

    /**
     * Together with the next two fields, this is the pending purchase: launchPurchaseFlow sets
     * them and finishPurchase clears them, with -1 as the empty request code.
     */
    public GooglePurchaseListener purchaseListener;
    public String purchaseSku;
    public int purchaseRequestCode = -1;

    public GoogleBillingClient(Context context) {
        // Keeps the application context so the client does not hold an activity, and falls back to
        // the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void setBundleFiller(PurchaseManager.BundleFiller filler) {
        bundleFiller = filler;
    }

    public void startSetup(final ReadyListener listener) {
        // This object is the purchases listener, so every purchase outcome reaches
        // onPurchasesUpdated. Each call builds a new client.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                PurchaseResult result = PurchaseResult.from(billingResult);
                setupDone = result.isSuccess();
                if (listener != null) listener.onReady(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here, so calls fail as not set up until startSetup runs
                // again.
                setupDone = false;
            }
        });
    }

    /** The skus the bundle filler lists under "ITEM_ID_LIST". */
    public List<String> getItemSkus() {
        // The list stays empty when there is no filler or no ITEM_ID_LIST, and queryInventory then
        // skips the details lookup.
        ArrayList<String> skus = new ArrayList<>();
        if (bundleFiller != null) {
            Bundle b = new Bundle();
            bundleFiller.fill(b);
            ArrayList<String> listed = b.getStringArrayList("ITEM_ID_LIST");
            if (listed != null) skus.addAll(listed);
        }
        return skus;
    }

    public void queryInventoryAsync(final InventoryListener listener) {
        // Read on the calling thread, before the worker starts.
        final List<String> skus = getItemSkus();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PurchaseResult result;
                OwnedPurchases inventory = null;
                try {
                    inventory = queryInventory(true, skus);
                    // On BillingException the inventory stays null and the listener gets the
                    // store's own result instead.
                    result = new PurchaseResult(BillingClient.BillingResponseCode.OK, "Inventory refreshed");
                }
                catch (BillingException e) {
                    result = e.getResult();
                }
                final PurchaseResult finalResult = result;
                final OwnedPurchases finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onInventory(finalResult, finalInventory);
                    }
                });
            }
        }, "GoogleBillingClient.queryInventory").start();
    }

    /**
     * Blocks until the store answered: call it off the main thread, where Play Billing delivers
     * its answers.
     */
    public OwnedPurchases queryInventory(boolean querySkuDetails, List skus) throws BillingException {
        if (!setupDone || billingClient == null) {
            throw new BillingException(new PurchaseResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing is not set up"));
        }
        final OwnedPurchases inventory = new OwnedPurchases();
        // The one-slot array lets the lambda hand its result back; countDown before await returns
        // makes the write visible to the waiting thread.
        final BillingResult[] purchasesResult = new BillingResult[1];
        final CountDownLatch purchasesLatch = new CountDownLatch(1);
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            purchasesResult[0] = billingResult;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only PURCHASED counts as owned, so pending purchases are left out of the
                    // inventory.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        inventory.addPurchase(new PurchaseData(purchase));
                    }
                }
            }
            purchasesLatch.countDown();
        });
        await(purchasesLatch);
        // A timeout has already thrown inside await, so the slot is set here; from would still map
        // a null to ERROR.
        PurchaseResult result = PurchaseResult.from(purchasesResult[0]);
        if (result.isFailure()) throw new BillingException(result);

        // Example: with skus a and b, a second blocking query adds the details of those the store
        // knows. An unknown sku simply gets no entry in skuDetails.
        if (querySkuDetails && skus != null && !skus.isEmpty()) {
            for (SkuDetails details : querySkuDetails(skus)) {
                inventory.addSkuDetails(details);
            }
        }
        return inventory;
    }

    public List<SkuDetails> querySkuDetails(List skus) throws BillingException {
        List<String> skuList = new ArrayList<>();
        // The raw list is cast element by element, so an element that is not a String throws
        // ClassCastException.
        for (Object sku : skus) skuList.add((String) sku);
        final BillingResult[] detailsResult = new BillingResult[1];
        final List<SkuDetails> found = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            detailsResult[0] = billingResult;
            if (list != null) found.addAll(list);
            latch.countDown();
        });
        await(latch);
        PurchaseResult result = PurchaseResult.from(detailsResult[0]);
        if (result.isFailure()) throw new BillingException(result);
        return found;
    }

    public static void await(CountDownLatch latch) throws BillingException {
        try {
            // latch.await returns false once TIMEOUT_SECONDS pass without a countDown.
            if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new BillingException(new PurchaseResult(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "The store did not answer"));
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before reporting ERROR.
            Thread.currentThread().interrupt();
            throw new BillingException(new PurchaseResult(BillingClient.BillingResponseCode.ERROR, "Interrupted"));
        }
    }

    /**
     * Looks up the product, then opens the store's purchase screen. The outcome reaches the
     * listener through onPurchasesUpdated; a failure before that reaches it at once, without
     * purchase data.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, int requestCode, final GooglePurchaseListener listener) {
        // This early failure calls the listener directly on the caller's thread, not posted to the
        // main thread, and leaves the purchase fields unchanged.
        if (!setupDone || billingClient == null) {
            listener.onPurchase(new PurchaseResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing is not set up"), null);
            return;
        }
        purchaseListener = listener;
        purchaseSku = sku;
        purchaseRequestCode = requestCode;
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            PurchaseResult result = PurchaseResult.from(billingResult);
            // An OK answer with no details means the store does not know the sku, so it is
            // reported as ITEM_UNAVAILABLE.
            if (result.isSuccess() && (list == null || list.isEmpty())) {
                result = new PurchaseResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + sku);
            }
            if (result.isSuccess()) {
                // Exactly one sku was asked for, so the first details entry is that product.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                result = PurchaseResult.from(billingClient.launchBillingFlow(activity, flowParams));
            }
            // Only a failure is reported here. After a successful launch the outcome waits for
            // onPurchasesUpdated.
            if (result.isFailure()) {
                finishPurchase(result, null);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        PurchaseResult result = PurchaseResult.from(billingResult);
        // A cancelled purchase arrives here as USER_CANCELLED through PurchaseResult.from and ends
        // the pending purchase without data.
        if (result.isFailure() || purchases == null) {
            finishPurchase(result, null);
            return;
        }
        for (Purchase purchase : purchases) {
            PurchaseData data = new PurchaseData(purchase);
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // Every purchased item in the update is acknowledged, including items for other skus,
            // before it is matched against the pending sku.
            acknowledge(purchase);
            // When purchaseSku is null (no launch pending), the first purchased item is accepted.
            if (purchaseSku == null || purchaseSku.equals(data.getSku())) {
                finishPurchase(result, data);
                return;
            }
        }
        // a pending purchase is not owned yet
        finishPurchase(new PurchaseResult(BillingClient.BillingResponseCode.ERROR, "The purchase is not complete"), null);
    }

    public final void finishPurchase(final PurchaseResult result, final PurchaseData data) {
        // The fields are cleared before posting, so a later callback for the same purchase finds
        // no listener and is dropped.
        final GooglePurchaseListener listener = purchaseListener;
        purchaseListener = null;
        purchaseSku = null;
        purchaseRequestCode = -1;
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchase(result, data);
            }
        });
    }

    public final void acknowledge(Purchase purchase) {
        // Skips purchases that are already acknowledged. A failed acknowledgement is only logged,
        // not reported to any listener.
        if (purchase.isAcknowledged()) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w("GoogleBillingClient", "acknowledge failed: " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Play Billing shows its purchase screen itself and answers through onPurchasesUpdated, so an
     * activity result with the purchase's request code carries nothing more: it is taken as
     * handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with a purchase launched under request code 7, a result for 7 returns true;
        // once finishPurchase resets the code to -1, it returns false.
        return purchaseListener != null && requestCode == purchaseRequestCode;
    }

    public void dispose() {
        // After dispose, startSetup must run again before any query or purchase.
        setupDone = false;
        purchaseListener = null;
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}

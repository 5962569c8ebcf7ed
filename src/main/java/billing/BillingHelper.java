/*
 * Wraps a Play Billing client for one-time (INAPP) products. startSetup connects and records in
 * setupDone whether the connection works; queryPurchases, getPrices and launchPurchase each check
 * it first and fail when it is false. Purchases from the store pass through isOwned, which needs
 * the PURCHASED state and a signature that verify checks against publicKey. A purchase runs in two
 * halves: launchPurchase stores the listener and the requested sku, then onPurchasesUpdated or an
 * early failure hands them to finishPurchase, which clears them and posts the outcome. getPrices
 * fills the shared skuDetails cache and reads its prices from it.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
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

import iab.BillingException;
import iab.GoogleBillingClient;
import iab.PurchaseResult;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The "general" store's billing over Play Billing. Only purchases whose signature verifies with
 * the app's licence key count as owned. Listeners are called on the main thread; without the
 * Play Store every call fails and the user stays unpaid.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    /**
     * Told the outcome of startSetup's connection: whether it succeeded and the store's response
     * code.
     */
    public interface SetupListener {
        void onSetup(Boolean success, int errorCode);
    }

    public interface InventoryListener {
        void onInventory(boolean failed, List purchases);
    }

    /**
     * purchased is the bought sku or null, and failed is true exactly when purchased is null, as
     * finishPurchase passes it.
     */
    public interface PurchaseListener {
        void onPurchase(String purchased, String requestedSku, boolean failed, int errorCode);
    }

    public final String publicKey;
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until startSetup runs; every store call checks it together with setupDone.
     */
    public BillingClient billingClient;
    /**
     * Set by the connection callbacks: true after a successful setup and false again after a
     * disconnect, so calls after a disconnect fail until startSetup runs again.
     */
    public boolean setupDone = false;
    /**
     * The skus getPrices asks about, copied from the list given to startSetup.
     */
    public List skus = new ArrayList();
    /**
     * Kept across calls: entries are added or replaced by sku and never removed.
     */
    public HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    /**
     * The one pending purchase: launchPurchase sets it and finishPurchase reads and clears it, so
     * a second launch replaces the first listener.
     */
    public PurchaseListener purchaseListener;
    public String requestedSku;

    public BillingHelper(String publicKey, Context context) {
        this.publicKey = publicKey;
        this.context = context;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Each call builds a new client and replaces skus; setupDone keeps its old value until the
     * store answers.
     */
    public void startSetup(List skuList, final SetupListener listener) {
        skus = new ArrayList(skuList);
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                PurchaseResult result = PurchaseResult.from(billingResult);
                setupDone = result.isSuccess();
                // The listener gets the same outcome that setupDone records.
                if (listener != null) listener.onSetup(result.isSuccess(), result.getResponse());
            }

            @Override
            public void onBillingServiceDisconnected() {
                setupDone = false;
            }
        });
    }

    /** The verified, completed purchases. */
    public void queryPurchases(final InventoryListener listener) {
        // Without a connection the listener is called at once on the caller's thread, with failed
        // true and no list.
        if (!setupDone || billingClient == null) {
            listener.onInventory(true, null);
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            final boolean failed = billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK;
            final List owned = new ArrayList();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Pending or unverified purchases are dropped, so owned may be shorter than
                    // what the store returned.
                    if (isOwned(purchase)) owned.add(purchase);
                }
            }
            // A failed query hands over null instead of the filtered list.
            mainHandler.post(() -> listener.onInventory(failed, failed ? null : owned));
        });
    }

    /**
     * The price text of each product, by sku. Blocks until the store answered: call it off the
     * main thread.
     */
    public HashMap getPrices() throws BillingException {
        if (!setupDone || billingClient == null) {
            throw new BillingException(new PurchaseResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing is not set up"));
        }
        // The callback stores its result in this one-slot array and releases the latch, and the
        // calling thread waits on the latch, so the method returns only after the store has
        // answered.
        final BillingResult[] detailsResult = new BillingResult[1];
        final CountDownLatch latch = new CountDownLatch(1);
        billingClient.querySkuDetailsAsync(skuParams(skus), (billingResult, list) -> {
            detailsResult[0] = billingResult;
            if (list != null) {
                for (SkuDetails details : list) skuDetails.put(details.getSku(), details);
            }
            latch.countDown();
        });
        GoogleBillingClient.await(latch);
        PurchaseResult result = PurchaseResult.from(detailsResult[0]);
        // A failure throws even when some details were cached; on success the map is built from
        // every cached entry, so skus from earlier calls stay in it.
        if (result.isFailure()) throw new BillingException(result);

        HashMap prices = new HashMap();
        for (SkuDetails details : skuDetails.values()) {
            prices.put(details.getSku(), details.getPrice());
        }
        return prices;
    }

    public static SkuDetailsParams skuParams(List skuList) {
        List<String> list = new ArrayList<>();
        // Each entry must be a String; anything else throws ClassCastException.
        for (Object sku : skuList) list.add((String) sku);
        return SkuDetailsParams.newBuilder().setSkusList(list).setType(BillingClient.SkuType.INAPP).build();
    }

    /**
     * Opens the store's purchase screen over the activity this helper was made with. The outcome
     * reaches the listener through onPurchasesUpdated; a failure before that reaches it at once.
     */
    public void launchPurchase(final String sku, final PurchaseListener listener) {
        // Stored before the checks so that finishPurchase, called on the early failures, finds the
        // listener and the sku.
        purchaseListener = listener;
        requestedSku = sku;
        if (!setupDone || billingClient == null) {
            finishPurchase(null, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        // launchBillingFlow needs an Activity, so a helper made with another kind of context ends
        // as DEVELOPER_ERROR.
        if (!(context instanceof Activity)) {
            finishPurchase(null, BillingClient.BillingResponseCode.DEVELOPER_ERROR);
            return;
        }
        List<String> one = new ArrayList<>();
        one.add(sku);
        billingClient.querySkuDetailsAsync(skuParams(one), (billingResult, list) -> {
            PurchaseResult result = PurchaseResult.from(billingResult);
            // A successful query that knows no such sku becomes ITEM_UNAVAILABLE, so list.get(0)
            // below is reached only when the list has an entry.
            if (result.isSuccess() && (list == null || list.isEmpty())) {
                result = new PurchaseResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + sku);
            }
            if (result.isSuccess()) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                result = PurchaseResult.from(billingClient.launchBillingFlow((Activity) context, flowParams));
            }
            // On success nothing is reported here; the outcome arrives later through
            // onPurchasesUpdated.
            if (result.isFailure()) {
                finishPurchase(null, result.getResponse());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        PurchaseResult result = PurchaseResult.from(billingResult);
        // A cancelled or failed flow, or a result with no purchase list, ends the pending purchase
        // with the store's code.
        if (result.isFailure() || purchases == null) {
            finishPurchase(null, result.getResponse());
            return;
        }
        for (Purchase purchase : purchases) {
            // Each verified purchase is acknowledged, even one for another sku; the first one that
            // contains the requested sku ends the purchase with success and error code 0.
            if (!isOwned(purchase)) continue;
            acknowledge(purchase);
            List<String> owned = purchase.getSkus();
            if (owned.contains(requestedSku)) {
                finishPurchase(requestedSku, 0);
                return;
            }
        }
        // pending, unverified or other products: nothing was bought
        finishPurchase(null, BillingClient.BillingResponseCode.ERROR);
    }

    public final void finishPurchase(final String purchased, final int errorCode) {
        // Listener and sku are taken and cleared before posting, so a second call for the same
        // purchase finds no listener and reports nothing.
        final PurchaseListener listener = purchaseListener;
        final String sku = requestedSku;
        purchaseListener = null;
        requestedSku = null;
        if (listener == null) return;
        mainHandler.post(() -> listener.onPurchase(purchased, sku, purchased == null, errorCode));
    }

    public final void acknowledge(Purchase purchase) {
        // Purchases already acknowledged are skipped; a failed acknowledgement is only logged and
        // does not change the outcome reported to the listener.
        if (purchase.isAcknowledged()) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w("BillingHelper", "acknowledge failed: " + billingResult.getDebugMessage());
            }
        });
    }

    /** A completed purchase whose signed data verifies with the licence key. */
    public final boolean isOwned(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && verify(purchase.getOriginalJson(), purchase.getSignature());
    }

    /** The store signs the purchase data with SHA1withRSA; the key is the base64 X.509 public key. */
    public final boolean verify(String signedData, String signature) {
        // Any missing part fails verification without the key being tried.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on each call; a bad key, bad base64 or a malformed
            // signature raises an exception that counts as not verified.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            Log.w("BillingHelper", "purchase signature not verified: " + e);
            return false;
        }
    }
}

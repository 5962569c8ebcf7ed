/*
 * Handles in-app purchases of export packs through one of three billing backends, picked at run
 * time by detectStore: BillingHelper (0), GoogleBillingClient (1) or AmazonBillingClient (2).
 * initBilling creates the client for that store, and its setup callback goes to handleSetup. On
 * success handleSetup calls startSetup, which queries owned items, and the apply methods turn
 * owned SKUs into a bitmask through skuToFlags, kept in purchasedFlags and the "export"
 * preference. checkAndExport loads prices and passes them to showUpgradeDialog, which either
 * starts a purchase or shows a single offer, and handlePurchaseResult ORs the bought SKU's bits
 * in. getAllowedFlags reads the result back, using the static testMode and
 * ExportPrefs.exportUnlocked, which every instance shares.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;

import app.res.StringResources;
import app.scan.core.BackgroundTask;
import amazonbilling.AmazonBillingClient;
import billing.BillingHelper;
import iab.BillingException;
import iab.GoogleBillingClient;
import iab.OwnedPurchases;
import iab.PurchaseData;
import iab.PurchaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseManager {

    /**
     * Receives the outcome of an inventory query or a purchase; failed is true when the store
     * reported failure or the handling threw.
     */
    public interface PurchaseCallback {
        void onResult(boolean failed);
    }

    /**
     * Receives three display strings in the order small, large, upgrade, or null when prices could
     * not be read.
     */
    public interface PriceCallback {
        void onPrices(String[] prices);
    }

    /**
     * Receives the store's error code when billing setup fails.
     */
    public interface ErrorCallback {
        void onError(int code);
    }

    /**
     * Lets the Google client ask this class to add the SKU list to a request Bundle.
     */
    public interface BundleFiller {
        void fill(Bundle b);
    }

    /**
     * Only one of the three client fields is created, by initBilling, for the detected store; the
     * others stay null, and checkAndExport treats a null client as ready.
     */
    public GoogleBillingClient googleClient;
    public AmazonBillingClient amazonClient;
    public PurchaseCallback purchaseListener;
    public ErrorCallback errorListener;

    public BillingHelper billingHelper;

    public String smallSku = "";
    public String upgradeSku = "";
    public String largeSku = "";

    /**
     * Bitmask of unlocked export features, built by ORing skuToFlags values; kept in memory only,
     * so callers also write it to the "export" preference to keep it.
     */
    public int purchasedFlags = 0;

    /**
     * Raw map from SKU string to an Integer bitmask; its keys are the SKU list sent to the stores,
     * so the three SKU fields must be set before any query.
     */
    public Map skuToFlags;

    /**
     * Static, so it affects every instance; when true getAllowedFlags returns -1 whatever has been
     * bought.
     */
    public static boolean testMode;

    public static void setTestMode(boolean testFlag) {
        testMode = testFlag;
    }

    /**
     * Picks the SKU strings for the detected store and fills skuToFlags; the constructor calls
     * detectStore, so the app context must already be available.
     */
    public PurchaseManager() {
        try {
            skuToFlags = new HashMap();
            int store = detectStore();
            // Stores 0 and 2 use the same three SKU strings; store 1 uses its own ids, and any
            // other value leaves the SKUs empty.
            if (store == 0) {
                smallSku = "vnaswconnpck001";
                upgradeSku = "vnaswconnpck002upg";
                largeSku = "vnaswconnpck003";
            }
            else if (store == 1) {
                smallSku = "1221792";
                upgradeSku = "1221801";
                largeSku = "1221795";
            }
            else if (store == 2) {
                smallSku = "vnaswconnpck001";
                upgradeSku = "vnaswconnpck002upg";
                largeSku = "vnaswconnpck003";
            }
            // export flags unlocked by each product
            skuToFlags.put(smallSku, 5);
            skuToFlags.put(upgradeSku, 7);
            skuToFlags.put(largeSku, 7);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Creates and starts the client for the detected store; every setup result goes to
     * handleSetup, so nothing is queried until setup reports back.
     */
    public void initBilling(Context context) {
        try {
            int store = detectStore();
            if (store == 1) {
                // A client that exists but has not finished setup is replaced with a new one, so
                // calling this again restarts a pending Google setup.
                if (googleClient == null || !googleClient.isSetupDone()) {
                    googleClient = new GoogleBillingClient(context);
                    googleClient.startSetup(new GoogleBillingClient.ReadyListener() {
                        @Override
                        public void onReady(PurchaseResult response) {
                            handleSetup(response.isSuccess(), response.getResponse());
                        }
                    });
                    // The filler puts every key of skuToFlags under "ITEM_ID_LIST"; the order
                    // follows the HashMap, not the SKU fields.
                    googleClient.setBundleFiller(new BundleFiller() {
                        @Override
                        public void fill(Bundle b) {
                            try {
                                ArrayList skuList = new ArrayList<String> ();
                                for (Object objSku : skuToFlags.keySet()) {
                                    String sku = (String) objSku;
                                    skuList.add(sku);
                                }
                                b.putStringArrayList("ITEM_ID_LIST", skuList);
                            }
                            catch (Throwable e) {
                                AppUtils.logError(e);
                            }
                        }
                    });
                }
            }
            else if (store == 2) {
                if (amazonClient == null || !amazonClient.isSetupDone()) {
                    amazonClient = new AmazonBillingClient();
                    amazonClient.startSetup(new AmazonBillingClient.AmazonSetupListener() {
                        @Override
                        public void onSetup(boolean success, int errorCode) {
                            handleSetup(success, errorCode);
                        }
                    });
                    // Registering the client as the PurchasingService listener is what routes
                    // Amazon responses, including those from fetchUserData, to amazonClient.
                    PurchasingService.registerListener(context, amazonClient);
                    Log.d("AMAZON", "Sandbox mode: " + LicensingService.getAppstoreSDKMode());
                }
            }
            else {
                // Unlike the other two branches, this one only checks for null, so a BillingHelper
                // whose setup never finished is not recreated.
                if (billingHelper == null) {
                    billingHelper = new BillingHelper(AppUtils.settings.getPublicKey(), context);
                    // The setup list is ordered small, upgrade, large, and uses the SKU fields
                    // rather than the map keys.
                    List setupSkuList = new ArrayList();
                    setupSkuList.add(smallSku);
                    setupSkuList.add(upgradeSku);
                    setupSkuList.add(largeSku);
                    billingHelper.startSetup(setupSkuList, new BillingHelper.SetupListener() {
                        @Override
                        public void onSetup(Boolean success, int errorCode) {
                            handleSetup(success, errorCode);
                        }
                    });
                }
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Disposes the Google client and drops it and the BillingHelper so that initBilling creates
     * new ones; amazonClient is left in place.
     */
    public void shutdown() {
        try {
            if (googleClient != null) googleClient.dispose();
            googleClient = null;
            billingHelper = null;
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public int getCreditCount() {
        return 1;
    }

    /**
     * True only when the package name is longer than 21 characters and ends in ".pro"; any
     * exception, such as a missing app context, yields false.
     */
    public Boolean isProBuild() {
        try {
            Context context = App.getAppContext();
            String packageName = context.getPackageName();
            return packageName.length() > 21 && packageName.endsWith(".pro");
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
        return false;
    }

    public boolean isPro() {
        return isProBuild();
    }

    public String getPublicKey() {
        return "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    }

    /**
     * Called from each client's setup callback; failure goes to errorListener with the store's
     * code, and success goes on to startSetup, which needs the client that initBilling created.
     */
    public final void handleSetup(boolean success, int errorCode) {
        try {
            if (!success) {
                Log.w("ScanWritr", "setupInAppPayments -- could not setup connection with Google Play In-app Billing Service!");
                if (errorListener != null) errorListener.onError(errorCode);
            }
            else {
                startSetup();
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Runs the owned-items query for the detected store and hands the result to the matching apply
     * method; each callback catches its own errors so a bad reply cannot escape into the client.
     */
    public final void startSetup() {
        int store = detectStore();
        if (store == 1) {
            googleClient.queryInventoryAsync(new GoogleBillingClient.InventoryListener() {
                @Override
                public void onInventory(PurchaseResult result, OwnedPurchases inventory) {
                    try {
                        applyGoogleInventory(result.isFailure(), inventory);
                    }
                    catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                }
            });
        }
        else if (store == 2) {
            amazonClient.queryPurchases(new AmazonBillingClient.UpdatesListener() {
                @Override
                public void onUpdates(boolean failed, PurchaseUpdatesResponse response) {
                    try {
                        applyAmazonPurchases(failed, response);
                    }
                    catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                }
            });
        }
        else {
            billingHelper.queryPurchases(new BillingHelper.InventoryListener() {
                @Override
                public void onInventory(boolean failed, List purchases) {
                    try {
                        applyGooglePurchases(failed, purchases);
                    }
                    catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                }
            });
        }
    }

    /**
     * Builds the bitmask from scratch by ORing the bits of each SKU in skuToFlags that the
     * inventory owns; for example owning only the small pack gives 5, and owning small and large
     * gives 5 | 7 = 7.
     */
    public final void applyGoogleInventory(boolean failed, OwnedPurchases inventory) {
        try {
            // On failure only the in-memory flags are cleared; the stored "export" preference is
            // left as it was.
            if (failed) {
                saveFlags(0);
            }
            else {
                // A null inventory returns early without calling purchaseListener.
                if (inventory == null) return;
                int flags = 0;

                for (Object objSku : skuToFlags.keySet()) {
                    String sku = (String) objSku;
                    if (inventory.hasPurchase(sku)) flags |= (Integer) skuToFlags.get(sku);
                }

                saveFlags(flags);
                AppUtils.putIntAppPref("export", flags);
                // Once exportUnlocked is true, getAllowedFlags reads purchasedFlags instead of the
                // stored preference.
                ExportPrefs.exportUnlocked = true;
                try {
                    AppController.updateOrientation();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }
            if (purchaseListener != null) purchaseListener.onResult(failed);
        }
        catch (Throwable e) {
            if (purchaseListener != null) purchaseListener.onResult(true);
            AppUtils.logError(e);
        }
    }

    /**
     * Same outcome as applyGoogleInventory, for the BillingHelper list of Purchase objects: each
     * known SKU is compared with every SKU listed on every purchase, and a match ORs in that SKU's
     * bits.
     */
    public final void applyGooglePurchases(boolean failed, List purchases) {
        try {
            if (failed) {
                saveFlags(0);
            }
            else {
                if (purchases == null) return;
                int flags = 0;

                for (Object objSku : skuToFlags.keySet()) {
                    String sku = (String) objSku;
                    for (Object objPurchase : purchases) {
                        Purchase purchase = (Purchase) objPurchase;
                        List skus = purchase.getSkus();
                        // Purchases with a null or empty SKU list add nothing.
                        if (skus != null && skus.size() > 0) {
                            for (Object objOwnedSku : skus) {
                                String ownedSku = (String) objOwnedSku;
                                if (ownedSku.equals(sku)) flags |= (Integer) skuToFlags.get(sku);
                            }
                        }
                    }
                }

                saveFlags(flags);
                AppUtils.putIntAppPref("export", flags);
                ExportPrefs.exportUnlocked = true;
                try {
                    AppController.updateOrientation();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }
            if (purchaseListener != null) purchaseListener.onResult(failed);
        }
        catch (Throwable e) {
            if (purchaseListener != null) purchaseListener.onResult(true);
            AppUtils.logError(e);
        }
    }

    /**
     * Amazon returns receipts in pages, so the mask starts from purchasedFlags rather than 0 and
     * each page adds to what earlier pages saved.
     */
    public final void applyAmazonPurchases(boolean failed, PurchaseUpdatesResponse response) {
        try {
            if (failed) {
                saveFlags(0);
            }
            else {
                if (response == null) return;
                int flags = purchasedFlags;

                for (Receipt receipt : response.getReceipts()) {
                    // Only ENTITLED receipts add bits; other product types are skipped.
                    switch (receipt.getProductType()) {
                        case ENTITLED:
                            flags |= (Integer) skuToFlags.get(receipt.getSku());
                            break;
                    }
                }

                saveFlags(flags);
                AppUtils.putIntAppPref("export", flags);
                ExportPrefs.exportUnlocked = true;

                try {
                    AppController.updateOrientation();
                }
                catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }
            // purchaseListener is told only after the last page, when hasMore is false.
            if (purchaseListener != null && !response.hasMore()) {
                purchaseListener.onResult(failed);
            }
        }
        catch (Throwable e) {
            if (purchaseListener != null && !response.hasMore()) {
                purchaseListener.onResult(failed);
            }
            AppUtils.logError(e);
        }
    }

    /**
     * Updates the in-memory mask and refreshes the orientation state; it does not write the
     * preference, which each caller does itself where needed.
     */
    public final void saveFlags(int flags) {
        try {
            purchasedFlags = flags;
            AppController.updateOrientation();
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Static holder, so the unlocked flag is shared by all instances for the life of the process.
     */
    public static abstract class ExportPrefs {
        public static boolean exportUnlocked = false;
    }

    public void setPurchaseListener(PurchaseCallback listener) {
        purchaseListener = listener;
    }

    public void setErrorListener(ErrorCallback listener) {
        errorListener = listener;
    }

    /**
     * Tests bit 0 of the flags returned by AppUtils.settings; the small, upgrade and large masks
     * (5 and 7) all have bit 0 set.
     */
    public boolean hasExportFlag() {
        return (AppUtils.settings.getAllowedFlags() & 1) != 0;
    }

    /**
     * Returns true only for the Google store when a set-up client takes the activity result, such
     * as the result of the purchase flow started with request code 10001 in launchPurchase; every
     * other case returns false.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        try {
            if (detectStore() == 1) {
                if (googleClient != null && googleClient.isSetupDone() && googleClient.handleActivityResult(requestCode, resultCode, data)) {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable e) {
            AppUtils.logError(e);
            return false;
        }
    }

    /**
     * Passing a null context makes the price strings bare prices, with no description prefix.
     */
    public void loadPricesDefault(PriceCallback callback) {
        loadPrices(null, callback);
    }

    /**
     * The choice of path uses AppUtils.isAmazonBuild rather than detectStore; both paths give
     * three strings in the order small, large, upgrade, the indexes that showUpgradeDialog reads.
     */
    public void loadPrices(Context context, PriceCallback callback) {
        if (AppUtils.isAmazonBuild()) {
            amazonClient.queryProducts(new String[] {smallSku, largeSku, upgradeSku}, new AmazonBillingClient.ProductsListener() {
                @Override
                public void onProducts(boolean success, ProductDataResponse response) {
                    try {
                        Map products = response.getProductData();
                        // A null product map is reported as null prices, which makes
                        // showUpgradeDialog resume the main screen without an offer.
                        if (products == null) {
                            callback.onPrices(null);
                        }
                        else {
                            Product product1 = (Product) products.get(smallSku);
                            Product product2 = (Product) products.get(largeSku);
                            Product product3 = (Product) products.get(upgradeSku);
                            // With a context each entry reads as description, " - ", then price;
                            // without one it is the price alone.
                            String[] prices = new String[] {
                                    ((context != null) ? context.getString(StringResources.export_pay_pack_s_desc) + " - " : "") + product1.getPrice(),
                                    ((context != null) ? context.getString(StringResources.export_pay_pack_l_desc) + " - " : "") + product2.getPrice(),
                                    ((context != null) ? context.getString(StringResources.export_pay_pack_l_desc) + " - " : "") + product3.getPrice(),
                            };
                            callback.onPrices(prices);
                        }
                    }
                    catch (Throwable e) {
                        showUpgradeDialog(null, 0, null);
                        AppUtils.logError(e);
                    }
                }
            });
        }
        else {
            // fetchPrices runs as the task's background step and its array, or null after an
            // exception, is handed to deliverPrices in the post-execute step.
            new BackgroundTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return fetchPrices((Void[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    deliverPrices((String[]) result);
                }

                public String[] fetchPrices(Void... voids) {
                    int store = detectStore();
                    String smallStr = "";
                    String largeStr = "";
                    String upgrStr = "";
                    try {
                        if (store == 1) {
                            // For store 1 the prices come from an inventory query with details for
                            // every SKU in skuToFlags; the other stores read the map cached by
                            // BillingHelper.
                            OwnedPurchases inventory = AppUtils.settings.queryOwnedItems(googleClient);
                            smallStr = "" + inventory.getSkuDetails(smallSku).getPrice();
                            largeStr = "" + inventory.getSkuDetails(largeSku).getPrice();
                            upgrStr = "" + inventory.getSkuDetails(upgradeSku).getPrice();
                        }
                        else {
                            HashMap skuDetails = billingHelper.getPrices();
                            smallStr = (String) skuDetails.get(smallSku);
                            largeStr = (String) skuDetails.get(largeSku);
                            upgrStr = (String) skuDetails.get(upgradeSku);
                        }
                        return new String[]{
                                ((context != null) ? context.getString(StringResources.export_pay_pack_s_desc) + " - " : "") + smallStr,
                                ((context != null) ? context.getString(StringResources.export_pay_pack_l_desc) + " - " : "") + largeStr,
                                ((context != null) ? context.getString(StringResources.export_pay_pack_l_desc) + " - " : "") + upgrStr,
                        };
                    }
                    catch (Throwable e) {
                        AppUtils.logError(e);
                        return null;
                    }
                }

                public void deliverPrices(String[] prices) {
                    callback.onPrices(prices);
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * Pauses the main screen, then either shows the offer, which resumes it through
     * showUpgradeDialog, or resumes it right away when no client exists or any created client has
     * not finished setup.
     */
    public void checkAndExport(final int mode, final Activity activity) {
        try {
            AppController.pauseMain();

            if (billingHelper == null && googleClient == null && amazonClient == null) {
                AppController.resumeMain(true);
                return;
            }

            // only offer the purchase once every created billing client is ready
            if ((billingHelper == null || billingHelper.isSetupDone())
                &&
                (googleClient == null || googleClient.isSetupDone())
                &&
                (amazonClient == null || amazonClient.isSetupDone())) {
                loadPrices(activity, new PriceCallback() {
                    @Override
                    public void onPrices(String[] prices) {
                        showUpgradeDialog(activity, mode, prices);
                    }
                });
                return;
            }

            AppController.resumeMain(true);
        }
        catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Shows an offer or starts a purchase for the given mode; owners of bit 0 (see hasExportFlag)
     * are offered the upgrade SKU and others the large SKU.
     */
    public final void showUpgradeDialog(final Activity activity, final int purchaseMode, final String[] prices) {
        try {
            // Null prices mean loading failed, so the main screen is resumed and nothing is shown.
            if (prices == null) {
                AppController.resumeMain(true);
                return;
            }

            boolean hasExportFlag = hasExportFlag();

            String smallPrice = prices[0];
            String largePrice = prices[1];
            String upgradePrice = prices[2];
            String largeDesc = activity.getString(StringResources.iap_connectivity_pack_l_desc);
            String largeButton = activity.getString(StringResources.export_pay_pack_l_btn);
            String largeSkuFinal = largeSku;
            String upgradeDesc = activity.getString(StringResources.iap_connectivity_pack_upgrade_to_l_desc);
            String upgradeButton = activity.getString(StringResources.export_pay_upgrade_btn);
            String upgradeSkuFinal = upgradeSku;

            String title = activity.getString(StringResources.export_pay_purchase_offer_title);
            String msg = activity.getString(StringResources.export_pay_purchase_offer_body);

            // modes 0 and 2 start the purchase directly, other modes show the offer
            boolean purchaseDirectly;
            if (purchaseMode == 0) {
                purchaseDirectly = true;
            }
            else if (purchaseMode == 1) {
                if (hasExportFlag) {
                    title = activity.getString(StringResources.export_pay_purchase_offer_title);
                    msg = activity.getString(StringResources.export_pay_page_limit_msg_upgrade);
                } else {
                    title = activity.getString(StringResources.export_pay_purchase_offer_title);
                    msg = activity.getString(StringResources.export_pay_page_limit_msg);
                }
                purchaseDirectly = false;
            }
            else if (purchaseMode == 2) {
                purchaseDirectly = true;
            }
            else {
                purchaseDirectly = false;
            }

            // Direct purchases go through AppUtils.settings.launchPurchase and leave the main
            // screen paused until handlePurchaseResult resumes it.
            if (purchaseDirectly) {
                if (hasExportFlag) {
                    AppUtils.settings.launchPurchase(activity, upgradeSkuFinal);
                }
                else {
                    AppUtils.settings.launchPurchase(activity, largeSkuFinal);
                }
            }
            else {
                // The four lists are parallel and each holds one entry, the single offer chosen by
                // hasExportFlag.
                ArrayList<String> gridPrices = new ArrayList<String> ();
                ArrayList<String> gridDescs = new ArrayList<String> ();
                ArrayList<String> gridButtons = new ArrayList<String> ();
                ArrayList<String> gridSkus = new ArrayList<String> ();

                if (hasExportFlag) {
                    gridPrices.add(upgradePrice);
                    gridDescs.add(upgradeDesc);
                    gridButtons.add(upgradeButton);
                    gridSkus.add(upgradeSkuFinal);
                }
                else {
                    gridPrices.add(largePrice);
                    gridDescs.add(largeDesc);
                    gridButtons.add(largeButton);
                    gridSkus.add(largeSkuFinal);
                }
                AppUtils.sendAnalyticsEvent("gallery", "upgrade", null, null);
                AppController.updateScanResults(
                        title,
                        msg,
                        gridPrices,
                        gridDescs,
                        gridButtons,
                        gridSkus);

                // Resumes with false after the results are set; the null-prices path above resumes
                // with true.
                AppController.resumeMain(false);
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Starts the store's purchase flow; each callback ends in handlePurchaseResult, comparing the
     * bought SKU with the one asked for.
     */
    public void launchPurchase(final Activity activity, final String sku) {
        try {
            int store = detectStore();
            if (store == 1) {
                googleClient.launchPurchaseFlow(activity, sku, 10001, new GoogleBillingClient.GooglePurchaseListener() {
                    @Override
                    public void onPurchase(PurchaseResult result, PurchaseData info) {
                        // A Google callback with null purchase data is dropped, so
                        // handlePurchaseResult does not run and purchaseListener is not called.
                        if (info != null) {
                            try {
                                handlePurchaseResult(activity, info.getSku(), sku, result.isFailure(), result.getResponse());
                            }
                            catch (Throwable e) {
                                AppUtils.logError(e);
                            }
                        }
                    }
                });
            }
            else if (store == 2) {
                amazonClient.launchPurchase(sku, new AmazonBillingClient.AmazonPurchaseListener() {
                    @Override
                    public void onPurchase(boolean failed, String purchasedSku, int requestId) {
                        try {
                            // The Amazon listener gives one SKU, which is passed as both purchased
                            // and requested, so a non-null SKU without failure always counts as a
                            // match; the request id is passed in the error-code slot.
                            handlePurchaseResult(activity, purchasedSku, purchasedSku, failed, requestId);
                        }
                        catch (Throwable e) {
                            AppUtils.logError(e);
                        }
                    }
                });
            }
            else {
                billingHelper.launchPurchase(sku, new BillingHelper.PurchaseListener() {
                    @Override
                    public void onPurchase(String purchased, String requestedSku, boolean failed, int errorCode) {
                        handlePurchaseResult(activity, purchased, requestedSku, failed, errorCode);
                    }
                });
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Only the Amazon store asks for user data; the reply goes to the listener registered in
     * initBilling.
     */
    public void fetchUserData() {
        try {
            if (detectStore() == 2) {
                PurchasingService.getUserData();
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Records a purchase outcome and always ends by telling purchaseListener and refreshing and
     * resuming the main screen, unless an exception sends it to the catch, which reports failure.
     */
    public final void handlePurchaseResult(Activity activity, String purchased, String originalSku, boolean failed, int errorCode) {
        try {
            // A failure or a null SKU is tracked with its code, and the error dialog is shown for
            // any code except -1005.
            if (failed || purchased == null) {
                AppUtils.trackError("W103", "" + errorCode);
                if (errorCode != -1005) {
                    AppUtils.showDialogByRes(activity, StringResources.export_pay_title, StringResources.export_pay_error, false, null);
                }
            }
            else if (purchased.equals(originalSku)) {
                ExportPrefs.exportUnlocked = true;
                purchasedFlags |= (Integer) skuToFlags.get(originalSku);
                AppUtils.putIntAppPref("export", purchasedFlags);
                AppUtils.trackError("P400");
                try {
                    AppController.updateOrientation();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }
            // A successful result whose SKU differs from the request changes no flags but is still
            // reported as not failed.
            if (purchaseListener != null) purchaseListener.onResult(failed);
            try {
                AppController.refreshMain();
                AppController.resumeMain(false);
            } catch (Throwable e) {
                AppUtils.logError(e);
            }
        }
        catch (Throwable e) {
            if (purchaseListener != null) purchaseListener.onResult(true);
            AppUtils.logError(e);
        }
    }

    /**
     * Returns -1, all bits set, for a pro build, test mode or a stored subscription; otherwise it
     * reads the "export" preference (0 if absent) until exportUnlocked is set, and the in-memory
     * purchasedFlags after that.
     */
    public int getAllowedFlags() {
        boolean isPaid = AppUtils.getBoolPref("evvonix_subscription", false);
        if (!isProBuild() && !testMode && !isPaid) {
            if (!ExportPrefs.exportUnlocked) {
                return AppUtils.getIntPref("export", 0);
            }
            return purchasedFlags;
        }
        // everything unlocked
        return -1;
    }

    /**
     * Unlimited when any bit of flag is allowed, else 5; for example flag 2 with allowed flags 5
     * gives 2 & 5 = 0, so 5, while allowed flags 7 give 2, so Integer.MAX_VALUE.
     */
    public int getAvailableCredits(int flag) {
        return (flag & getAllowedFlags()) != 0 ? Integer.MAX_VALUE : 5;
    }

    /**
     * Asks the Google client for owned items together with details for every SKU in skuToFlags; a
     * BillingException is passed on to the caller.
     */
    public final OwnedPurchases queryOwnedItems(GoogleBillingClient client) throws BillingException {
        ArrayList skus = new ArrayList<String> ();
        for (Object objSku : skuToFlags.keySet()) {
            String sku = (String) objSku;
            skus.add(sku);
        }
        return client.queryInventory(true, skus);
    }

    // 0 = general billing, 1 = Google Play ("native"), 2 = Amazon
    public final int detectStore() {
        // The package-name check takes priority over the meta-data value, but the meta-data bundle
        // is read first, so a missing bundle ends in the catch and the method returns 0.
        try {
            Context context = App.getAppContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String storeRef = bundle.getString("EdgeDetectionType");

            if (context.getPackageName().contains("amazon")) {
                return 2;
            }
            else if (storeRef == null) {
                return 0;
            }
            else if (storeRef.equals("general")) {
                return 0;
            }
            else if (storeRef.equals("native")) {
                return 1;
            }
            else if (storeRef.equals("accelerated")) {
                // "accelerated" also maps to Amazon; any other value falls through and returns 0.
                return 2;
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
        return 0;
    }
}

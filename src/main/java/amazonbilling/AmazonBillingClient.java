/*
 * Wraps Appstore purchasing in callbacks. Each request method stores its listener in one field per
 * kind of request and then calls PurchasingService, and the matching on…Response method reads that
 * field and reports to it. A second request of a kind made before the first is answered takes over
 * the field, so the earlier listener is not called. The user id, the marketplace and setupDone
 * come only from a successful user-data answer.
 */
package amazonbilling;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Arrays;
import java.util.HashSet;

/**
 * In-app purchases through the Amazon Appstore. It is the PurchasingListener that is registered
 * with PurchasingService; each request hands its answer to the listener given with it. Without
 * the Appstore no answer is successful and the user stays unpaid.
 */
public class AmazonBillingClient implements PurchasingListener {

    public interface AmazonSetupListener {
        void onSetup(boolean success, int errorCode);
    }

    public interface UpdatesListener {
        void onUpdates(boolean failed, PurchaseUpdatesResponse response);
    }

    public interface ProductsListener {
        void onProducts(boolean success, ProductDataResponse response);
    }

    public interface AmazonPurchaseListener {
        void onPurchase(boolean failed, String purchasedSku, int errorCode);
    }

    /**
     * startSetup posts to this main-thread handler, so getUserData runs after the current message
     * on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True only after a SUCCESSFUL user-data answer, and set back to false by any other status.
     */
    public boolean setupDone = false;
    /**
     * Set together with marketplace from a successful answer; a failed answer leaves both as they
     * were.
     */
    public String userId;
    public String marketplace;

    public AmazonSetupListener setupListener;
    public UpdatesListener updatesListener;
    public ProductsListener productsListener;
    public AmazonPurchaseListener purchaseListener;

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Asks for the Appstore user. The request is posted, so that it runs once this client has
     * been registered as the PurchasingService listener.
     */
    public void startSetup(AmazonSetupListener listener) {
        setupListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchasingService.getUserData();
                }
                catch (Throwable e) {
                    Log.w("AMAZON", "getUserData failed: " + e);
                    // -1 stands for a call that threw, since no enum ordinal is below 0.
                    finishSetup(false, -1);
                }
            }
        });
    }

    public void queryPurchases(UpdatesListener listener) {
        updatesListener = listener;
        // true asks for the receipts from the start; onPurchaseUpdatesResponse continues later
        // pages with false.
        PurchasingService.getPurchaseUpdates(true);
    }

    public void queryProducts(String[] skus, ProductsListener listener) {
        productsListener = listener;
        // The set drops repeated SKUs, so each one is asked for once.
        PurchasingService.getProductData(new HashSet<String>(Arrays.asList(skus)));
    }

    public void launchPurchase(String sku, AmazonPurchaseListener listener) {
        purchaseListener = listener;
        PurchasingService.purchase(sku);
    }

    /**
     * The listener is read and cleared before it is called, so each setup is reported at most
     * once, and a listener that starts setup again from onSetup keeps its new listener.
     */
    public final void finishSetup(boolean success, int errorCode) {
        AmazonSetupListener listener = setupListener;
        setupListener = null;
        if (listener != null) listener.onSetup(success, errorCode);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        UserDataResponse.RequestStatus status = response.getRequestStatus();
        if (status == UserDataResponse.RequestStatus.SUCCESSFUL) {
            userId = response.getUserData().getUserId();
            marketplace = response.getUserData().getMarketplace();
            setupDone = true;
            finishSetup(true, 0);
        }
        else {
            setupDone = false;
            // The error code is the status's position in its enum, so it depends on the order of
            // that enum.
            finishSetup(false, status.ordinal());
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // Cleared before the call, as in finishSetup, so one query gets one answer.
        ProductsListener listener = productsListener;
        productsListener = null;
        if (listener != null) {
            listener.onProducts(response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL, response);
        }
    }

    /** Receipts come in pages: each page goes to the listener, and the next is asked for. */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // The listener stays stored while more pages follow, so one query's listener gets every
        // page: three pages give three calls with failed false, and the field is cleared at the
        // third. A failed page clears it at once and ends the query.
        UpdatesListener listener = updatesListener;
        boolean failed = response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
        if (failed || !response.hasMore()) {
            updatesListener = null;
        }
        if (listener != null) listener.onUpdates(failed, response);
        if (!failed && response.hasMore()) {
            // false continues from where the last page ended, instead of starting the receipts
            // over.
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        AmazonPurchaseListener listener = purchaseListener;
        purchaseListener = null;
        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt receipt = response.getReceipt();
            // The purchase is marked fulfilled before the listener hears of it; a success passes
            // the SKU and 0, a failure passes null and the status ordinal.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            if (listener != null) listener.onPurchase(false, receipt.getSku(), 0);
        }
        else {
            if (listener != null) listener.onPurchase(true, null, status.ordinal());
        }
    }
}

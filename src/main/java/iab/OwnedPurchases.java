package iab;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns, by sku, and the store's details of the products that were asked
 * for.
 */
public class OwnedPurchases {
    public final Map<String, PurchaseData> purchases = new HashMap<>();
    public final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public void addPurchase(PurchaseData purchase) {
        String sku = purchase.getSku();
        if (sku != null) {
            purchases.put(sku, purchase);
        }
    }

    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}

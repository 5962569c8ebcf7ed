package iab;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * One purchase the store reported, for one product.
 */
public class PurchaseData {
    public final Purchase purchase;

    public PurchaseData(Purchase purchase) {
        this.purchase = purchase;
    }

    /** The product of this purchase: the first (for in-app products the only) sku. */
    public String getSku() {
        List<String> skus = purchase.getSkus();
        return (skus == null || skus.isEmpty()) ? null : skus.get(0);
    }
}

package iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

/**
 * The outcome of a billing call: a Play Billing response code and its debug message. A purchase
 * the user cancelled is reported as USER_CANCELLED (-1005), the code the purchase handlers skip
 * the error dialog for.
 */
public class PurchaseResult {
    public static final int USER_CANCELLED = -1005;

    public final int response;
    public final String message;

    public PurchaseResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public static PurchaseResult from(BillingResult result) {
        if (result == null) {
            return new PurchaseResult(BillingClient.BillingResponseCode.ERROR, "No billing result");
        }
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            code = USER_CANCELLED;
        }
        return new PurchaseResult(code, result.getDebugMessage());
    }

    public boolean isSuccess() {
        return response == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "PurchaseResult: " + response + " " + message;
    }
}

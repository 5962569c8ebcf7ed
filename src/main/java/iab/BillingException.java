package iab;

/**
 * Thrown by the blocking billing calls when Play Billing does not answer with OK.
 */
public class BillingException extends Exception {
    public final PurchaseResult result;

    public BillingException(PurchaseResult result) {
        super(result.toString());
        this.result = result;
    }

    public PurchaseResult getResult() {
        return result;
    }
}

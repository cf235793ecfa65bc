/*
 * An exception that carries a BillingResult. Its message comes from the result, and getResult
 * exposes the result to callers.
 */
package io.cymeria.hd.billing.iab;

public class BillingException extends Exception {
    BillingResult result;

    public BillingException(BillingResult r) {
        this(r, null);
    }
    public BillingException(int response, String message) {
        // The response and message are wrapped in a new BillingResult, with no cause.
        this(new BillingResult(response, message));
    }
    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.result = r;
    }
    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }


    // Returns the billing result associated with the error.
    public BillingResult getResult() {
        return this.result;
    }
}

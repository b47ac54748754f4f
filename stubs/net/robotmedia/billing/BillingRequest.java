// Stand-in for the Android Billing Library (robotmedia) class net.robotmedia.billing.BillingRequest (not the real
// library): only its ResponseCode type is used, in AbstractBillingObserver.onRequestPurchaseResponse.
package net.robotmedia.billing;

public abstract class BillingRequest {

    /** How the store answered a purchase request. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED
    }

    private BillingRequest() {
    }
}

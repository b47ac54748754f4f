// Stand-in for the Android Billing Library (robotmedia, in the customised form the app calls) class
// net.robotmedia.billing.helper.AbstractBillingObserver (not the real library): what the stand-in
// BillingController tells the app. MainActivity subclasses it and implements the six callbacks.
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;

public abstract class AbstractBillingObserver {

    protected final Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onSubscriptionChecked(boolean supported);

    /** A purchase changed state: the product, the store's signature and its signed data (JSON). */
    public abstract void onPurchaseStateChangedCustom(String productId, String signature, String data);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    public void onTransactionsRestored() {
    }

    public abstract void onFailedTransactionsRestored();
}

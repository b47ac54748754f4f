// Stand-in for the Android Billing Library (robotmedia, in the customised form the app calls) class
// net.robotmedia.billing.helper.AbstractBillingObserver (not the real library): what the stand-in
// BillingController tells the app. MainActivity subclasses it and implements the six callbacks;
// onTransactionsRestored records that a restore went through (isTransactionsRestored), as the library does.
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;

public abstract class AbstractBillingObserver {

    protected final Activity activity;
    private volatile boolean transactionsRestored = false;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onSubscriptionChecked(boolean supported);

    /** A purchase changed state: the product, the store's signature and its signed data (JSON). */
    public abstract void onPurchaseStateChangedCustom(String productId, String signature, String data);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    public void onTransactionsRestored() {
        transactionsRestored = true;
    }

    public abstract void onFailedTransactionsRestored();

    public boolean isTransactionsRestored() {
        return transactionsRestored;
    }
}

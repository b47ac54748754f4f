// Stand-in for the Android Billing Library (robotmedia, in the customised form the app calls) class
// net.robotmedia.billing.BillingController (not the real library). No store: it answers UNPAID.
//  - checkBillingSupported / checkSubscriptionSupported: supported (true), so the app runs its store path.
//  - requestPurchase / requestSubscription: onRequestPurchaseResponse(itemId, RESULT_USER_CANCELED) and no
//    purchase state (onPurchaseStateChangedCustom is never called).
//  - restoreTransactions: onFailedTransactionsRestored().
//  - confirmPurchases: nothing to confirm.
// Observers are told on the main thread.
// Used by MainActivity, GenericViewController and Views/StoreWindow.
package net.robotmedia.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.robotmedia.billing.helper.AbstractBillingObserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BillingController {

    private static final Set<AbstractBillingObserver> observers = new LinkedHashSet<AbstractBillingObserver>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingController() {
    }

    public static void registerObserver(AbstractBillingObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public static void unregisterObserver(AbstractBillingObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public static void checkBillingSupported(Context context) {
        notifyObservers(new Notification() {
            @Override
            public void send(AbstractBillingObserver observer) {
                observer.onBillingChecked(true);
            }
        });
    }

    public static void checkSubscriptionSupported(Context context) {
        notifyObservers(new Notification() {
            @Override
            public void send(AbstractBillingObserver observer) {
                observer.onSubscriptionChecked(true);
            }
        });
    }

    public static void requestPurchase(Context context, String itemId, boolean confirm, String developerPayload) {
        answerRequest(itemId);
    }

    public static void requestSubscription(Context context, String itemId, boolean confirm, String developerPayload) {
        answerRequest(itemId);
    }

    public static void restoreTransactions(Context context) {
        notifyObservers(new Notification() {
            @Override
            public void send(AbstractBillingObserver observer) {
                observer.onFailedTransactionsRestored();
            }
        });
    }

    /** The stand-in store keeps no unconfirmed purchases. */
    public static void confirmPurchases(Context context) {
    }

    private static void answerRequest(final String itemId) {
        notifyObservers(new Notification() {
            @Override
            public void send(AbstractBillingObserver observer) {
                observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
            }
        });
    }

    private interface Notification {
        void send(AbstractBillingObserver observer);
    }

    private static void notifyObservers(final Notification notification) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<AbstractBillingObserver> current;
                synchronized (observers) {
                    current = new ArrayList<AbstractBillingObserver>(observers);
                }
                for (AbstractBillingObserver observer : current) {
                    notification.send(observer);
                }
            }
        });
    }
}

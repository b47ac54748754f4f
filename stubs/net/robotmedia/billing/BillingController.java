// Stand-in for the Android Billing Library (robotmedia, in the customised form the app calls) class
// net.robotmedia.billing.BillingController (not the real library). No store: it answers UNPAID.
//  - checkBillingSupported / checkSubscriptionSupported: supported (true), so the app runs its store path.
//  - requestPurchase / requestSubscription: onRequestPurchaseResponse(itemId, RESULT_USER_CANCELED) and no
//    purchase state (onPurchaseStateChangedCustom is never called).
//  - restoreTransactions: onFailedTransactionsRestored().
//  - confirmPurchases: nothing to confirm.
// Observers are told on the main thread. STANDIN_PAID is a switch for TESTS ONLY: when a test sets it, a request
// is answered RESULT_OK followed by onPurchaseStateChangedCustom(itemId, "", <purchase JSON>), and a restore by
// onTransactionsRestored(). The app's own code must never set it.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingController {

    /**
     * Stand-in switch: false (the default) answers every purchase unpaid. ONLY TESTS MAY SET THIS; the main code
     * must never set it.
     */
    public static volatile boolean STANDIN_PAID = false;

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
        answerRequest(itemId, developerPayload);
    }

    public static void requestSubscription(Context context, String itemId, boolean confirm, String developerPayload) {
        answerRequest(itemId, developerPayload);
    }

    public static void restoreTransactions(Context context) {
        final boolean paid = STANDIN_PAID;
        notifyObservers(new Notification() {
            @Override
            public void send(AbstractBillingObserver observer) {
                if (paid) {
                    observer.onTransactionsRestored();
                } else {
                    observer.onFailedTransactionsRestored();
                }
            }
        });
    }

    /** The stand-in store keeps no unconfirmed purchases. */
    public static void confirmPurchases(Context context) {
    }

    private static void answerRequest(final String itemId, String developerPayload) {
        if (!STANDIN_PAID) {
            notifyObservers(new Notification() {
                @Override
                public void send(AbstractBillingObserver observer) {
                    observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
                }
            });
            return;
        }
        final String signedData = purchaseJson(itemId, developerPayload);
        notifyObservers(new Notification() {
            @Override
            public void send(AbstractBillingObserver observer) {
                observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_OK);
                observer.onPurchaseStateChangedCustom(itemId, "", signedData);
            }
        });
    }

    /** The purchase as the store's signed data would describe it (unsigned here). */
    private static String purchaseJson(String itemId, String developerPayload) {
        try {
            JSONObject order = new JSONObject();
            order.put("orderId", "standin." + System.currentTimeMillis());
            order.put("productId", itemId);
            order.put("purchaseTime", System.currentTimeMillis());
            order.put("purchaseState", 0);
            if (developerPayload != null) {
                order.put("developerPayload", developerPayload);
            }
            JSONObject data = new JSONObject();
            data.put("nonce", 0);
            data.put("orders", new JSONArray().put(order));
            return data.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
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

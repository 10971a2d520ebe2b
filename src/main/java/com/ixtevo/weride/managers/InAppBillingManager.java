/*
 * Connects to the store's billing service, lists and sells subscriptions, and relays each paid
 * purchase to the server. bindBillingService starts the connection; mConnection checks that
 * subscriptions are supported, and finishSetup then releases the queued setup listeners, product
 * queries and any deferred auto-renewal check. purchaseProduct opens the buy screen, and
 * handleActivityResult parses the answer, saves it in the pending preferences and hands it to a
 * PendingTransactionSender, which chains two sync handlers. The sets transactionsInFlight and the
 * pending preferences are shared by the purchase path, checkLocalPendingTransactions and the
 * store-purchase check, so one transaction is not sent twice at once. Store queries run on worker
 * threads and post their results back to the main looper.
 */
package com.ixtevo.weride.managers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.android.vending.billing.IInAppBillingService;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.interfaces.InAppBillingManagerListener;
import com.ixtevo.weride.obj.GoogleTransaction;
import com.ixtevo.weride.obj.SkuDetails;
import com.ixtevo.weride.obj.Subscription;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerInsertPendingSubscription;
import com.ixtevo.weride.sync.SyncHandlerUpdateSubscriptionExpirationDate;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton that talks to the store's billing service (In-app Billing v3, bound by
 * intent). It lists the subscription products, starts a purchase, keeps every paid purchase in
 * local preferences until the server has it (insert pending, then the transaction with its
 * expiration date), and reports store purchases the server does not know yet.
 * It never gives the user a subscription from a purchase: only a server reply with an active
 * subscription reaches UserManagerWeRide.
 */
public class InAppBillingManager {

    private static final String TAG = "InAppBillingManager";

    /**
     * Setting the package on the bind intent limits the binding to the store app; the version and
     * item type below are passed on every service call.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    private static final int BILLING_API_VERSION = 3;
    private static final String ITEM_TYPE_SUBS = "subs";
    // Must match the request code MainActivity.onActivityResult hands to handleActivityResult.
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * These are the codes the code branches on by name; describe() turns codes 0 to 8 into text
     * for messages.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // Pending transactions: one entry per transaction number, holding the JSON that
    // Subscription(String) reads plus "UserID".
    private static final String PENDING_PREFS = "InAppBillingPendingTransactions";
    /**
     * An empty owner means unknown: checkLocalPendingTransactions then sends the entry for whoever
     * is logged in.
     */
    private static final String KEY_USER_ID = "UserID";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static InAppBillingManager INSTANCE = null;

    /**
     * Application context; bindBillingService and checkLocalPendingTransactions return early while
     * it is null.
     */
    private Context ctx = null;
    /**
     * mService is non-null only after a binding passed the subscription check; mBound means a
     * bindService call succeeded and has not been released; mSettingUp runs from the bind call
     * until finishSetup.
     */
    private IInAppBillingService mService = null;
    private boolean mBound = false;
    private boolean mSettingUp = false;
    /**
     * Set when checkAutoRenewSubscriptions had no connection; finishSetup runs the check once, and
     * only after a successful setup.
     */
    private boolean autoRenewCheckPending = false;
    /**
     * Callers waiting for the connection. finishSetup empties both lists before calling anyone, so
     * a listener that asks again is queued anew.
     */
    private ArrayList<InAppBillingManagerListener> setupListeners = new ArrayList<>();
    private ArrayList<InAppBillingManagerListener> productListeners = new ArrayList<>();

    /**
     * Held between purchaseProduct and handleActivityResult. Only one purchase is tracked, so a
     * second purchaseProduct replaces the first one's activity and listener.
     */
    private FragmentActivity purchaseActivity = null;
    private InAppBillingManagerListener purchaseListener = null;

    /**
     * Transaction numbers whose sender has not finished. sendPendingTransaction adds them; a
     * failed step or a successful update removes them.
     */
    private HashSet<String> transactionsInFlight = new HashSet<>();

    private InAppBillingManager() {
    }

    /**
     * Keeps the application context of the caller. A different application (a new process state)
     * drops the binding that belonged to the previous one.
     */
    public static InAppBillingManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (InAppBillingManager.class) {
                if (INSTANCE == null) //Double-check
                    INSTANCE = new InAppBillingManager();
            }
        }
        // Contexts are compared by identity. Two activities of the same app yield the same
        // application context, so the existing binding is kept; a null context changes nothing.
        if (context != null) {
            // Falls back to the given context when no application context is available.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (app != INSTANCE.ctx) {
                // Clears the service reference and every waiting listener before switching to the
                // new context.
                INSTANCE.forgetService();
                INSTANCE.ctx = app;
            }
        }
        return INSTANCE;
    }

    ////
    // Store connection
    ////

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection that arrives after unbindBillingService or forgetService has cleared
            // mBound is ignored.
            if (!mBound)
                return;
            IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
            String error = null;
            if (service == null) {
                error = "Billing service unavailable on device.";
            } else {
                try {
                    // Support is checked for the subscription item type, so a device that sells
                    // only one-off items still fails setup.
                    int response = service.isBillingSupported(BILLING_API_VERSION, ctx.getPackageName(), ITEM_TYPE_SUBS);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                        error = "Subscriptions not available: " + describe(response);
                } catch (RemoteException e) {
                    error = "Error connecting to the billing service.";
                }
            }
            // A service that failed the check is not kept; mBound stays true, so the next
            // bindBillingService unbinds and tries again.
            mService = error == null ? service : null;
            finishSetup(error);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped, and mBound stays set, so a later bindBillingService
            // unbinds and rebinds.
            mService = null;
        }
    };

    /**
     * Binds to the store's billing service. The listener hears onInAppBillingSetup(null) once
     * subscriptions can be sold, or an error message. It may be null.
     */
    public void bindBillingService(InAppBillingManagerListener listener) {
        // Already connected: the listener is answered at once and not queued.
        if (mService != null) {
            if (listener != null)
                listener.onInAppBillingSetup(null);
            return;
        }
        if (listener != null)
            setupListeners.add(listener);
        // While a setup is running, the queued listener is answered by finishSetup. Without a
        // context, the listener just stays queued.
        if (mSettingUp || ctx == null)
            return;
        if (mBound) {
            // A binding whose setup failed: start again.
            try { ctx.unbindService(mConnection); } catch (IllegalArgumentException e) { }
            mBound = false;
        }

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        // Raised before bindService, so calls made while waiting queue up instead of binding a
        // second time.
        mSettingUp = true;
        boolean bound;
        try {
            // A SecurityException is handled like a refused bind.
            bound = ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // On refusal, finishSetup reports the error at once and empties every queue.
        if (bound) {
            mBound = true;
        } else {
            finishSetup("Billing service unavailable on device.");
        }
    }

    public void unbindBillingService() {
        if (mBound && ctx != null) {
            try { ctx.unbindService(mConnection); } catch (IllegalArgumentException e) { }
        }
        forgetService();
    }

    /**
     * Resets every connection flag and drops the waiting listeners without calling them, along
     * with the tracked purchase. autoRenewCheckPending and transactionsInFlight are left as they
     * are.
     */
    private void forgetService() {
        mService = null;
        mBound = false;
        mSettingUp = false;
        setupListeners.clear();
        productListeners.clear();
        purchaseActivity = null;
        purchaseListener = null;
    }

    /**
     * Runs what waited for the connection: setup listeners, product requests and a deferred
     * auto-renewal check.
     */
    private void finishSetup(String error) {
        mSettingUp = false;
        if (error != null)
            WRLog.e(TAG, error);

        // Each list is copied and cleared before the calls, so a listener that calls back into the
        // manager does not change the list being walked.
        ArrayList<InAppBillingManagerListener> listeners = new ArrayList<>(setupListeners);
        setupListeners.clear();
        for (InAppBillingManagerListener listener : listeners)
            listener.onInAppBillingSetup(error);

        listeners = new ArrayList<>(productListeners);
        productListeners.clear();
        // On success, each queued product request starts its own query thread; on failure, each
        // gets a null list and the error.
        for (InAppBillingManagerListener listener : listeners) {
            if (error == null)
                querySkuDetails(listener);
            else
                listener.onInAppBillingGetProducts(null, error);
        }

        // Cleared before the check runs. Because mService is set when error is null, the check
        // will not defer itself again.
        boolean checkAutoRenew = autoRenewCheckPending;
        autoRenewCheckPending = false;
        if (error == null && checkAutoRenew)
            checkAutoRenewSubscriptions();
    }

    ////
    // Products and purchase
    ////

    /**
     * Lists the subscription products the store sells, waiting for the connection if needed.
     * The listener hears onInAppBillingGetProducts on the main thread.
     */
    public void getPurchaseOptionsWithDelegate(InAppBillingManagerListener listener) {
        if (mService != null) {
            querySkuDetails(listener);
        } else {
            productListeners.add(listener);
            // bindBillingService(null) queues no setup listener; this caller is answered through
            // productListeners alone.
            if (!mSettingUp)
                bindBillingService(null);
        }
    }

    private void querySkuDetails(final InAppBillingManagerListener listener) {
        // Captured on the calling thread, so the worker keeps the service it started with even if
        // mService is cleared meanwhile.
        final IInAppBillingService service = mService;
        final String packageName = ctx.getPackageName();
        // The store may go to the network: ask it off the main thread.
        new Thread() {
            public void run() {
                ArrayList<SkuDetails> products = null;
                String error = null;
                try {
                    ArrayList<String> skus = new ArrayList<>();
                    // Only these two product ids are asked for. Ids the store does not know are
                    // just absent from DETAILS_LIST, so the list can be shorter or empty.
                    skus.add(Subscription.SKU_3MONTHS_SUBSCRIPTION);
                    skus.add(Subscription.SKU_1YEAR_SUBSCRIPTION);
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle answer = service.getSkuDetails(BILLING_API_VERSION, packageName, ITEM_TYPE_SUBS, query);
                    int response = getResponseCode(answer);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        error = "Error getting products: " + describe(response);
                    } else {
                        products = new ArrayList<>();
                        ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
                        if (details != null) {
                            for (String json : details)
                                products.add(new SkuDetails(json));
                        }
                    }
                } catch (RemoteException e) {
                    error = "Error connecting to the billing service.";
                } catch (JSONException e) {
                    // One product that fails to parse discards the whole list: the listener gets
                    // null and an error, never a partial list.
                    products = null;
                    error = "Error reading products: " + e.getMessage();
                }
                final ArrayList<SkuDetails> result = products;
                final String resultError = error;
                // The listener is called on the main thread on every path, success or error.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInAppBillingGetProducts(result, resultError);
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the store's purchase screen for the product; its result comes back through
     * MainActivity.onActivityResult to handleActivityResult. The listener hears
     * onInAppBillingPurchase(null) once the server has the purchase, or the store's or server's
     * answer, which is also shown in a dialog.
     */
    public void purchaseProduct(SkuDetails product, FragmentActivity activity, InAppBillingManagerListener listener) {
        String userID = UserManagerWeRide.getInstance().getUserID();
        String error;
        if (mService == null) {
            error = "Billing service unavailable on device.";
        } else if (userID == null || userID.length() == 0) {
            error = "No user is logged in.";
        } else {
            try {
                // The user id travels as developer payload and comes back in the purchase data.
                Bundle answer = mService.getBuyIntent(BILLING_API_VERSION, ctx.getPackageName(), product.getSku(), ITEM_TYPE_SUBS, userID);
                int response = getResponseCode(answer);
                // BUY_INTENT is read only when the answer is OK.
                PendingIntent buyIntent = response == BILLING_RESPONSE_RESULT_OK ? (PendingIntent) answer.getParcelable("BUY_INTENT") : null;
                if (buyIntent != null) {
                    // Stored before launching so handleActivityResult can find them; they are
                    // cleared again if launching throws.
                    purchaseActivity = activity;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    return;
                }
                // An OK answer with no buy intent is reported as error 6, giving "The store did
                // not complete the purchase: store error (response 6)".
                error = storeAnswer(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response);
            } catch (RemoteException e) {
                error = "Error connecting to the billing service.";
            } catch (IntentSender.SendIntentException e) {
                purchaseActivity = null;
                purchaseListener = null;
                error = "The store's purchase screen could not be opened.";
            }
        }
        // Every path that does not open the purchase screen ends here with its error.
        finishPurchase(activity, listener, error);
    }

    /**
     * Result of the store's purchase screen. A paid subscription is kept locally as pending and
     * sent to the server; anything else is reported as the store's answer.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE)
            return;
        FragmentActivity activity = purchaseActivity;
        InAppBillingManagerListener listener = purchaseListener;
        // Cleared first, so a repeated result cannot reach the same listener twice.
        purchaseActivity = null;
        purchaseListener = null;

        int response;
        // Without data, the code is inferred: a cancelled screen counts as user cancel (1),
        // anything else as error (6).
        if (data != null)
            response = getResponseCode(data.getExtras());
        else
            response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR;
        // A cancelled screen whose extras say OK, or leave RESPONSE_CODE out (which reads as OK),
        // counts as cancelled by the user.
        if (resultCode == Activity.RESULT_CANCELED && response == BILLING_RESPONSE_RESULT_OK)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            // Passing OK with no purchase data on would say "OK" in an error message, so it
            // becomes error 6.
            finishPurchase(activity, listener, storeAnswer(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response));
            return;
        }

        GoogleTransaction transaction;
        try {
            transaction = new GoogleTransaction(purchaseData);
        } catch (JSONException e) {
            finishPurchase(activity, listener, "The store's purchase data could not be read.");
            return;
        }
        Subscription subscription = new Subscription(transaction);
        // Only purchase state 0 counts as paid, and a product of unknown subscription type is
        // refused as well.
        if (transaction.getPurchaseState() != 0 || subscription.getmSubscriptionType() == Subscription.kSubscriptionTypeUnknown) {
            finishPurchase(activity, listener, "The store did not report a paid subscription.");
            return;
        }
        // The payload carries the user id sent with getBuyIntent. When it comes back empty, the
        // logged-in user takes its place.
        String userID = transaction.getDeveloperPayload();
        if (userID.length() == 0 && UserManagerWeRide.getInstance().getUserID() != null)
            userID = UserManagerWeRide.getInstance().getUserID();

        // Saved before sending, so a send that fails or is cut short is retried later by
        // checkLocalPendingTransactions.
        savePendingTransaction(userID, subscription);
        sendPendingTransaction(userID, subscription, activity, listener);
    }

    /**
     * Tells the listener first (so it can drop its spinner), then shows an error in a dialog.
     */
    private void finishPurchase(FragmentActivity activity, InAppBillingManagerListener listener, String error) {
        // Background senders pass a null listener and activity, so they notify no one and show no
        // dialog.
        if (listener != null)
            listener.onInAppBillingPurchase(error);
        if (error != null && activity != null)
            Globals.showDialog(activity, R.string.error, error);
    }

    ////
    // Pending transactions
    ////

    /**
     * Sends the logged-in user's transactions that are still kept locally (and those of unknown
     * owner) to the server.
     */
    public void checkLocalPendingTransactions() {
        String userID = UserManagerWeRide.getInstance().getUserID();
        if (userID == null || userID.length() == 0 || ctx == null)
            return;
        SharedPreferences prefs = pendingPrefs();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Skips transactions a sender is handling, so a retry never overlaps a send in
            // progress.
            if (transactionsInFlight.contains(entry.getKey()))
                continue;
            String json = String.valueOf(entry.getValue());
            try {
                Subscription subscription = new Subscription(json);
                String owner = new JSONObject(json).optString(KEY_USER_ID);
                // Entries of another user stay in the preferences until that user logs in and this
                // runs again.
                if (owner.length() == 0 || owner.equals(userID))
                    sendPendingTransaction(userID, subscription, null, null);
            } catch (JSONException e) {
                WRLog.e(TAG, "Dropping unreadable pending transaction " + entry.getKey());
                // An unreadable entry is removed so it does not fail again on every run.
                prefs.edit().remove(entry.getKey()).commit();
            }
        }
    }

    /**
     * For a user the server does not see as subscribed: asks the store for the subscriptions it
     * holds and sends those the server does not have yet (new transaction or later expiration).
     * Waits for the store connection if needed.
     */
    public void checkAutoRenewSubscriptions() {
        if (mService == null) {
            autoRenewCheckPending = true;
            if (!mSettingUp)
                bindBillingService(null);
            return;
        }
        final String userID = UserManagerWeRide.getInstance().getUserID();
        // With no logged-in user, nothing is asked, because purchases could not be matched to an
        // owner.
        if (userID == null || userID.length() == 0)
            return;
        final IInAppBillingService service = mService;
        final String packageName = ctx.getPackageName();
        new Thread() {
            public void run() {
                final ArrayList<String> purchases = new ArrayList<>();
                String token = null;
                try {
                    // Pages through the store's list with the continuation token until it is null
                    // or empty. A non-OK page stops the paging but keeps the pages already read.
                    do {
                        Bundle answer = service.getPurchases(BILLING_API_VERSION, packageName, ITEM_TYPE_SUBS, token);
                        if (getResponseCode(answer) != BILLING_RESPONSE_RESULT_OK)
                            break;
                        ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        if (data != null)
                            purchases.addAll(data);
                        token = answer.getString("INAPP_CONTINUATION_TOKEN");
                    } while (token != null && token.length() > 0);
                } catch (RemoteException e) {
                    // After a remote error, the purchases gathered so far are still handed on.
                    WRLog.e(TAG, "Error asking the store for purchases.");
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, where the user state and transactionsInFlight
                        // are read.
                        onStorePurchases(userID, purchases);
                    }
                });
            }
        }.start();
    }

    private void onStorePurchases(String userID, ArrayList<String> purchases) {
        UserManagerWeRide users = UserManagerWeRide.getInstance();
        // Another user logged in meanwhile, or the server already subscribed this one.
        if (!userID.equals(users.getUserID()) || users.isUserSuscribed())
            return;
        SharedPreferences prefs = pendingPrefs();
        for (String purchaseData : purchases) {
            GoogleTransaction transaction;
            try {
                transaction = new GoogleTransaction(purchaseData);
            } catch (JSONException e) {
                continue;
            }
            Subscription subscription = new Subscription(transaction);
            String payload = transaction.getDeveloperPayload();
            String key = subscription.getmTransactionNumber();
            // Skips purchases that are not paid (state other than 0) or that have an unknown
            // subscription type.
            if (transaction.getPurchaseState() != 0 || subscription.getmSubscriptionType() == Subscription.kSubscriptionTypeUnknown)
                continue;
            // Bought for another account of the app.
            if (payload.length() > 0 && !payload.equals(userID))
                continue;
            // Already on its way, or kept locally for checkLocalPendingTransactions.
            if (transactionsInFlight.contains(key) || prefs.contains(key))
                continue;

            Subscription known = null;
            boolean serverHasIt = false;
            // The server has the purchase when it holds the same transaction number with no
            // expiration, or with one not earlier than the store's. For example, store day 20
            // against server day 20 is skipped, while server day 10 is sent. known ends as the
            // record of the same type with the highest ID.
            for (Subscription userSubscription : users.getUser_2().getUserSubscriptions()) {
                if (key.equals(userSubscription.getmTransactionNumber())
                        && (userSubscription.getmExpirationDate() == null
                            || !subscription.getmExpirationDate().after(userSubscription.getmExpirationDate())))
                    serverHasIt = true;
                if (userSubscription.getmSubscriptionType() == subscription.getmSubscriptionType()
                        && (known == null || userSubscription.getID() > known.getID()))
                    known = userSubscription;
            }
            if (serverHasIt)
                continue;
            // A renewal updates the user's record of that type; otherwise a new one is inserted.
            if (known != null)
                subscription.setID(known.getID());
            savePendingTransaction(userID, subscription);
            sendPendingTransaction(userID, subscription, null, null);
        }
    }

    /**
     * Needs ctx to be set; each call reopens the same named preferences file.
     */
    private SharedPreferences pendingPrefs() {
        return ctx.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Writes the keys Subscription(String) reads, with the date in its format, plus the owner.
     */
    private void savePendingTransaction(String userID, Subscription subscription) {
        try {
            JSONObject json = new JSONObject();
            json.put("ID", subscription.getID());
            json.put("SubscriptionType", subscription.getmSubscriptionType());
            json.put("State", subscription.getmSubscriptionState());
            // Locale.US keeps the digits and pattern the same whatever the device locale.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            json.put("ExpirationDate", subscription.getmExpirationDate() != null ? formater.format(subscription.getmExpirationDate()) : "");
            json.put("TransactionNumber", subscription.getmTransactionNumber() != null ? subscription.getmTransactionNumber() : "");
            json.put("TransactionData", subscription.getmTransactionData() != null ? subscription.getmTransactionData() : "");
            json.put(KEY_USER_ID, userID != null ? userID : "");
            // Keyed by transaction number, so saving again overwrites the entry, as happens after
            // the insert step stores the new server ID. commit writes synchronously.
            pendingPrefs().edit().putString(String.valueOf(subscription.getmTransactionNumber()), json.toString()).commit();
        } catch (JSONException e) {
            WRLog.e(TAG, "Pending transaction not saved: " + e.getMessage());
        }
    }

    private void sendPendingTransaction(String userID, Subscription subscription, FragmentActivity activity, InAppBillingManagerListener listener) {
        // Marked in flight before the sender starts, so both checks skip this transaction from now
        // on.
        transactionsInFlight.add(String.valueOf(subscription.getmTransactionNumber()));
        new PendingTransactionSender(userID, subscription, activity, listener).start();
    }

    /**
     * Sends one pending transaction: insert a pending subscription when it has no server ID yet,
     * then the transaction with its expiration date. The local copy goes once the server has it.
     */
    private class PendingTransactionSender implements SyncHandlerDelegate {
        private final String userID;
        private final Subscription subscription;
        private final String key;
        private final FragmentActivity activity;
        private final InAppBillingManagerListener listener;
        /**
         * syncDone compares the finished handler with these two fields to know which step ended.
         */
        private SyncHandlerInsertPendingSubscription insertHandler = null;
        private SyncHandlerUpdateSubscriptionExpirationDate updateHandler = null;

        PendingTransactionSender(String userID, Subscription subscription, FragmentActivity activity, InAppBillingManagerListener listener) {
            this.userID = userID;
            this.subscription = subscription;
            this.key = String.valueOf(subscription.getmTransactionNumber());
            this.activity = activity;
            this.listener = listener;
        }

        void start() {
            // ID 0 means the server has no record yet, so a pending subscription is inserted
            // first.
            if (subscription.getID() == 0) {
                insertHandler = new SyncHandlerInsertPendingSubscription(ctx, this);
                insertHandler.setUserID(userID);
                insertHandler.setSubscriptionType(subscription.getmSubscriptionType());
                insertHandler.start();
            } else {
                updateHandler = new SyncHandlerUpdateSubscriptionExpirationDate(ctx, this);
                updateHandler.setID(subscription.getID());
                updateHandler.setUserID(userID);
                updateHandler.setExpirationDate(subscription.getmExpirationDate());
                updateHandler.setTransactionNumer(subscription.getmTransactionNumber());
                updateHandler.setTransactionData(subscription.getmTransactionData());
                updateHandler.start();
            }
        }

        @Override
        public void syncDone(boolean success, SyncHandler handler) {
            // Either step failed: the entry stays in the preferences but leaves the in-flight set,
            // so the next check sends it again.
            if (!success) {
                transactionsInFlight.remove(key);
                finishPurchase(activity, listener, "The purchase is kept on this device and will be sent again: " + handler.getErrorMessage());
                return;
            }
            if (handler == insertHandler) {
                // Keep the server ID, so a retry only sends the transaction.
                subscription.setID(insertHandler.getSubscription().getID());
                savePendingTransaction(userID, subscription);
                // The ID is now non-zero, so start() takes the update branch.
                start();
            } else if (handler == updateHandler) {
                // The server has the transaction, so the local copy and the in-flight mark go.
                pendingPrefs().edit().remove(key).commit();
                transactionsInFlight.remove(key);
                // Only the server's answer may subscribe the user.
                Subscription answer = updateHandler.getmSubscription();
                UserManagerWeRide users = UserManagerWeRide.getInstance();
                // Also requires that the user the purchase was sent for is still logged in.
                if (answer.getmSubscriptionState() == Subscription.kSubscriptionStateActive && userID.equals(users.getUserID()))
                    users.setNewSubscription(answer);
                // The purchase listener is told of success only after the update step, never after
                // the insert alone.
                finishPurchase(activity, listener, null);
            }
        }
    }

    ////
    // Store answers
    ////

    /**
     * RESPONSE_CODE of a store answer. The store leaves it out when it is OK; it may be an int or
     * a long.
     */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null)
            return BILLING_RESPONSE_RESULT_ERROR;
        Object code = bundle.get("RESPONSE_CODE");
        // For example, a bundle without RESPONSE_CODE reads as 0, and one holding a non-number
        // reads as 6.
        if (code == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer)
            return (Integer) code;
        if (code instanceof Long)
            return (int) ((Long) code).longValue();
        return BILLING_RESPONSE_RESULT_ERROR;
    }

    private static String storeAnswer(int response) {
        return "The store did not complete the purchase: " + describe(response);
    }

    /**
     * For example, describe(7) gives "item already owned (response 7)" and describe(12) gives
     * "unknown answer (response 12)".
     */
    private static String describe(int response) {
        String text;
        switch (response) {
            case 0: text = "OK"; break;
            case 1: text = "cancelled by the user"; break;
            case 2: text = "store service unavailable"; break;
            case 3: text = "billing unavailable"; break;
            case 4: text = "item unavailable"; break;
            case 5: text = "developer error"; break;
            case 6: text = "store error"; break;
            case 7: text = "item already owned"; break;
            case 8: text = "item not owned"; break;
            default: text = "unknown answer"; break;
        }
        return text + " (response " + response + ")";
    }
}

/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the store's In-app Billing v3
 * AIDL interface, not the real one: it declares only the four calls the app's billing manager
 * makes (same names, arguments and Bundle answers as the real interface), and its Stub hands back
 * only a binder that lives in this process (queryLocalInterface), such as StoreStandIn. There is
 * no proxy for a remote store process, so a binder from elsewhere gives null.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** 0 (BILLING_RESPONSE_RESULT_OK) when the store sells items of this type to this app. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle carries "ITEM_ID_LIST" (ArrayList of product ids). The answer carries
     * "RESPONSE_CODE" and, when it is 0, "DETAILS_LIST" (ArrayList of product JSON texts).
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * The answer carries "RESPONSE_CODE" and, when it is 0, "BUY_INTENT" (a PendingIntent for the
     * store's purchase screen, whose activity result holds "RESPONSE_CODE", "INAPP_PURCHASE_DATA"
     * and "INAPP_DATA_SIGNATURE").
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The answer carries "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and, when there are more, "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object behind a binder of this process, or null for a null binder or one
         * that is not a billing service here.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

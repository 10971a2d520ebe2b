/*
 * Stand-in for the store's billing service (the In-app Billing v3 service that the store app
 * "com.android.vending" offers for the intent action
 * "com.android.vending.billing.InAppBillingService.BIND"), not the real store: no account, no
 * payment, no signature. It sells the app's two subscriptions (ids from Subscription.SKU_*) and
 * answers EVERY purchase with BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE and no purchase data, so
 * nothing is ever paid and getPurchases lists nothing.
 *
 * Test-only hook: the package-private static field {@link #paid}. Only a test class in this
 * package (src/test/java/com/android/vending/billing) can set it; no main code, property or
 * setting does. While it is true, getBuyIntent answers OK with a BUY_INTENT whose intent carries
 * the answer of a paid purchase screen (RESPONSE_CODE 0, INAPP_PURCHASE_DATA,
 * INAPP_DATA_SIGNATURE ""), and that purchase is then listed by getPurchases. Tests reset it.
 *
 * Under Robolectric register an instance as the binder for the bind intent, e.g.
 * shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *     new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
 *     new ComponentName("com.android.vending", StoreStandIn.class.getName()), new StoreStandIn(app));
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixtevo.weride.obj.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StoreStandIn extends IInAppBillingService.Stub {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final String ITEM_TYPE_SUBS = "subs";

    /** Action of the intent that stands for the store's purchase screen. */
    static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    /** Test-only: set by a test in this package to make purchases paid. Nothing else sets it. */
    static boolean paid = false;

    private final Context context;
    /** INAPP_PURCHASE_DATA texts of the subscriptions bought (only ever while paid is true). */
    private final ArrayList<String> ownedPurchases = new ArrayList<>();
    private int purchaseCount = 0;

    public StoreStandIn(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion >= 3 && (ITEM_TYPE_SUBS.equals(type) || "inapp".equals(type))) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** Details of the requested ids that the stand-in sells; other ids are left out. */
    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> ids = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (ids == null || !ITEM_TYPE_SUBS.equals(type)) {
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String id : ids) {
                String product = product(id);
                if (product != null) {
                    details.add(product);
                }
            }
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
            return answer;
        }
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!ITEM_TYPE_SUBS.equals(type) || !isSubscription(sku)) {
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return answer;
        }
        if (!paid) {
            // Nothing can be paid here: no BUY_INTENT, no purchase data.
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        long now = System.currentTimeMillis();
        purchaseCount++;
        String purchaseData;
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "STANDIN." + now + "." + purchaseCount);
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", now);
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload != null ? developerPayload : "");
            purchase.put("purchaseToken", "standin-token-" + now + "-" + purchaseCount);
            purchase.put("autoRenewing", true);
            purchaseData = purchase.toString();
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
            return answer;
        }
        ownedPurchases.add(purchaseData);

        Intent screenAnswer = new Intent(ACTION_PURCHASE_SCREEN);
        screenAnswer.setPackage("com.android.vending");
        screenAnswer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        screenAnswer.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        screenAnswer.putExtra("INAPP_DATA_SIGNATURE", "");
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, purchaseCount, screenAnswer, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** All owned subscriptions in one page (no continuation token). */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (ITEM_TYPE_SUBS.equals(type)) {
            for (String purchase : ownedPurchases) {
                try {
                    items.add(new JSONObject(purchase).getString("productId"));
                } catch (JSONException e) {
                    continue;
                }
                data.add(purchase);
                signatures.add("");
            }
        }
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private static boolean isSubscription(String sku) {
        return Subscription.SKU_3MONTHS_SUBSCRIPTION.equals(sku) || Subscription.SKU_1YEAR_SUBSCRIPTION.equals(sku);
    }

    /**
     * Product JSON as the store gives it. Like the store, the title ends with the app's label in
     * brackets. The prices are placeholders of this stand-in (the 3-month one follows its id).
     */
    private String product(String sku) throws JSONException {
        String title;
        String price;
        if (Subscription.SKU_3MONTHS_SUBSCRIPTION.equals(sku)) {
            title = "3 months subscription";
            price = "2,99 €";
        } else if (Subscription.SKU_1YEAR_SUBSCRIPTION.equals(sku)) {
            title = "1 year subscription";
            price = "9,99 €";
        } else {
            return null;
        }
        JSONObject product = new JSONObject();
        product.put("productId", sku);
        product.put("type", ITEM_TYPE_SUBS);
        product.put("price", price);
        product.put("title", title + " (" + context.getApplicationInfo().loadLabel(context.getPackageManager()) + ")");
        product.put("description", title);
        return product.toString();
    }
}

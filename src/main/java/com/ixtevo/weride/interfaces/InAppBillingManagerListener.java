/*
 * Callbacks reporting billing setup, product list retrieval and purchase outcomes, each receiving
 * an error message string from the caller.
 */
package com.ixtevo.weride.interfaces;

import com.ixtevo.weride.obj.SkuDetails;

import java.util.ArrayList;

public interface InAppBillingManagerListener {
    public void onInAppBillingSetup(String errorMsg);
    public void onInAppBillingGetProducts(ArrayList<SkuDetails> productList, String errorMsg);
    public void onInAppBillingPurchase(String errorMsg);
}

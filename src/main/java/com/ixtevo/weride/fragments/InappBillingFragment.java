/*
 * Shows the Google Play subscription options in a pull-to-refresh list and starts a purchase when
 * one is tapped. Options are fetched through InAppBillingManager when the view is created and on
 * every pull; the callback stores them in mPurchasesArray with a null entry put in front and
 * reloads the adapter. A tap maps its list position to an index in that array, shows a spinner and
 * asks the manager to purchase; the purchase callback closes the spinner and, on success, reloads
 * the list.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.adapters.SubscriptionsAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.InAppBillingManagerListener;
import com.ixtevo.weride.managers.InAppBillingManager;
import com.ixtevo.weride.obj.SkuDetails;

import java.util.ArrayList;

public class InappBillingFragment extends BaseFragment {

    private PullToRefreshListView mListView = null;

    /**
     * Slot 0 always holds null once a load finishes, ahead of the real products, so real products
     * start at index 1.
     */
    private ArrayList<SkuDetails> mPurchasesArray;
    private SubscriptionsAdapter adapter = null;
    private ProgressDialog progessDialog = null;


    ////
    // Fragment methods
    ////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The adapter is made only once per fragment instance and reused when the view is rebuilt.
        if (adapter == null)
        {
            adapter = new SubscriptionsAdapter(getActivity());
        }

        View rootView = inflater.inflate(R.layout.fragment_inapp_billing, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // UI
        mListView = (PullToRefreshListView)view.findViewById(R.id.SubscriptionsListView);
        mListView.setAdapter(adapter);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                loadSubscriptionOptions();
            }
        });



        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 start no purchase; for others the position minus one is the
                // array index, so position 2 buys index 1, the first real product.
                if (position > 1) {
                    onPurchaseSubscriptionClick(position - 1);
                }
            }
        });

        // An initial load runs without a pull so the list is filled when first shown.
        loadSubscriptionOptions();
    }

    private void loadSubscriptionOptions()
    {
        InAppBillingManager.getInstance(getActivity()).getPurchaseOptionsWithDelegate(new InAppBillingManagerListener()
        {
            @Override
            public void onInAppBillingSetup(String error) {

            }

            @Override
            public void onInAppBillingPurchase(String error) {

            }

            @Override
            public void onInAppBillingGetProducts(ArrayList<SkuDetails> products, String error) {
                // On error the list is emptied and a dialog is shown, but the null entry is still
                // added so the list layout stays the same.
                if (error == null) {
                    mPurchasesArray = products;
                } else {
                    mPurchasesArray = new ArrayList<>();
                    Globals.showDialog(getActivity(), R.string.error, "Error getting subscriptions from google play");
                }
                mPurchasesArray.add(0, null);


                refreshSubscriptionOptionsList();
            }
        });
    }

    private void refreshSubscriptionOptionsList() {
        // The pull spinner is stopped for both automatic and pulled loads, then the adapter
        // contents are replaced by the whole array.
        this.mListView.onRefreshComplete();
        adapter.clear();
        adapter.addAll(mPurchasesArray);
    }

    private void onPurchaseSubscriptionClick(int index) {
        // The index is checked against the adapter count, which matches mPurchasesArray because
        // the adapter was filled from that array.
        if (index >= 0 && index < adapter.getCount())
        {

            progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
            SkuDetails productDetails = mPurchasesArray.get(index);
            InAppBillingManager.getInstance(getActivity())
                    .purchaseProduct(productDetails, getActivity(), new InAppBillingManagerListener() {
                        @Override
                        public void onInAppBillingSetup(String error) {

                        }

                        @Override
                        public void onInAppBillingGetProducts(ArrayList<SkuDetails> products, String error) {

                        }

                        @Override
                        public void onInAppBillingPurchase(String error) {
                            if (progessDialog != null) {
                                progessDialog.dismiss();
                                progessDialog = null;
                            }

                            // A failed purchase only closes the spinner; a successful one reloads
                            // the list from the array already held, without a new fetch.
                            if (error == null) {
                                refreshSubscriptionOptionsList();
                            }
                        }
                    });
        }
    }
}

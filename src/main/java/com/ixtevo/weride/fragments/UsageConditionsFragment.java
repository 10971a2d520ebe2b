/*
 * Shows the legal usage conditions in a full-screen WebView, with JavaScript enabled. The nested
 * client shows a loading spinner for each page load and an error dialog when a load fails. The
 * spinner is held in one field that the client replaces on each page start and that onDestroyView
 * dismisses.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.sync.SyncDefinitions;

public class UsageConditionsFragment extends BaseFragment {

    private ProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fullscreen_webview_layout, container, false);
        WebView wv = (WebView) v.findViewById(R.id.customWebView);
        initWebView(wv);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the spinner from outliving the fragment's view.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    private void initWebView(WebView wv) {
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new MyWebViewClient());
        // The string resource is appended directly to the server base address, so it must be the
        // path part only.
        wv.loadUrl(SyncDefinitions.SERVER_ADDRESS + getString(R.string.tOSURLLegal));
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any failing load, including subresources this callback reports, shows the generic
            // connection error.
            Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Close a spinner left over from a redirected load.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // The field must hold the new spinner so onPageFinished and onDestroyView can close
            // it.
            progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressDialog != null) {
                // The field keeps the cancelled dialog, so onDestroyView dismisses it again later.
                progressDialog.cancel();
            }
        }
    }
}

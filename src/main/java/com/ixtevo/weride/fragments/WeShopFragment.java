/*
 * Opens a shop web page for the logged-in user inside a WebView and keeps its own list of visited
 * URLs so the host can step back through them. onViewCreated marks the profile tab, installs a
 * WebViewClient that shows a spinner while pages load and records newly started URLs, then loads
 * the address built by createURL, or shows a retry dialog when there is no user. onBackPressed
 * moves urlPointer back one entry and loads it, setting goingBackwards so onPageStarted does not
 * append it again, and onPageFinished then resets urlPointer to that page's position in the list.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.User;

import java.util.ArrayList;
import java.util.Locale;

public class WeShopFragment extends BaseFragment {

	private WebView wv;
	/**
	 * URLs in load order, with repeats allowed; onPageFinished uses indexOf, so a repeated URL
	 * maps to its earliest index.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Index in urls of the last finished page, or -1 when that page was never recorded; getPointer
	 * exposes it to callers.
	 */
	private int urlPointer = 0;
	/**
	 * Set by onBackPressed so the next onPageStarted skips appending the revisited URL; every page
	 * start clears it.
	 */
	private boolean goingBackwards = false;
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_weshop, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		WRAnalytics.trackScreenView("And_WeShop");
		
		//Se le pasa al fragment de profile que se ha seleccionado la pestana de weshop
	    MainProfileFragment mainProfileFrag = (MainProfileFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		mainProfileFrag.setButtonSelected(1);
		
		wv = (WebView) getActivity().findViewById(R.id.webView);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				WRLog.e("URL", "url: " + url);
				
				// Only URLs not containing "pa" get a spinner and are recorded; the others load
				// with neither, but goingBackwards is still cleared below.
				if(!url.contains("pa")){	
					// Dismissing the previous dialog first leaves at most one spinner referenced
					// by progressDialog.
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
					
					if(!goingBackwards) {
						urls.add(url);
					}
				}
				goingBackwards = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
				// Yields -1 for a URL that onPageStarted skipped, so onBackPressed then loads
				// nothing.
				urlPointer =  urls.indexOf(url);
			}
		});
		
		// createURL returns null when no user is logged in.
		String url = createURL();
		if(url != null) {
			wv.loadUrl(url);
			urls.add(url);
		} else {
			showUrlError();
		}
		
	}
	
	private void showUrlError() {
		Globals.showDialogWithTwoButtons(getActivity(), R.string.error,
				R.string.serverErrorMessage, R.string.retry, R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying rebuilds the URL; while it stays null the dialog reappears,
						// until a user exists or Cancel is chosen.
						dialog.dismiss();
						String url = createURL();
						if(url == null) {
							showUrlError();
						} else {
							wv.loadUrl(url);
							urls.add(url);
						}
					}
				},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
	}

	public void onBackPressed() {

		// Decrements before checking: from pointer 2 it loads urls[1]; from 0 it becomes -1 and
		// nothing loads.
		urlPointer--;
		if (urlPointer >= 0) {
			wv.loadUrl(urls.get(urlPointer));
			goingBackwards = true;
		}
	}
	
	public int getPointer(){
		return urlPointer;
	}
	
		private String createURL(){
			String urlString = "https://shop.example/weride/login/weride/";
			
			User user = UserManagerWeRide.getInstance().getUser_2();
			if(user != null){
				
				// The user ID becomes the last path segment, followed by the mui query parameter.
				urlString = urlString.concat(user.getUserID());
				
				// Any other country keeps 5: a locale country of "FR" gives "?mui=3", while "DE"
				// gives "?mui=5".
				int mui = 5;
				
				//Se obtiene el codigo del pais, normalmente son 2 letras.
				String countryCode = Locale.getDefault().getCountry();
				WRLog.e("country = ", "CODE:" + countryCode);
				
				//Se obtiene el código de país para el MUI, en función del CODE del idioma
				if (countryCode.equals("ES")){
					mui = 1;
				}else if(countryCode.equals("IT")){
					mui = 2;
				} else if(countryCode.equals("FR")){
					mui = 3;
				} else if (countryCode.equals("EN") || countryCode.equals("GB")){
					mui = 4;
				} 
				urlString = urlString.concat( "?mui=" + mui);
				
			} else {
				urlString = null;
			}
			
			return urlString;
		}
}

/*
 * Builds a user search form with free-text username, first name and city fields and pick lists for
 * country, province, brand and model, then runs a search and opens the results in a
 * FriendsFragment. Countries and brands start downloading as soon as the view exists. Picking a
 * country downloads its provinces, and picking a brand downloads its models; the dependent button
 * stays disabled until that download finishes. Every download and the search report back through
 * syncDone, which tells them apart by comparing the handler reference with the field that holds
 * each handler. The chosen IDs live in four string fields, empty when cleared, and are read when
 * the search starts and again when its results are shown.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.WRCustomListViewWithFilter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.obj.Country;
import com.ixtevo.weride.obj.Make;
import com.ixtevo.weride.obj.Model;
import com.ixtevo.weride.obj.Province;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerCountries;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetMakes;
import com.ixtevo.weride.sync.SyncHandlerGetModels;
import com.ixtevo.weride.sync.SyncHandlerProvinces;
import com.ixtevo.weride.sync.SyncHandlerSearchUser;

import java.util.ArrayList;

public class UsersSearchFragment extends BaseFragment implements SyncHandlerDelegate{


	private EditText edUserName = null;
	private EditText edName = null;
	private EditText edCity = null;
	private Button btnProvince = null;
	private Button btnModelo = null;
	private TextView tvValuePais = null;
	private TextView tvValueProvince = null;
	private TextView tvValueMarca = null;
	private TextView tvValueModelo = null;
	
	/**
	 * Kept from the start of a search until its syncDone. It is set to null after a successful
	 * search or when onPause cancels one, so doSearch then builds a fresh handler.
	 */
	private SyncHandlerSearchUser handlerSearchUser = null;
	/**
	 * Spinner shown while a search runs. onPause and onStop use its non-null state to tell that a
	 * search is in progress.
	 */
	private ProgressDialog progessDialog = null;
	/**
	 * Set by onPause when it cancels a running search, so that onResume can run doSearch again
	 * with the form's current values.
	 */
	private boolean searchInterrupted = false;
	

    /**
     * Display names built in syncDone. Each stays null until its download succeeds, and its pick
     * button does nothing while the list is null or empty. The country, province and model lists
     * start with an 'all' entry; the brand list does not.
     */
    private ArrayList<String> countriesArray;
    private ArrayList<String> provincesArray;
    private ArrayList<String> brandsArray;
    private ArrayList<String> modelsArray;
    
    /**
     * Identifiers of the current picks. The doClear methods reset them to empty, and they are
     * passed unchanged to the search handler and to the results fragment.
     */
    private String brandID = "";
    private String modelID = "";
    private String countryID = "";
    private String provinceID = "";
    
	/**
	 * The latest handler of each kind. A new download replaces the field, so syncDone only
	 * recognizes the most recent one, and the pick listeners read their objects from it by the
	 * selected index.
	 */
	private SyncHandlerCountries handlerCountries = null;
	private SyncHandlerProvinces handlerProvinces = null;
    private SyncHandlerGetMakes handlerBrands = null;
    private SyncHandlerGetModels handlerModels = null;
    
	
	private MainFriendsFragment mainFriendsFr;
	
	public MainFriendsFragment getMainFriendsFr() {
		return mainFriendsFr;
	}

	public void setMainFriendsFr(MainFriendsFragment mainFriendsFr) {
		this.mainFriendsFr = mainFriendsFr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_users_search, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	    edUserName = (EditText)view.findViewById(R.id.edUserName);
	    edName = (EditText)view.findViewById(R.id.edName);
	    edCity = (EditText)view.findViewById(R.id.edCity);
	    Button btnPais = (Button)view.findViewById(R.id.btnPais);
	    btnProvince = (Button)view.findViewById(R.id.btnProvince);
	    Button btnMarca = (Button)view.findViewById(R.id.btnMarca);
	    btnModelo = (Button)view.findViewById(R.id.btnModelo);
	    Button btnSearch = (Button)view.findViewById(R.id.btnSearch);
	    Button btnInvite = (Button)view.findViewById(R.id.btnInvite);
	    tvValuePais = (TextView)view.findViewById(R.id.tvValuePais);
	    tvValueProvince = (TextView)view.findViewById(R.id.tvValueProvince);
	    tvValueMarca = (TextView)view.findViewById(R.id.tvValueMarca);
	    tvValueModelo = (TextView)view.findViewById(R.id.tvValueModelo);
	    
	    
	    
	    btnPais.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPais();
			}
		});
	    
	    btnProvince.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doProvincia();
			}
		});

	    btnMarca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doMarca();
			}
		});
	    
	    btnModelo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doModelo();
			}
		});
	    
	    btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
	    
	    btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doInvite();
			}
		});
	    
	    // Each filter starts at the 'all' label with an empty ID, matching the initial field
	    // values.
	    tvValuePais.setText(getString(R.string.all));
	    tvValueProvince.setText(getString(R.string.all));
	    tvValueMarca.setText(getString(R.string.all));
	    tvValueModelo.setText(getString(R.string.all));
	    
	    // Both downloads run at once. Provinces and models are not loaded here because they need a
	    // country or brand ID from a pick.
	    downloadCountries();
	    downloadBrands();
	    
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		    // Dismissed here so the dialog does not outlive the window. A search still running
		    // is cancelled here and started again in onResume.
		    if(progessDialog != null){
		    	if(handlerSearchUser != null){
		    		handlerSearchUser.cancel();
		    		handlerSearchUser = null;
		    		searchInterrupted = true;
		    	}
				progessDialog.dismiss();
		    	progessDialog = null;
		    }
	}

	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Users-search");
		// The flag is cleared before doSearch so that a later resume does not repeat the search.
		if(searchInterrupted){
			searchInterrupted = false;
			doSearch();
		}
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		WRAnalytics.trackScreenView("And_Users-search");
	}

	@Override
	public void onStop() {
		super.onStop();
		
	    // Unlike onPause, this cancels without nulling the handler or setting searchInterrupted,
	    // so onResume will not restart this search.
	    if(progessDialog != null){
    		if(handlerSearchUser != null){
    			handlerSearchUser.cancel();
    		}
			progessDialog.dismiss();
	    	progessDialog = null;
	    }
	}
	
    private void doPais(){
    	// Opens only after the countries have downloaded. The chosen list index arrives as an
    	// Integer, and a negative index clears the country.
    	if(countriesArray != null && countriesArray.size() > 0){
        	final WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
        	filteredListFragment.setmItemsList(countriesArray);
			filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
				public void onValueSelected(Object value) {
					int selectedIndex = (Integer)value;
					if(selectedIndex >= 0){
						Country country = handlerCountries.getCountries().get(selectedIndex);
						tvValuePais.setText(country.getName());
						// A different country invalidates the province, so the province is
						// cleared. Picking the same country keeps the province but still reloads
						// the province list.
						if(!countryID.equals(country.getIdentifier()))
							doClearProvince();
						countryID = country.getIdentifier();
						// The province button stays disabled until syncDone receives the new
						// province list and enables it again.
						btnProvince.setEnabled(false);
						downloadProvinces();
					}
					else{
						doClearPais();
					}
				}
			});
			
			// Passes the current label so the list knows the current choice, for example 'all'
			// right after onViewCreated.
			filteredListFragment.setSelectedString(tvValuePais.getText().toString());
			
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-countries", true);
    	}
	}
	
	private void downloadCountries(){
		handlerCountries = new SyncHandlerCountries(getActivity(), this);
		handlerCountries.start();
	}
    
    private void doProvincia(){
    	// Usable only after a country pick, because provincesArray is filled by the province
    	// download that the pick starts.
    	if(provincesArray != null && provincesArray.size() > 0){
    		final WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
    		filteredListFragment.setmItemsList(provincesArray);
    		filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
    			public void onValueSelected(Object value) {
    				int selectedIndex = (Integer)value;
    				if(selectedIndex >= 0){
    					Province province = handlerProvinces.getProvinces().get(selectedIndex);
    					tvValueProvince.setText(province.getName());
    					provinceID = province.getIdentifier();
    				}
    				else{
    					doClearProvince();
    				}
    			}
    		});

    		filteredListFragment.setSelectedString(tvValueProvince.getText().toString());

    		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-provinces", true);
    	}
    }
    

    private void downloadProvinces(){
    	handlerProvinces = new SyncHandlerProvinces(getActivity(), this);
    	handlerProvinces.setCountryID(countryID);
    	handlerProvinces.start();
    }
    
    
    private void doMarca(){
    	if(brandsArray != null && brandsArray.size() > 0){
        	final WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
        	// Rebuilt from the brand handler rather than taken from brandsArray, with the same
        	// rule: a brand with an empty name shows as the 'all' label.
        	ArrayList<String> tempList = new ArrayList<String>();
        	for (int i = 0; i < handlerBrands.getMakes().size(); i++) {
        		String name = handlerBrands.getMakes().get(i).getName();
        		if(name.length() > 0)
        			tempList.add(name);
        		else
        			tempList.add(getString(R.string.all));
        	}
        	
        	filteredListFragment.setmItemsList(tempList);
			filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
				public void onValueSelected(Object value) {
					int selectedIndex = (Integer)value;
					if(selectedIndex >= 0){
						Make make = handlerBrands.getMakes().get(selectedIndex);
						
						// A change of brand clears the model. The model list is then reloaded for
						// the new brand ID, and the model button stays disabled until that
						// finishes.
						if(!brandID.equals(make.getIdentifier()))
							doClearModelo();
							
						
						tvValueMarca.setText(make.getName().length() > 0 ? make.getName() : getString(R.string.all));
						brandID = make.getIdentifier();
						
						btnModelo.setEnabled(false);
						downloadModels();
					}
					else{
						doClearMarca();
					}
				}
			});
			filteredListFragment.setIsBrandList(true);
			filteredListFragment.setSelectedString(tvValueMarca.getText().toString());
			
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-brands", true);
    	}
    }
    
    private void doModelo(){
    	if(modelsArray != null && modelsArray.size() > 0){
        	final WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
        	
        	// Puts the 'all' label first and then the model names, the same layout as modelsArray.
        	ArrayList<String> tempList = new ArrayList<String>();
    		
    		tempList.add(getString(R.string.all));
        	for (int i = 0; i < handlerModels.getModels().size(); i++) {
        		tempList.add(handlerModels.getModels().get(i).getName());				
        	}
        	filteredListFragment.setmItemsList(tempList);
			
        	filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
				public void onValueSelected(Object value) {
					int selectedIndex = (Integer)value;
					if(selectedIndex >= 0){
						Model model = handlerModels.getModels().get(selectedIndex);
						
						tvValueModelo.setText(model.getName());
						modelID = model.getIdentifier();
					}
					else{
						doClearModelo();
					}
				}
			});
			
			filteredListFragment.setSelectedString(tvValueModelo.getText().toString());
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-models", true);
    	}
    }
    
    private void downloadBrands(){
    	handlerBrands = new SyncHandlerGetMakes(getActivity(), this);
    	handlerBrands.start();
    }
    
    private void downloadModels(){
    	handlerModels = new SyncHandlerGetModels(getActivity(), this);
    	handlerModels.setMakeID(brandID);
    	handlerModels.start();
    }
    
    
	private void doSearch(){
		// Reuses a handler that is still set from a search that did not succeed; a successful
		// search nulls it in syncDone.
		if(handlerSearchUser == null)
			handlerSearchUser = new SyncHandlerSearchUser(getActivity(), this);
		
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.searching);
		
		// Always asks for the first page: offset 0 and up to 50 users.
		handlerSearchUser.setLimit(50);
		handlerSearchUser.setOffset(0);
		// The text fields are trimmed, so a field holding only spaces is sent as an empty string.
		handlerSearchUser.setUserName(edUserName.getText().toString().trim());
		handlerSearchUser.setFirstName(edName.getText().toString().trim());
		handlerSearchUser.setCityName(edCity.getText().toString().trim());
		// A filter left at 'all' sends its empty ID as is.
		handlerSearchUser.setCountryID(countryID);
		handlerSearchUser.setProvinceID(provinceID);
		handlerSearchUser.setMakeID(brandID);
		handlerSearchUser.setModelID(modelID);
		handlerSearchUser.start();
	}
	
	private void doInvite(){
        // Opens in the friends tab container, not in R.id.container where the pick lists open.
        WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.friends_realtabcontent,  new ImportMenuFragment(), "fragment-import-menu", true);		
	}

    /**
     * Clearing the country also clears the province and disables the province button, since no
     * country is left to load provinces for.
     */
    private void doClearPais(){
    	tvValuePais.setText(getString(R.string.all));
    	countryID = "";
    	btnProvince.setEnabled(false);
    	doClearProvince();
    }
	
    
    private void doClearProvince(){
    	tvValueProvince.setText(getString(R.string.all));
    	provinceID = "";
    	// A silver hint marks the province button as inactive; syncDone sets it back to black when
    	// the provinces arrive.
    	btnProvince.setHintTextColor(getResources().getColor(R.color.silver));
    }  
    
    private void doClearMarca(){
    	// A cleared brand shows the brand label, not 'all'. The model is cleared with it because
    	// the models depend on the brand.
    	tvValueMarca.setText(R.string.brand);
    	brandID = "";
        doClearModelo();
    	
    	btnModelo.setEnabled(false);
    }

    private void doClearModelo(){
    	tvValueModelo.setText(getString(R.string.model));
    	modelID = "";
    }  
	
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Results that arrive after the fragment is detached are dropped, because the code below
		// needs the activity and its resources.
		if(isAdded()){
			
			// The progress dialog is the search's, dismissed on its success or failure.
			if(progessDialog != null && handler == handlerSearchUser){
				progessDialog.dismiss();
		    	progessDialog = null;
		    }
			
			
			if(success)		    {
		    	if(handler == handlerSearchUser){
		    		
					// The results fragment gets the search terms and IDs read again from the form
					// at this point, along with the users found.
					FriendsFragment fr = new FriendsFragment();
					fr.setIsSearchResultsView(true);
					fr.setUsers(handlerSearchUser.getUsers());
					fr.setSearchUserName(edUserName.getText().toString().trim());
					fr.setSearchFirstName(edName.getText().toString().trim());
					fr.setSearchCityName(edCity.getText().toString().trim());
					fr.setSearchCountryID(countryID);
					fr.setSearchProvinceID(provinceID);
					fr.setSearchMakeID(brandID);
					fr.setSearchModelID(modelID);
					
					WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.friends_realtabcontent, fr, "fragment-users-search-res", true);
					// Nulled so that the next doSearch builds a new handler.
					handlerSearchUser = null;
				}
		    	else if(handler == handlerCountries){
		    		// Puts 'all' first, then the country names in the order the handler returns
		    		// them.
		    		ArrayList<String> tempList = new ArrayList<String>();
		    		tempList.add(getString(R.string.all));
					for (int i = 0; i < handlerCountries.getCountries().size(); i++) {
						tempList.add(handlerCountries.getCountries().get(i).getName());				
					}
					countriesArray = tempList;
		    	} 
		    	else if(handler == handlerProvinces){
		    		ArrayList<String> tempList = new ArrayList<String>();
		    		tempList.add(getString(R.string.all));
					for (int i = 0; i < handlerProvinces.getProvinces().size(); i++) {
						tempList.add(handlerProvinces.getProvinces().get(i).getName());				
					}
					provincesArray = tempList;
					
					// The province list is ready, so the button becomes active with a black hint.
					btnProvince.setHintTextColor(getResources().getColor(R.color.black));
					btnProvince.setEnabled(true);
				}
		    	else if(handler == handlerBrands){
					// No 'all' entry is added for brands; a brand with an empty name stands in for
					// it.
					ArrayList<String> tempList = new ArrayList<String>();
					for (int i = 0; i < handlerBrands.getMakes().size(); i++) {
						String name = handlerBrands.getMakes().get(i).getName();

						if(name.length() > 0)
		        			tempList.add(name);
		        		else
		        			tempList.add(getString(R.string.all));
					}
					brandsArray = tempList;
				}
		    	else if(handler == handlerModels){
			    	ArrayList<String> tempList = new ArrayList<String>();
			    	
			    	tempList.add(getString(R.string.all));
		        	for (int i = 0; i < handlerModels.getModels().size(); i++) {
		        		tempList.add(handlerModels.getModels().get(i).getName());				
		        	}
		        	modelsArray = tempList;
		        	
		        	btnModelo.setHintTextColor(getResources().getColor(R.color.black));
					btnModelo.setEnabled(true);
				}
		    }
		    else{
			    // A handler cancelled by onPause or onStop shows no error. Otherwise the handler's
			    // own message is shown, or a generic connection error when that message is null or
			    // empty.
			    if(handler.getCancelled() == false){
			        if(handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
			        	Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
			        else
			        	Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
		    }
		}
	}
	
}

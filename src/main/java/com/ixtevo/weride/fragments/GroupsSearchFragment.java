/*
 * Runs a group-search form with a free-text name, a country and a city picked from filtered list
 * screens, and a category chosen with four toggle buttons. Country names are downloaded as soon as
 * the view is created. Picking a country starts a city download, and the city button stays
 * disabled until that download finishes. The country, city and search downloads all report back
 * through syncDone, which tells them apart by comparing the handler reference with the stored
 * fields. A successful search opens a results fragment that carries the groups and the same search
 * criteria.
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
import com.ixtevo.weride.obj.City;
import com.ixtevo.weride.obj.Country;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerCities;
import com.ixtevo.weride.sync.SyncHandlerCountries;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerSearchGroups;

import java.util.ArrayList;

public class GroupsSearchFragment extends BaseFragment  implements SyncHandlerDelegate {
	
	private EditText edName = null;
	private Button btnCiudad = null;
	private Button btnTodos = null;
	private Button btnCarretera = null;
	private Button btnTrail = null;
	private Button btnOffroad = null;
	private TextView tvValuePais = null;
	private TextView tvValueCiudad = null;
	private SyncHandlerSearchGroups handlerSearchGroups = null;
	private SyncHandlerCities handlerCities = null;
	private SyncHandlerCountries handlerCountries = null;
	
	private ProgressDialog progessDialog = null;	
	/**
	 * Zero means no category filter: doSearch sends an empty string instead of the number.
	 */
	private int categoryID = 0;
	/**
	 * Empty means "all"; the clear methods reset both IDs to empty, and doSearch sends them
	 * unchanged.
	 */
	private String countryID = "";
	private String cityID = "";
	/**
	 * Each list holds the "all" label at position 0, then the names in the order the handler
	 * returned them; each stays null until its download succeeds.
	 */
	private ArrayList<String> citiesArray;
	private ArrayList<String> countriesArray;	
	
	public GroupsSearchFragment() {
		
	}
	
	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.fragment_groups_search, container, false);
		return rootView;		
	}

	@Override	
	public void onViewCreated(View view, Bundle savedInstanceState) {	

		super.onViewCreated(view, savedInstanceState);

		edName = (EditText) view.findViewById(R.id.edName);
		Button btnPais = (Button) view.findViewById(R.id.btnPais);
  		  		
  		btnCiudad = (Button) view.findViewById(R.id.btnCiudad);
  		btnTodos = (Button) view.findViewById(R.id.btnTodos);
  		btnCarretera = (Button) view.findViewById(R.id.btnCarretera);
  		btnTrail = (Button) view.findViewById(R.id.btnTrail);
  		btnOffroad = (Button) view.findViewById(R.id.btnOffroad);
  		Button btnSearch = (Button) view.findViewById(R.id.btnSearch);
  		tvValuePais = (TextView) view.findViewById(R.id.tvValuePais);
  		tvValueCiudad = (TextView) view.findViewById(R.id.tvValueCiudad);
  		
  		// Matches the initial categoryID of 0, so the form opens with the "all categories" button
  		// selected.
  		btnTodos.setSelected(true);  		
  		
		// Handlers para los SELECCIONAR
		btnPais.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doPais();
			}
		});
		
		btnCiudad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCiudad();
			}
		});
		
		// Handlers para la CATEGORIA
		btnTodos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCategoryID(0);
			}
		});
		
		btnCarretera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCategoryID(1);
			}
		});
		
		// Trail sends 3 and offroad sends 2; setCategoryID's selection checks use the same
		// pairing.
		btnTrail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCategoryID(3);
			}
		});
		
		btnOffroad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCategoryID(2);
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
		
		// Limpiar los valores de Pais y Ciudad;
		doClearCiudad();
		// Both labels show "all", and the city button stays disabled until a country's cities
		// arrive.
		doClearPais();
		
		// Realizamos la descarga de los paises
		downloadCountries();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_group-search");
	}
	
	@Override
	public void onStop() {
		
		// The dialog is non-null only between doSearch and syncDone, so its presence marks a
		// search in flight to cancel. A cancelled handler then skips the error dialog in syncDone.
		if (progessDialog != null) {
			if (handlerSearchGroups != null) {
				handlerSearchGroups.cancel();
			}
			progessDialog.dismiss();
			progessDialog = null;
		}		
		
		super.onStop();
	}	
	
	/**
	 * 
	 * Establecer el ID de la categoria
	 * 
	 * @param catID
	 */
	private void setCategoryID(int catID) {
		
		// Tapping the already selected button does nothing; otherwise exactly one button ends
		// selected, e.g. catID 3 selects only btnTrail.
		if (categoryID != catID) {
			categoryID = catID;
			
			// Seleccionamos uno de los botones
			btnTodos.setSelected(categoryID == 0);
			btnCarretera.setSelected(categoryID == 1);
			btnTrail.setSelected(categoryID == 3);
			btnOffroad.setSelected(categoryID == 2);
		}
		
	}
	
	/**
	 * 
	 * Mostramos la ventana para seleccionar un pais
	 * 
	 */
	private void doPais() {
		
		// The picker opens only after the country download has filled countriesArray.
		if ( (countriesArray != null) && (countriesArray.size() > 0) ) { 
			WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
			filteredListFragment.setmItemsList(countriesArray);
			filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
				
				@Override
				public void onValueSelected(Object value) {
					
					// A negative index takes the clear branch; any other index is looked up
					// directly in the handler's country list.
					int selectedIndex = (Integer) value;
					if (selectedIndex >= 0) {
						Country country = handlerCountries.getCountries().get(selectedIndex);

						// Only a different country clears the city, but cities are downloaded
						// again either way.
						if (!countryID.equals(country.getIdentifier())) {
							doClearCiudad();
						}
						
						tvValuePais.setText(country.getName());
						countryID = country.getIdentifier();
						
						// The city button is re-enabled in syncDone once the new city list
						// arrives.
						btnCiudad.setEnabled(false);
						
						// Descargamos las ciudades
						downloadCities();
						
					}
					else {
						doClearPais();
					}
				}
			});
			
			// The current label is passed so the list screen can mark the active choice.
			filteredListFragment.setSelectedString(tvValuePais.getText().toString());
			WRUtils.FragmentTransition( (BaseActivity) this.getActivity(), R.id.container, filteredListFragment, "fragment-countries", true);
		}
	}
	
	/**
	 * 
	 * Descargar los paises
	 */
	private void downloadCountries() {

		handlerCountries = new SyncHandlerCountries(getActivity(), this);
		handlerCountries.start();
	}
	
	/**
	 * 
	 * Descargar las ciudades para el pais seleccionado
	 */
	private void downloadCities() {
		// Each call replaces the stored handler. On success, syncDone acts only when the reporting
		// handler matches a stored field, so a reply from a replaced city handler matches no
		// branch.
		handlerCities = new SyncHandlerCities(getActivity(), this);
		handlerCities.setCountryID(countryID);
		handlerCities.start();
	}
	
	/**
	 * 
	 * Mostramos la ventana para seleccionar la ciudad
	 * 
	 */
	private void doCiudad() {
		
		// The city button only becomes enabled after a city download succeeds, which is when
		// citiesArray is filled.
		if (citiesArray.size() > 0) { 
			WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
			filteredListFragment.setmItemsList(citiesArray);
			filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
				
				@Override
				public void onValueSelected(Object value) {
					
					int selectedIndex = (Integer) value;
					if (selectedIndex >= 0) {
						City city = handlerCities.getCities().get(selectedIndex);
						tvValueCiudad.setText(city.getName());
						cityID = city.getIdentifier();
					}
					else {
						doClearCiudad();
					}
				}
			});
			filteredListFragment.setSelectedString(tvValueCiudad.getText().toString());
			WRUtils.FragmentTransition( (BaseActivity) this.getActivity(), R.id.container, filteredListFragment, "fragment-cities", true);
		}		
		
		
	}
	
	/**
	 * 
	 * Funcion que realiza la busqueda de los grupos de acuerdo a los parametros seleccionados
	 * 
	 */
	private void doSearch() {
		
		// The handler is reused until a successful search sets it to null; after a failure, the
		// same instance is reconfigured and started again.
		if (handlerSearchGroups == null) {
			handlerSearchGroups = new  SyncHandlerSearchGroups(getActivity(), this);
		}

		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.searching);
		
		// Every search asks for the first page: offset 0, at most 50 groups.
		handlerSearchGroups.setLimit(50);
		handlerSearchGroups.setOffset(0);
		handlerSearchGroups.setSearch(edName.getText().toString());
		handlerSearchGroups.setCountryID(countryID);
		handlerSearchGroups.setCityID(cityID);
		// For example, trail sends "3", while "all" (0) sends an empty string.
		if (categoryID > 0) {
			handlerSearchGroups.setCategoryID(String.valueOf(categoryID));
		} else {
			handlerSearchGroups.setCategoryID("");
		}
		
		
		handlerSearchGroups.start();
	}

	/**
	 * 	
	 * Limpiar el pais
	 * 
	 */
	private void doClearPais() {
		// Clearing the country also clears the city and disables its button, since cities depend
		// on a selected country.
		tvValuePais.setText(getString(R.string.all));
		countryID = "";
		doClearCiudad();
		btnCiudad.setEnabled(false);
	}

	/**
	 * 
	 * Limpiar la ciudad;
	 * 
	 */
	private void doClearCiudad() {
		tvValueCiudad.setText(getString(R.string.all));
		// The silver hint marks the city selector as inactive; it turns black when cities load in
		// syncDone.
		btnCiudad.setHintTextColor(getResources().getColor(R.color.silver));
		cityID = "";
		
	}
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {

		// Callbacks that arrive after the fragment is detached are dropped, since getString and
		// getActivity need an attached fragment.
		if(isAdded()){
			
			if (progessDialog != null) {
				progessDialog.dismiss();
				progessDialog = null;	
			}				
		
			if (success) {
			
				// Handlers are matched by reference against the fields, so the branch depends on
				// which download finished.
				if (handler == handlerSearchGroups) {
					// Recibimos los grupos y mostramos los resultados de la busqueda
					GroupsFragment fr = new GroupsFragment();
					fr.setGroups(handlerSearchGroups.getGroups());
					fr.setIsSearchResultsView(true);
					fr.setSearchGroupName(edName.getText().toString());
					fr.setSearchCountryID(countryID);
					fr.setSearchCityID(cityID);
					fr.setSearchCategoryID(categoryID);
					
					WRUtils.FragmentTransition( (BaseActivity) this.getActivity(), R.id.groups_realtabcontent, fr, "fragment-groups-search-res", true);
					// Setting this to null makes the next doSearch build a fresh handler.
					handlerSearchGroups = null;
				}
				else if (handler == handlerCountries) {
					// Recibimos los paises y tenemos que pasarlos al componente;
					ArrayList<String> tempList = new ArrayList<String>();
					// The "all" label is added first, so the names follow it in handler order.
					tempList.add(getString(R.string.all));
					for (int i = 0; i < handlerCountries.getCountries().size(); i++) {
						tempList.add( handlerCountries.getCountries().get(i).getName() );
					}
					countriesArray = tempList;
				}	
				else if (handler == handlerCities) {
					// Recibimos las ciudades y tenemos que pasarlas al componente;
					ArrayList<String> tempList = new ArrayList<String>();
					tempList.add(getString(R.string.all));
					for (int i = 0; i < handlerCities.getCities().size(); i++) {
						tempList.add( handlerCities.getCities().get(i).getName() );
					}
					citiesArray = tempList;
					
					// Habilitamos el selector de la ciudad
					btnCiudad.setHintTextColor(getResources().getColor(R.color.black));
					btnCiudad.setEnabled(true);
				}	
				
			}
			else {
				// A cancelled handler, such as one cancelled from onStop, shows nothing. Otherwise
				// the handler's own message is shown if it is non-empty, and a generic connection
				// error if not.
				if (!handler.getCancelled()) {
					if ((handler.getErrorMessage() != null) && (handler.getErrorMessage().length() > 0)) {
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					}
					else {
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}			
				}
			}
			
		}

	}	
	

}

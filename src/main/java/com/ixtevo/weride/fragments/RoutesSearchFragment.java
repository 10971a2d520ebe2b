/*
 * Shows a route search form and, on search, opens a route list filtered by its choices. On
 * creation it wires the buttons, resets country and province to the "all" label and starts the
 * country download. A chosen country starts a province download for it. Both downloads report back
 * through syncDone, which tells them apart by handler identity and builds the name lists that
 * doPais and doProvincia offer. doSearch copies the text fields and the stored filter values into
 * either a forum-message route list or the regular routes list.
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

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.WRCustomListViewWithFilter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectRouteListener;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.obj.Country;
import com.ixtevo.weride.obj.Province;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerCountries;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerProvinces;

import java.util.ArrayList;

public class RoutesSearchFragment extends BaseFragment implements SyncHandlerDelegate {

    private EditText edSearch = null;
    private EditText edCityCP = null;
    private Button btnProvince = null;
    private Button btnTodos = null;
    private Button btnCarretera = null;
    private Button btnTrail = null;
    private Button btnOffroad = null;
    private Button btn1000 = null;
    private Button btn700_999 = null;
    private Button btn500_699 = null;
    private Button btn300_499 = null;
    private Button btn150_299 = null;
    private Button btn150 = null;

    /**
     * Category filter sent as text on search: 0 all, 1 road, 2 offroad, 3 trail, matching the
     * button mapping set up in onViewCreated.
     */
    private int categoryID = 0;
    /**
     * Which distance button is on, 1 to 6, or 0 when none is and both bounds are empty.
     */
    private int distanceID = 0;
    /**
     * Empty string means no country filter; doClearPais restores it.
     */
    private String countryID = "";
    private String provinceID = "";
    private String distanceMin = "";
    private String distanceMax = "";

    /**
     * When true and a listener is set, doSearch opens the forum-message route list instead of the
     * regular routes list.
     */
    private boolean chat_route = false;
    boolean isChat_route(){ return chat_route;}
    public void setChat_route(boolean chat_route){ this.chat_route = chat_route;}

    /**
     * Passed on only in the chat branch of doSearch, so results can be chosen for a message.
     */
    private OnSelectRouteListener listener = null;
    public void setOnSelectedListener(OnSelectRouteListener listener) {
        this.listener = listener;
    }

    /**
     * The handlers are kept so that syncDone can compare identity and the selection callbacks can
     * index their country and province objects.
     */
    private SyncHandlerCountries handlerCountries = null;          //descarga de paises
    private SyncHandlerProvinces handlerProvinces = null;           //descarg de provincias
    private ProgressDialog progressDialog;

    private TextView tvValuePais = null;                     //titulo donde se muestra el pais seleccionado
    private TextView tvValueProvince = null;                //titulo donde se muestra la provincia seleccionada

    /**
     * Null until a download succeeds; index 0 holds the "all" label, followed by the names in
     * handler order.
     */
    private ArrayList<String> countriesArray;                    //lista de paises
    private ArrayList<String> provincesArray;                    //lista de provincias

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_routes_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvValuePais = (TextView) view.findViewById(R.id.tvValuePais);
        tvValueProvince = (TextView) view.findViewById(R.id.tvValueProvince);

        edSearch = (EditText) view.findViewById(R.id.edSearch);
        edCityCP = (EditText) view.findViewById(R.id.edCityCP);

        Button btnPais = (Button) view.findViewById(R.id.btnPais);
        btnProvince = (Button) view.findViewById(R.id.btnProvince);

        this.btnTodos = (Button) view.findViewById(R.id.btnTodos);
        this.btnCarretera = (Button) view.findViewById(R.id.btnCarretera);
        this.btnTrail = (Button) view.findViewById(R.id.btnTrail);
        this.btnOffroad = (Button) view.findViewById(R.id.btnOffroad);

        this.btn1000 = (Button) view.findViewById(R.id.btn1000);
        this.btn700_999 = (Button) view.findViewById(R.id.btn700_999);
        this.btn500_699 = (Button) view.findViewById(R.id.btn500_699);
        this.btn300_499 = (Button) view.findViewById(R.id.btn300_499);
        this.btn150_299 = (Button) view.findViewById(R.id.btn150_299);
        this.btn150 = (Button) view.findViewById(R.id.btn150);
        TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);

        // The unit label only changes the button texts; the same numeric bounds are stored
        // whatever units the user has.
        String units = Globals.getUserUnitsStr(getActivity(), true);

        tvDistance.setText(String.format(getResources().getString(R.string.searchRoutesDistanceFilterText), units));

        this.btn1000.setText(String.format("+ 1000 %s", units));
        this.btn700_999.setText(String.format("999/700 %s", units));
        this.btn500_699.setText(String.format("699/500 %s", units));
        this.btn300_499.setText(String.format("499/300 %s", units));
        this.btn150_299.setText(String.format("299/150 %s", units));
        this.btn150.setText(String.format("- 150 %s", units));

        Button btnSearch = (Button) view.findViewById(R.id.btnSearch);

        // Marks "all" as selected to match the initial categoryID of 0; no distance button starts
        // selected.
        this.btnTodos.setSelected(true);

        btnPais.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doPais();
            }
        });

        btnProvince.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doProvincia();
            }
        });

        this.btnTodos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCategoryID(0);
            }
        });

        this.btnCarretera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCategoryID(1);
            }
        });

        this.btnTrail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCategoryID(3);
            }
        });

        this.btnOffroad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCategoryID(2);
            }
        });

        this.btn1000.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDistance(1);
            }
        });

        this.btn700_999.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDistance(2);
            }
        });

        this.btn500_699.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDistance(3);
            }
        });

        this.btn300_499.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDistance(4);
            }
        });

        this.btn150_299.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDistance(5);
            }
        });

        this.btn150.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDistance(6);
            }
        });


        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSearch();
            }
        });

        // The country is cleared first so the province button stays disabled until a country is
        // picked and its provinces have arrived.
        this.doClearPais();
        this.doClearProvince();
        downloadCountries();
    }


    /**
     * Picking the category already in force does nothing, so a category cannot be deselected,
     * unlike distance; exactly one category button stays selected.
     */
    private void setCategoryID(int catID) {
        if (this.categoryID != catID) {
            this.categoryID = catID;
            this.btnTodos.setSelected(this.categoryID == 0);
            this.btnCarretera.setSelected(this.categoryID == 1);
            this.btnTrail.setSelected(this.categoryID == 3);
            this.btnOffroad.setSelected(this.categoryID == 2);
        }
    }

    /**
     * Acts as a toggle: a new choice selects only that button and stores its bounds, while tapping
     * the selected button again clears every button and both bounds. For example, tapping the 500
     * to 699 button gives distanceID 3, min "500" and max "699"; tapping it again sets distanceID
     * to 0 and both bounds to "".
     */
    private void setDistance(int distance) {
        if (distance != this.distanceID) {
            this.btn1000.setSelected(distance == 1);
            this.btn700_999.setSelected(distance == 2);
            this.btn500_699.setSelected(distance == 3);
            this.btn300_499.setSelected(distance == 4);
            this.btn150_299.setSelected(distance == 5);
            this.btn150.setSelected(distance == 6);


            switch (distance) {
                case 1: {
                    this.distanceMin = "1000";
                    // An empty maximum leaves the top range open-ended.
                    this.distanceMax = "";
                    break;
                }
                case 2: {
                    this.distanceMin = "700";
                    this.distanceMax = "999";
                    break;
                }
                case 3: {
                    this.distanceMin = "500";
                    this.distanceMax = "699";
                    break;
                }
                case 4: {
                    this.distanceMin = "300";
                    this.distanceMax = "499";
                    break;
                }
                case 5: {
                    this.distanceMin = "150";
                    this.distanceMax = "299";
                    break;
                }
                case 6: {
                    // The lowest range is stored as 0 to 150, so 150 is also the minimum of the
                    // next range up.
                    this.distanceMin = "0";
                    this.distanceMax = "150";
                    break;
                }
            }
            this.distanceID = distance;

        }
        else {
            this.btn1000.setSelected(false);
            this.btn700_999.setSelected(false);
            this.btn500_699.setSelected(false);
            this.btn300_499.setSelected(false);
            this.btn150_299.setSelected(false);
            this.btn150.setSelected(false);
            this.distanceID = 0;
            this.distanceMin = "";
            this.distanceMax = "";
        }
    }

    /** Controlador de la selección del pais */
    private void doPais() {

        // Does nothing until the country download has succeeded and filled the list.
        if (countriesArray != null && countriesArray.size() > 0) {
            WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
            filteredListFragment.setmItemsList(countriesArray);

            filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
                @Override
                public void onValueSelected(Object value) {

                    // The index is used directly on the handler's country list; a negative value
                    // is treated as clearing the country.
                    int selectedIndex = ((Integer) value).intValue();

                    if (selectedIndex >= 0) {
                        Country country = handlerCountries.getCountries().get(selectedIndex);
                        tvValuePais.setText(country.getName());
                        // The province is only reset when the country actually changes, yet
                        // provinces are downloaded again in either case.
                        if (!countryID.equals(country.getIdentifier())) {
                            doClearProvince();
                        }
                        countryID = country.getIdentifier();

                        // Kept disabled until syncDone receives this country's provinces.
                        btnProvince.setEnabled(false);
                        downloadProvinces();
                    } else {
                        doClearPais();
                    }
                }
            });

            // Passes the label now shown, which is the "all" text after a clear.
            filteredListFragment.setSelectedString(tvValuePais.getText().toString());

            WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, filteredListFragment, "fragment-countries", true);
        }
    }

    /** Descarga la lista de paises */
    private void downloadCountries() {

        this.handlerCountries = new SyncHandlerCountries(getActivity(), this);
        this.handlerCountries.start();
    }

    /** Controlador de la selección de la provincia */
    private void doProvincia() {
        // Needs a successful province download, which can only follow a country selection.
        if (provincesArray != null && provincesArray.size() > 0) {
            WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
            filteredListFragment.setmItemsList(provincesArray);

            filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
                @Override
                public void onValueSelected(Object value) {

                    int selectedIndex = ((Integer) value).intValue();

                    if (selectedIndex >= 0) {

                        // As with countries, the index is applied directly to the province
                        // handler's list.
                        Province province = handlerProvinces.getProvinces().get(selectedIndex);
                        tvValueProvince.setText(province.getName());

                        provinceID = province.getIdentifier();
                    } else {
                        doClearProvince();
                    }
                }
            });

            filteredListFragment.setSelectedString(tvValueProvince.getText().toString());

            WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, filteredListFragment, "fragment-provinces", true);
        }
    }

    /** Descargar la lista de provincias */
    private void downloadProvinces() {

        // The new handler replaces the previous one, so a slower, older province download no
        // longer matches in syncDone and its successful result is ignored.
        handlerProvinces = new SyncHandlerProvinces(getActivity(), this);
        handlerProvinces.setCountryID(countryID);
        handlerProvinces.start();
    }

    /** Limpiar el pais */
    private void doClearPais() {
        // Clearing the country also disables the province button and clears any province, because
        // provinces depend on the country.
        tvValuePais.setText(getString(R.string.all));
        countryID = "";
        btnProvince.setEnabled(false);
        doClearProvince();
    }

    /** Limpiar la provincia */
    private void doClearProvince() {
        tvValueProvince.setText(getString(R.string.all));
        provinceID = "";
        // Greys the province hint; syncDone turns it black once provinces are loaded.
        btnProvince.setHintTextColor(getResources().getColor(R.color.silver));
    }

    /** procesar la búsqueda */
    private void doSearch() {

        // Both conditions are needed for the chat branch; otherwise the regular routes list is
        // opened even when chat_route is set.
        if (isChat_route() && this.listener!=null) {
            String search = edSearch.getText().toString();
            String city = edCityCP.getText().toString();

            // The keyboard is hidden from both inputs before the screen changes.
            AndroidUtils.hideKeyboard(getActivity(), edCityCP);
            AndroidUtils.hideKeyboard(getActivity(), edSearch);

            AddRoutesListForumMessageFragment frRoutes = new AddRoutesListForumMessageFragment();
            frRoutes.setOnSelectedListener(this.listener);
            frRoutes.setSearch(search);
            frRoutes.setType(0);
            frRoutes.setDistanceMax(distanceMax);
            frRoutes.setDistanceMin(distanceMin);
            frRoutes.setCityName(city);
            frRoutes.setCountry(countryID);
            frRoutes.setProvince(provinceID);
            // Empty country, province or distance strings stand for no filter; the category is
            // always sent, "0" meaning all.
            frRoutes.setCategoryID(String.valueOf(categoryID));

            WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frRoutes, "fragment-add-routes-list-forum-message", true);
        }
        else  {
            String search = edSearch.getText().toString();
            String city = edCityCP.getText().toString();

            AndroidUtils.hideKeyboard(getActivity(), edCityCP);
            AndroidUtils.hideKeyboard(getActivity(), edSearch);

            RoutesFragment frRoutes = new RoutesFragment();
            frRoutes.setSearch(search);
            frRoutes.setType(0);
            frRoutes.setDistanceMax(distanceMax);
            frRoutes.setDistanceMin(distanceMin);
            frRoutes.setCityName(city);
            frRoutes.setCountry(countryID);
            frRoutes.setProvince(provinceID);
            frRoutes.setCategoryID(String.valueOf(categoryID));

            // The regular list is placed in the tab content area, while the chat list and the
            // pickers use the container.
            WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, frRoutes, "fragment-routes", true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, including a return to this screen from a picker or results list.
        WRAnalytics.trackScreenView("And_Route-search");
    }

    /** Final de la descarga */
    @Override
    public void syncDone(boolean success, SyncHandler handler) {

        // Downloads can finish after the fragment has been detached, when getString and
        // getResources would throw, so the callback is dropped then.
        if (isAdded()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (success) {
                // Reference comparison picks the handler; a success from a handler that has been
                // replaced matches neither branch and is ignored.
                if (handler == this.handlerCountries) {
                    ArrayList<String> tempList = new ArrayList<String>();
                    // The "all" entry goes first, so every name sits one position after its
                    // country's index in the handler list.
                    tempList.add(getString(R.string.all));
                    for (int i = 0; i < this.handlerCountries.getCountries().size(); i++) {
                        tempList.add(this.handlerCountries.getCountries().get(i).getName());
                    }

                    this.countriesArray = tempList;

                } else if (handler == this.handlerProvinces) {
                    ArrayList<String> tempList = new ArrayList<String>();
                    tempList.add(getString(R.string.all));
                    for (int i = 0; i < this.handlerProvinces.getProvinces().size(); i++) {
                        tempList.add(this.handlerProvinces.getProvinces().get(i).getName());
                    }

                    this.provincesArray = tempList;

                    this.btnProvince.setHintTextColor(getResources().getColor(R.color.black));
                    // The province picker becomes usable only here, after a successful province
                    // download.
                    this.btnProvince.setEnabled(true);
                }
            } else {
                // Cancelled downloads fail silently; otherwise the handler's own message is shown,
                // or the generic connection error when that message is null or empty.
                if (!handler.getCancelled()) {
                    if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.conectionError);
                    }
                }
            }
        }
    }
}

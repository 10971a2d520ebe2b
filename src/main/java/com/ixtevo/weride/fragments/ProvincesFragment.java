/*
 * Lists the provinces of one country and reports the one the user taps. The caller sets the
 * country id and the listener before the fragment is shown. onViewCreated starts a
 * SyncHandlerProvinces request with a spinner, and syncDone fills the list. If the fragment stops
 * while the request is running, onStop cancels it and sets restartOnStart so that onStart runs the
 * same request again. A tap passes the chosen Province to the listener and pops the back stack.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.adapters.SimpleAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.obj.Province;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerProvinces;

import java.util.ArrayList;

public class ProvincesFragment extends BaseFragment implements SyncHandlerDelegate{

	private ListView lstProvinces;
	/**
	 * Kept in the same order as the adapter's names, so one row position indexes both.
	 */
	private ArrayList<Province> provinces;
	private ProgressDialog progessDialog = null;
	private SyncHandlerProvinces handlerProvinces = null;
	/**
	 * Empty string until setCountryID is called; its current value is sent with every request,
	 * including restarts.
	 */
	private String countryID  = "";
	private OnValueSelectedListener listener = null;
	private SimpleAdapter adapter = null;
	/**
	 * True only between a cancel in onStop and the restart in onStart.
	 */
	private boolean restartOnStart = false;

	public void setCountryID(String countryID) {
		this.countryID = countryID;
	}
	public void setOnVauleSelectedListener(OnValueSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter is attached to the list only after data arrives, so no row can be tapped
		// before provinces is filled.
		adapter = new SimpleAdapter(getActivity());
		return inflater.inflate(R.layout.fragment_provinces, container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		lstProvinces = (ListView)view.findViewById(R.id.lstProvinces);
		lstProvinces.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is valid in provinces because the same named provinces are
				// added to both collections.
				final Province province = provinces.get(position);
				 if (province != null) {
					 if (listener != null)
						 listener.onValueSelected(province);
					 getFragmentManager().popBackStack();
				 }

			}
		});
		
		// Reset here because onViewCreated already starts a request, so the following onStart must
		// not start a second one.
		restartOnStart = false;
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.retrievingData);
		handlerProvinces = new SyncHandlerProvinces(getActivity(), this);
		handlerProvinces.setCountryID(countryID);
		handlerProvinces.start();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (restartOnStart) {
			restartOnStart = false;
			progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.retrievingData);
			handlerProvinces = new SyncHandlerProvinces(getActivity(), this);
			handlerProvinces.setCountryID(countryID);
			handlerProvinces.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		trackAnalyticsScreenView();		
	}
	
	private void trackAnalyticsScreenView()
	{
		WRAnalytics.trackScreenView("And_province-chooser");
	}
	
	@Override
	public void onStop() {
		// The dialog is non-null only while a load is pending; cancelling then flags a restart,
		// whereas after a finished load both fields are null and nothing is redone.
		if (progessDialog != null) {
			if (handlerProvinces != null) {
				handlerProvinces.cancel();
				restartOnStart = true;
			}
			
			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onStop();
	}
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		if (isAdded())
		{
			if (success)
			{
				if (handler == handlerProvinces)
				{
					// A fresh list and a cleared adapter keep a reload from appending to earlier
					// results.
					provinces = new ArrayList<Province>();
					adapter.clear();

					for (Province o : handlerProvinces.getProvinces())
					{
						// Provinces with an empty name are left out of both collections; for
						// example, 10 returned with 2 unnamed give 8 rows whose indices still line
						// up.
						if (o.getName().length() > 0){
							provinces.add(o);
							adapter.add(o.getName());
						}
					}
					lstProvinces.setAdapter(adapter);
				}
			}
			else
			{
				// When the handler reports it was cancelled, no error is shown; otherwise its own
				// message is preferred over the generic connection error.
				if (!handler.getCancelled())
				{
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length()>0){
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					}
					else{
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}	
				}
			}
			
			if(handler == handlerProvinces){
				handlerProvinces = null;
			}
			
			// The spinner is dismissed only once no province request remains referenced.
			if (handlerProvinces == null && progessDialog != null){
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
	}
}

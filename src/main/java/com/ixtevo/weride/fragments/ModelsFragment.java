/*
 * Shows the models of one make as a list, fetching them in the background, and hands the tapped
 * Model to a listener before leaving. Callers should set the make ID and listener before the view
 * is created, because onViewCreated starts the fetch with whatever makeID holds then. A spinner
 * dialog stays up while loading. syncDone fills the list and dismisses the dialog, and onStop
 * cancels a fetch that is still showing its dialog.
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
import com.ixtevo.weride.obj.Model;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetModels;

import java.util.ArrayList;

public class ModelsFragment extends BaseFragment implements SyncHandlerDelegate
{
	private ArrayList<Model> models;
	private ListView lstModels;
	private ProgressDialog progessDialog = null;
	private SyncHandlerGetModels handlerModels = null;
	/**
	 * Sent to the fetch as it stands, so the empty default is used if setMakeID is never called.
	 */
	private String makeID = "";
	private OnValueSelectedListener listener = null;
	private com.ixtevo.weride.adapters.SimpleAdapter adapter = null;
	
	public void setMakeID(String makeID)
	{
		this.makeID = makeID;
	}
	public void setOnVauleSelectedListener(OnValueSelectedListener listener)
	{
		this.listener = listener;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		adapter = new com.ixtevo.weride.adapters.SimpleAdapter(getActivity());
		return inflater.inflate(R.layout.fragment_models, container, false);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		WRAnalytics.trackScreenView("And_choose-motorbike-model");
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		this.lstModels = (ListView) view.findViewById(R.id.lstModels);
		this.lstModels.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
			{
				// Positions match models because syncDone adds names to the adapter in the same
				// order as the list.
				Model model = models.get(position);
				if (model != null)
				{
					if (ModelsFragment.this.listener != null)
						ModelsFragment.this.listener.onValueSelected(model);
					getFragmentManager().popBackStack();
				}
			}
		});
		this.progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.retrievingData);
		this.handlerModels = new SyncHandlerGetModels(getActivity(), this);
		this.handlerModels.setMakeID(makeID);
		this.handlerModels.start();
	}
	
	public void onStop()
	{
		// A non-null dialog means the fetch has not reported back yet, so it is cancelled as well
		// as dismissed.
		if (this.progessDialog != null)
		{
			if (this.handlerModels != null)
				this.handlerModels.cancel();
			this.progessDialog.dismiss();
			this.progessDialog = null;
		}
		super.onStop();
	}
	
	public void syncDone(boolean success, SyncHandler handler) 
	{
		// Skips all UI work if the fragment is no longer attached to an activity when the result
		// arrives.
		if (this.isAdded())
		{
			if (success)
			{
				// Results from any handler other than the current one are ignored.
				if (handler == this.handlerModels)
				{
					SyncHandlerGetModels hModels = (SyncHandlerGetModels)handler;
					this.models = hModels.getModels();
					this.adapter.clear();
					for (Model model : this.models)
					{
						this.adapter.add(model.getName());
					}
					this.lstModels.setAdapter(this.adapter);
				}
			}
			else if (!handler.getCancelled())
			{
				// Cancelled fetches, such as those stopped in onStop, show no error. Otherwise the
				// handler's message is used, or a generic connection message if it is null or
				// empty.
				if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
					Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
				else
					Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
			}
			// Clearing the reference keeps onStop from cancelling a fetch that has already
			// finished.
			if (handler == this.handlerModels) this.handlerModels = null;
			
			if (this.progessDialog != null)
			{
				this.progessDialog.dismiss();
				this.progessDialog = null;
			}
		}	
	}
}
